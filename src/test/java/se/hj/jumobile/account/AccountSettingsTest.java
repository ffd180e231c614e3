/*
 * Covers the account tab's settings and diagnostics and the app-wide reactions to language,
 * install, package replacement and connectivity. WebServiceStandIn answers the app's server calls,
 * and Robolectric shadows report notifications, registered receivers and network state. Each test
 * launches the app anew, logged in or not, and acts through taps, menus and broadcasts. It then
 * reads the outcome from the screen, the stored preferences or the server. accountScreen reads the
 * screen nested in the account tab, and network simulates a change of connectivity.
 */
package se.hj.jumobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.ListPreference;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import se.hj.jumobile.AppHost;
import se.hj.jumobile.Config;
import se.hj.jumobile.MainActivity;
import se.hj.jumobile.R;
import se.hj.jumobile.SplashActivity;
import se.hj.jumobile.userifc.debug.DebugFragment;
import se.hj.jumobile.userifc.preferences.JUMobilePreferences;
import se.hj.jumobile.util.PrefsHelper;
import webservice.WebServiceStandIn;

/** Preferences and language, diagnostics, the update note, the reset on replace and the connection banner. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    /** The texts of the screen on top of the account tab. */
    private static List<String> accountScreen(MainActivity main) {
        // The loop keeps the last child fragment that has a view, and that fragment is taken as
        // the screen on top. Null entries in the list are skipped. At least one child fragment
        // must have a view, or top stays null.
        List<Fragment> shown = main.accountFragment.getChildFragmentManager().getFragments();
        Fragment top = null;
        for (Fragment f : shown) {
            top = f != null && f.getView() != null ? f : top;
        }
        return AppHost.texts(top.getView());
    }

    @Test
    public void swedishSwitchesTheUiAndTheServerAndStaysAfterARestart() {
        MainActivity main = AppHost.launchLoggedIn();
        AppHost.clickMenu(R.id.menu_account_appsettings);
        // The language preference is looked up by its key from resources and given the value
        // "SWE". The alert and the server's recorded language below follow from that change.
        JUMobilePreferences settings = (JUMobilePreferences) AppHost.top();
        ((ListPreference) settings.findPreference(settings.getString(R.string.preference_apppref_language))).setValue("SWE");
        AppHost.settle();
        assertNotNull(AppHost.shownAlert("Språket har ändrats"));
        // The server is polled with waitFor rather than read once, because the request carrying
        // the language may still be in flight.
        assertTrue(AppHost.waitFor(() -> "SWE".equals(WebServiceStandIn.language(AppHost.STUDENT))));

        // A fresh launch reads the stored choice. The Swedish tab title and the "Logga ut" button
        // show that both the language and the login survived.
        MainActivity restarted = AppHost.launch();
        assertEquals("Schema", restarted.getSupportActionBar().getTabAt(Config.TAB_SCHEDULE).getText().toString());
        AppHost.selectTab(Config.TAB_ACCOUNT);
        assertEquals("Logga ut", ((TextView) restarted.findViewById(R.id.LoginLogoutButton)).getText().toString());
    }

    @Test
    public void theDiagnosticsHubOpensItsSixScreensAndBackReturnsToIt() throws Exception {
        MainActivity main = AppHost.launchLoggedIn();
        // behind the password check, the hub opens as AccountFragment opens it
        main.accountFragment.getChildFragmentManager().beginTransaction().addToBackStack(null)
                .replace(R.id.account_content, new DebugFragment()).commit();
        AppHost.settle();
        // Each pair holds a row title of the hub and a text that its screen must contain. For the
        // messaging row, that text is the registration id kept in the preferences.
        String[][] screens = {
            {"Application Mode", "FALSE"},
            {"Device Information", "se.hj.jumobile"},
            {"Database Statistics", "schedule_entries"},
            {"Stored Settings", "Last User Id"},
            {"Google Cloud Messaging", PrefsHelper.getNotificationsRegId(main)},
            {"Application Logs", "Application Logs"},
        };
        for (String[] screen : screens) {
            // Each row is tapped, and the opened screen must show its title first and contain the
            // expected text. Back must then show the hub's "Diagnostics" title again, which means
            // every screen was pushed on the back stack.
            AppHost.tap(screen[0]);
            List<String> texts = accountScreen(main);
            assertEquals(screen[0], texts.get(0));
            assertTrue(screen[0] + ": " + texts, texts.contains(screen[1]));
            AppHost.back();
            assertEquals("Diagnostics", accountScreen(main).get(0));
        }

        // the mode screen shows the mode that its toggle sets
        AppHost.tap("Application Mode");
        AppHost.tap("Toggle Mode");
        AppHost.back();
        AppHost.tap("Application Mode");
        // The first row of the table expects FALSE, so TRUE here shows that the toggle's change
        // was kept across leaving and reopening the screen.
        assertTrue(accountScreen(main).contains("TRUE"));
        AppHost.back();

        // a local notification opens its tab, shows its text and goes away, as a pushed one does
        AppHost.tap("Google Cloud Messaging");
        AppHost.tap("Send notification");
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously, so the shadow NotificationManager is polled
        // for it under this id.
        assertTrue(AppHost.waitFor(() -> shadowOf(manager).getNotification(-559038737) != null));
        Notification n = shadowOf(manager).getNotification(-559038737);
        // Sending the content intent does what a tap on the notification would do.
        n.contentIntent.send();
        AppHost.settle();
        assertEquals(Config.TAB_ROOM, main.getSupportActionBar().getSelectedNavigationIndex());
        assertTrue(AppHost.texts().contains(
                "Group room - You are booked as participant Monday 21 October at 14:00 in room Ga340."));
        // Once opened, the notification is no longer held by the manager.
        assertNull(shadowOf(manager).getNotification(-559038737));
    }

    @Test
    public void whatsNewShowsOnceAfterAnInstallOrUpdate() {
        MainActivity main = AppHost.launch();
        // The first launch counts as a fresh install or update, so the updated-app dialog shows.
        // After it is dismissed, the next launch must not show it again.
        assertNotNull(AppHost.shownAlert(main.getString(R.string.dialog_application_updated_title)));
        AppHost.shownAlert(main.getString(R.string.dialog_application_updated_title)).dismiss();

        AppHost.launch();
        assertNull(AppHost.shownAlert(main.getString(R.string.dialog_application_updated_title)));
    }

    @Test
    public void replacingThisAppWipesItsSettingsAndStartsItAgainButAnotherAppDoesNot() {
        MainActivity main = AppHost.launchLoggedIn();
        // Robolectric leaves out the manifest filter's data scheme, so the broadcast is handed to the receiver it registered
        BroadcastReceiver receiver = null;
        // The loop keeps the last registered receiver whose filter has ACTION_PACKAGE_REPLACED,
        // and the test relies on one existing.
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            receiver = registered.intentFilter.hasAction(Intent.ACTION_PACKAGE_REPLACED) ? registered.broadcastReceiver : receiver;
        }
        // A replacement of another package must leave the logged-in user alone.
        receiver.onReceive(main, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
        assertTrue(PrefsHelper.getCurrentUser(main).isLoggedIn());

        // Only a URI naming this app's own package wipes the user and starts SplashActivity anew.
        receiver.onReceive(main, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:se.hj.jumobile")));
        assertFalse(PrefsHelper.getCurrentUser(main).isLoggedIn());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void theBannerShowsWhileNoNetworkIsUp() {
        MainActivity main = AppHost.launch();
        View banner = main.findViewById(R.id.no_internet_connection_container);
        // With the default network up, the banner starts hidden.
        assertEquals(View.GONE, banner.getVisibility());

        network(NetworkInfo.State.DISCONNECTED);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // CONNECTING already counts as up, because the banner hides before any connection
        // completes.
        network(NetworkInfo.State.CONNECTING);
        assertEquals(View.GONE, banner.getVisibility());
    }

    /** Puts mobile and Wi-Fi into the state and tells the app, as Android does. */
    private static void network(NetworkInfo.State state) {
        // Mobile and Wi-Fi both get the same state, so neither type is left reporting another one.
        // CONNECTIVITY_ACTION is then broadcast as Android would send it. settle lets the banner
        // update before the caller checks it.
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.IDLE, type, 0, true, state));
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.settle();
    }
}
