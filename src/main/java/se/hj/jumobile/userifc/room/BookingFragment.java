/*
 * Shows one bookable room period and lets the user book it if it is free, or view its
 * participants, change them and cancel it if it is already reserved. A caller must pass the
 * booking through setUserBooking before the view is created, because onViewCreated uses the stored
 * booking and period to fill the labels and pick add or edit mode. Participant changes act on the
 * stored period, set shouldSave, and are sent as an UPDATE request from onDetach. Add, update and
 * delete requests all go through BookingRequestExecutor under the token "ModifyBookings", and the
 * callback for that token pops the back stack.
 */
package se.hj.jumobile.userifc.room;

import static se.hj.jumobile.util.LogUtils.LOGE;
import static se.hj.jumobile.util.LogUtils.makeLogTag;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.hj.jumobile.Config;
import se.hj.jumobile.R;
import se.hj.jumobile.common.BaseFragment;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.io.model.data.BookablePeriodData;
import se.hj.jumobile.io.model.data.BookingData;
import se.hj.jumobile.io.model.data.BookingParticipantData;
import se.hj.jumobile.io.model.data.BookingUpdateData;
import se.hj.jumobile.io.model.data.BookingUpdateData.EditMode;
import se.hj.jumobile.io.model.data.UserData;
import se.hj.jumobile.io.unbuffered.BookingRequestExecutor;
import se.hj.jumobile.io.unbuffered.DataReadyListener;
import se.hj.jumobile.userifc.common.BigImageFragment;
import se.hj.jumobile.userifc.dialogs.CancelBookingDialogFragment;
import se.hj.jumobile.util.BookingsHelper;
import se.hj.jumobile.util.IntentMessagingHelper;
import se.hj.jumobile.util.PrefsHelper;

public class BookingFragment extends BaseFragment implements DataReadyListener {
	
	private static final String TAG = makeLogTag(BookingFragment.class);
	
	private String dateText = "";
	/**
	 * Id of the container the view was inflated into; onDetach uses it to decide which options
	 * menu to restore.
	 */
	private int containerId;
	private BookablePeriodData period;
	private BookingData booking;
	private String institution = "";
	/**
	 * True when the selected period has an empty reservedBy name, meaning nobody holds it;
	 * onViewCreated then shows the book button instead of the edit controls.
	 */
	private boolean add = false;
	private UserData currentUser;
	/**
	 * Set whenever participants are added or removed; onDetach sends an UPDATE request only when
	 * this is set and the fragment is in edit mode.
	 */
	private boolean shouldSave = false;
	/**
	 * Checked by onDetach in add mode to force the bookings and schedule lists to refresh;
	 * addBooking clears it.
	 */
	private boolean shouldUpdate = false;
	/**
	 * When set, a finished request pops this parent's child back stack instead of the activity's
	 * stack.
	 */
	private Fragment mParentFragment = null;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The container must not be null here, or getId throws before the layout is inflated.
		containerId = container.getId();
		currentView = inflater.inflate(R.layout.fragment_booking, container, false);
		
		return currentView;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		currentUser = PrefsHelper.getCurrentUser(getActivity());
		
		// Without a booking, a period or a logged-in user, the inflated layout is left unfilled
		// and the add-participant button gets no listener.
		if (booking == null || period == null || !currentUser.isLoggedIn())
			return;
		
		setImage();
		setLabels();
		if (add)
			setAddMode();
		else
			setEditMode();
		
		Button addParticipantButton = (Button)view.findViewById(R.id.addParticipantsButton);
		addParticipantButton.setOnClickListener(addParticipantButtonOnClick());
	}

	@Override
	public void onDetach() {
		// setAddMode and setEditMode hide the options menu, so it is shown again here: the
		// schedule menu when the fragment sits in bookingschedule_content, and the my-bookings
		// menu otherwise.
		int menuId = containerId == R.id.bookingschedule_content ? R.menu.menu_bookingsschedule : R.menu.menu_mybookings;
		Helper.getActivityInterface(this).showOptionsMenu(Config.TAB_ROOM, menuId, true);
		
		// Participant edits on an existing booking are saved when the user leaves the screen, not
		// through a separate save button.
		if (!add && shouldSave)
			editBooking();
		
		if (add && shouldUpdate) {
			PrefsHelper.setBookingsForceUpdate(getActivity(), true);
			PrefsHelper.setScheduleForceUpdate(getActivity(), true);
			IntentMessagingHelper.sendBookingsUpdateAction(getActivity());
			IntentMessagingHelper.sendScheduleUpdateAction(getActivity());
		}
		
		super.onDetach();
	}
	
	public void setUserBooking(final BookingData newBooking) {
		if (newBooking == null)
			return;
		
		booking = newBooking;
		dateText = newBooking.day.text;
		institution = newBooking.institution;
		
		// With an empty period list, period keeps its earlier value, which is null on a new
		// fragment, so onViewCreated skips all setup.
		if (newBooking.bookablePeriods.size() < 1)
			return;
		
		period = newBooking.bookablePeriods.get(0);
		
		// An empty reservedBy name marks the period as free, so the fragment opens in add mode.
		add = period != null && period.reservedBy.name.length() == 0;
	}

	/**
	 * The period argument is 1-based and must be at least 1: period 1 selects index 0.
	 */
	public void setUserBooking(final BookingData booking, final int period, final String dateText, final String institution) {
		this.booking = booking;
		this.dateText = dateText;
		this.institution = institution;
		
		// booking, dateText and institution are stored even when this guard returns. With 3
		// periods, period 3 reads index 2, while period 4 returns here and leaves period unset.
		if (booking == null || booking.bookablePeriods.size() < period)
			return;
		
		BookablePeriodData originalPeriod = booking.bookablePeriods.get(period - 1);
		
		if (originalPeriod == null)
			return;
			
		// The fragment works on a clone of the chosen period rather than the list entry itself.
		this.period = originalPeriod.clone();
		
		add = this.period != null && this.period.reservedBy.name.length() == 0;
	}

	public void addBooking() {
		// currentUser is only assigned in onViewCreated, so a call made before the view exists
		// does nothing.
		if (booking == null || period == null || institution == null || currentUser == null)
			return;
		
		BookingUpdateData bookingUpdate = BookingsHelper.getBookingUpdate(booking, period, institution, currentUser.userId);
		bookingUpdate.mode = EditMode.ADD;
		
		BookingRequestExecutor exec = new BookingRequestExecutor(this, bookingUpdate);
		exec.registerDataReadyCallback("ModifyBookings", this);
		exec.execute();
		
		// Cleared once the request is queued, so onDetach does not force a refresh or send update
		// broadcasts for this add.
		shouldUpdate = false;
	}
	
	public void editBooking() {
		if (booking == null || period == null || institution == null || currentUser == null)
			return;
		
		BookingUpdateData bookingUpdate = BookingsHelper.getBookingUpdate(booking, period, institution, currentUser.userId);
		bookingUpdate.mode = EditMode.UPDATE;
		
		BookingRequestExecutor exec = new BookingRequestExecutor(this, bookingUpdate);
		exec.registerDataReadyCallback("ModifyBookings", this);
		exec.execute();
	}
	
	public void cancelBooking() {
		// A delete needs only the period's booking id, so booking and institution are not checked.
		if (period == null || currentUser == null)
			return;
		
		BookingUpdateData bookingUpdate = new BookingUpdateData();
		bookingUpdate.bookingId = period.bokningId;
		bookingUpdate.mode = BookingUpdateData.EditMode.DELETE;
		
		BookingRequestExecutor exec = new BookingRequestExecutor(this, bookingUpdate);
		exec.registerDataReadyCallback("ModifyBookings", this);
		exec.execute();
	}
	
	public void addParticipants(final ArrayList<BookingParticipantData> participants) {
		// An empty list marks nothing as changed, but the participant rows are still redrawn.
		// period must be set, which is the case once onViewCreated has gone through setup.
		if (participants.size() > 0)
			shouldSave = true;
		for (BookingParticipantData p : participants)
			period.addParticipant(p);
		
		setParticipants();
	}
	
	public void removeParticipant(final BookingParticipantData p) {
		if (p != null) {
			shouldSave = true;
			period.removeParticipant(p);
			setParticipants();
		}
	}
	
	public void setParentFragment(final Fragment parentFragment) {
		mParentFragment = parentFragment;
	}
	
	@Override
	protected void onUIUpdateRequest() {
		// This is not used in this subclass
	}

	@Override
	protected void onLogout() {
		// This is not used in this subclass
	}

	@Override
	protected void onLogin() {
		// This is not used in this subclass
	}

	@Override
	public void dataReadyCallback(final String token, final Object data) {
		if (token.equals("ModifyBookings")) {
			
			// POP_BACK_STACK_INCLUSIVE with a null name clears every entry of the parent's child
			// stack. Without a parent, only the top entry of the activity's stack is popped, and
			// it happens at once.
			if (mParentFragment != null)
				mParentFragment.getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			else {
				FragmentManager sfm = getActivity().getSupportFragmentManager();
				sfm.popBackStackImmediate();
			}
			
		} else
			LOGE(TAG, "Unhandled data ready callback token: " + token);
	}

	private OnClickListener addParticipantButtonOnClick() {
		return new OnClickListener() {
			@Override
			public void onClick(final View v) {
				launchAddParticipantsFragment();
			}
			
		};
	}
	
	private OnClickListener bookBookingButtonOnClick() {
		return new OnClickListener() {
			@Override
			public void onClick(final View v) {
				addBooking();
			}
		};
	}
	
	private OnClickListener cancelBookingButtonOnClick() {
		return new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showCancelBookingDialog();
			}
		};
	}
	
	private OnClickListener removeParticipantOnClick() {
		return new OnClickListener() {
			@Override
			public void onClick(final View v) {
				Object o = v.getTag();
				// buildParticipantView stores the participant as the tag of each delete button.
				if (o != null && o instanceof BookingParticipantData) {
					BookingParticipantData p = (BookingParticipantData)o;
					removeParticipant(p);
				}
			}
		};
	}
	
	private OnClickListener roomImageOnClick() {
		return new OnClickListener() {
			@Override
			public void onClick(final View v) {
				Bundle args = new Bundle();
				// The asset path is built the same way as in setImage; for example, room "A1"
				// gives "grouproom/A1.JPG".
				args.putString("Asset", String.format("grouproom/%s.JPG", booking.room));
				
				BigImageFragment bigImageFragment = new BigImageFragment();
				
				bigImageFragment.setArguments(args);
				// commit throws IllegalStateException once the activity's state has been saved.
				// The retry uses commitAllowingStateLoss, which can drop the transaction if the
				// activity is later restored.
				try {
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.addToBackStack(null);
					transaction.replace(R.id.booking_content, bigImageFragment).commit();
				} catch (final IllegalStateException e) {
					try {
						FragmentTransaction transaction = getFragmentManager().beginTransaction();
						transaction.addToBackStack(null);
						transaction.replace(R.id.booking_content, bigImageFragment).commitAllowingStateLoss();
					} catch (final Exception ex) {
						LOGE(TAG, "Caught IllegalStateLoss but failed to commit fragment", ex);
					}
				}
			}
		};
	}
	
	/**
	 * setParticipants asks for a spacer after every row except the last and never before a row, so
	 * three participants give row, spacer, row, spacer, row.
	 */
	private void buildParticipantView(final BookingParticipantData p, final LinearLayout layout, final boolean addSpacerAfter, final boolean addSpacerBefore) {
		RelativeLayout row = (RelativeLayout)LayoutInflater.from(getActivity()).inflate(R.layout.list_item_booking_participant, null);
		TextView name = (TextView)row.findViewById(R.id.participantName);
		ImageView deleteButton = (ImageView)row.findViewById(R.id.removeParticipantImage);
		
		name.setText(p.name);
		deleteButton.setTag(p);
		deleteButton.setOnClickListener(removeParticipantOnClick());
		
		if (addSpacerBefore) {
			View spacer = Helper.getSpacer(getActivity());
			if (spacer != null)
				layout.addView(spacer);
		}
		
		layout.addView(row);
		
		if (addSpacerAfter) {
			View spacer = Helper.getSpacer(getActivity());
			if (spacer != null)
				layout.addView(spacer);
		}
	}
	
	 private void launchAddParticipantsFragment() {
		 // The options menu stays hidden while participants are chosen; onDetach shows it again.
		 Helper.getActivityInterface(this).showOptionsMenu(Config.TAB_ROOM, 0, false);
		 
		 AddParticipantsFragment frag = new AddParticipantsFragment();
		 frag.setBookingFragment(this);
		 // The period's own participant list is passed, so the picker starts from the participants
		 // already on the booking.
		 frag.setAddedParticipantsList(period.participantsList);
		 frag.setReservedBy(period.reservedBy.signature);
		 try {
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.addToBackStack(null);
				transaction.replace(R.id.booking_content, frag).commit();
			} catch(final IllegalStateException e) {
		 		try {
		 			FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.addToBackStack(null);
					transaction.replace(R.id.booking_content, frag).commitAllowingStateLoss();
		 		} catch (final Exception ex) {
		 			LOGE(TAG, "Caught IllegalStateLoss but failed to commit fragment", ex);
		 		}
			}
	 }
	
	private void setAddMode() {
		// Menu 0 together with false hides the options menu while this screen is shown.
		Helper.getActivityInterface(this).showOptionsMenu(Config.TAB_ROOM, 0, false);
		
		((TextView)getView().findViewById(R.id.reservedByTextView)).setText(currentUser.getFullName());
		Button bookButton = (Button)getView().findViewById(R.id.bookBookingButton);
		bookButton.setVisibility(View.VISIBLE);
		bookButton.setOnClickListener(bookBookingButtonOnClick());
	}
	
	private void setEditMode() {
		Helper.getActivityInterface(this).showOptionsMenu(Config.TAB_ROOM, 0, false);
		
		((TextView)getView().findViewById(R.id.reservedByTextView)).setText(period.reservedBy.name);
		
		setParticipants();
		
		// Only the holder of the reservation gets the cancel button. Other users still see the
		// participant list and the add-participant button.
		if (period.reservedBy.signature.equals(currentUser.userId)) {
			Button cancelButton = (Button)getView().findViewById(R.id.cancelBookingButton);
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setOnClickListener(cancelBookingButtonOnClick());
		}
	}
	
	private void setImage() {
		// If the asset for the room is missing, bitmap is null and the image view keeps its layout
		// defaults.
		Bitmap bitmap = Helper.getBitmapFromAssets(getActivity(), String.format("grouproom/%s.JPG", booking.room));
		ImageView roomImageView = (ImageView)getView().findViewById(R.id.roomPhoto);
		
		if (bitmap == null || roomImageView == null)
			return;
		
		roomImageView.setImageBitmap(bitmap);
		roomImageView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
		// Layout params are in pixels, so the width is a fixed 160 px whatever the screen density,
		// and the height follows the image.
		roomImageView.getLayoutParams().width  = 160;
		roomImageView.setVisibility(View.VISIBLE);
		roomImageView.setOnClickListener(roomImageOnClick());
		
		roomImageView.invalidate();
	}
	
	private void setLabels() {
		// Seats are shown as the chair count followed by the localized label, for example "6 "
		// plus that label.
		View view = getView();
		((TextView)view.findViewById(R.id.roomName)).setText(booking.room);
		((TextView)view.findViewById(R.id.roomSeats)).setText(String.format("%s %s", booking.chairs, getString(R.string.view_addbooking_seats)));
		((TextView)view.findViewById(R.id.dateTextView)).setText(dateText);
		((TextView)view.findViewById(R.id.timeTextView)).setText(BookingsHelper.bookingPeriodToTimeString(getActivity(), period.period, false));
	}
	
	private void setParticipants() {
		View thisView = getView();
		
		// addParticipants and removeParticipant can call this while the fragment is detaching or
		// has no view, so those cases return without touching any layout.
		if (isDetached() || isRemoving() || thisView == null || period.participantsList == null)
			return;
		
		LinearLayout layout = (LinearLayout)getView().findViewById(R.id.participantsLayout);
		
		if (layout == null)
			return;
		
		ArrayList<BookingParticipantData> participants = period.participantsList;
		
		// Rows are rebuilt from scratch each time, so the order always matches participantsList.
		layout.removeAllViews();
		
		// The participants area is hidden when the list is empty.
		if (participants.size() > 0)
			layout.setVisibility(View.VISIBLE);
		else
			layout.setVisibility(View.GONE);
		
		for (int i = 0; i < participants.size(); i++) {
			buildParticipantView(participants.get(i), layout, i < participants.size() - 1, false);
		}
	}
	
	private void showCancelBookingDialog() {
		CancelBookingDialogFragment dialog = new CancelBookingDialogFragment();
		
		// The dialog gets a reference to this fragment through setSettings before it is shown
		// under this fragment's tag.
		dialog.setSettings(this);
		dialog.show(getFragmentManager(), this.getTag());
	}
}
