/*
 * Walks through the courses tab against WebServiceStandIn: the registrations list, a course's
 * details, exam registration, scanned exams in the PDF viewer, grade distributions, data kept
 * between fetches, and the Ladok page. Each test begins with onCourses, which logs in and waits
 * for the list. It then opens a course with openCourse and acts on views found by their text with
 * find and tap. An exam's state is read as the background colour of its line in the list, compared
 * with OPEN, CLOSED and REGISTERED. Tests that move the server's clock with later, or that stop
 * the server, rely on restoreServer to undo this after each test.
 */
package se.hj.jumobile.courses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.radaee.reader.PDFViewAct;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import se.hj.jumobile.AppHost;
import se.hj.jumobile.Config;
import se.hj.jumobile.MainActivity;
import se.hj.jumobile.R;
import se.hj.jumobile.io.provider.JUMobileContract;
import se.hj.jumobile.userifc.courses.LadokAboutActivity;
import se.hj.jumobile.util.PrefsHelper;
import webservice.WebServiceStandIn;

/** Courses tab: registrations, details, exam registration, scanned exam, grades, Ladok. */
@RunWith(RobolectricTestRunner.class)
public class CoursesTest {

    /**
     * These are the line background colours compared with examColour's result. Any other colour,
     * or 0 for a missing line, matches none of them.
     */
    private static final int OPEN = 0xFFFFF59D;
    private static final int CLOSED = 0xFFE0E0E0;
    private static final int REGISTERED = 0xFF008641;

    /**
     * Set by onCourses and replaced when a test recreates the activity. All the helpers read their
     * views through it.
     */
    private MainActivity main;

    @After
    public void restoreServer() {
        // Runs after every test, including failing ones, so no test sees another test's clock
        // offset, confirm window or stopped server.
        WebServiceStandIn.setClock(null);
        WebServiceStandIn.setConfirmPasswordAfter(Duration.ofMinutes(60));
        WebServiceStandIn.start();
    }

    @Test
    public void coursesTabListsTheRegistrationsFromTheServer() {
        onCourses();

        List<String> list = AppHost.texts(list());
        assertTrue(list.toString(), list.containsAll(List.of("4", "Introduction to Computer Science",
                "Programming in Java", "[G] Laboratory work 1")));
        // The three lines cover each state: open for registration, registered, and closed.
        assertEquals(OPEN, examColour("Written examination"));
        assertEquals(REGISTERED, examColour("Re-examination"));
        assertEquals(CLOSED, examColour("Project"));
    }

    @Test
    public void courseDetailsShowResultsExaminationsAndScannedExams() {
        onCourses();
        openCourse(1);

        List<String> details = AppHost.texts(details());
        assertTrue(details.toString(), details.containsAll(List.of("Programming in Java", "TGDT",
                "7.5 credits", "Laboratory work 1", "G", "Written examination", "Hall A", "Not registered",
                "Register", "Re-examination", "Registered", "Unregister", "Project", "Scanned exams",
                "Midterm test")));
        // no grade distribution code: no course grading row
        assertEquals(View.GONE, details().findViewById(R.id.studyResultsCourseGrading).getVisibility());
    }

    @Test
    public void registeringAndUnregisteringAnExamShowsTheNewStateInTheList() {
        onCourses();
        // The number of receivers for the logout broadcast is taken before the details open. It
        // shows that opening and closing the details leaves no receiver behind.
        int logoutReceivers = logoutReceivers();

        openCourse(1);
        // Tapping the exam's line opens a dialog, which is checked by its title and confirmed with
        // its positive button.
        confirm(tap(find(details(), "Written examination")), "Register for exam");
        assertNotNull(AppHost.showing("You are registered for Written examination"));
        // After the change, the list reloads so that the line turns REGISTERED, and the details
        // close.
        assertTrue(AppHost.waitFor(() -> examColour("Written examination") == REGISTERED));
        assertNull(details());
        // the details' receivers went with them, and the list's were not registered again
        assertEquals(logoutReceivers, logoutReceivers());

        openCourse(1);
        confirm(tap(find(details(), "Written examination")), "Cancel exam registration");
        assertNotNull(AppHost.showing("Your registration is cancelled for Written examination"));
        assertTrue(AppHost.waitFor(() -> examColour("Written examination") == OPEN));
    }

    @Test
    public void examRegistrationRefusedByTheServerShowsItsMessageAndReloadsTheList() {
        onCourses();
        openCourse(1);
        // the registration closes while the details are open
        later(8);

        // The server, eight days ahead, refuses the registration. The app shows the refusal and
        // reloads the list, whose line now reads CLOSED.
        confirm(tap(find(details(), "Written examination")), "Register for exam");

        assertNotNull(AppHost.showing("Registration is closed for Written examination"));
        assertTrue(AppHost.waitFor(() -> examColour("Written examination") == CLOSED));
    }

    @Test
    public void scannedExamOpensInThePdfViewer() {
        onCourses();
        openCourse(1);

        // Tapping the scanned exam opens PDFViewAct, whose texts name the file and its PDF
        // version.
        tap(find(details(), "Midterm test"));

        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof PDFViewAct));
        List<String> texts = AppHost.texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("ScannedExam.pdf", "PDF version 1.4")));
    }

    @Test
    public void scannedExamOpensInThePdfViewerAlsoWhenTheScreenTurnsDuringTheDownload() {
        onCourses();
        openCourse(1);
        // The view is looked up before the activity is recreated inside the hold.
        View exam = find(details(), "Midterm test");

        // the stand-in answers only after the turned screen's activity is made anew
        WebServiceStandIn.whileHeld(() -> {
            // The tap starts the request from the old activity. recreate and idling the main
            // looper build the new activity before the server answers, so the result must reach
            // the new one.
            AppHost.tap(exam);
            main.recreate();
            shadowOf(Looper.getMainLooper()).idle();
        });

        assertTrue(AppHost.waitFor(() -> AppHost.top() instanceof PDFViewAct));
        assertTrue(AppHost.texts().contains("ScannedExam.pdf"));
    }

    @Test
    public void gradeDistributionShowsAPieChartWithItsLegend() {
        onCourses();
        openCourse(0);

        // Course 0 has a grade distribution code, so its grading row is shown and can be tapped.
        tap(details().findViewById(R.id.studyResultsCourseGrading));

        assertTrue(AppHost.waitFor(() -> AppHost.texts(main.findViewById(R.id.studyResultGraphParticipants))
                .contains("Number of students: 96")));
        List<String> drawn = new ArrayList<>();
        // draw counts arcs and records texts in drawing order. That gives four slices, each label
        // followed by its percentage, for example "5" and then "15%".
        int slices = draw(main.findViewById(R.id.Pie), drawn);
        assertEquals(4, slices);
        assertEquals(List.of("5", "15%", "4", "32%", "3", "42%", "U", "11%"), drawn);
    }

    @Test
    public void gradeDistributionsAreKeptPerCodeForThirtyMinutes() {
        onCourses();
        openCourse(0);
        View grading = details().findViewById(R.id.studyResultsCourseGrading);
        tap(grading);
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.studyResultGraphParticipants).isShown()));
        // The first fetch keeps the distribution. With the server stopped, tapping the same row
        // again must still show 96 students without an error, so the kept copy was used.
        main.onBackPressed();
        AppHost.settle();
        WebServiceStandIn.stop();

        tap(grading);
        assertTrue(AppHost.texts(main.findViewById(R.id.studyResultGraphParticipants)).contains("Number of students: 96"));
        assertNull(AppHost.showing("Something went wrong"));
        main.onBackPressed();
        AppHost.settle();

        // another code (the written examination's result) was never fetched
        tap(find(details(), "Written examination"));
        // Another code has nothing kept, so with the server down the error shows and no pie is
        // drawn.
        assertTrue(AppHost.waitFor(() -> AppHost.showing("Something went wrong") != null));
        assertFalse(main.findViewById(R.id.Pie).isShown());
    }

    @Test
    public void registrationsAreKeptForTenMinutesUnlessForced() {
        onCourses();
        later(8); // the written examination closes on the server

        // Within ten minutes a refresh uses the stored registrations, so the line stays OPEN even
        // though the server has closed it.
        AppHost.clickMenu(R.id.menu_ladok_refresh);
        assertEquals(OPEN, examColour("Written examination"));

        // The force flag makes the next refresh fetch anew, and the app clears the flag once it is
        // used.
        PrefsHelper.setCoursesForceUpdate(main, true);
        AppHost.clickMenu(R.id.menu_ladok_refresh);
        assertTrue(AppHost.waitFor(() -> examColour("Written examination") == CLOSED));
        assertFalse(PrefsHelper.getCoursesForceUpdate(main));

        later(21); // the project opens on the server
        AppHost.clickMenu(R.id.menu_ladok_refresh);
        assertEquals(CLOSED, examColour("Project"));
        // Back-dating every stored registration to 11 minutes ago puts it past the ten-minute
        // limit. The next refresh then fetches, and the project line turns OPEN.
        ContentValues stored = new ContentValues();
        stored.put("timestamp", System.currentTimeMillis() - 11 * DateUtils.MINUTE_IN_MILLIS);
        main.getContentResolver().update(JUMobileContract.ContractRegistration.CONTENT_URI, stored, null, null);
        AppHost.clickMenu(R.id.menu_ladok_refresh);
        assertTrue(AppHost.waitFor(() -> examColour("Project") == OPEN));
    }

    @Test
    public void ladokAboutOpensTheLadokPage() {
        onCourses();

        AppHost.clickMenu(R.id.menu_ladok_about);
        assertTrue(AppHost.top() instanceof LadokAboutActivity);
        tap(AppHost.top().findViewById(R.id.ladokLinkText));
        Dialog open = AppHost.showing("Open Ladok for students?");
        open.findViewById(R.id.ladokDialogOpenButton).performClick();

        // peekNextStartedActivity leaves the intent in the queue. The app must ask to view the
        // Ladok page and close its dialog.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.student.ladok.se/", page.getDataString());
        AppHost.settle();
        assertFalse(open.isShowing());
    }

    @Test
    public void theExamAndLadokDialogsKeepWhatTheyOfferWhenTheScreenTurns() {
        onCourses();
        openCourse(1);
        tap(find(details(), "Re-examination"));
        // main is read again from AppHost.top because recreate replaced the instance. The restored
        // dialog must still offer the cancellation, and confirming it must act.
        AppHost.top().recreate();
        main = (MainActivity) AppHost.top();
        AppHost.settle();
        confirm(AppHost.showing("Cancel exam registration"), "Cancel exam registration");
        assertNotNull(AppHost.showing("Your registration is cancelled for Re-examination"));

        AppHost.clickMenu(R.id.menu_ladok_about);
        tap(AppHost.top().findViewById(R.id.ladokLinkText));
        // The Ladok dialog must likewise come back after recreation with its open button working.
        AppHost.top().recreate();
        AppHost.settle();
        AppHost.showing("Open Ladok for students?").findViewById(R.id.ladokDialogOpenButton).performClick();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("https://www.student.ladok.se/", page.getDataString());
    }

    @Test
    public void courseNotificationOpensTheCoursesTabWithFreshRegistrations() {
        onCourses();
        AppHost.selectTab(Config.TAB_SCHEDULE);
        // later(8) closes the written examination on the server while the stored list still shows
        // it open. CLOSED below therefore proves the notification fetched fresh registrations
        // instead of using the kept ones.
        later(8);

        // what a tap on a pushed notification of type 3 (courses) delivers
        main.startActivity(new Intent(main, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("se.hj.jumobile.NOTIFICATION", true)
                .putExtra("se.hj.jumobile.NOTIFICATION_TYPE", 3)
                .putExtra("se.hj.jumobile.NOTIFICATION_ID", 7)
                .putExtra("se.hj.jumobile.NOTIFICATION_CATEGORY", "Courses")
                .putExtra("se.hj.jumobile.NOTIFICATION_TEXT", "Your exam registration has changed"));
        AppHost.settle();

        assertEquals(Config.TAB_COURSES, main.getSupportActionBar().getSelectedNavigationIndex());
        assertTrue(AppHost.waitFor(() -> examColour("Written examination") == CLOSED));
    }

    // ----- helpers ------------------------------------------------------------------------------

    /** Logs the student in and opens the courses tab. */
    private void onCourses() {
        // Tests act only once the list shows its two child rows.
        main = AppHost.launchLoggedIn();
        AppHost.selectTab(Config.TAB_COURSES);
        assertTrue(AppHost.waitFor(() -> list().getChildCount() == 2));
    }

    /** The server's "now" moves the given number of days ahead; the password stays confirmed. */
    private static void later(int days) {
        // The confirm window is one day longer than the jump, so later(8) sets it to nine days,
        // and the moved clock does not make the server ask for the password again. The offset
        // counts from now on each call, so later(21) after later(8) means 21 days ahead, not 29.
        WebServiceStandIn.setConfirmPasswordAfter(Duration.ofDays(days + 1));
        WebServiceStandIn.setClock(Clock.offset(Clock.systemDefaultZone(), Duration.ofDays(days)));
    }

    private ListView list() {
        return (ListView) main.findViewById(R.id.studyResultsListView);
    }

    /**
     * Returns null when the details are missing or hidden, so assertNull(details()) means they
     * closed.
     */
    private View details() {
        View details = main.findViewById(R.id.studyResultDetailsContainer);
        return details != null && details.isShown() ? details : null;
    }

    private void openCourse(int position) {
        // The row is clicked at its adapter position, and settle lets the details open.
        shadowOf(list()).performItemClick(position);
        AppHost.settle();
    }

    /** The background colour of the list's line for the examination. */
    private int examColour(String exam) {
        // A list line names an exam as "- " plus its title, and find also accepts longer text that
        // ends in " - " plus the title. The colour is the default colour of the GradientDrawable
        // behind the line's parent, or 0 when no such line is shown.
        View line = find(list(), ("- " + exam));
        return line == null ? 0
                : ((GradientDrawable) ((View) line.getParent()).getBackground()).getColor().getDefaultColor();
    }

    private int logoutReceivers() {
        // Counts the receivers that would get the app's logout broadcast.
        return shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("se.hj.jumobile.ACTION_LOGOUT")).size();
    }

    /** The first shown view whose text is, or ends with, the text. */
    private static View find(View view, String text) {
        // The search is depth-first, and hidden views are skipped together with their subtrees. A
        // TextView matches its exact text, or text ending in a space and the text; for example,
        // "[G] Laboratory work 1" matches "Laboratory work 1". A TextView that doesn't match ends
        // its branch.
        if (view == null || !view.isShown()) {
            return null;
        }
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            return shown.equals(text) || shown.endsWith(" " + text) ? view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view, or the row around it that takes the tap. */
    private static Dialog tap(View view) {
        // Returns the dialog that AppHost reports after the tap.
        AppHost.tap(view);
        return AppHost.dialog();
    }

    /**
     * The dialog must be an AlertDialog whose texts include the title. Its positive button is
     * clicked, and pending work is then settled.
     */
    private static void confirm(Dialog dialog, String title) {
        assertTrue(AppHost.texts(dialog.getWindow().getDecorView()).contains(title));
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
    }

    /** Draws the view, collecting the texts it draws; returns how many slices it drew. */
    private static int draw(View view, List<String> drawn) {
        // A one-element array lets the anonymous Canvas count arcs. The bitmap is at least 1×1
        // because Bitmap.createBitmap rejects zero sizes, as on a view not yet laid out. Only this
        // drawText overload and drawArc are recorded, and they draw nothing.
        int[] arcs = {0};
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }

            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean center, Paint paint) {
                arcs[0]++;
            }
        });
        return arcs[0];
    }
}
