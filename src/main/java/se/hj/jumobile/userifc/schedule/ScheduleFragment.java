/*
 * Shows the logged-in user's schedule as a list in one tab and opens a lesson's details in a child
 * fragment when a lesson row is tapped. A ScheduleDataHandler built in onCreateView fetches the
 * data and calls back onScheduleAvailable, which sets a ScheduleListAdapter over the collection's
 * array and may put a closable message header above it. Fetches start from tab selection,
 * onResume, the refresh menu item and a schedule-update broadcast whose receiver is registered in
 * onResume and unregistered in onPause. onLogout empties the adapter, removes the header and drops
 * the stored schedule.
 */
package se.hj.jumobile.userifc.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import se.hj.jumobile.Config;
import se.hj.jumobile.FragmentInterface;
import se.hj.jumobile.R;
import se.hj.jumobile.common.BaseFragment;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.io.model.data.LessonData;
import se.hj.jumobile.io.model.data.MessageData;
import se.hj.jumobile.io.model.data.ScheduleCollection;
import se.hj.jumobile.io.model.data.UserData;
import se.hj.jumobile.io.model.handler.ScheduleDataHandler;
import se.hj.jumobile.util.IntentMessagingHelper;
import se.hj.jumobile.util.LogUtils;
import se.hj.jumobile.util.PrefsHelper;

public class ScheduleFragment extends BaseFragment 
	implements FragmentInterface,ScheduleDataHandler.ResultCallback{
	private static final String TAG = LogUtils.makeLogTag(ScheduleFragment.class);
	private static final int TAB_POSITION = Config.TAB_SCHEDULE;
	private static final boolean VALID_DATA_EXISTS_IN_VIEW = true;
	private static final boolean DISPLAY_WAIT_OVERLAY = true;
	private static final boolean DISPLAY_ERROR_OVERLAY = true;
	
	private final int thisTabPosition = TAB_POSITION;
	public ListView listView;
	private UserData currentUser;
	private ScheduleCollection schedule;
	/**
	 * Kept after addMessageToList so later schedules can show its children again and onLogout can
	 * remove it from the list.
	 */
	private View headerView;
	private ScheduleDataHandler scheduleDataHandler;
	private static final int OPTIONS_MENU_ID = 0;
	private static final boolean SHOW_OPTIONS_MENU = true;
	private static final boolean HIDE_OPTIONS_MENU = false;
	/**
	 * Static, so it is shared by every instance; onCreateOptionsMenu inflates the menu only while
	 * it equals SHOW_OPTIONS_MENU.
	 */
	public static boolean showOptionsMenu = SHOW_OPTIONS_MENU;
	private BroadcastReceiver scheduleActionUpdateReceiver;
	
	public static Boolean startedFromSplash = null; 
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		currentView = inflater.inflate(R.layout.fragment_schedule, container,	false);
		
		setHasOptionsMenu(true);
		// This fragment is passed twice: as the handler's owner and as the ResultCallback that
		// receives onScheduleAvailable. Both overlay flags are true.
		scheduleDataHandler = new ScheduleDataHandler(this, this,DISPLAY_WAIT_OVERLAY,DISPLAY_ERROR_OVERLAY);
		return currentView;	
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		listView = (ListView) currentView.findViewById(R.id.scheduleListView);
		
		// getCurrentUser can return null here, so it is checked first. Only when this tab is
		// already the selected one does loading start now; otherwise it waits for onTabSelected or
		// onResume.
		if((currentUser = PrefsHelper.getCurrentUser(getActivity()))!=null) {
			if(currentUser.isLoggedIn()) {
				if(Helper.getActivityInterface(this).getCurrentTabSelectedPosition() == TAB_POSITION)
					onTabSelected();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		registerScheduleUpdateAction();
		// An empty list means nothing has been shown yet, so the menu is shown and
		// retrieveSchedule gets false; a filled list gets true.
		if(listView.getCount()==0) {
			Helper.getActivityInterface(this).showOptionsMenu(TAB_POSITION, OPTIONS_MENU_ID, SHOW_OPTIONS_MENU);
			scheduleDataHandler.retrieveSchedule(false);
		} else {
			scheduleDataHandler.retrieveSchedule(true);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		IntentMessagingHelper.unregisterScheduleUpdateActionCallback(getActivity(), scheduleActionUpdateReceiver);
	}
	
	private void registerScheduleUpdateAction() {
		// The receiver is built once and reused, so each onResume registers the same object that
		// the previous onPause unregistered.
		if(scheduleActionUpdateReceiver==null) {
			scheduleActionUpdateReceiver = new BroadcastReceiver(){
				public void onReceive(Context context, Intent intent) {
					scheduleDataHandler.retrieveSchedule(false);
				}
			};
		}
		IntentMessagingHelper.registerScheduleUpdateActionCallback(getActivity(), scheduleActionUpdateReceiver);
	}

	/**********************************************************
	 * Interface to FragmentInterface
	 *********************************************************/
	@Override
	public void onTabSelected() {
		FragmentActivity ctx = getActivity();
		
		// Skips the work when the fragment has no activity, is leaving, or onViewCreated has not
		// yet set listView.
		if(ctx!=null 
				&& !isDetached() 
				&& !isRemoving()
				&& listView != null) {	
			currentUser = PrefsHelper.getCurrentUser(ctx);
			if(!currentUser.isLoggedIn()) {
				// INVISIBLE hides the rows but keeps the list's space in the layout.
				listView.setVisibility(View.INVISIBLE);
			} else {
				View noScheduleView = currentView.findViewById(R.id.noScheduleLayout);
				// The no-schedule layout is shown only after an empty schedule arrived, so an
				// empty schedule takes the true path just like a filled list.
				if(listView.getCount()==0 && noScheduleView.getVisibility() != View.VISIBLE) {
					Helper.getActivityInterface(this).showOptionsMenu(TAB_POSITION, OPTIONS_MENU_ID, SHOW_OPTIONS_MENU);
					scheduleDataHandler.retrieveSchedule(false);
				} else {
					scheduleDataHandler.retrieveSchedule(true);
				}
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		try {
			// A null user makes isLoggedIn throw after the menu is cleared; the catch logs it and
			// the menu stays empty.
			currentUser = PrefsHelper.getCurrentUser(getActivity());
			
			// Always clear any existing menu
			menu.clear();
			
			if(currentUser.isLoggedIn()) {
				if(showOptionsMenu==SHOW_OPTIONS_MENU) {
		    		inflater.inflate(R.menu.menu_schedule, menu);
					super.onCreateOptionsMenu(menu, inflater);
				}
			}
			
		} catch(Exception ex) {
			LogUtils.LOGE(TAG,ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		
		if(id == R.id.menu_schedule_settings) {
			// Request code 1 identifies this launch in the result the settings activity returns.
			startActivityForResult(new Intent(getActivity(), ScheduleSettingsActivity.class), 1);
		} else if (id == R.id.menu_schedule_refresh) {
			scheduleDataHandler.retrieveSchedule(false);
		}
			
		// Both handled items still return the superclass result instead of true.
		return super.onOptionsItemSelected(item);
	}
    
    @Override
	protected void onLogin() {
	}
	
	@Override
	protected void onLogout() {
		// clearList empties the list the adapter was built on, which is the schedule collection's
		// own array, before the adapter is detached. With a message header the list wraps it in a
		// HeaderViewListAdapter.
		ListAdapter listAdapter = listView.getAdapter();
		if(listAdapter instanceof HeaderViewListAdapter)
			listAdapter = ((HeaderViewListAdapter)listAdapter).getWrappedAdapter();
		// With no adapter set the cast gets null, which the next check skips.
		ScheduleListAdapter adapter = ((ScheduleListAdapter)listAdapter);
		if(adapter!=null) {
			adapter.clearList();
			adapter.notifyDataSetChanged();
		}
		listView.setAdapter(null);
		// Removing the header means the next message after login inflates a new one.
		listView.removeHeaderView(headerView);
		listView.setVisibility(View.GONE);
		schedule=null;
		
		cleanUpBackstack();
	}

	@Override
	protected void onUIUpdateRequest() {
	}
	
	@Override
	public void onScheduleAvailable(ScheduleCollection schedule) {
		this.schedule = schedule;
		
		// A null schedule replaces the stored one but leaves the rows already shown untouched.
		if(this.schedule==null)
			return;
		
		FragmentActivity ctx = getActivity();
		if(ctx!=null 
				&& !isDetached() 
				&& !isRemoving()
				&& listView != null) {
			
			listView.setVisibility(View.VISIBLE);
			
			MessageData message = this.schedule.getMessage();
			// The header appears only for non-empty text and only until the user has closed it,
			// which sets the preference in messageCloseOnClick.
			if(message!=null && message.getText() != null && message.getText().length()>0 && !PrefsHelper.getScheduleSettingsOpenedOnMessage(ctx)) {
				// A header already in this list is shown again instead of adding a second header.
				// A new header is added with no adapter set, see addMessageToList.
				if(listView.getHeaderViewsCount() > 0) {
					headerView.findViewById(R.id.schedulelist_message_text).setVisibility(View.VISIBLE);
					headerView.findViewById(R.id.schedulelist_message_image).setVisibility(View.VISIBLE);
				} else {
					// ListView before KitKat accepts a header only while no adapter is set; the
					// adapter is set again below when the schedule has rows.
					listView.setAdapter(null);
					addMessageToList(message);
				}
			}
			
			// Setup no schedule view / first time message viewer
			View noScheduleView = currentView.findViewById(R.id.noScheduleLayout);

			ArrayList<Object> scheduleArray = this.schedule.getSchedule();
			// An empty schedule hides the whole list, header included, and leaves the adapter as
			// it was.
			if(scheduleArray.size()==0) {
				// TODO: What to do with any message available in the header in this case?
				listView.setVisibility(View.GONE);
				noScheduleView.setVisibility(View.VISIBLE);
			} else {
				// TODO: Accommodate building of the list with both message and group / room filter here?
				listView.setVisibility(View.VISIBLE);
				// The adapter keeps a reference to the collection's array, not a copy. With a
				// header present, ListView wraps this adapter, which is why onLogout unwraps it.
				listView.setAdapter(new ScheduleListAdapter(ctx, scheduleArray));
				listView.setOnItemClickListener(scheduleItemOnClick());
				
				noScheduleView.setVisibility(View.GONE);
			}
		}	
	}
	
	private View.OnClickListener messageCloseOnClick() {
		return new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
				((View)v.getParent()).findViewById(R.id.schedulelist_message_text).setVisibility(View.GONE);
				v.setVisibility(View.GONE);
				PrefsHelper.setScheduleSettingsOpenedOnMessage(getActivity(), true);
			}
		};
	}
	
	private AdapterView.OnItemClickListener scheduleItemOnClick() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				// getItemAtPosition counts header rows, so a tap on the header or on a date row
				// yields no LessonData and does nothing.
				Object item = av.getItemAtPosition(position);
				if(item instanceof LessonData) {
					launchLessonFragment((LessonData)item);
				}
			}
		};
	}
	
	private void addMessageToList(MessageData message) {
		// Inflated with no parent and then added as the list's only header view.
		headerView = LayoutInflater.from(getActivity()).inflate(R.layout.list_header_schedule_message, null);
		TextView text = (TextView) headerView.findViewById(R.id.schedulelist_message_text);  
		text.setText(message.getText());
		ImageView img = (ImageView) headerView.findViewById(R.id.schedulelist_message_image);
		img.setOnClickListener(messageCloseOnClick());
		listView.addHeaderView(headerView);
	}
		
	private void launchLessonFragment(LessonData lesson) {
		// Every lesson field is passed as a string; id alone is converted with toString, so a null
		// id throws here before any transaction starts.
		Bundle bundle = new Bundle();
	    bundle.putString("LessonInstritution", lesson.institution);
	    bundle.putString("LessonChanged", lesson.changed);
	    bundle.putString("LessonCode", lesson.code);
	    bundle.putString("LessonDate", lesson.date);
	    bundle.putString("LessonDeleted", lesson.deleted);
	    bundle.putString("LessonGroup", lesson.group);
	    bundle.putString("LessonId", lesson.id.toString());
	    bundle.putString("LessonMoment", lesson.moment);
	    bundle.putString("LessonName", lesson.name);
	    bundle.putString("LessonProgram", lesson.program);
	    bundle.putString("LessonRoom", lesson.room);
	    bundle.putString("LessonTeacher", lesson.teacher);
	    bundle.putString("LessonTime", lesson.time);
	    bundle.putString("LessonToDisplay", lesson.toDisplay);
	    	
	    LessonDetailsFragment frag = new LessonDetailsFragment();
	    frag.setArguments(bundle);
	    
		try {
			// Replaces the list area inside this fragment and goes on the back stack, so Back
			// returns to the list.
			FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
			transaction.addToBackStack(null);
			transaction.replace(R.id.schedule_content, frag).commit();
		}
		catch(IllegalStateException e) {
			try {
				FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
				transaction.addToBackStack(null);
				transaction.replace(R.id.schedule_content, frag).commitAllowingStateLoss();
			}
			catch(Exception ex) {
				LogUtils.LOGE(TAG, "Caught IllegalStateLoss but failed to commit fragment", ex);
			}
		}
		
		// Runs even when both commits failed, so the menu is hidden whether or not the details
		// appeared.
		Helper.getActivityInterface(this).showOptionsMenu(TAB_POSITION, OPTIONS_MENU_ID, HIDE_OPTIONS_MENU);
	}
}
