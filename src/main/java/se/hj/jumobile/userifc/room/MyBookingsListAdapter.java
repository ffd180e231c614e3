/*
 * Binds one row per booking for MyBookingsFragment's list, showing the room and institution, the
 * day, and details from the booking's first bookable period. The row's confirmation area depends
 * on that period's status: "verified" shows a blue verified label, "confirm" shows a button, and
 * any other status shows a gray reminder. The confirm button stores its row position as its tag,
 * and its click listener hands that position to the fragment's confirmRoomBooking. The adapter
 * keeps the caller's list, and clearList empties it in place.
 */
package se.hj.jumobile.userifc.room;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.hj.jumobile.R;
import se.hj.jumobile.common.ExtendedAdapter;
import se.hj.jumobile.io.model.data.BookablePeriodData;
import se.hj.jumobile.io.model.data.BookingData;
import se.hj.jumobile.io.model.data.BookingDay;
import se.hj.jumobile.util.BookingsHelper;
import se.hj.jumobile.util.LogUtils;

public class MyBookingsListAdapter extends ExtendedAdapter {

	private static final String TAG = LogUtils.makeLogTag(MyBookingsListAdapter.class);

	/**
	 * The caller's list, not a copy; clearList empties it for the caller as well.
	 */
	ArrayList<BookingData> mItems;
	MyBookingsFragment mFragment;	
	Context mContext;
	private final LayoutInflater mInflater;
	
	public MyBookingsListAdapter(Context context, MyBookingsFragment frag, ArrayList<BookingData> items) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mItems = items;
		mContext = context;
		mFragment = frag;
	}

	@Override
	public void clearList() {
		if(mItems != null)
			mItems.clear();		
	}
	
	/**
	 * The tag is read back through toString and parsed to an int; a missing fragment or tag does
	 * nothing, and parse or confirm errors are logged.
	 */
	private View.OnClickListener confirmButtonOnClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View  view) {
				try {
					if(mFragment != null) {	
						if(view.getTag() != null) {
							mFragment.confirmRoomBooking(Integer.parseInt(view.getTag().toString()));
						}
					}	
				} catch (Exception ex) {
					LogUtils.LOGE(TAG, ex);
				}				
			}			
		};
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public BookingData getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the position plus one, so the first row has id 1.
		return position+1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		BookingData item = this.getItem(position);
		// Rows are recycled through convertView. Within a bound period, each branch sets the
		// participants, confirm layout and button visibility itself, so no earlier row's state is
		// left behind.
		if(rowView == null)
			rowView = mInflater.inflate(R.layout.list_item_user_booking, null);

		if(item != null) {
			BookingData  bookingData = item;
			BookingDay day = bookingData.day;
			BookablePeriodData bookablePeriodData = null;
			// Only the first bookable period is shown. With an empty list, the time, reserver,
			// participants and confirm views are left untouched.
			if(bookingData.bookablePeriods.size() > 0)
			         bookablePeriodData = bookingData.bookablePeriods.get(0);
			
			TextView room						=  (TextView) rowView.findViewById(R.id.roomTextView);
			TextView date						=  (TextView) rowView.findViewById(R.id.dateTextView);
			TextView time						=  (TextView) rowView.findViewById(R.id.timeTextView);
			TextView reservedBy						=  (TextView) rowView.findViewById(R.id.reservedByTextView);
			TextView participants						=  (TextView) rowView.findViewById(R.id.participantsTextView);
			TextView confirm						=  (TextView) rowView.findViewById(R.id.confirmTextView);
			LinearLayout confirmLayout				= (LinearLayout) rowView.findViewById(R.id.confirmLayout);
			LinearLayout participantsLayout         = (LinearLayout) rowView.findViewById(R.id.participantsLayout);
			Button confirmButton = (Button) rowView.findViewById(R.id.confirmButton);
			// Keeps the button from taking focus, so tapping elsewhere in the row still reaches
			// the list's item click listener.
			confirmButton.setFocusable(false);
			// Builds the line as room label, room, "at" label and institution name, separated by
			// single spaces.
			room.setText(  String.format("%s %s %s %s", mContext.getString(R.string.view_mybookings_room), bookingData.room, mContext.getString(R.string.view_mybookings_at), BookingsHelper.getInstitutionName(mContext,bookingData.institution)) );
			if(day != null)
			     date.setText( bookingData.day.text);			
			if(bookablePeriodData != null) {
				time.setText(BookingsHelper.bookingPeriodToTimeString(mContext, bookablePeriodData.period, false));
				reservedBy.setText( bookablePeriodData.reservedBy.name);
				if(bookablePeriodData.participants.length() > 0) {
					participantsLayout.setVisibility(View.VISIBLE);
					participants.setText(bookablePeriodData.getParticipantsString());	
				} else
					participantsLayout.setVisibility(View.GONE);
				confirmButton.setVisibility(View.GONE);
				// Statuses are compared case-insensitively, so "Verified" and "VERIFIED" both
				// count as verified.
				if(bookablePeriodData.status.equalsIgnoreCase("verified")) {
					confirmLayout.setVisibility(View.VISIBLE);			
					confirm.setText(mContext.getString(R.string.view_mybookings_verified));
					confirm.setTextColor(mContext.getResources().getColor(R.color.ConfirmedBlue));
				} else if(bookablePeriodData.status.equalsIgnoreCase("confirm")) {
					confirmLayout.setVisibility(View.GONE);		
					confirmButton.setVisibility(View.VISIBLE);
					confirmButton.setOnClickListener(confirmButtonOnClick());
					// The position is stored as an Integer tag, and the click listener parses it
					// back to select this row's booking.
					confirmButton.setTag(position);
				} else {
					confirmLayout.setVisibility(View.VISIBLE);		
					confirm.setText(mContext.getString(R.string.view_mybookings_rememberToConfirm));
					confirm.setTextColor(mContext.getResources().getColor(R.color.Gray));
				}
			}
		}
		return rowView;
	}
}
