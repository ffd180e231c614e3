/*
 * Signals app events within the app's own process by way of Android broadcasts. Each of seven
 * app-defined actions has a register method, an unregister method and a send method. The register
 * method subscribes a BroadcastReceiver with an IntentFilter for that action. The send method
 * broadcasts an intent carrying only the action, restricted to the app's own package. A receiver
 * is notified only between its registration and its unregistration with the same Context. A
 * further register and unregister pair subscribes to the platform's connectivity change broadcast,
 * which this class never sends. All methods do nothing on a null Context or receiver, and any
 * exception from registering or unregistering is logged, not thrown.
 */
package se.hj.jumobile.util;

import static se.hj.jumobile.util.LogUtils.LOGE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class IntentMessagingHelper {

    private static final String TAG = LogUtils.makeLogTag(IntentMessagingHelper.class);

    /**
     * The action strings are the only link between senders and receivers: a send method reaches a
     * receiver only if both use the same constant. The values must stay distinct, or receivers
     * would fire on each other's events.
     */
    private static final String LOGIN_ACTION_INTENT = "se.hj.jumobile.ACTION_LOGIN";
    private static final String LOGOUT_ACTION_INTENT = "se.hj.jumobile.ACTION_LOGOUT";
    private static final String BOOKINGS_UPDATE_ACTION_INTENT = "se.hj.jumobile.ACTION_BOOKINGS_UPDATE";
    private static final String COURSES_UPDATE_ACTION_INTENT = "se.hj.jumobile.ACTION_COURSES_UPDATE";
    private static final String BOOKING_SCHEDULE_UPDATE_ACTION_INTENT = "se.hj.jumobile.ACTION_BOOKING_SCHEDULE_UPDATE";
    private static final String SCHEDULE_UPDATE_ACTION_INTENT = "se.hj.jumobile.ACTION_SCHEDULE_UPDATE";
    private static final String UI_UPDATE_ACTION_INTENT = "se.hj.jumobile.ACTION_UI_UPDATE";

    /**
     * This throws even when reached from a subclass constructor, so neither this class nor any
     * subclass can be instantiated; every member is static.
     */
    protected IntentMessagingHelper() {
        throw new UnsupportedOperationException();
    }

    /**
     * The null guard turns a missing Context or receiver into a no-op instead of an exception. Any
     * exception from registerReceiver is caught and only logged, so the caller cannot tell whether
     * registration succeeded.
     */
    public static void registerLoginActionCallback(Context context, BroadcastReceiver callback) {

        if ((context != null) && (callback != null)) {

            try {
                context.registerReceiver(callback, new IntentFilter(LOGIN_ACTION_INTENT));
            } catch (Exception e) {
                LOGE(TAG, e.getMessage());
            }
        }
    }

    /**
     * Context.unregisterReceiver removes the receiver from every filter it was registered with,
     * not just the login action, so this call behaves the same as every other unregister method
     * here. Unregistering a receiver that is not registered throws IllegalArgumentException, which
     * is caught and logged.
     */
    public static void unregisterLoginActionCallback(Context context, BroadcastReceiver callback) {

        if ((context != null) && (callback != null)) {

            try {
                context.unregisterReceiver(callback);
            } catch (Exception e) {
                LOGE(TAG, e.getMessage());
            }
        }
    }

    /**
     * The intent has no extras, so receivers learn only that the event happened and must read any
     * related state themselves. setPackage keeps delivery to receivers in this app's own package.
     */
    public static void sendLoginAction(Context context) {

        if (context != null) {

            Intent intent = new Intent();
            intent.setAction(LOGIN_ACTION_INTENT);
            intent.setPackage(context.getPackageName());
            // sendBroadcast returns before receivers run, so anything they are expected to read
            // should already be stored before this call.
            context.sendBroadcast(intent);
        }
    }

    /**
     * This has the same contract as the login registration, keyed to the logout action.
     */
    public static void registerLogoutActionCallback(Context context, BroadcastReceiver callback) {

        if ((context != null) && (callback != null)) {

            try {
                context.registerReceiver(callback, new IntentFilter(LOGOUT_ACTION_INTENT));
            } catch (Exception e) {
                LOGE(TAG, e.getMessage());
            }
        }
    }

    public static void unregisterLogoutActionCallback(Context context, BroadcastReceiver callback) {

        if ((context != null) && (callback != null)) {

            try {
                context.unregisterReceiver(callback);
            } catch (Exception e) {
                LOGE(TAG, e.getMessage());
            }
        }
    }

    /**
     * Broadcasting happens even if no receiver is registered; the event is then simply lost, not
     * queued.
     */
    public static void sendLogoutAction(Context context) {

        if (context != null) {

            Intent intent = new Intent();
            intent.setAction(LOGOUT_ACTION_INTENT);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    /**
     * A receiver registered here is notified on every bookings update sent through this class
     * until it is unregistered.
     */
    public static void registerBookingsUpdateActionCallback(Context context, BroadcastReceiver callback) {

        if ((context != null) && (callback != null)) {

            try {
                context.registerReceiver(callback, new IntentFilter(BOOKINGS_UPDATE_ACTION_INTENT));
            } catch (Exception e) {
                LOGE(TAG, e.getMessage());
            }
        }
    }

    public static void unregisterBookingsUpdateActionCallback(Context context, BroadcastReceiver callback) {

        if ((context != null) && (callback != null)) {

            try {
                context.unregisterReceiver(callback);
            } catch (Exception e) {
                LOGE(TAG, e.getMessage());
            }
        }
    }

    /**
     * Each call produces one separate broadcast, so calling it twice runs each registered receiver
     * twice.
     */
    public static void sendBookingsUpdateAction(Context context) {

        if (context != null) {

            Intent intent = new Intent();
            intent.setAction(BOOKINGS_UPDATE_ACTION_INTENT);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    public static void registerCoursesUpdateActionCallback(Context context, BroadcastReceiver callback) {

        if ((context != null) && (callback != null)) {

            try {
                context.registerReceiver(callback, new IntentFilter(COURSES_UPDATE_ACTION_INTENT));
            } catch (Exception e) {
                LOGE(TAG, e.getMessage());
            }
        }
    }

    public static void unregisterCoursesUpdateActionCallback(Context context, BroadcastReceiver callback) {

        if ((context != null) && (callback != null)) {

            try {
                context.unregisterReceiver(callback);
            } catch (Exception e) {
                LOGE(TAG, e.getMessage());
            }
        }
    }

    /**
     * The logic matches the other send methods; only the action string differs.
     */
    public static void sendCoursesUpdateAction(Context context) {

        if (context != null) {

            Intent intent = new Intent();
            intent.setAction(COURSES_UPDATE_ACTION_INTENT);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    /**
     * The filter uses the booking schedule action, which is a different string from the plain
     * schedule action, so receivers of one are not notified by the other.
     */
    public static void registerBookingsScheduleUpdateActionCallback(Context context, BroadcastReceiver callback) {

        if ((context != null) && (callback != null)) {

            try {
                context.registerReceiver(callback, new IntentFilter(BOOKING_SCHEDULE_UPDATE_ACTION_INTENT));
            } catch (Exception e) {
                LOGE(TAG, e.getMessage());
            }
        }
    }

    public static void unregisterBookingsScheduleUpdateActionCallback(Context context, BroadcastReceiver callback) {

        if ((context != null) && (callback != null)) {

            try {
                context.unregisterReceiver(callback);
            } catch (Exception e) {
                LOGE(TAG, e.getMessage());
            }
        }
    }

    public static void sendBookingsScheduleUpdateAction(Context context) {

        if (context != null) {

            Intent intent = new Intent();
            intent.setAction(BOOKING_SCHEDULE_UPDATE_ACTION_INTENT);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    public static void registerScheduleUpdateActionCallback(Context context, BroadcastReceiver callback) {

        if ((context != null) && (callback != null)) {

            try {
                context.registerReceiver(callback, new IntentFilter(SCHEDULE_UPDATE_ACTION_INTENT));
            } catch (Exception e) {
                LOGE(TAG, e.getMessage());
            }
        }
    }

    public static void unregisterScheduleUpdateActionCallback(Context context, BroadcastReceiver callback) {

        if ((context != null) && (callback != null)) {

            try {
                context.unregisterReceiver(callback);
            } catch (Exception e) {
                LOGE(TAG, e.getMessage());
            }
        }
    }

    public static void sendScheduleUpdateAction(Context context) {

        if (context != null) {

            Intent intent = new Intent();
            intent.setAction(SCHEDULE_UPDATE_ACTION_INTENT);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    /**
     * The UI update action follows the same register, unregister and send pattern as the other app
     * actions.
     */
    public static void registerUIUpdateActionCallback(Context context, BroadcastReceiver callback) {

        if ((context != null) && (callback != null)) {

            try {
                context.registerReceiver(callback, new IntentFilter(UI_UPDATE_ACTION_INTENT));
            } catch (Exception e) {
                LOGE(TAG, e.getMessage());
            }
        }
    }

    public static void unregisterUIUpdateActionCallback(Context context, BroadcastReceiver callback) {

        if ((context != null) && (callback != null)) {

            try {
                context.unregisterReceiver(callback);
            } catch (Exception e) {
                LOGE(TAG, e.getMessage());
            }
        }
    }

    public static void sendUIUpdateAction(Context context) {

        if (context != null) {

            Intent intent = new Intent();
            intent.setAction(UI_UPDATE_ACTION_INTENT);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    /**
     * This subscribes to the platform connectivity action rather than an app-defined one. The
     * broadcasts come from the system, so no matching send method exists here.
     */
    public static void registerConnectivityActionCallback(Context context, BroadcastReceiver callback) {

        if ((context != null) && (callback != null)) {

            try {
                context.registerReceiver(callback, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            } catch (Exception e) {
                LOGE(TAG, e.getMessage());
            }
        }
    }

    /**
     * Like every unregister method here, this removes the receiver from all of its filters.
     */
    public static void unregisterConnectivityActionCallback(Context context, BroadcastReceiver callback) {

        if ((context != null) && (callback != null)) {

            try {
                context.unregisterReceiver(callback);
            } catch (Exception e) {
                LOGE(TAG, e.getMessage());
            }
        }
    }
}
