/*
 * Binds participant rows for a participant picker, showing each person's name and either their
 * signature and institution or a gray note. The note says the person is already added or is the
 * user. A check image marks checked items, and isEnabled uses the same added/self test as the
 * coloring, so gray rows cannot be selected.
 */
package se.hj.jumobile.userifc.room;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.hj.jumobile.R;
import se.hj.jumobile.common.ExtendedAdapter;
import se.hj.jumobile.io.model.data.BookingParticipantData;

public class ParticipantsListAdapter extends ExtendedAdapter {

	private final LayoutInflater mInflater;
	
	private final ArrayList<BookingParticipantData> mItems;
	private final Context mContext;
	
	public ParticipantsListAdapter(Context context, ArrayList<BookingParticipantData> items) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mItems = items;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public BookingParticipantData getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position+1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		BookingParticipantData item = this.getItem(position);
		if(rowView == null)
			rowView = mInflater.inflate(R.layout.list_item_participants, null);

		if(item != null) {
			TextView name = (TextView)rowView.findViewById(R.id.participantName);
			name.setText(item.name);
			
			TextView information = (TextView)rowView.findViewById(R.id.participantInfo);
			// Only participants who are neither already added nor the user are selectable; they
			// get black text and their signature and institution.
			if(!item.added && !item.self) {
				name.setTextColor(Color.BLACK);
				information.setText(String.format("%s %s", item.signature, item.institution));
			} else {
				name.setTextColor(mContext.getResources().getColor(R.color.Gray));
				
				// When a participant is both added and self, the already-added note wins.
				if(item.added) {
					information.setText(mContext.getString(R.string.view_addparticipants_alreadyAdded));
				} else {
					information.setText(mContext.getString(R.string.view_addparticipants_self));
				}				
			}
			ImageView imageView = (ImageView)rowView.findViewById(R.id.addedImage);
			if(item.checked) 
			{
				imageView.setVisibility(View.VISIBLE);
			}
			else
			{
				// Use INVISIBLE to keep layout
				imageView.setVisibility(View.INVISIBLE);
			}
		}
		return rowView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Uses the same rule as the coloring in getView, so gray rows are exactly the disabled
		// ones.
		BookingParticipantData item = this.getItem(position);
		return !item.added && !item.self;
	}

}
