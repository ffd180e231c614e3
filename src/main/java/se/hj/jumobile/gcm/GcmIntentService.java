/*
 * Turns incoming push messages into app actions for a logged-in user. When the payload is an
 * ordinary message, the JSON in its "notification" extra is parsed with Gson. Types in the 400s
 * only set the news force-update flag. Any other type posts a system notification that opens
 * MainActivity. Send-error and deleted message types are matched but do nothing. Both the news
 * branch and the normal end of onHandleIntent call completeWakefulIntent, which releases the wake
 * lock the receiver took before starting the service.
 */
package se.hj.jumobile.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import se.hj.jumobile.MainActivity;
import se.hj.jumobile.R;
import se.hj.jumobile.io.model.data.GCMNotification;
import se.hj.jumobile.io.model.data.UserData;
import se.hj.jumobile.util.LogUtils;
import se.hj.jumobile.util.PrefsHelper;

public class GcmIntentService extends IntentService {
	
	/**
	 * Base duration in milliseconds for the vibration pattern. A dot lasts one unit (130 ms), a
	 * dash three units (390 ms), the gap inside a letter one unit and the gap between letters
	 * three units.
	 */
	private static final int MORSE_UNIT = 130;
    private static final int MORSE_SHORT = MORSE_UNIT;
    private static final int MORSE_LONG = MORSE_UNIT * 3;
    private static final int MORSE_SPACE_BETWEEN_CHARACTER = MORSE_UNIT * 3;
    private static final int MORSE_SPACE_BETWEEN_PART = MORSE_UNIT;
    
    public static final int NOTIFICATION_ID = 1;
	/**
	 * Extra keys set on the MainActivity intent that sendNotification builds.
	 */
	public static final String ARG_NOTIFICATION_TYPE = "se.hj.jumobile.NOTIFICATION_TYPE";
	public static final String ARG_NOTIFICATION_ID = "se.hj.jumobile.NOTIFICATION_ID";
	public static final String ARG_NOTIFICATION_CATEGORY = "se.hj.jumobile.NOTIFICATION_CATEGORY";
	public static final String ARG_NOTIFICATION_TEXT = "se.hj.jumobile.NOTIFICATION_TEXT";
	public static final String ARG_NOTIFICATION = "se.hj.jumobile.NOTIFICATION";
	
	private static final String TAG = LogUtils.makeLogTag(GcmIntentService.class);
	
	NotificationCompat.Builder builder;
    /**
     * Looked up again on each sendNotification call.
     */
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
    	// The user is checked before the extras. If the user is not logged in, the message is
    	// dropped, but the wake lock is still released at the end.
    	UserData user = PrefsHelper.getCurrentUser(getApplicationContext());
        
    	if (user.isLoggedIn()) {
    		if (!extras.isEmpty()) {
    			// has effect of unparcelling Bundle
    			/**
    			 * Filter messages based on message type. Since it is likely that GCM will be extended in the future with new message types, just ignore
    			 * any message types you're not interested in, or that you don't recognize.
    			 * */
    			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
    				
    		   } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
    			   
    		   } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
    			   Gson gson = new Gson();
    			   // The whole payload arrives as one JSON string under the "notification" extra.
    			   String json = extras.getString("notification");
    			   GCMNotification msg = gson.fromJson(json, GCMNotification.class);
    			   
    			   // Defaults to the current time and is replaced by msg.id when the id parses as
    			   // a long, for example "42" gives 42. The value, cast to int, becomes both the
    			   // notification id and the PendingIntent request code.
    			   long uniqueToken = System.currentTimeMillis();
    			   try {
    				   uniqueToken = Long.parseLong(msg.id);
    		       }
    			   catch (NumberFormatException nfe) {
    				   LogUtils.LOGW(TAG, "Unable to parse time in milliseconds.", nfe);
    			   }
    			   
    			   // type = 4x = newsitem
    			   if ((msg.type/100) == 4) {
    				   try {
    					   // News messages post no notification. Any exception is printed and
    					   // swallowed.
    					   downloadNews();
    				   }
    				   catch (Exception e) {
    					   e.printStackTrace();
    				   }
    				   finally {
    					   // Releases the wake lock here because the return below skips the
    					   // release at the end of the method.
    					   WakefulBroadcastReceiver.completeWakefulIntent(intent);
    				   }
    				   return;
    			   }
    			   
    			   sendNotification(msg, uniqueToken);
    		   }
    		}
    	}
    	
    	// Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
    
    // Sets the news force-update flag, so the news tab fetches on its next view.
    private void downloadNews() throws Exception {
    	PrefsHelper.setNewsForceUpdate(getApplicationContext(), true);
    }

    // Put the message into a notification and post it.
    private void sendNotification(GCMNotification msg, long uniqueToken) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Carries the hundreds group (type / 100), not the raw type.
        notificationIntent.putExtra(ARG_NOTIFICATION_TYPE, msg.type/100);
        notificationIntent.putExtra(ARG_NOTIFICATION_ID, (int) uniqueToken);
        notificationIntent.putExtra(ARG_NOTIFICATION_CATEGORY, msg.category);
        // replaceHtmlEncodedChars needs a non-null string, so a null msgLong would throw here.
        notificationIntent.putExtra(ARG_NOTIFICATION_TEXT, replaceHtmlEncodedChars(msg.msgLong));

        notificationIntent.putExtra(ARG_NOTIFICATION, true);

        // NEW_TASK is required to start an activity from a service context. CLEAR_TOP reuses an
        // existing MainActivity and clears any activities above it.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Intents that differ only in their extras count as equal, so the request code keeps each
        // message's PendingIntent separate. FLAG_UPDATE_CURRENT replaces the extras when a request
        // code repeats.
        PendingIntent contentIntent = PendingIntent.getActivity(this, (int) uniqueToken, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // With a category of "News" the title becomes "JU Mobile - News". With an empty category
        // it stays "JU Mobile".
        String title = "JU Mobile";
        if (!TextUtils.isEmpty(msg.category)) {
        	title =  title + " - " + replaceHtmlEncodedChars(msg.category);
        }
        NotificationCompat.Builder mBuilder =
        		new NotificationCompat.Builder(this)
        		.setSmallIcon(R.drawable.ic_stat_notify)
        		.setContentTitle(title)
        		.setContentText(replaceHtmlEncodedChars(msg.msgShort))
        		.setTicker(replaceHtmlEncodedChars(msg.msgLong))
        		.setStyle(new NotificationCompat.BigTextStyle().bigText(replaceHtmlEncodedChars(msg.msgLong)))
        		.setAutoCancel(true);
        
        // The first element is the wait before the first pulse. After that the array alternates on
        // and off times: dot, three dashes, a letter gap, then two dots and a dash. That is 14
        // values in all.
        if (PrefsHelper.getAppPrefsNotificationsVibrateOn(getApplicationContext())) {
	        // Morse code for "JU": .--- ..-
	        mBuilder.setVibrate(new long[] {
	                MORSE_SPACE_BETWEEN_PART,
	                MORSE_SHORT,
	                MORSE_SPACE_BETWEEN_PART,
	                MORSE_LONG,
	                MORSE_SPACE_BETWEEN_PART,
	                MORSE_LONG,
	                MORSE_SPACE_BETWEEN_PART,
	                MORSE_LONG,
	                MORSE_SPACE_BETWEEN_CHARACTER,
	                MORSE_SHORT,
	                MORSE_SPACE_BETWEEN_PART,
	                MORSE_SHORT,
	                MORSE_SPACE_BETWEEN_PART,
	                MORSE_LONG
	        });
        }
        else {
        	// Passing null sets no vibration pattern on this notification.
        	mBuilder.setVibrate(null);
        }
        
        if (PrefsHelper.getAppPrefsNotificationsSoundOn(getApplicationContext())) {
        	mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        else {
        	mBuilder.setSound(null);
        }

        mBuilder.setContentIntent(contentIntent);
        // Posting again with the same id replaces the earlier notification instead of adding a new
        // one.
        mNotificationManager.notify((int) uniqueToken, mBuilder.build());
    }

	/**
	 * Only "&quote;" is replaced, and other entities pass through unchanged. The argument must not
	 * be null.
	 */
	private String replaceHtmlEncodedChars(String text) {
		
		// Replaces every occurrence, so "say &quote;hi&quote;" becomes say "hi".
		return text.replace("&quote;", "\"");
	}
}
