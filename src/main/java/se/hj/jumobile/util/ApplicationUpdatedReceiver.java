package se.hj.jumobile.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class ApplicationUpdatedReceiver extends BroadcastReceiver  
{
    private static final String TAG = LogUtils.makeLogTag(BroadcastReceiver.class);
    
  
	/*
	* Checks if the application is updated
	* and deletes all stored preferences, then restarts the application.
	*/

	@Override 
	public void onReceive(Context context, Intent intent) 
	{
		// Reacts only to package-replaced broadcasts. It clears all preferences and then starts
		// the package's launch activity.
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED))
		{			
            String packageName = intent.getData().getSchemeSpecificPart();
        
            // The reset runs only when the replaced package is "se.hj.jumobile".
            if (TextUtils.equals(packageName, "se.hj.jumobile")) 
            {
		        PrefsHelper.deleteAllPreferences(context);	          
		        Log.v(TAG, "Application replaced, restart to reset state.");
		        
		        // start the launch activity of the application
		        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);                      
		        context.startActivity(launchIntent);
            }
		}
	}
}
