package se.hj.jumobile.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.preference.CheckBoxPreference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Set;

import se.hj.jumobile.AppHost;
import se.hj.jumobile.Config;
import se.hj.jumobile.MainActivity;
import se.hj.jumobile.R;
import se.hj.jumobile.userifc.account.ConfirmLoginActivity;
import se.hj.jumobile.userifc.preferences.JUMobilePreferences;
import se.hj.jumobile.util.PrefsHelper;
import webservice.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /** Delivers a push message as Android does: a RECEIVE broadcast to the app's receiver. */
    private static void push(String id, int type, String category, String msgShort, String msgLong) {
        // The JSON is built by plain concatenation, so the arguments must not contain double
        // quotes or backslashes; the tests write a quote as &quote; instead.
        String json = "{\"id\":\"" + id + "\",\"type\":" + type + ",\"category\":\"" + category
                + "\",\"msgShort\":\"" + msgShort + "\",\"msgLong\":\"" + msgLong + "\"}";
        // Action, category and package together address only the app's own receiver; the payload
        // travels as a string in the notification extra.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("se.hj.jumobile")
                .setPackage("se.hj.jumobile").putExtra("notification", json);
        // The broadcast is only queued here; settle then runs the receiver and whatever it starts
        // before the caller inspects notifications.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        AppHost.settle();
    }

    /**
     * The shadow keeps posted notifications by id, so a test can look one up after the receiver
     * has run.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Sets an app preference on the account tab's settings screen, then goes back. */
    private static void setPreference(int key, boolean on) {
        // The account tab's menu opens the settings screen; leaving it again is what resumes
        // MainActivity, which several tests depend on.
        AppHost.selectTab(Config.TAB_ACCOUNT);
        AppHost.clickMenu(R.id.menu_account_appsettings);
        // The cast fails the test if the menu click did not leave the settings screen on top.
        JUMobilePreferences settings = (JUMobilePreferences) AppHost.top();
        ((CheckBoxPreference) settings.findPreference(settings.getString(key))).setChecked(on);
        // Finishing and then settling returns to MainActivity and lets its resume run before the
        // next step.
        settings.finish();
        AppHost.settle();
    }

    /**
     * Returns the adapter rather than the list, so a fresh load that installs a new adapter can be
     * told apart from the one shown before; null while the room list is absent.
     */
    private static Object bookings(MainActivity main) {
        ListView list = (ListView) main.findViewById(R.id.bookingsListView);
        return list == null ? null : list.getAdapter();
    }

    /** Whether the room tab opened the confirm-login screen (MyBookingsFragment's request 12345; the courses tab uses 12346). */
    private static boolean bookingsAskedForThePassword(MainActivity main) {
        ShadowActivity.IntentForResult started;
        // Drains every result-started activity recorded so far, so a later call only sees newer
        // starts.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent().getClassName().equals(ConfirmLoginActivity.class.getName())
                    && (started.requestCode & 0xffff) == 12345) {
                return true;
            }
        }
        return false;
    }

    private static boolean shows(MainActivity main, int listId) {
        ListView list = (ListView) main.findViewById(listId);
        // Counts as shown only when the list exists, is visible on screen and has at least one
        // row.
        return list != null && list.isShown() && list.getCount() > 0;
    }

    @Test
    public void loginRegistersTheDeviceAndLogoutUnregistersIt() {
        MainActivity main = AppHost.launchLoggedIn();
        assertTrue(AppHost.waitFor(() -> !PrefsHelper.getNotificationsRegId(main).isEmpty()));
        assertEquals(Set.of(PrefsHelper.getNotificationsRegId(main)), WebServiceStandIn.registeredDevices(AppHost.STUDENT));

        // Logout goes through a confirmation dialog; the device is unregistered only after its
        // positive button is pressed.
        main.findViewById(R.id.LoginLogoutButton).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.dialog() != null));
        ((AlertDialog) AppHost.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> WebServiceStandIn.registeredDevices(AppHost.STUDENT).isEmpty()));
        assertFalse(PrefsHelper.getCurrentUser(main).isLoggedIn());
    }

    @Test
    public void aStoredRegistrationIsReusedForAWeekThenRenewed() {
        MainActivity main = AppHost.launchLoggedIn();
        // A stored registration time of 0 means none yet, so this waits for the first
        // registration.
        assertTrue(AppHost.waitFor(() -> PrefsHelper.getNotificationsRegistration(main) != 0));
        long registered = PrefsHelper.getNotificationsRegistration(main);

        setPreference(R.string.preference_apppref_gcm_sound_on, true); // MainActivity resumes
        // Resuming within the week leaves the stored time untouched, showing that the registration
        // was reused.
        assertEquals(registered, PrefsHelper.getNotificationsRegistration(main));

        // 8 days is 691,200,000 ms, which puts the stored time one day beyond the week-long reuse
        // window.
        long eightDaysAgo = System.currentTimeMillis() - 8 * 24 * 60 * 60 * 1000L;
        PrefsHelper.setNotificationsRegistration(main, eightDaysAgo);
        setPreference(R.string.preference_apppref_gcm_sound_on, true);
        assertTrue(AppHost.waitFor(() -> PrefsHelper.getNotificationsRegistration(main) > registered));
        assertEquals(Set.of(PrefsHelper.getNotificationsRegId(main)), WebServiceStandIn.registeredDevices(AppHost.STUDENT));
    }

    @Test
    public void pushPostsANotificationWhoseTapOpensTheRoomTabWithARefreshAndTheFullText() throws Exception {
        MainActivity main = AppHost.launchLoggedIn();
        // the room tab's first view leaves a reload for its next one (MyBookingsDataHandler): use it up
        for (int view = 0; view < 2; view++) {
            Object shown = bookings(main);
            AppHost.selectTab(Config.TAB_ROOM);
            assertTrue(AppHost.waitFor(() -> bookings(main) != null && bookings(main) != shown));
            AppHost.selectTab(Config.TAB_ACCOUNT);
        }
        // the next bookings request asks for the password again: a refresh opens the confirm-login screen
        WebServiceStandIn.requirePasswordConfirm(AppHost.STUDENT);

        // The short text contains &quote;, which the notification is expected to show as a plain
        // double quote.
        push("1001", 201, "Room booking", "Booking &quote;E1405&quote; moved", "E1405 is now booked 14-17.");

        // The notification is posted under the push id as a number, so "1001" becomes id 1001.
        Notification n = notifications().getNotification(1001);
        assertNotNull(n);
        assertEquals("JU Mobile - Room booking", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Booking \"E1405\" moved", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // No preference was changed in this test, and the notification carries the default
        // notification sound and a vibration pattern.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);
        assertEquals(14, n.vibrate.length);

        // Sending the content intent stands in for the user's tap.
        n.contentIntent.send();
        assertTrue("no bookings refresh", AppHost.waitFor(() -> bookingsAskedForThePassword(main)));
        assertEquals(Config.TAB_ROOM, main.getSupportActionBar().getSelectedNavigationIndex());
        // The tapped notification is cancelled, and the full msgLong text appears in an alert
        // titled with the category.
        assertNull(notifications().getNotification(1001));
        assertEquals("E1405 is now booked 14-17.", shadowOf(AppHost.shownAlert("Room booking")).getMessage().toString());
    }

    @Test
    public void soundVibrateAndFullTextFollowThePreferences() throws Exception {
        MainActivity main = AppHost.launchLoggedIn();
        // All three switches are turned off through the settings screen, and each round trip
        // resumes MainActivity.
        setPreference(R.string.preference_apppref_gcm_sound_on, false);
        setPreference(R.string.preference_apppref_gcm_vibrate_on, false);
        setPreference(R.string.preference_apppref_gcm_full_notification, false);

        push("1002", 101, "Schedule", "Lesson moved", "TDAA17 moved to E1405.");

        Notification n = notifications().getNotification(1002);
        assertNull(n.sound);
        assertNull(n.vibrate);
        n.contentIntent.send();
        AppHost.settle();
        // With full text off, the tap still opens the schedule tab, but no alert with the long
        // text appears.
        assertEquals(Config.TAB_SCHEDULE, main.getSupportActionBar().getSelectedNavigationIndex());
        assertNull(AppHost.shownAlert("Schedule"));
    }

    @Test
    public void newsPushPostsNothingAndTheNewsTabFetchesOnItsNextView() {
        MainActivity main = AppHost.launchLoggedIn();
        AppHost.selectTab(Config.TAB_NEWS);
        // Waiting for both the rows and a stored check time makes sure the first news fetch is
        // complete before the baseline is read.
        assertTrue(AppHost.waitFor(() -> shows(main, R.id.newsListView) && PrefsHelper.getLastNewsCheck(main) != 0));
        long checked = PrefsHelper.getLastNewsCheck(main);
        AppHost.selectTab(Config.TAB_ACCOUNT);

        push("1003", 412, "News", "New article", "Read the new article.");

        // The News push posts no notification; instead, the next visit to the news tab fetches
        // again and raises the stored check time.
        assertTrue(notifications().getAllNotifications().isEmpty());
        AppHost.selectTab(Config.TAB_NEWS);
        assertTrue(AppHost.waitFor(() -> PrefsHelper.getLastNewsCheck(main) > checked));
    }

    @Test
    public void aPushWhileLoggedOutPostsNothingAndReleasesTheWakeLock() {
        // Unlike launchLoggedIn, this leaves no user logged in.
        AppHost.launch();

        push("1004", 101, "Schedule", "Lesson moved", "TDAA17 moved to E1405.");

        assertTrue(notifications().getAllNotifications().isEmpty());
        // The receiver still takes a wake lock for a logged-out push, and the lock must be
        // released by the time the broadcast settles.
        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
