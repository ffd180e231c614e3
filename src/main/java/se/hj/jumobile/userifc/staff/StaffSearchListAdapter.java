/*
 * Turns a list of StaffDescriptionData into rows of the staff search list, each showing a name, a
 * signature and a photo. When a row's photo field equals "yes" in any case, the row loads a stored
 * image named after the signature and a height of 48 from local storage, or downloads it into the
 * row's ImageView if no such file is found. Every other row shows a placeholder person image. The
 * list given to the constructor is used directly, so clearList empties the caller's list as well.
 */
package se.hj.jumobile.userifc.staff;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.hj.jumobile.R;
import se.hj.jumobile.common.ExtendedAdapter;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.io.model.data.StaffDescriptionData;
import se.hj.jumobile.io.unbuffered.ImageDownloader;

public class StaffSearchListAdapter extends ExtendedAdapter
{
	LayoutInflater _inflater;
	ArrayList<StaffDescriptionData> _items;
        Context _context;
	/**
	 * Used both as the height sent to the downloader and in the stored file name; for example,
	 * signature "abc" gives "abc_48.png".
	 */
	final String imageSizeHeight = "48";
	
	public StaffSearchListAdapter(Context context, ArrayList<StaffDescriptionData> items)
	{
		_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_items = items;
                _context = context;       
        }
	
	@Override
	public void clearList()
	{
		_items.clear();
	}	
	
	@Override
	public int getCount()
	{
		return _items.size();
	}
	
	@Override
	public StaffDescriptionData getItem(int position)
	{
		return _items.get(position);
	}
	
	@Override
	public long getItemId(int position)
	{
		// Ids are one-based, so position 0 gets id 1.
		return position + 1;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		StaffDescriptionData staff = getItem(position);
		// A fresh row is inflated on every call, and convertView is not used.
		View row = _inflater.inflate(R.layout.list_item_search_staff, null);

		// A null item returns the inflated row with no text or image set.
		if (staff != null)
		{
			if (staff.photo != null && (staff.photo.equalsIgnoreCase("yes")))
			{
				setImage(row, staff);
			}
			else
			{
				resetImage(row);
			}			
			TextView staffNameText = (TextView) row.findViewById(R.id.staff_name);
			TextView staffSignText = (TextView) row.findViewById(R.id.staff_sign);
			
			setTextOrRemove(staffNameText, staff.name);
			setTextOrRemove(staffSignText, staff.signature);
		}
		return row;
	}
	
	private void resetImage(View row)
	{
		ImageView img = (ImageView) row.findViewById(R.id.staff_image);
		img.setBackgroundResource(R.drawable.image_account_empty_person);		
	}
	
	private void setImage(View row, StaffDescriptionData staff)
	{
//      Try to load the image from phone memory, 
//	if it is not there, download it from the server
	
	String imagePath = String.format("%s_%s.png", staff.signature, imageSizeHeight);
        ImageView img = (ImageView) row.findViewById(R.id.staff_image);
		
        // A non-null result from fileExists means the stored image is present, so it is read
        // locally instead of being downloaded.
        if (Helper.fileExists(_context, imagePath) != null )
        {
		Bitmap bitmap = Helper.getBitmapFromPath(_context, imagePath);
                img.setImageBitmap(bitmap);
        }
        else
        {
                ImageDownloader imageDownloader = new ImageDownloader();
                // The downloader receives the row's ImageView as the target it fills.
                imageDownloader.download(_context, staff.signature, imageSizeHeight, img);
        }
	}
}
