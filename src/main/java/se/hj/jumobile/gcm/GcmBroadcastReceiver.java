/*
 * Readdresses each incoming broadcast to GcmIntentService in this package and starts it through
 * the wakeful helper. The same intent object is reused, not copied, and the result code is set
 * only after the service has been started.
 */
package se.hj.jumobile.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM broadcast and hands it to GcmIntentService while holding a wake lock. The
 * service releases the lock with completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The received intent, extras included, is passed on so the service can read the
        // message type from it.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
        // The result code only has an effect when the broadcast is ordered; for a normal broadcast
        // it is ignored.
        setResultCode(Activity.RESULT_OK);
    }
}
