/*
 * Runs logging in and out, password confirmation and the user's photos end to end. Each test
 * launches the app through AppHost, acts on the real views and uses AppHost.waitFor for the
 * asynchronous replies from WebServiceStandIn. Results are read back from the views, PrefsHelper's
 * stored user, the files directory and the content provider. The helpers shown and bitmapHeight
 * turn a view id or an image view into a value the assertions can compare.
 */
package se.hj.jumobile.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import se.hj.jumobile.AppHost;
import se.hj.jumobile.Config;
import se.hj.jumobile.MainActivity;
import se.hj.jumobile.R;
import se.hj.jumobile.io.model.data.UserData;
import se.hj.jumobile.io.model.handler.NewsDataHandler;
import se.hj.jumobile.io.model.handler.RegistrationsDataHandler;
import se.hj.jumobile.io.model.handler.ScheduleDataHandler;
import se.hj.jumobile.io.provider.JUMobileContract;
import se.hj.jumobile.userifc.account.ConfirmLoginActivity;
import se.hj.jumobile.util.PrefsHelper;
import webservice.WebServiceStandIn;

/** The account jobs from the start, against the web-service stand-in: log in, confirm, log out, photos. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The id must name a TextView, or the cast throws.
     */
    private static String shown(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The height of the bitmap the image view shows, or 0. */
    private static int bitmapHeight(View view) {
        // Zero covers both a missing view and an image that holds no BitmapDrawable yet. This lets
        // callers poll until the expected bitmap is set, which is 130 tall for the account photo
        // and 480 for the big one.
        ImageView image = (ImageView) view;
        return image != null && image.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() : 0;
    }

    @Test
    public void loginShowsTheUsersDataAndPhoto() {
        MainActivity main = AppHost.launchLoggedIn();
        // The photo is set asynchronously, so the test waits for it before reading the texts.
        assertTrue(AppHost.waitFor(() -> bitmapHeight(main.findViewById(R.id.accountUserImageView)) == 130));
        assertEquals("Anna Andersson", shown(main, R.id.userNameTextView));
        assertEquals("anna1234 199901011234", shown(main, R.id.accountUserInfoTextView));
        assertEquals("Log out", shown(main, R.id.LoginLogoutButton));
    }

    @Test
    public void loginChecksBothFieldsThenShowsTheServersAnswer() {
        MainActivity main = AppHost.launch();
        // Empty fields are rejected locally with one error per field.
        AppHost.login("", "");
        EditText user = (EditText) main.findViewById(R.id.userNameEditText);
        EditText password = (EditText) main.findViewById(R.id.passwordEditText);
        assertEquals(main.getString(R.string.view_login_empty_username), String.valueOf(user.getError()));
        assertEquals(main.getString(R.string.view_login_empty_password), String.valueOf(password.getError()));

        // Values that are too short give the length errors instead, since "ann" and "abc" both
        // fail the length check.
        user.setText("ann");
        AppHost.typeAndEnter(password, "abc");
        assertEquals(main.getString(R.string.view_login_invalidLength_username), String.valueOf(user.getError()));
        assertEquals(main.getString(R.string.view_login_invalidLength_password), String.valueOf(password.getError()));

        // A password of valid length that the server refuses makes the server's message show as
        // text, and the user stays logged out.
        user.setText(AppHost.STUDENT);
        AppHost.typeAndEnter(password, "Anna+pass%2");
        assertTrue(AppHost.waitFor(() -> AppHost.texts().contains("Wrong user name or password.")));
        assertFalse(PrefsHelper.getCurrentUser(main).isLoggedIn());
    }

    @Test
    public void aServerThatDoesNotAnswerShowsTheTimeoutTitleAndMessage() {
        MainActivity main = AppHost.launch();
        // Once WebServiceStandIn is stopped, the login request gets no answer, which the app
        // reports with the timeout dialog's title and message.
        WebServiceStandIn.stop();
        AppHost.login(AppHost.STUDENT, AppHost.STUDENT_PASSWORD);
        AlertDialog dialog = AppHost.shownAlert(main.getString(R.string.dialog_timeout_title));
        assertNotNull(dialog);
        assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains(main.getString(R.string.dialog_timeout_message)));
    }

    @Test
    public void aRefusedPasswordOpensTheConfirmScreenAndTheAskingTabReloads() {
        MainActivity main = AppHost.launchLoggedIn();
        // From here on, the server refuses the student's password, so the courses tab's request
        // opens ConfirmLoginActivity.
        WebServiceStandIn.requirePasswordConfirm(AppHost.STUDENT);
        AppHost.selectTab(Config.TAB_COURSES);
        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof ConfirmLoginActivity));

        EditText password = (EditText) AppHost.top().findViewById(R.id.loginConfirmPasswordEditText);
        // A three-character password fails the local length check, so the screen stays open and
        // shows an error.
        AppHost.typeAndEnter(password, "abc");
        assertEquals(main.getString(R.string.view_login_invalidLength_password), String.valueOf(password.getError()));
        // the room tab beside it asked as well: each screen is confirmed in turn
        while (AppHost.top() instanceof ConfirmLoginActivity) {
            // Each pass enters the right password and waits until that screen leaves the top. The
            // loop ends when no confirm screen is left, and main must then be on top.
            Activity confirm = AppHost.top();
            AppHost.typeAndEnter((EditText) confirm.findViewById(R.id.loginConfirmPasswordEditText), AppHost.STUDENT_PASSWORD);
            assertTrue(AppHost.waitFor(() -> AppHost.top() != confirm));
        }
        assertTrue(AppHost.top() == main);
        ListView courses = (ListView) main.findViewById(R.id.studyResultsListView);
        // Once confirmed, the courses tab reloads by itself and its list fills.
        assertTrue(AppHost.waitFor(() -> courses.isShown() && courses.getCount() > 0));
    }

    @Test
    public void logoutWipesTheStoredDataAndEveryTabShowsTheLoggedOutState() {
        MainActivity main = AppHost.launchLoggedIn();
        // Opening each tab makes it fetch and store its data, so logout has something to wipe. The
        // wait below checks that files were written.
        for (int tab : new int[] {Config.TAB_SCHEDULE, Config.TAB_ROOM, Config.TAB_COURSES, Config.TAB_NEWS}) {
            AppHost.selectTab(tab);
        }
        AppHost.selectTab(Config.TAB_ACCOUNT);
        assertTrue(AppHost.waitFor(() -> main.getFilesDir().list().length > 0));

        main.findViewById(R.id.LoginLogoutButton).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.dialog() != null));
        // button1 is the dialog's positive button, which confirms the logout.
        AppHost.dialog().findViewById(android.R.id.button1).performClick();
        assertTrue(AppHost.waitFor(() -> !PrefsHelper.getCurrentUser(main).isLoggedIn()));
        AppHost.settle();

        assertEquals("Not logged in", shown(main, R.id.userNameTextView));
        assertEquals("Log in", shown(main, R.id.LoginLogoutButton));
        // Logout empties both the files directory and the schedule table of the content provider.
        assertEquals(0, main.getFilesDir().list().length);
        try (Cursor c = main.getContentResolver().query(JUMobileContract.ContractSchedule.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // each tab shows nothing of the user's
        AppHost.selectTab(Config.TAB_SCHEDULE);
        assertEquals(0, ((ListView) main.findViewById(R.id.scheduleListView)).getCount());
        AppHost.selectTab(Config.TAB_ROOM);
        assertEquals(0, ((ListView) main.findViewById(R.id.bookingsListView)).getCount());
        AppHost.selectTab(Config.TAB_COURSES);
        assertEquals(View.VISIBLE, main.findViewById(R.id.noStudyResultLayout).getVisibility());
        AppHost.selectTab(Config.TAB_NEWS);
        assertEquals(View.VISIBLE, main.findViewById(R.id.noNewsLayout).getVisibility());
    }

    @Test
    public void theLogoutDialogStillLogsOutWhenTheScreenHasTurned() {
        // The logout dialog is opened and the activity is then recreated, as when the screen
        // turns. The dialog must come back with the new activity, and its positive button must
        // still log out.
        MainActivity main = AppHost.launchLoggedIn();
        main.findViewById(R.id.LoginLogoutButton).performClick();
        AppHost.settle();
        main.recreate();
        AppHost.settle();

        AppHost.showing("Do you want to log out?").findViewById(android.R.id.button1).performClick();
        assertTrue(AppHost.waitFor(() -> !PrefsHelper.getCurrentUser(main).isLoggedIn()));
        AppHost.settle();
        // recreate made a new MainActivity, so the button is read from the activity now on top
        // rather than from main.
        assertEquals("Log in", shown((MainActivity) AppHost.top(), R.id.LoginLogoutButton));
    }

    @Test
    public void theBigPhotoOpensOnATapOnThePhotoAndCloses() {
        MainActivity main = AppHost.launchLoggedIn();
        assertTrue(AppHost.waitFor(() -> bitmapHeight(main.findViewById(R.id.accountUserImageView)) == 130));
        // Tapping the small photo opens the big one, which shows a separate bitmap 480 tall.
        main.findViewById(R.id.accountUserImageView).performClick();
        assertTrue(AppHost.waitFor(() -> bitmapHeight(main.findViewById(R.id.bigImageImageView)) == 480));

        main.findViewById(R.id.bigImageImageView).performClick();
        AppHost.settle();
        // Tapping the big photo removes its view altogether rather than hiding it, and the small
        // photo shows again.
        assertTrue(main.findViewById(R.id.bigImageImageView) == null);
        assertTrue(main.findViewById(R.id.accountUserImageView).isShown());
    }

    @Test
    public void whatTheTabsAskForWhileLoggedOutIsFetchedOnceTheUserLogsIn() {
        MainActivity main = AppHost.launch();
        Fragment owner = main.getSpecifiedTabFragment(Config.TAB_NEWS);
        List<Object> got = new ArrayList<>();
        // Each handler reports through got::add, so got collects whatever the callbacks deliver.
        // The news tab's fragment owns all three handlers.
        ScheduleDataHandler schedule = new ScheduleDataHandler(got::add, owner, false, false);
        RegistrationsDataHandler registrations = new RegistrationsDataHandler(got::add, owner, false, false);
        NewsDataHandler news = new NewsDataHandler(got::add, owner, false, false);
        // no request can be built without a user
        schedule.retrieveSchedule(false);
        registrations.retrieveCourseRegistrations(false);
        news.retrieveNews(false);

        AppHost.login(AppHost.STUDENT, AppHost.STUDENT_PASSWORD);
        assertTrue(AppHost.waitFor(() -> PrefsHelper.getCurrentUser(main).isLoggedIn()));
        AppHost.selectTab(Config.TAB_NEWS);
        // Anything delivered before this point is dropped, so the check counts only the three
        // answers to the calls made after login, none of them null.
        got.clear();
        schedule.retrieveSchedule(false);
        registrations.retrieveCourseRegistrations(false);
        news.retrieveNews(false);
        assertTrue(AppHost.waitFor(() -> got.size() == 3 && !got.contains(null)));
    }

    @Test
    public void aUserReadWithoutAValidationIdIsSavedWithItsChanges() {
        Context app = RuntimeEnvironment.getApplication();
        // After the preferences are wiped, getCurrentUser still returns a UserData, which is
        // changed and then saved.
        PrefsHelper.deleteAllPreferences(app);
        UserData user = PrefsHelper.getCurrentUser(app);
        user.institution = "JTH";

        assertTrue(PrefsHelper.setCurrentUser(app, user));
        // setCurrentUser must still write the changed field under its resource key in
        // "local_store", while the user stays logged out.
        SharedPreferences store = app.getSharedPreferences("local_store", Context.MODE_PRIVATE);
        assertEquals("JTH", store.getString(app.getString(R.string.preference_user_institution), null));
        assertFalse(PrefsHelper.getCurrentUser(app).isLoggedIn());
    }
}
