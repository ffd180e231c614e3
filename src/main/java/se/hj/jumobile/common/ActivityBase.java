/*
 * Ties each activity to the shared JUMApplication and to a check run on every resume. onResume
 * registers the activity as current, and onPause and onDestroy unregister it. If either fragment's
 * startedFromSplash static is null, onResume restarts the app at SplashActivity.
 */
package se.hj.jumobile.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import se.hj.jumobile.JUMApplication;
import se.hj.jumobile.SplashActivity;
import se.hj.jumobile.userifc.common.TeacherFragment;
import se.hj.jumobile.userifc.schedule.ScheduleFragment;
import se.hj.jumobile.util.LogUtils;

public class ActivityBase extends SherlockFragmentActivity {
	private static final String TAG = LogUtils.makeLogTag(ActivityBase.class);
	protected JUMApplication thisApplication;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onResume and clearReferences both use thisApplication, so onCreate must run first; the
		// cast needs JUMApplication as the application context.
		thisApplication = (JUMApplication)getApplicationContext();
	}

	@Override
	protected void onResume() {
		super.onResume();
		thisApplication.setCurrentActivity(this);
		try {
			// If either startedFromSplash is null, this activity finishes and SplashActivity
			// starts with CLEAR_TOP.
			if(ScheduleFragment.startedFromSplash == null || TeacherFragment.startedFromSplash == null) {
				this.finish();
				Intent mainIntent = new Intent(this, SplashActivity.class);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				this.startActivity(mainIntent);
			}
		}catch(Exception ex) {
			LogUtils.LOGE(TAG, "Unable to start splash activity", ex);
			Toast.makeText(this, "An unknown error has occurred.", Toast.LENGTH_LONG).show();
		}
	}
	
	public String getStringFromBundle(Bundle bundle, String key, String def) {
		String temp = null;
		try{
			// A null bundle makes this throw; it is logged and def returned, as for a missing key.
			temp = bundle.getString(key);
		}catch(Exception ex) {
			LogUtils.LOGW(TAG, "Unable to read data from bundle.", ex);
		}
		if(temp != null) {
			def = temp;
		}
		return def;
	}

	@Override
	protected void onPause() {
		clearReferences();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		clearReferences();
		super.onDestroy();
	}

	/**
	 * Unregisters the current activity.
	 */
	private void clearReferences(){
		Activity currActivity = thisApplication.getCurrentActivity();
		// Clears only its own registration, so another activity that registered itself stays set.
		if (currActivity != null && currActivity.equals(this))
			thisApplication.setCurrentActivity(null);
	}
}
