/*
 * Shows one day's room booking schedule for one institution, and lets the user switch day or
 * institution, open a room image, or open a room period for booking. Every reload goes through
 * getBookingSchedule, which restores or saves the date and institution in preferences, saves or
 * resets the list scroll position and starts a BookingScheduleRequestExecutor. Its result comes
 * back through dataReadyCallback under "BookingScheduleUpdate", and buildBookingsSchedule redraws
 * the tabs, day navigation, message box and room list from the stored schedule. A broadcast
 * receiver is registered in onResume and unregistered in onPause, and it reloads when the
 * force-update preference is set.
 */
package se.hj.jumobile.userifc.room;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import se.hj.jumobile.R;
import se.hj.jumobile.common.BaseFragment;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.io.model.data.BookablePeriodData;
import se.hj.jumobile.io.model.data.BookingAccessInstitutionData;
import se.hj.jumobile.io.model.data.BookingData;
import se.hj.jumobile.io.model.data.BookingScheduleData;
import se.hj.jumobile.io.model.data.BookingUpdateData;
import se.hj.jumobile.io.model.data.BookingUserAccessData;
import se.hj.jumobile.io.model.data.UserData;
import se.hj.jumobile.io.unbuffered.BookingRequestExecutor;
import se.hj.jumobile.io.unbuffered.BookingScheduleRequestExecutor;
import se.hj.jumobile.io.unbuffered.DataReadyListener;
import se.hj.jumobile.io.unbuffered.FakeBackgroundWorker;
import se.hj.jumobile.userifc.common.BigImageFragment;
import se.hj.jumobile.util.BookingsHelper;
import se.hj.jumobile.util.IntentMessagingHelper;
import se.hj.jumobile.util.LogUtils;
import se.hj.jumobile.util.PrefsHelper;

public class BookingScheduleFragment extends BaseFragment implements DataReadyListener {
	private static final String TAG = LogUtils.makeLogTag(BookingScheduleFragment.class);
	private static final boolean SHOW_OPTIONS_MENU = true;
	
    /**
     * Position passed to showOptionsMenu both when this fragment sets its schedule menu and when
     * onDetach switches to the my-bookings menu.
     */
    private static final int TAB_POSITION = 1;

	/**
	 * Created once on the first resume and reused, so onPause unregisters the same instance that
	 * onResume registered.
	 */
	private BroadcastReceiver bookingScheduleActionUpdateReceiver;     
	/**
	 * Null until the first schedule arrives; confirmRoomBooking and launchRoomBooking dereference
	 * it without a check, so they need a schedule to have been received first.
	 */
	private BookingScheduleData mBookingSchedule;
    
    private UserData mCurrentUser;
    /**
     * Empty strings mean no date or institution is known yet; getBookingSchedule reads preferences
     * only when both are empty.
     */
    private String mCurrentDate = "";
    private String mCurrentInstitution = "";

    /**
     * Not used here except to be handed on to each BookingFragment that launchRoomBooking opens.
     */
    private Fragment mParentFragment = null;

    /**
     * Pixel offset of the first visible row's top and that row's adapter index; buildList restores
     * them unless both are zero.
     */
    private int mScrollTop = 0;
    private int mScrollIndex = 0;
	
	public BookingScheduleFragment() {}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		// currentView is the layout that every build method and saveScrollPosition search with
		// findViewById.
		currentView = inflater.inflate(R.layout.fragment_booking_schedule, container, false);
		// Read here so onViewCreated can check login; onResume reads it again.
		mCurrentUser = PrefsHelper.getCurrentUser(getActivity());
       	return currentView;
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
		//Set this fragment to have a menu
		Helper.getActivityInterface(this).showOptionsMenu(TAB_POSITION, R.menu.menu_bookingsschedule, SHOW_OPTIONS_MENU);
		
		// The first load happens only for a logged-in user; both false resets the scroll and
		// passes true as the executor's last argument.
		if (mCurrentUser.isLoggedIn()) {
			getBookingSchedule(false, false);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		//Set this fragment to have a menu
		Helper.getActivityInterface(this).showOptionsMenu(TAB_POSITION, R.menu.menu_mybookings, SHOW_OPTIONS_MENU);	
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Make sure to update the current user
		mCurrentUser = PrefsHelper.getCurrentUser(getActivity());
		
		// Both branches make the same call, so each resume requests the schedule again, keeping
		// the scroll position and as a refresh.
		if (PrefsHelper.getBookingScheduleForceUpdate(getActivity())) {
			getBookingSchedule(true, true);
		} else {
			getBookingSchedule(true, true);
		}
		// Registered on every resume; the matching unregister is in onPause.
		registerBookingScheduleUpdateAction();
	}

	@Override
	public void onPause() {
		super.onPause();
		IntentMessagingHelper.unregisterBookingsScheduleUpdateActionCallback(getActivity(), bookingScheduleActionUpdateReceiver);
	}

	@Override
	protected void onUIUpdateRequest() {
		// Not in use
	}
	
	/**
	 * Use this method to manage data requests through broadcast receivers
	 */
	private void registerBookingScheduleUpdateAction() {
		if (bookingScheduleActionUpdateReceiver == null) {
			bookingScheduleActionUpdateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					LogUtils.LOGI(TAG, "BookingsSchedule update requested");
					// A broadcast alone does not reload; the force-update preference must also be
					// true.
					if (PrefsHelper.getBookingScheduleForceUpdate(getActivity())) {
						getBookingSchedule(true, true);
					}
				}
			};
		} 
		IntentMessagingHelper.registerBookingsScheduleUpdateActionCallback(getActivity(), bookingScheduleActionUpdateReceiver);
	}

	@Override
	public void dataReadyCallback(String token, Object data) {
		// These tokens match the ones registered in confirmRoomBooking and getBookingSchedule.
		if (token.equals("ConfirmBooking")) {
			//Pop back to main booking screen
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else if (token.equals("BookingScheduleUpdate")) {
			try {
				// A result of any other type is logged and dropped, so the previous schedule stays
				// on screen.
				BookingScheduleData bookingsSchedule = (BookingScheduleData)data;
				buildBookingsSchedule(bookingsSchedule);
			} catch (ClassCastException e) {
				LogUtils.LOGE(TAG, "Cast error.", e);
			}
		} else {
			LogUtils.LOGE(TAG, "Unhandled data ready callback token: " + token);
		}
	}
	
	public void buildBookingsSchedule(BookingScheduleData bookingsSchedule) {
		// Stored first because every builder below reads mBookingSchedule.
		mBookingSchedule = bookingsSchedule;
		
		// Update current date and institution
		mCurrentDate = bookingsSchedule.day.date;
		mCurrentInstitution = bookingsSchedule.institution;
		
		currentView.findViewById(R.id.bookingschedule_layout).setVisibility(View.VISIBLE);
		// Must follow the institution update above, since the tab whose tag matches
		// mCurrentInstitution is the one checked.
		buildInstitutionButtons();
        buildNavigationControls();
		buildMessageBox();
		buildList();
	}
	
	/**
	 * period is 1-based: period 1 reads bookablePeriods index 0, period 4 reads index 3.
	 */
	public void confirmRoomBooking(String roomName, int period) {
		//Get selected booking and period
		BookingData booking = mBookingSchedule.getUserBookingByRoom(roomName);
		BookablePeriodData p = booking.bookablePeriods.get(period-1);
		BookingUpdateData bookingUpdate = BookingsHelper.getBookingUpdate(booking, p, booking.institution, mCurrentUser.userId);
		// The request executor reports back under "ConfirmBooking", which pops back to the
		// bookings list.
		bookingUpdate.confirm = "YES";
		bookingUpdate.mode = BookingUpdateData.EditMode.UPDATE;
		
		BookingRequestExecutor exec = new BookingRequestExecutor(this, bookingUpdate);
		exec.registerDataReadyCallback("ConfirmBooking", this);
		exec.execute();
	}
	
	private void buildInstitutionButtons() {
		if (getActivity() == null) {
			//Can't build when fragment doesn't have access to an activity
			return;
		}
		
		BookingUserAccessData access = mBookingSchedule.userAccess;
		RadioGroup group = (RadioGroup)currentView.findViewById(R.id.toggleBolagGroup);
		// Removes the previous schedule's tabs before adding new ones.
		group.removeAllViewsInLayout();

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		RadioButton tab;
		// With no access data no tabs are added, and changeButtonsImages then sees zero children
		// and changes nothing.
		if (access != null) {
			BookingAccessInstitutionData institution;
			for (int i = 0; i < access.accessInstitution.size(); i++) {
				institution = access.accessInstitution.get(i);
				
				tab = (RadioButton)inflater.inflate(R.layout.control_segmented_radiobutton, null);
				// Ids follow the tab's position (1, 2, ...), so no two tabs share one.
				tab.setId(i + 1);
				// The tag keeps the institution code that the change listener reads back into
				// mCurrentInstitution.
				tab.setTag(institution.bolag);
								
				tab.setText(BookingsHelper.getInstitutionName(getActivity(), institution.bolag));
				// Matching ignores case, so "abc" and "ABC" check the same tab.
				if (institution.bolag.equalsIgnoreCase(mCurrentInstitution)) {
					tab.setChecked(true);
				}
				
				group.addView(tab);
			}
		}
		changeButtonsImages(group);
		group.setOnCheckedChangeListener(institutionSelectedChange());
	}
	
	private OnCheckedChangeListener institutionSelectedChange() {
		return new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				//Have selected a new tab (institution)
                if (group.findViewById(checkedId) != null) {
                	RadioButton institution = (RadioButton)group.findViewById(checkedId);
                    if (institution != null) {
                    	institution.setChecked(true);
                    	group.clearCheck();
                    	
                    	// Set before the reload so getBookingSchedule saves this institution to
                    	// preferences and requests its schedule; false resets the scroll to the
                    	// top.
                    	mCurrentInstitution = institution.getTag().toString();

                    	//Reset scroll position and get booking schedule
                    	getBookingSchedule(false, true);
                    }
                }
			}
		};		
	}

	private void buildList() {
		// With no rooms the list gets an empty adapter, so no room of an earlier schedule stays.
		if ((getActivity() == null) || (mBookingSchedule == null)) {
			//Can't build when fragment doesn't have access to an activity
			return;
		}		
		
		// Header labels for periods 1 to 4, matching the four bookable period columns.
		TextView firstP = (TextView)currentView.findViewById(R.id.firstPeriodTextView);
		firstP.setText(BookingsHelper.bookingPeriodToTimeString(getActivity(), 1, true));
		TextView secondP = (TextView)currentView.findViewById(R.id.secondPeriodTextView);
		secondP.setText(BookingsHelper.bookingPeriodToTimeString(getActivity(), 2, true));
		TextView thirdP = (TextView)currentView.findViewById(R.id.thirdPeriodTextView);
		thirdP.setText(BookingsHelper.bookingPeriodToTimeString(getActivity(), 3, true));				
		TextView fourthP = (TextView)currentView.findViewById(R.id.fourthPeriodTextView);
		fourthP.setText(BookingsHelper.bookingPeriodToTimeString(getActivity(), 4, true));		

		ListView list = (ListView)currentView.findViewById(R.id.roomsListView);
		// The adapter receives this fragment along with the schedule's rooms.
		list.setAdapter(new RoomsListAdapter(getActivity(), this, mBookingSchedule.rooms));
		// A saved position is applied unless both the index and the top offset are zero.
		if ((mScrollIndex != 0) || (mScrollTop != 0)) {
			list.setSelectionFromTop(mScrollIndex, mScrollTop);
		}
	}
	
	private void buildMessageBox() {
		// Hidden when there is no current access institution or both flags are "yes"; a "no" for
		// bookings overall takes precedence over a "no" for the date in view. E.g. overall "yes",
		// date "no" shows textOne.
		BookingAccessInstitutionData accessInstitution = mBookingSchedule.getCurrentAccessInstitution();
		LinearLayout layout = (LinearLayout)currentView.findViewById(R.id.messageBoxLayout);
		if ((accessInstitution == null) || (accessInstitution.haveBookingsLeft.equalsIgnoreCase("yes") && accessInstitution.haveBookingsLeftForCurrDateInView.equalsIgnoreCase("yes"))) {
			//Everything's fine, hide the message box
			layout.setVisibility(View.GONE);
		} else if (isDetached() == false) {
			layout.setVisibility(View.VISIBLE);
			TextView title = (TextView)layout.findViewById(R.id.messageBoxTitle);
			TextView text = (TextView)layout.findViewById(R.id.messageBoxText);
			
			title.setText(getString(R.string.view_addbooking_notAvailable_title));
			if (accessInstitution.haveBookingsLeft.equalsIgnoreCase("no")) {
				text.setText(String.format(getString(R.string.view_addbooking_notAvailable_textTwo), BookingsHelper.getInstitutionName(getActivity(), accessInstitution.bolag)));
			} else if (accessInstitution.haveBookingsLeftForCurrDateInView.equalsIgnoreCase("no")) {
				text.setText(String.format(getString(R.string.view_addbooking_notAvailable_textOne), BookingsHelper.getInstitutionName(getActivity(), accessInstitution.bolag)));
			}
		}
	}
	
    private void buildNavigationControls() {
       	if (getActivity() == null) {
    		//Can't build when fragment doesn't have access to an activity
    		return;
    	}		
        ImageButton navPrevButton = (ImageButton)currentView.findViewById(R.id.datePrevButton);
        ImageButton navNextButton = (ImageButton)currentView.findViewById(R.id.dateNextButton);
        // Only "no" (any case) hides a button; otherwise its tag keeps that day's date for
        // navigateDayOnClick.
        if (mBookingSchedule.previousAvailable.equalsIgnoreCase("no")) {
        	navPrevButton.setVisibility(View.GONE);
        } else { 
        	navPrevButton.setVisibility(View.VISIBLE);
        	navPrevButton.setTag(mBookingSchedule.previousDay.date);
        	navPrevButton.setOnClickListener(navigateDayOnClick());
        }
        if (mBookingSchedule.followingAvailable.equalsIgnoreCase("no")) {
        	navNextButton.setVisibility(View.GONE);
        } else {
        	navNextButton.setVisibility(View.VISIBLE);
        	navNextButton.setTag(mBookingSchedule.followingDay.date);
        	navNextButton.setOnClickListener(navigateDayOnClick());
        }
        
        //Load selectable days into spinner
		Spinner spinner = (Spinner)currentView.findViewById(R.id.selectableDaysSpinner);
		// The spinner lists display texts; the selection listener maps a text back to a date with
		// getDateFromDateText.
		ArrayList<String> spinnerArray = mBookingSchedule.getSelectableDaysText(getActivity());
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.list_item_spinner, spinnerArray);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);
		spinner.setOnItemSelectedListener(dateSpinnerItemSelected());
		// The listener is set first, and it reloads only when the mapped date differs from
		// mCurrentDate.
		spinner.setSelection(mBookingSchedule.getCurrentDayIndex(), false);
    }
    
    /**
     * Picks segment backgrounds by count: 3 tabs give left, middle, right; 2 give left and right,
     * since the middle loop runs for i from 1 while i < 1, never; 1 gets a single-segment button;
     * 0 changes nothing.
     */
    private void changeButtonsImages(RadioGroup group) {
    	int count = group.getChildCount();
    	if (count > 1) {
    		//Change background images to match the multiple button option
    		group.getChildAt(0).setBackgroundResource(R.drawable.segment_radio_left);
    		for (int i = 1; i < count - 1; i++) {
    			group.getChildAt(i).setBackgroundResource(R.drawable.segment_radio_middle);
    		}
    		group.getChildAt(count - 1).setBackgroundResource(R.drawable.segment_radio_right);
    	} else if (count == 1) {
    		//Replace with a one segment button
    		group.getChildAt(0).setBackgroundResource(R.drawable.segment_button);    		
    	}
    }
    
	private OnItemSelectedListener dateSpinnerItemSelected() {
		return new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Compare selected date to last date, don't change anything if same
				String newDate = mBookingSchedule.getDateFromDateText(parent.getItemAtPosition(position).toString());
				// Picking the day already shown starts no request; a new day resets the scroll to
				// the top.
				if (newDate.equals(mCurrentDate) == false) {
					mCurrentDate = newDate;
					getBookingSchedule(false, true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				//Do nothing...
			}           
		};
	}

    /**
     * maintainScrollPos keeps the current list position, false scrolls back to the top; isRefresh
     * is passed inverted as the executor's last argument. Preferences are read only when both date
     * and institution are empty (a null stored value becomes ""); otherwise both current values
     * are saved, even if one of them is empty.
     */
    private void getBookingSchedule(boolean maintainScrollPos, boolean isRefresh) {
    	//If we don't have any current date/institution, read it from preferences
    	if ((mCurrentDate.length() == 0) && (mCurrentInstitution.length() == 0)) {
    		mCurrentDate = PrefsHelper.getBookingScheduleDate(getActivity());
    		mCurrentInstitution = PrefsHelper.getBookingScheduleInstitution(getActivity());
    		mCurrentDate = (mCurrentDate != null) ? mCurrentDate : "";
    		mCurrentInstitution = (mCurrentInstitution != null) ? mCurrentInstitution : "";
    	} else {
        	//Else save preferences
        	PrefsHelper.setBookingScheduleDate(getActivity(), mCurrentDate);
        	PrefsHelper.setBookingScheduleInstitution(getActivity(), mCurrentInstitution);    		
    	}

    	//Save scroll position
    	if (maintainScrollPos) {
    		saveScrollPosition();
    	} else {
    		mScrollIndex = 0;
    		mScrollTop = 0;
    	}
    	
    	//Get the booking schedule
    	BookingScheduleRequestExecutor exec = new BookingScheduleRequestExecutor(this, mCurrentDate, mCurrentInstitution, !isRefresh);
    	// The token routes the result to the "BookingScheduleUpdate" branch of dataReadyCallback.
    	exec.registerDataReadyCallback("BookingScheduleUpdate", this);
    	exec.execute();
    }
    
    public void launchBigImage(String roomName) {
    	//Prepare bundle with arguments
    	Bundle b = new Bundle();
    	// E.g. room "A1" gives the asset path "grouproom/A1.JPG".
    	b.putString("Asset", String.format("grouproom/%s.JPG", roomName));
    	BigImageFragment bigImageFragment = new BigImageFragment();
    	bigImageFragment.setArguments(b);
    	
    	// commit throws IllegalStateException once the activity state has been saved; the retry
    	// uses commitAllowingStateLoss, and a second failure is only logged.
    	try {
	        FragmentTransaction transaction = getFragmentManager().beginTransaction();
	        transaction.addToBackStack(null);
	        // Added to the back stack so Back returns to this schedule.
	        transaction.replace(R.id.bookingschedule_content, bigImageFragment).commit();
    	} catch (IllegalStateException e) {
    		//Retry, allowing state loss
    		try {
		        FragmentTransaction transaction = getFragmentManager().beginTransaction();
		        transaction.addToBackStack(null);
		        transaction.replace(R.id.bookingschedule_content, bigImageFragment).commitAllowingStateLoss();
    		} catch (Exception e1) {
    			LogUtils.LOGE(TAG, "Caught IllegalStateLoss but failed to commit fragment", e1);
    		}
    	}
    }
    
    public void launchRoomBooking(String roomName, int period) {
    	//Try to launch add booking screen
    	BookingAccessInstitutionData accessBolag = mBookingSchedule.getCurrentAccessInstitution();
    	BookingData room = mBookingSchedule.getUserBookingByRoom(roomName);
		// period is 1-based here too, as in confirmRoomBooking.
		BookablePeriodData p = room.bookablePeriods.get(period-1);
		if (((accessBolag != null) && (accessBolag.haveBookingsLeft.equalsIgnoreCase("no") == false) && (accessBolag.haveBookingsLeftForCurrDateInView.equalsIgnoreCase("no") == false)) ||
			((p != null) && (StringUtils.contains(p.status, "Involved")))) {
			//Launch add booking screen
			BookingFragment frag = new BookingFragment();
			frag.setParentFragment(mParentFragment);
			frag.setUserBooking(room, period, mBookingSchedule.day.text, mBookingSchedule.institution);
			
	        //Launch edit booking view
        	try {
	            FragmentTransaction transaction = getFragmentManager().beginTransaction();
	            transaction.addToBackStack(null);
	            transaction.replace(R.id.bookingschedule_content, frag).commit();
        	} catch (IllegalStateException e) {
        		//Retry, allowing state loss
        		try {
        			FragmentTransaction transaction = getFragmentManager().beginTransaction();
        			transaction.addToBackStack(null);
        			transaction.replace(R.id.bookingschedule_content, frag).commitAllowingStateLoss();
        		} catch (Exception e1) {
        			LogUtils.LOGE(TAG, "Caught IllegalStateLoss but failed to commit fragment", e1);
        		}
        	}
		}
    }
    
	private OnClickListener navigateDayOnClick() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds the previous or following day's date set in
				// buildNavigationControls.
				String date = v.getTag().toString();
				if (date != null) {
					mCurrentDate = date;
	                // Day navigation always resets the scroll to the top.
	                getBookingSchedule(false, true);
				}
			}
        };		
	}
	
	/**
	 * Requests data only when a schedule exists and forceUpdate is true, the schedule allows
	 * unlimited client updates ("yes"), or the force-update preference is set. Otherwise it runs a
	 * FakeBackgroundWorker with the room-schedule loading text and 2000 instead of requesting
	 * data.
	 */
	public void refreshBookingsSchedule(boolean forceUpdate) {
		if ((mBookingSchedule != null) && ((forceUpdate) || (mBookingSchedule.allowUnlimitedClientUpdate.equalsIgnoreCase("yes")) || (PrefsHelper.getBookingScheduleForceUpdate(getActivity())))) {
			getBookingSchedule(true, true);
		} else {
			FakeBackgroundWorker exec = new FakeBackgroundWorker(this, R.string.dialog_loading_roomSchedule, 2000, true);
			exec.execute();
		}
	}
	
	/**
	 * Saves the first visible row's index and its child's top, which is negative when that row is
	 * partly scrolled off. An empty list or one with no adapter leaves the old values unchanged.
	 */
	private void saveScrollPosition() {
    	ListView list = (ListView)currentView.findViewById(R.id.roomsListView);
    	if ((list != null) && (list.getAdapter() != null) && (list.getCount() > 0)) {
    		mScrollIndex = list.getFirstVisiblePosition();
    		View v = list.getChildAt(0);
    		mScrollTop = (v == null) ? 0 : v.getTop();	    			
    	}
	}
	
	/* Sets the parent fragment that is passed on to launched booking fragments */
	public void setParentFragment(Fragment parentFragment) {
		mParentFragment = parentFragment;
	}
	
	@Override
	protected void onLogin() {}

	@Override
	protected void onLogout() {}

}
