/*
 * Feeds the news ListView from a list of NewsData it holds by reference, so clearList, removeItem
 * and replaceItem change the caller's list as well. getView builds each row from an item's title,
 * text, relative creation time, image and read flag. removeItem and replaceItem notify the list so
 * rows redraw. A row's image comes from a stored PNG named after the item's image field when that
 * file exists; otherwise a NewsImageDownloader fetches it into the row's image view.
 */
package se.hj.jumobile.userifc.news;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.hj.jumobile.R;
import se.hj.jumobile.common.ExtendedAdapter;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.io.model.data.NewsData;
import se.hj.jumobile.io.unbuffered.NewsImageDownloader;

//########################################################################################################
public class NewsListAdapter extends ExtendedAdapter
{
    /**
     * May be null; getCount then reports 0, getItem returns null and getView returns null.
     */
    ArrayList<NewsData> _items;
    LayoutInflater _inflater;
    /**
     * Used to reach resources and to look up or download row images.
     */
    Context context;


    //****************************************************************************************************
    public NewsListAdapter(Context context, ArrayList<NewsData> list)
    {
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _items = list;
        this.context = context;
    }

    //****************************************************************************************************
    public void clearList()
    {
        if(_items != null)
        {
            // No notification is sent here; onLogout calls notifyDataSetInvalidated after
            // clearing.
            _items.clear();
        }
    }

    //****************************************************************************************************
    public void removeItem(int position)
    {
        // position must lie in 0..size-1, or ArrayList throws IndexOutOfBoundsException.
        _items.remove(position);
        this.notifyDataSetChanged();
    }

    //****************************************************************************************************
    public void replaceItem(int position, NewsData msg)
    {
        _items.set(position, msg);
        this.notifyDataSetChanged();
    }

    //****************************************************************************************************
    public int getCount()
    {
        return _items == null ? 0 : _items.size();
    }

    //****************************************************************************************************
    public Object getItem(int position)
    {
        return _items == null ? null : _items.get(position);
    }

    //****************************************************************************************************
    public long getItemId(int position)
    {
        // Ids start at 1, so position 0 has id 1; they follow position and change after
        // removeItem.
        return position + 1;
    }

    //****************************************************************************************************
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View	v;
        NewsData tmpItem;

        if(_items == null)
        {
            return null;
        }

        tmpItem = (NewsData)getItem(position);
        // An item without title or text fills no view, so it gets a fresh, empty row.
        if (convertView != null && !TextUtils.isEmpty(tmpItem.text) && !TextUtils.isEmpty(tmpItem.title))
        {
            v = convertView;
        }
        else
        {
            v = _inflater.inflate(R.layout.list_item_news, null);
        }

        final TextView title = (TextView) v.findViewById(R.id.newsItemTitle);
        final TextView text = (TextView)v.findViewById(R.id.newsItemText);
        final TextView time = (TextView)v.findViewById(R.id.newsTimeSinceChange);
        final View unreadIndicator = v.findViewById(R.id.unreadIndicator);

        // A row for an item lacking title or text is returned as inflated, with no fields set.
        if(!TextUtils.isEmpty(tmpItem.text) && !TextUtils.isEmpty(tmpItem.title))
        {
            setTextOrHide(title, tmpItem.title);
            setTextOrHide(text, tmpItem.text);

            // A creation time in the future is clamped to now, so the span shown is the one for
            // zero elapsed time instead of a coming time.
            if(tmpItem.created > System.currentTimeMillis())
            {
                long timeNow = System.currentTimeMillis();
                setTextOrRemove(time, DateUtils.getRelativeTimeSpanString(timeNow, timeNow, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString());
            }
            else
            {
                // Minute resolution in abbreviated form, e.g. an item created 5 minutes before now
                // shows a 5-minute span.
                setTextOrRemove(time, DateUtils.getRelativeTimeSpanString(tmpItem.created, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString());
            }

            setImage(v, tmpItem);

            // INVISIBLE keeps the indicator's space, so read and unread rows stay the same width.
            if(tmpItem.read)
            {
                unreadIndicator.setVisibility(ViewGroup.INVISIBLE);
            }
            else
            {
                unreadIndicator.setVisibility(ViewGroup.VISIBLE);
            }
        }

        return v;
    }

    //****************************************************************************************************
    @SuppressLint("NewApi")
    private void setBackgroundDrawable(LinearLayout view, int drawableId)
    {
        // setBackground exists only from Jelly Bean on; older versions take the
        // setBackgroundDrawable path.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            view.setBackground(context.getResources().getDrawable(drawableId));
        }
        else
        {
            view.setBackgroundDrawable(context.getResources().getDrawable(drawableId));
        }
        view.invalidate();
    }


    //****************************************************************************************************
    public boolean isEnabled(int position)
    {
        // Every row is enabled, so every row can be clicked.
        return true;
    }

    //****************************************************************************************************
    private void resetImage(View row)
    {
        ImageView staffImage = (ImageView)row.findViewById(R.id.staff_image);
        staffImage.setBackgroundResource(R.drawable.image_account_empty_person);
    }

    //****************************************************************************************************
    private void setImage(View row, NewsData newsItem)
    {
        // The image field plus ".png" names the stored file, e.g. image "abc" gives "abc.png".
        String imagePath = String.format("%s.png", newsItem.image);
        ImageView image = (ImageView)row.findViewById(R.id.newsItemImage);

        // A non-null result from fileExists means the file is present and is decoded from that
        // path.
        if(Helper.fileExists(context, imagePath) != null)
        {
            Bitmap bitmap = Helper.getBitmapFromPath(context, imagePath);
            image.setImageBitmap(bitmap);
        }
        else
        {
            // A new downloader per row is given the bare image value, not the ".png" path,
            // together with the target ImageView.
            NewsImageDownloader imageDownloader = new NewsImageDownloader();
            imageDownloader.download(context, newsItem.image, image);
        }
    }
}
