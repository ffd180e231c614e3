/*
 * Hosts the schedule settings screen: one ScheduleSettingsFragment in the settings_content
 * container, backed by course and schedule settings held in the ScheduleSettingsDataStore
 * singleton. onCreate fills the store with new or restored objects, onSaveInstanceState writes
 * them to the bundle, and both onPause and Back save the course settings to shared preferences.
 * Create and resume set preference flags and send the schedule-update broadcast, which
 * ScheduleFragment's receiver answers with a new retrieve while it is registered. Back pops the
 * fragment back stack first and finishes with RESULT_OK only when nothing is left to pop.
 */
package se.hj.jumobile.userifc.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import se.hj.jumobile.R;
import se.hj.jumobile.common.ActivityBase;
import se.hj.jumobile.io.model.data.CourseSettings;
import se.hj.jumobile.io.model.data.ScheduleSettingsData;
import se.hj.jumobile.io.model.handler.ScheduleSettingsDataStore;
import se.hj.jumobile.util.IntentMessagingHelper;
import se.hj.jumobile.util.LogUtils;
import se.hj.jumobile.util.PrefsHelper;

public class ScheduleSettingsActivity extends ActivityBase {
	private static final String TAG = LogUtils.makeLogTag(ScheduleSettingsActivity.class);
	
	private ActionBar actionBar;
	private ScheduleSettingsFragment settingsFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
        // Set up actionBar title, setup default values for Up navigation
		actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.view_settings_title));
        // Up is not shown and the home icon is not clickable, though onOptionsItemSelected still
        // handles android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(false);

		// Fresh settings on every create. On recreation the saved ones replace them here, before
		// the fragments the system restored build their views.
		ScheduleSettingsDataStore.getInstance().setCourseSettings(new CourseSettings(this));
		ScheduleSettingsDataStore.getInstance().setScheduleSettings(new ScheduleSettingsData());
		// Keys must match those in onSaveInstanceState. On failure the defaults above remain.
		if (savedInstanceState != null) {
			try {
				CourseSettings courseSettings = savedInstanceState.getParcelable("courseSettings");
				ScheduleSettingsDataStore.getInstance().setCourseSettings(courseSettings);
				ScheduleSettingsData scheduleSettings = savedInstanceState.getParcelable("scheduleSettings");
				ScheduleSettingsDataStore.getInstance().setScheduleSettings(scheduleSettings);
			} catch(Exception ex) {
				LogUtils.LOGE(TAG,ex);	
			}
        }
		// Only onCreate sets this network flag; onResume sets the view flag instead, so every
		// return to this screen also broadcasts.
		PrefsHelper.setScheduleSettingsForceUpdateFromNetwork(this, true);
		IntentMessagingHelper.sendScheduleUpdateAction(this);

		// Setup the first fragment to view
		settingsFragment = new ScheduleSettingsFragment();
		// The first fragment is not on the back stack, so Back from it ends the activity through
		// navigateBack. On recreation the fragments the system restored stay.
		if (savedInstanceState == null)
			navigateTo(settingsFragment,false,getString(R.string.fragment_tag_settingsFragment));
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		try {
			outState.putParcelable("courseSettings",ScheduleSettingsDataStore.getInstance().getCourseSettings());
			outState.putParcelable("scheduleSettings",ScheduleSettingsDataStore.getInstance().getScheduleSettings());
		} catch(Exception ex) {
			LogUtils.LOGE(TAG,ex);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		PrefsHelper.setScheduleSettingsForceUpdateView(this, true);
		IntentMessagingHelper.sendScheduleUpdateAction(this);
	}
	
	@Override
	public void onBackPressed() {
		// Saved before popping, so going back from a nested fragment saves as well as leaving the
		// screen.
		ScheduleSettingsDataStore.getInstance().getCourseSettings().saveSettingsToSharedPreferences(this);  // Saves the setting to the sharedPreferences
		if(!getSupportFragmentManager().popBackStackImmediate())
			navigateBack();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean consumed = false;
	    // Handle item selection
	    switch(item.getItemId()) {
	    case android.R.id.home:
	        // Finishes without setResult, so the caller gets RESULT_CANCELED instead of Back's
	        // RESULT_OK; onPause still saves the course settings.
	        finish();
	        consumed = true;
	        break;
	    default:
	    	consumed = super.onOptionsItemSelected(item);
	        break;
	    }
	    	    
	    return consumed;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		try {
			ScheduleSettingsDataStore.getInstance().getCourseSettings().saveSettingsToSharedPreferences(this);
		} catch(Exception ex) {
			LogUtils.LOGE(TAG,ex);	
		}
	}
	
	private void navigateBack() {
		Intent intent = getIntent();
		// The launching intent goes back unchanged as the result data.
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * keepBackstack false leaves the fragment off the back stack, so Back from it reaches
	 * navigateBack; the catch repeats the transaction with commitAllowingStateLoss when commit
	 * throws after the state was saved.
	 */
	private void navigateTo(Fragment toFragment, boolean keepBackstack,String tag) {
		try {	
			FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
			if(keepBackstack)
				transaction.addToBackStack(null);
			transaction.replace(R.id.settings_content, toFragment,tag).commit();
		} catch(IllegalStateException e){
			try {
				FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
				if(keepBackstack)
					transaction.addToBackStack(null);
				transaction.replace(R.id.settings_content, toFragment,tag).commitAllowingStateLoss();
			} catch(Exception ex){
				LogUtils.LOGE(TAG, "Caught IllegalStateLoss but failed to commit fragment", ex);
			}
		}
	}
}
