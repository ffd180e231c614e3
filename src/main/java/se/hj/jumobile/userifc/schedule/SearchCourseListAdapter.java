/*
 * Turns a list of CourseInformation into search result rows. Each row shows the course's
 * kronoxCode and name and carries the course id as its tag.
 */
package se.hj.jumobile.userifc.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import se.hj.jumobile.R;
import se.hj.jumobile.common.ExtendedAdapter;
import se.hj.jumobile.io.model.data.CourseInformation;

/**
* An implementation of the 'Extended' Adapter for the ListView
*/
public class SearchCourseListAdapter extends ExtendedAdapter 
{
	/**
	 * The caller's list itself is kept, not a copy, so count and items follow later changes to it.
	 */
	ArrayList<CourseInformation> mItems;
	LayoutInflater mInflater;
	
	public SearchCourseListAdapter(Context context, ArrayList<CourseInformation> items) 
	{
		mInflater = (LayoutInflater)context.getSystemService(
		Context.LAYOUT_INFLATER_SERVICE);
		mItems = items;
	}
	
	@Override
	public int getCount() {return mItems.size();}
	
	@Override
	public CourseInformation getItem(int position) {return mItems.get(position);}
	
	/**
	 * Ids are offset by one from the position, so position 0 gives id 1.
	 */
	@Override
	public long getItemId(int position) {return position + 1;}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View row = convertView;
		CourseInformation course = getItem(position);
		
		// A row passed back by the ListView is reused; a new one is inflated only when none is
		// given.
		if (row == null) 
		{
			row = mInflater.inflate(R.layout.list_item_search_course, null);
		}
		
		// For a null course the row is returned unchanged, so a reused row keeps its previous
		// texts and tag.
		if (course != null)
		{
			row.setTag(course.id);
			// Setting the two different text views placed under each other
			TextView ladokTextView = (TextView) row.findViewById(R.id.course_ladokCode);
			TextView nameTextView = (TextView) row.findViewById(R.id.course_name);

			setTextOrRemove(ladokTextView, course.kronoxCode);
			setTextOrRemove(nameTextView, course.name);
		}
		
		return row;
	}
}
