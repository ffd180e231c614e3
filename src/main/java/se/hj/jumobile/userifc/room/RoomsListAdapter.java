/*
 * Shows one list row per room, with the room's picture, name, seat count and up to four fixed
 * period frames whose colour and click behaviour depend on each period's status text. getView
 * fills the row, stores the current item in mUserBooking, then calls setFrameView once per shown
 * period. setFrameView tags each frame with room and period and hands it to one of the set*Period
 * helpers. The click listeners read those tags back and forward room and period to the owning
 * BookingScheduleFragment, which starts a booking, confirms one or shows a large image.
 */
package se.hj.jumobile.userifc.room;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import se.hj.jumobile.R;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.io.model.data.BookablePeriodData;
import se.hj.jumobile.io.model.data.BookingData;

public class RoomsListAdapter extends BaseAdapter {
	/**
	 * The caller's list is held by reference, so its size at each call decides getCount.
	 */
	private final ArrayList<BookingData> mItems;
	private final LayoutInflater mInflater;
	private final Context mContext;
	private final BookingScheduleFragment mFragment;
	/**
	 * Holds the item of the row being bound in getView; setFrameView reads its room for the frame
	 * tags, so it must be assigned before any frame is filled.
	 */
	private BookingData mUserBooking;

	public RoomsListAdapter(Context context, BookingScheduleFragment fragment, ArrayList<BookingData> rooms) {
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mItems = rooms;
		this.mContext = context;
		this.mFragment = fragment;
	}

	@Override
	public int getCount() {
		return this.mItems.size();
	}

	@Override
	public BookingData getItem(int position) {
		return this.mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids start at 1: position 0 gives id 1.
		return position + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		BookingData item = this.getItem(position);
		// A room with fewer than four periods gets a new row, so no frame keeps an earlier room's
		// period.
		if (row == null || (item != null && item.bookablePeriods.size() < 4)) {
			// instantiate the layout, e.g. from a XML-file
			row = this.mInflater.inflate(R.layout.list_item_room, null);
		}
		if (item != null) {
			this.mUserBooking = item;
			// we have a booking
			TextView roomTextView = (TextView) row.findViewById(R.id.roomName);
			TextView seatsTextView = (TextView) row.findViewById(R.id.roomSeats);
			ImageView roomImageView = (ImageView) row.findViewById(R.id.roomImage);
			// With 6 chairs this shows "6 " followed by the seats label.
			seatsTextView.setText(String.format("%s %s", this.mUserBooking.chairs, this.mContext
					.getString(R.string.view_addbooking_seats)));
			roomTextView.setText(this.mUserBooking.room);
			// The picture is looked up by room name under grouproom in the assets, e.g. room A12
			// gives grouproom/A12.JPG.
			Bitmap bitmap = Helper.getBitmapFromAssets(this.mContext,
					String.format("grouproom/%s.JPG", this.mUserBooking.room));

			roomImageView.setImageBitmap(bitmap);
			roomImageView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			roomImageView.setTag(R.id.TAG_ROOM_NAME, this.mUserBooking.room);
			// The image carries its room name as a tag so the shared listener knows which room to
			// enlarge.
			roomImageView.setOnClickListener(this.imageOnClickedListener());

			roomImageView.invalidate();

			// Each of the four fixed frames is filled only when the room has that many periods; a
			// fifth or later period is not shown.
			if (this.mUserBooking.bookablePeriods.size() > 0) {
				this.setFrameView((ViewGroup) row.findViewById(R.id.FirstPeriodLayout),
						this.mUserBooking.bookablePeriods.get(0));
			}
			if (this.mUserBooking.bookablePeriods.size() > 1) {
				this.setFrameView((ViewGroup) row.findViewById(R.id.SecondPeriodLayout),
						this.mUserBooking.bookablePeriods.get(1));
			}
			if (this.mUserBooking.bookablePeriods.size() > 2) {
				this.setFrameView((ViewGroup) row.findViewById(R.id.ThirdPeriodLayout),
						this.mUserBooking.bookablePeriods.get(2));
			}
			if (this.mUserBooking.bookablePeriods.size() > 3) {
				this.setFrameView((ViewGroup) row.findViewById(R.id.FourthPeriodLayout),
						this.mUserBooking.bookablePeriods.get(3));
			}
		}
		return row;
	}

	/**
	 * Used both for free periods and for periods the user is involved in; each starts a booking
	 * with the room and period read back from the frame's tags.
	 */
	private View.OnClickListener freeRoomClickedListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// launch a room booking for the clicked period
				if (mFragment != null) {
					// Relies on the tags set in setFrameView; the period tag is turned back into
					// text and parsed, so it must hold an integer value.
					String room = v.getTag(R.id.TAG_ROOM_NAME).toString();
					int period = Integer.parseInt(v.getTag(R.id.TAG_ROOM_PERIOD).toString());
					mFragment.launchRoomBooking(room, period);
				}
			}

		};
	}

	private View.OnClickListener confirmClickedListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// confirm the booking of the clicked period
				if (mFragment != null) {
					String room = v.getTag(R.id.TAG_ROOM_NAME).toString();
					int period = Integer.parseInt(v.getTag(R.id.TAG_ROOM_PERIOD).toString());
					mFragment.confirmRoomBooking(room, period);
				}
			}

		};
	}

	private View.OnClickListener imageOnClickedListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// user clicked on an image, now show it really big
				if (mFragment != null) {
					String room = v.getTag(R.id.TAG_ROOM_NAME).toString();
					mFragment.launchBigImage(room);
				}
			}

		};
	}

	/**
	 * Past and others' booked frames get no listener and are not clickable, so taps do nothing;
	 * the booker's signature is added only when present.
	 */
	private void setBookedPeriod(ViewGroup view, BookablePeriodData period, int background) {
		view.setBackgroundResource(background);
		view.setClickable(false);
		view.setOnClickListener(null);
		// Clears only the unkeyed tag; the room and period tags set by setFrameView stay on the
		// view.
		view.setTag(null);
		if ((period.reservedBy != null) && (period.reservedBy.signature.length() > 0)) {
			TextView roomOwnerTextView = (TextView) this.mInflater.inflate(R.layout.text_view_room_owner, null);
			roomOwnerTextView.setText(period.reservedBy.signature);
			view.addView(roomOwnerTextView);
		}
	}

	private void setConfirmPeriod(ViewGroup view, BookablePeriodData period) {
		view.setBackgroundResource(R.drawable.black_border_red_background);
		view.setClickable(true);
		view.setOnClickListener(this.confirmClickedListener());
		if ((period.reservedBy != null) && (period.reservedBy.signature.length() > 0)) {
			TextView roomOwnerTextView = (TextView) this.mInflater.inflate(R.layout.text_view_room_owner, null);
			roomOwnerTextView.setText(period.reservedBy.signature);
			roomOwnerTextView.setTextColor(Color.WHITE);
			view.addView(roomOwnerTextView);
		}
	}

	private void setFrameView(ViewGroup view, BookablePeriodData period) {
		// Removes signature views added on an earlier bind of this frame, otherwise a reused row
		// would stack them.
		view.removeAllViews();
		view.setTag(R.id.TAG_ROOM_NAME, this.mUserBooking.room);
		view.setTag(R.id.TAG_ROOM_PERIOD, period.period);
		// Matching is by substring, so order matters: "Old" wins over everything, and "NotConfirm"
		// is caught as free before any "Confirm" test could match it, e.g. status NotConfirm gives
		// a blue, bookable frame.
		if (StringUtils.contains(period.status, "Old")) {
			// period is in the past- and not available for booking
			this.setBookedPeriod(view, period, R.drawable.black_border_white_background);
		}
		else if (StringUtils.contains(period.status, "Free") || StringUtils.contains(period.status, "NotConfirm")) {
			this.setFreePeriod(view);
		}
		else if (StringUtils.contains(period.status, "Involved")) {
			// the current user is involved in this booking
			if (StringUtils.contains(period.status, "Reserved")) {
				// Involved and reserved gives a dark blue frame that stays bookable and shows the
				// signature in white.
				this.setInvolvedPeriod(view, period);
			}
			else if (StringUtils.contains(period.status, "Confirm")) {
				// Involved and awaiting confirmation gives a red frame whose tap confirms the
				// booking.
				this.setConfirmPeriod(view, period);
			}
		}
		else {
			// Someone else's booking: reserved shows white, confirmed shows yellow, neither is
			// clickable.
			if (StringUtils.contains(period.status, "Reserved")) {
				this.setBookedPeriod(view, period, R.drawable.black_border_white_background);
			}
			else if (StringUtils.contains(period.status, "Confirm")) {
				this.setBookedPeriod(view, period, R.drawable.black_border_yellow_background);
			}
		}
	}

	private void setFreePeriod(ViewGroup view) {
		// No signature is added here; removeAllViews in setFrameView has already emptied the
		// frame.
		view.setBackgroundResource(R.drawable.black_border_blue_background);
		view.setOnClickListener(this.freeRoomClickedListener());
		view.setClickable(true);
	}

	private void setInvolvedPeriod(ViewGroup view, BookablePeriodData period) {
		view.setBackgroundResource(R.drawable.black_border_darkblue_background);
		view.setClickable(true);
		view.setOnClickListener(this.freeRoomClickedListener());
		if ((period.reservedBy != null) && (period.reservedBy.signature.length() > 0)) {
			TextView roomOwnerTextView = (TextView) this.mInflater.inflate(R.layout.text_view_room_owner, null);
			roomOwnerTextView.setText(period.reservedBy.signature);
			roomOwnerTextView.setTextColor(Color.WHITE);
			view.addView(roomOwnerTextView);
		}
	}
}
