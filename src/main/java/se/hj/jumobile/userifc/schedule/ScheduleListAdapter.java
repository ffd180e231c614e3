/*
 * Turns a mixed list of date headings (DateForLessonData) and lessons (LessonData) into list rows,
 * with one layout per kind. The list given to the constructor is kept by reference, so clearList
 * empties the caller's list too. A recycled row is recognized by the tag set when it was inflated
 * and is reused only for an item of the same kind. Lesson rows first reset every visibility, then
 * hide empty parts and color a side marker by the lesson's status.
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
import se.hj.jumobile.io.model.data.DateForLessonData;
import se.hj.jumobile.io.model.data.LessonData;

public class ScheduleListAdapter extends ExtendedAdapter {
	LayoutInflater mInflater;
	/**
	 * Same list object the caller passed in; every count, lookup and clear goes to it directly.
	 */
	ArrayList<Object> mItems;
	Context mContext;
	
	private static final String TYPE_HEADER = "H";
	private static final String TYPE_LESSON = "L";
	private static final int REUSE_TYPE_HEADER = 1;
	private static final int REUSE_TYPE_LESSON = 2;
	private static final int REUSE_TYPE_INVALID = 0;	
		
	public ScheduleListAdapter(Context context, ArrayList<Object>  items) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItems = items;
		mContext = context;
	}
	
	@Override
	public void clearList() {
		if(mItems!=null)
			mItems.clear();
	}
		
	@Override
	public int getCount() {
		return mItems.size();
	}
	
	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids start at 1: position 0 gives 1.
		return position+1;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Date headings are disabled, so taps on them are not passed to the list's item click
		// listener.
		return !(getItem(position) instanceof DateForLessonData);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		int convertViewType = REUSE_TYPE_INVALID;
		
		
		String viewTag = "";
		if(convertView != null) {
			// Every view this adapter inflates gets a tag of "H" or "L"; any other tag leaves
			// REUSE_TYPE_INVALID and forces a new inflation.
			viewTag = (String)convertView.getTag();
			
			if(viewTag.equals(TYPE_HEADER))
				convertViewType = REUSE_TYPE_HEADER;
			else if (viewTag.equals(TYPE_LESSON))
				convertViewType = REUSE_TYPE_LESSON;
		}

		Object entry = getItem(position);
		// A null entry, or one of neither kind, returns a null view.
		if(entry!=null) {
			if(entry instanceof DateForLessonData) {
				
				if(convertViewType == REUSE_TYPE_HEADER)
					v = convertView;
				else {
					v = mInflater.inflate(R.layout.list_item_schedule_date, null);
					v.setTag(TYPE_HEADER);
				}
				DateForLessonData item = (DateForLessonData)entry;
				TextView sectionTitle = (TextView) v.findViewById(R.id.scheduleDateTextView);
			    sectionTitle.setText(item.getToDisplay());
			    
			} else if(entry instanceof LessonData) {
				
				if(convertViewType == REUSE_TYPE_LESSON) 
					v = convertView;
				else {
					v = mInflater.inflate(R.layout.list_item_schedule_lesson, null);
					v.setTag(TYPE_LESSON);
				}
				
				LessonData item = (LessonData)entry;
			    TextView time = (TextView) v.findViewById(R.id.scheduleTimeTextView);
			    TextView name = (TextView) v.findViewById(R.id.scheduleNameTextView); 
			    TextView moment = (TextView) v.findViewById(R.id.scheduleMomentTextView);
			    TextView room = (TextView) v.findViewById(R.id.scheduleRoomTextView);
			    TextView group = (TextView) v.findViewById(R.id.scheduleGroupTextView);
			    View momentLayout = v.findViewById(R.id.scheduleMomentRelativeLayout);
			    View roomGroupLayout = v.findViewById(R.id.scheduleRoomGroupLinearLayout);
			    View groupLayout = v.findViewById(R.id.scheduleGroupRelativeLayout);
				View noteIndicator = v.findViewById(R.id.lessonNoteColor);
				
				// Reset former visibility remarks
				momentLayout.setVisibility(View.VISIBLE);
			    roomGroupLayout.setVisibility(View.VISIBLE);
			    groupLayout.setVisibility(View.VISIBLE);
				noteIndicator.setVisibility(View.VISIBLE);
			    
				// Set text or remove if empty
			    setTextOrRemove(time,item.time);
			    setTextOrRemove(name,item.name);
			    setTextOrRemove(room,item.room);
			    setTextOrRemove(moment, item.moment);
			    setTextOrRemove(group,item.group);

				// moment, group and room must be non-null, since length() is called on them.
				if(item.moment.length()==0)
			    	momentLayout.setVisibility(View.GONE);
				
				if(item.group.length()==0)
					groupLayout.setVisibility(View.GONE);
				
				// The room and group row goes only when both are empty; room "A1" with group ""
				// keeps the row and hides just the group part.
				if(item.room.length()==0 && item.group.length()==0)
					roomGroupLayout.setVisibility(View.GONE);

				// Use colored edge to show the canceled and moved session status
				if(item.deleted.equalsIgnoreCase("yes")) {
		    		noteIndicator.setBackgroundColor(mContext.getResources().getColor(R.color.LessonDeletedRed));
				} else if(item.changed.equalsIgnoreCase("yes")) {
		    		noteIndicator.setBackgroundColor(mContext.getResources().getColor(R.color.LessonChangedYellow));
				} else {
		    		// INVISIBLE keeps the marker's width, so rows without a status stay aligned
		    		// with marked ones.
		    		noteIndicator.setVisibility(View.INVISIBLE);
				}
			}
		}
	    return v;
	}	
}
