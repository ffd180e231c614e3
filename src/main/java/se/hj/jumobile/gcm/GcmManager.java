package se.hj.jumobile.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import se.hj.jumobile.io.unbuffered.NotificationsRegisterRequestExecutor;
import se.hj.jumobile.io.unbuffered.NotificationsUnregisterRequestExecutor;
import se.hj.jumobile.util.LogUtils;
import se.hj.jumobile.util.PrefsHelper;

/**
 * GCM registration helper. Its state lives in static fields that are shared with the AsyncTask
 * threads started below.
 */
public class GcmManager {
	
	/**
     * GCM sender ID (project number).
     */
    private static final String GCM_PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
    
    /**
     * Request code passed with the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String TAG = LogUtils.makeLogTag(GcmManager.class);
	
	private static GoogleCloudMessaging gcm;
	private static String regid;
	
	/**
	 * Starts a registration only when no stored id is still valid. The work runs on a background
	 * thread, so this method returns before it finishes.
	 */
	public static void registerGCM(final Context context) {
		// Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices(context)) {
            gcm = GoogleCloudMessaging.getInstance(context);
            regid = getRegistrationId(context);
            
            // An empty id means there was no registration, it expired, or the app version changed.
            if (TextUtils.isEmpty(regid)) {
                registerInBackground(context);
            }
        } 
        else {
            LogUtils.LOGW(TAG, "No valid Google Play Services APK found.");
        }
	}
	
	public static void unregisterGCM(final Context context, String userId, String validationId) {
		if (checkPlayServices(context)) {
			unregisterInBackground(context, userId, validationId);
        } 
        else {
            LogUtils.LOGW(TAG, "No valid Google Play Services APK found.");
        }
	}
	
	/**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private static boolean checkPlayServices(final Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                LogUtils.LOGE(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }
    
    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed or has expired.
     *
     * @return registration ID, or empty string if there is no existing registration ID.
     */
    private static String getRegistrationId(final Context context) {
        int registeredVersion = PrefsHelper.getNotificationsAppVersion(context);
        String registrationId = PrefsHelper.getNotificationsRegId(context);
        int currentVersion = getAppVersion(context);
        long lastRegistration = PrefsHelper.getNotificationsRegistration(context);
        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. This fits in an int before it is widened to
        // long.
        long oneWeekInMili = 7 * 24 * 60 * 60 * 1000;
        
        // A stored id only counts as valid for the version code it was registered under.
        if (registeredVersion != currentVersion) {
            LogUtils.LOGI(TAG, "App version changed, we need to reregister GCM.");
            registrationId = "";
        }
        else if (lastRegistration == 0 || lastRegistration <= (System.currentTimeMillis() - oneWeekInMili)) {
        	// A registration time of 0 (never recorded), or one a week or more old, forces a new
        	// registration.
        	registrationId = "";
        }
        
        return registrationId;
    }
    
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(final Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        	LogUtils.LOGE(TAG, "Unable to retrieve package information", e);
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * Registers the application with GCM servers asynchronously
     * and sends the registration ID to the backend.
     */
    private static void registerInBackground(final Context context) {
        // The Boolean result is always true, and this task has no onPostExecute that reads it.
        new AsyncTask<Void, String, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // This is a blocking network call and must stay off the main thread.
                    regid = gcm.register(GCM_PROJECT_NUMBER);
                    
                    // Send the registration ID to the backend.
                    sendRegistrationToBackend(context);
                }
                catch (IOException ex) {
                	// On failure regid keeps its previous value and the backend is not contacted.
                	LogUtils.LOGE(TAG, "Problem registering for GCM", ex);
                }
                
                return true;
            }

        }.execute();
    }
    
    /**
     * Unregisters the application with GCM servers asynchronously
     * and notifies the backend.
     */
    private static void unregisterInBackground(final Context context, final String userId, final String validationId) {
        new AsyncTask<Void, String, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // The backend is told only after GCM unregistration succeeds. An IOException
                    // skips that step.
                    gcm.unregister();
                    
                    sendUnregistrationToBackend(context, userId, validationId);
                }
                catch (IOException ex) {
                	LogUtils.LOGE(TAG, "Problem unregistering for GCM", ex);
                }
                
                return true;
            }
        }.execute();
    }
    
    /**
     * Sends the registration ID and app version to the backend.
     */
    private static void sendRegistrationToBackend(final Context context) {
    	int appVersion = getAppVersion(context);
    	// Sends the static regid, which was assigned just before this call on the same background
    	// thread.
    	NotificationsRegisterRequestExecutor request = new NotificationsRegisterRequestExecutor(context, regid, appVersion);
    	request.execute();
    }
    
    /**
     * Un-registers GCM with the backend.
     */
    private static void sendUnregistrationToBackend(final Context context, final String userId, final String validationId) {
    	NotificationsUnregisterRequestExecutor request = new NotificationsUnregisterRequestExecutor(context, userId, validationId);
    	request.execute();
    }
}
