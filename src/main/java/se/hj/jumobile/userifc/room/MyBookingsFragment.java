/*
 * Shows the logged-in user's room bookings in a list and hosts child fragments in the
 * mybooking_content container for browsing the booking schedule or opening a single booking. Every
 * load goes through loadMyBookings, which asks MyBookingsDataHandler for bookings; the result
 * arrives in onBookingsAvailable, which either builds a MyBookingsListAdapter or shows the empty
 * layout. Reloads are started by tab selection, onResume, the refresh menu item, a successful
 * return from ConfirmLoginActivity, a finished confirmation request, and a broadcast receiver
 * registered in onResume and unregistered in onPause. Most of these paths re-read mCurrentUser
 * from preferences before acting.
 */
package se.hj.jumobile.userifc.room;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import se.hj.jumobile.FragmentInterface;
import se.hj.jumobile.R;
import se.hj.jumobile.common.BaseFragment;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.io.model.data.BookablePeriodData;
import se.hj.jumobile.io.model.data.BookingData;
import se.hj.jumobile.io.model.data.BookingUpdateData;
import se.hj.jumobile.io.model.data.BookingsCollection;
import se.hj.jumobile.io.model.data.UserData;
import se.hj.jumobile.io.model.handler.MyBookingsDataHandler;
import se.hj.jumobile.io.unbuffered.BookingRequestExecutor;
import se.hj.jumobile.io.unbuffered.DataReadyListener;
import se.hj.jumobile.userifc.account.ConfirmLoginActivity;
import se.hj.jumobile.util.BookingsHelper;
import se.hj.jumobile.util.IntentMessagingHelper;
import se.hj.jumobile.util.LogUtils;
import se.hj.jumobile.util.PrefsHelper;

public class MyBookingsFragment extends BaseFragment implements FragmentInterface, MyBookingsDataHandler.ResultCallback, DataReadyListener {

	
	/**
	 * True until the first onTabSelected with an attached activity; that call resets the tab's
	 * menu and sets the force-update preference, then clears this flag.
	 */
	private boolean mFirstVisit = true;
	private static final int TAB_POSITION = 1;

	private static final String TAG = LogUtils.makeLogTag(MyBookingsFragment.class);

	private UserData  mCurrentUser;
	
	private static final boolean SHOW_OPTIONS_MENU = true;
	private static final int OPTIONS_MENU_ID = 0;
	/**
	 * Passed unchanged to retrieveBooking when the list already shows an adapter or the empty
	 * layout, and negated when neither is shown or when the user asks for a refresh.
	 */
	private static final boolean VALID_DATA_EXISTS_IN_VIEW = true;

	/**
	 * Static, so the value is shared by every instance. onCreateOptionsMenu inflates optionsMenuId
	 * unless it still equals OPTIONS_MENU_ID (0); at 0 it falls back to R.menu.menu_mybookings.
	 */
	public static boolean showOptionsMenu = SHOW_OPTIONS_MENU;
	public static int optionsMenuId = OPTIONS_MENU_ID;
	
	private MyBookingsDataHandler mBookingsDataHandler;
	private BroadcastReceiver bookingsActionUpdateReceiver;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		currentView = inflater.inflate(R.layout.fragment_mybookings, container, false);
		setHasOptionsMenu(true);
		// This fragment is passed as both listener arguments, so booking results come back to
		// onBookingsAvailable.
		mBookingsDataHandler = new MyBookingsDataHandler(this, this, true, true);
		return currentView;
	}
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// If no current user is stored, isLoggedIn throws; the catch logs it and leaves the
		// already cleared menu empty.
		try {
			mCurrentUser = PrefsHelper.getCurrentUser(getActivity());
			// Cleared on every call so that a logged-out user or a hidden menu ends up with no
			// items at all.
			menu.clear();
			if (mCurrentUser.isLoggedIn() && showOptionsMenu) {
				inflater.inflate(optionsMenuId == OPTIONS_MENU_ID ? R.menu.menu_mybookings : optionsMenuId, menu);
				super.onCreateOptionsMenu(menu, inflater);
			}
		}catch (Exception ex) {
			LogUtils.LOGE(TAG, ex);
		}
	}
	
	@Override
	public void onTabSelected() {
		FragmentActivity ctx = getActivity();
		// The tab can be selected before the fragment is attached or while it is being removed;
		// getActivity would then be null.
		if (ctx == null || isDetached() || isRemoving())
			return;
		
		if(mFirstVisit) {
			// Hide, then show the options menu for this tab
			Helper.getActivityInterface(this).showOptionsMenu(TAB_POSITION, 0, !SHOW_OPTIONS_MENU); 
			Helper.getActivityInterface(this).showOptionsMenu(TAB_POSITION, 0, SHOW_OPTIONS_MENU);
			// Enforce reload my bookings and bookings schedule
			PrefsHelper.setBookingsForceUpdate(getActivity(), true);
			mFirstVisit = false;
		}
		
		if(currentView != null) {	
			// Load data into view
			ListView list = (ListView) currentView.findViewById(R.id.bookingsListView);
			View noResults = currentView.findViewById(R.id.noResultLayout);
			// No adapter and no visible empty layout means nothing has been loaded yet, so the
			// load is told that no valid data is shown.
			if(list.getAdapter() == null && (noResults.getVisibility() != View.VISIBLE)) {
				loadMyBookings(!VALID_DATA_EXISTS_IN_VIEW);
			} else {
				loadMyBookings(VALID_DATA_EXISTS_IN_VIEW);
			}
		}		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		mCurrentUser = PrefsHelper.getCurrentUser(getActivity());
		
		// With no logged-in user, the method returns before registering the broadcast receiver, so
		// no update broadcasts are handled until a later resume.
		if(mCurrentUser == null || !mCurrentUser.isLoggedIn())
			return;	
		ListView list = (ListView) currentView.findViewById(R.id.bookingsListView);
		View noResults = currentView.findViewById(R.id.noResultLayout);
		if(list.getAdapter() == null && (noResults.getVisibility() != View.VISIBLE)) {
			loadMyBookings(!VALID_DATA_EXISTS_IN_VIEW);
		} else {
			loadMyBookings(VALID_DATA_EXISTS_IN_VIEW);
		}
		registerBookingsUpdateAction();
		
	}
	
	@Override
	public void onPause() {
		super.onPause();

		IntentMessagingHelper.unregisterBookingsUpdateActionCallback(getActivity(), bookingsActionUpdateReceiver);
	}
	
	private void registerBookingsUpdateAction() {
		// The receiver is created once and reused, so the object that onPause unregisters is the
		// same one registered here.
		if(bookingsActionUpdateReceiver == null) {
			bookingsActionUpdateReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {

					if(mCurrentUser == null || !mCurrentUser.isLoggedIn())
						return;						

					// A broadcast only reloads when the force-update preference is set; it uses
					// the mCurrentUser read at the last resume or load.
					if(PrefsHelper.getBookingsForceUpdate(getActivity())) {
						mBookingsDataHandler.retrieveBooking(!VALID_DATA_EXISTS_IN_VIEW);
					}			
				}
			};
		}
		IntentMessagingHelper.registerBookingsUpdateActionCallback(getActivity(), bookingsActionUpdateReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Fragment fr = null;
	    int id = item.getItemId();
	    // Always returns true, including for item ids that none of these branches handle.
	    if (id == R.id.menu_browseBookings) {
	             launchBookingScheduleFragment();
	    } 
	    else if (id == R.id.menu_refreshBookings) {
	    	this.loadMyBookings(!VALID_DATA_EXISTS_IN_VIEW);
	    }
	    else if (id == R.id.menu_refreshBookingSchedule) {
	    	// The schedule fragment is placed in mybooking_content by
	    	// launchBookingScheduleFragment, so the refresh looks it up there.
	    	fr = getChildFragmentManager().findFragmentById(R.id.mybooking_content);
	    	if(fr != null && fr instanceof BookingScheduleFragment) {	    		
	    		((BookingScheduleFragment)fr).refreshBookingsSchedule(!VALID_DATA_EXISTS_IN_VIEW);
	    	}
	    	
	    }
	    else if (id == R.id.menu_addBooking) {
	    	fr = getChildFragmentManager().findFragmentById(R.id.bookingschedule_content);
	    	if(fr != null && fr instanceof BookingFragment) { 
	    		((BookingFragment)fr).addBooking();
	    	}
	    }
	    else if (id == R.id.menu_editBooking) {
	    	fr = getChildFragmentManager().findFragmentById(R.id.bookingschedule_content);
	    	// Edit first looks for a BookingFragment in bookingschedule_content and falls back to
	    	// mybooking_content, where launchRoomBooking places one.
	    	if(fr == null || !(fr instanceof BookingFragment)) {
	    		fr = getChildFragmentManager().findFragmentById(R.id.mybooking_content);
	    	}
	    	if(fr != null && fr instanceof BookingFragment) { 
	    		((BookingFragment)fr).editBooking();
	    	}	
	    }
		return true;
	}
	
	
	
	/**
	 * Exceptions, including a missing current user, are caught and logged, so a failed load leaves
	 * the view unchanged.
	 */
	private void loadMyBookings(boolean validDataExistsInView) {
		try {
			mCurrentUser = PrefsHelper.getCurrentUser(getActivity());
			if(mCurrentUser.isLoggedIn()) {
				mBookingsDataHandler.retrieveBooking(validDataExistsInView);
			}
		} catch (Exception e) {
			LogUtils.LOGE(TAG, e);
		}
	}
	
	/**
	 * Sends a confirmation update for the first booked period of the booking
	 * at the given list position
	 * 
	 * @param position position of the booking in the list
	 */
	public void confirmRoomBooking(int position) {
		ListView list = (ListView) currentView.findViewById(R.id.bookingsListView);
		BookingData listItem = (BookingData) list.getAdapter().getItem(position);		
		// Takes the first bookable period. An item with no periods makes get(0) throw; when this
		// is called from the adapter's confirm button, that handler catches and logs it.
		BookablePeriodData boundBookablePeriod = listItem.bookablePeriods.get(0);
		BookingUpdateData bookingUpdate = BookingsHelper.getBookingUpdate(listItem, boundBookablePeriod, listItem.institution, mCurrentUser.userId);
		bookingUpdate.confirm = "YES";
		bookingUpdate.mode = BookingUpdateData.EditMode.UPDATE;
		
		BookingRequestExecutor exec = new BookingRequestExecutor(this, bookingUpdate);
		// The token must match the one dataReadyCallback checks, which reloads the list once the
		// confirmation finishes.
		exec.registerDataReadyCallback("ConfirmBooking", this);
		exec.execute();
	}

	private void launchBookingScheduleFragment() {
		BookingScheduleFragment frag = new BookingScheduleFragment();
		frag.setParentFragment(this);

		try
		{
			// Added to the back stack so Back returns to the bookings list. The tag lets
			// refreshBookingSchedule find this fragment again.
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.addToBackStack(null);
			transaction.replace(R.id.mybooking_content, frag, "MYBOOKING_TAG").commit();
		} catch (IllegalStateException e) {
			try
			{
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.addToBackStack(null);
				transaction.replace(R.id.mybooking_content, frag, "MYBOOKING_TAG").commitAllowingStateLoss();
			}catch (Exception ignore) {
				// Logs the first IllegalStateException, not the exception from the retry.
				LogUtils.LOGE(TAG, "Caught IllegalStateLoss but failed to commit fragment", e);
			}
		}
	}	
		
	private void launchRoomBooking(BookingData bookingData ) 
	{
		BookingFragment frag = new BookingFragment();
		frag.setUserBooking(bookingData);
		frag.setParentFragment(this);

		try
		{
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.addToBackStack(null);
			// No tag is given, so refreshBookingSchedule never finds this BookingFragment.
			transaction.replace(R.id.mybooking_content, frag).commit();
		} catch (IllegalStateException e) {
			try 
			{
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.addToBackStack(null);
				transaction.replace(R.id.mybooking_content, frag).commitAllowingStateLoss();
			} catch (Exception ignore) {
				LogUtils.LOGE(TAG, "Caught IllegalStateLoss but failed to commit fragment", e);
			}
		}
	}

	
	public void refreshBookingSchedule() {
		Fragment frag = getChildFragmentManager().findFragmentByTag("MYBOOKING_TAG");	
		if(frag != null && frag instanceof BookingScheduleFragment) {
			((BookingScheduleFragment)frag).refreshBookingsSchedule(VALID_DATA_EXISTS_IN_VIEW);
		}
	}
	
	/**
	 * Rows whose item is not a BookingData are ignored; each BookingData opens a BookingFragment
	 * in mybooking_content.
	 */
	private AdapterView.OnItemClickListener  userBookingsOnItemClick() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long itemID) {
				Object listItem = adapterView.getItemAtPosition(itemPosition);
				if(listItem instanceof BookingData) {
					BookingData booking = (BookingData) listItem;
					launchRoomBooking(booking);
				}				
			}
		};
	}


	@Override
	protected void onLogin() {
		
	}

	@Override
	protected void onLogout() {
		ListView list = (ListView) currentView.findViewById(R.id.bookingsListView);
		// The cast assumes the adapter set by onBookingsAvailable. clearList empties the list the
		// adapter was given, which is the bookings collection's own list.
		MyBookingsListAdapter adapter = (MyBookingsListAdapter)list.getAdapter();
		if(adapter != null) {
			adapter.clearList();
			adapter.notifyDataSetChanged();
		}
		list.setVisibility(View.GONE);
		list.setAdapter(null);
		cleanUpBackstack();
	}


	@Override
	protected void onUIUpdateRequest() {
		
	}

	@Override
	public void onBookingsAvailable(BookingsCollection bookings) {
		
		Context ctx = getActivity();
		// When the fragment is no longer attached, it still tries to switch to the empty layout;
		// any exception, such as a null currentView, is swallowed.
		if (ctx == null || isDetached() || isRemoving())
		{
			try {
				currentView.findViewById(R.id.bookingsListView).setVisibility(View.GONE);
				currentView.findViewById(R.id.noResultLayout).setVisibility(View.VISIBLE);			
			} catch (Exception e) {
			}
			return;
		}
		// A null result changes no views. It opens the confirm-login screen only when the
		// force-confirm-password preference is set.
		if(bookings == null) {
			if(PrefsHelper.getAppPrefsForceConfirmPassword(ctx)) {
				launchConfirmLogin();
			}
		} else {
			TextView title = (TextView)currentView.findViewById(R.id.numberOfBookingsTextView);
			// The count fills the title's format string; for example, three bookings passes 3.
			title.setText(String.format(getString(R.string.view_mybookings_title), bookings.bookings.size()));
			title.setVisibility(View.VISIBLE);
			if(bookings.bookings.size() > 0) {				
				ListView list = (ListView) currentView.findViewById(R.id.bookingsListView);
				// A new adapter is built on every result around the collection's own list, so
				// onLogout clearing the adapter also empties that list.
				list.setAdapter(new MyBookingsListAdapter(ctx, this, bookings.bookings));
				list.setVisibility(View.VISIBLE);
				list.setOnItemClickListener(userBookingsOnItemClick());
				list.setItemsCanFocus(true);	
				currentView.findViewById(R.id.noResultLayout).setVisibility(View.GONE);			
			} else {
				currentView.findViewById(R.id.bookingsListView).setVisibility(View.GONE);
				currentView.findViewById(R.id.noResultLayout).setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void launchConfirmLogin() {
		try
		{
			// 12345 is the request code that onActivityResult checks.
			startActivityForResult(new Intent(getActivity(), ConfirmLoginActivity.class),12345);
		}
		catch(Exception ex)
		{
			LogUtils.LOGE(TAG, ex);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK return from the confirm-login screen started with request code 12345
		// reloads the bookings with no valid data assumed.
		if(requestCode == 12345 && resultCode == Activity.RESULT_OK) {
			this.loadMyBookings(!VALID_DATA_EXISTS_IN_VIEW);
		}
	}

	@Override
	public void dataReadyCallback(String token, Object data) {
		// The data argument is ignored. Any token other than "ConfirmBooking" is only logged.
		if(token.equals("ConfirmBooking"))
			this.loadMyBookings(!VALID_DATA_EXISTS_IN_VIEW);
		else
		LogUtils.LOGE(TAG, "Unhandled data ready callback token: " + token);
	}
}
