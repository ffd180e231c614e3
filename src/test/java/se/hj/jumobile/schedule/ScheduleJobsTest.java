/*
 * Checks the schedule tab on a launched, logged-in MainActivity, and also the pieces beneath it.
 * These are ScheduleProcessor storing a response in the provider, CourseSettings turning
 * per-course choices into the settings string, and the rule that serves the schedule from the
 * provider for ten minutes unless the force flag is set. Static helpers open the tab and wait for
 * lessons, tap rows through the adapter, flatten LessonData rows into "course time group
 * programme" strings, find a SearchView in a view tree, and read or backdate the stored row's
 * timestamp. PrefsHelper is cleared before each test because it keeps the user statically.
 */
package se.hj.jumobile.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import se.hj.jumobile.AppHost;
import se.hj.jumobile.Config;
import se.hj.jumobile.MainActivity;
import se.hj.jumobile.R;
import se.hj.jumobile.io.model.data.CourseInformation;
import se.hj.jumobile.io.model.data.CourseSettings;
import se.hj.jumobile.io.model.data.DateForLessonData;
import se.hj.jumobile.io.model.data.LessonData;
import se.hj.jumobile.io.processor.ScheduleProcessor;
import se.hj.jumobile.io.provider.JUMobileContract;
import se.hj.jumobile.userifc.common.TeacherFragment;
import se.hj.jumobile.util.IntentMessagingHelper;
import se.hj.jumobile.util.PrefsHelper;

/** The schedule jobs as a logged-in student does them, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {

    /**
     * The message the server shows while no class is chosen for the programme; tests look for it
     * among the screen's texts.
     */
    static final String MESSAGE =
            "Choose your class in the schedule settings in the menu for: Computer Engineering programme";

    /** PrefsHelper caches the user in a static field, which outlives a test in this JVM. */
    @Before
    public void forgetTheUser() {
        PrefsHelper.deleteAllPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aScheduleWhoseSemesterIsNullIsStillStored() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JSONObject response = new JSONObject("{\"message\":{\"type\":\"\",\"text\":\"\"},"
                + "\"dateForLessons\":[],\"lessons\":[],\"currentSemester\":null}");

        // The first argument is passed as null as it stands; only the response and the resolver
        // matter to what is checked.
        new ScheduleProcessor().parseAndApply(null, response, app.getContentResolver());

        // A null "currentSemester" must still produce exactly one stored schedule row.
        try (Cursor c = app.getContentResolver().query(JUMobileContract.ContractSchedule.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    /** Opens the schedule tab and waits for its list. */
    static ListView scheduleTab(MainActivity main) {
        AppHost.selectTab(Config.TAB_SCHEDULE);
        ListView list = (ListView) main.findViewById(R.id.scheduleListView);
        // Waits for at least one row because the load answers asynchronously; an empty schedule
        // fails here.
        assertTrue("no schedule", AppHost.waitFor(() -> list.getCount() > 0));
        return list;
    }

    /** Taps the row of a list. */
    static void tap(AdapterView<?> list, int position) {
        // The row is built by the adapter instead of being taken from the list's children, so
        // positions that are not laid out can be tapped too.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppHost.settle();
    }

    /** The lessons the schedule lists, as "course time group programme". */
    static List<String> lessons(ListView list) {
        List<String> lessons = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // The list mixes DateForLessonData headers with lessons, and only LessonData rows are
            // kept. An empty group leaves two spaces, as in "Programming in Java 08:15-10:00
            // TDAA17-V1".
            if (list.getItemAtPosition(i) instanceof LessonData) {
                LessonData l = (LessonData) list.getItemAtPosition(i);
                lessons.add(l.name + " " + l.time + " " + l.group + " " + l.program);
            }
        }
        return lessons;
    }

    static boolean anyStartsWith(List<String> lessons, String start) {
        return lessons.stream().anyMatch(l -> l.startsWith(start));
    }

    @Test
    public void theScheduleTabListsTheLessonsUnderTheServersMessage() {
        ListView list = scheduleTab(AppHost.launchLoggedIn());

        assertTrue(AppHost.texts().contains(MESSAGE));
        assertTrue(lessons(list).contains("Programming in Java 08:15-10:00  TDAA17-V1"));
        assertTrue(lessons(list).contains("Computer Engineering programme 10:15-12:00  TGDT-2"));
    }

    @Test
    public void aTappedLessonShowsItsDetailsAndItsTeacherOpensTheTeacherScreen() {
        MainActivity main = AppHost.launchLoggedIn();
        ListView list = scheduleTab(main);
        // The header at position 1 heads the lesson at position 2, so the lesson's date must equal
        // that header's display text.
        String day = ((DateForLessonData) list.getItemAtPosition(1)).getToDisplay();

        tap(list, 2);
        List<String> texts = AppHost.texts();
        // Each value is read as the text that follows its label in screen order.
        assertEquals(day, texts.get(texts.indexOf("Date") + 1));
        assertEquals("08:15-10:00", texts.get(texts.indexOf("Time") + 1));
        assertEquals("E1029", texts.get(texts.indexOf("Room") + 1));
        assertEquals("Programming in Java", texts.get(texts.indexOf("Course") + 1));
        AppHost.tap("Karin Johansson");
        Fragment teacher = main.scheduleFragment.getChildFragmentManager().findFragmentById(R.id.lesson_content);
        assertTrue(teacher instanceof TeacherFragment);
        // The teacher's signature reaches the teacher screen as its "Sign" argument.
        assertEquals("kajo", teacher.getArguments().getString("Sign"));
    }

    @Test
    public void scheduleSettingsShowTheServersCoursesAndAGroupLeftOutLeavesTheSchedule() {
        ListView list = scheduleTab(AppHost.launchLoggedIn());
        assertTrue(lessons(list).contains("Programming in Java 13:15-15:00 A TDAA17-V1"));

        AppHost.clickMenu(R.id.menu_schedule_settings);
        assertTrue(AppHost.texts().containsAll(Arrays.asList("Programming in Java", "TDAA17-V1", "A", "B",
                "Computer Engineering programme", "Select programme", "Physics")));
        // Tapping the course opens its groups, and tapping A turns that group off; done then
        // reloads the schedule without A's lessons while B's stay.
        AppHost.tap("Programming in Java");
        AppHost.tap("A");
        AppHost.back();
        AppHost.clickMenu(R.id.menu_settings_done);

        // Polls because the reload answers asynchronously.
        assertTrue(AppHost.waitFor(() -> !lessons(list).contains("Programming in Java 13:15-15:00 A TDAA17-V1")));
        assertTrue(lessons(list).contains("Programming in Java 13:15-15:00 B TDAA17-V1"));
    }

    @Test
    public void courseSettingsChooseAClassAndNoGroupAtAll() {
        MainActivity main = AppHost.launchLoggedIn();
        ListView list = scheduleTab(main);
        AppHost.clickMenu(R.id.menu_schedule_settings);

        // Choosing TGDT-2 as the programme's class replaces the other class's lessons.
        AppHost.tap("Computer Engineering programme");
        AppHost.tap("TGDT-2");
        AppHost.back();
        AppHost.tap("Programming in Java");
        // Tapping both groups leaves neither chosen. Reopening the course below shows A unchecked,
        // and afterwards neither group's afternoon lesson is listed.
        AppHost.tap("A");
        AppHost.tap("B");
        AppHost.back();
        assertTrue(AppHost.texts().contains("TGDT-2"));
        AppHost.tap("Programming in Java");
        assertFalse(((CheckBox) ((View) AppHost.find(AppHost.top().getWindow().getDecorView(), "A").getParent())
                .findViewById(R.id.group_selected_checkbox)).isChecked());
        AppHost.back();
        AppHost.clickMenu(R.id.menu_settings_done);

        // The two classes' lessons differ only in the last character, so one prefix serves both
        // checks.
        String meeting = "Computer Engineering programme 10:15-12:00  TGDT-";
        assertTrue(AppHost.waitFor(() -> !lessons(list).contains(meeting + "1")));
        assertTrue(lessons(list).contains(meeting + "2"));
        assertFalse(anyStartsWith(lessons(list), "Programming in Java 13:15-15:00 A"));
        assertFalse(anyStartsWith(lessons(list), "Programming in Java 13:15-15:00 B"));
    }

    @Test
    public void courseSettingsStayOpenWhenTheScreenTurns() {
        scheduleTab(AppHost.launchLoggedIn());
        AppHost.clickMenu(R.id.menu_schedule_settings);
        AppHost.tap("Programming in Java");
        // Recreating the activity stands in for a turned screen: the course's group screen must
        // come back on top with its first four texts unchanged.
        AppHost.top().recreate();
        AppHost.settle();
        assertEquals(Arrays.asList("Programming in Java", "Groups", "A", "B"), AppHost.texts().subList(0, 4));
        // Back from the groups then leads to the settings list with its manual-add button.
        AppHost.back();
        assertTrue(AppHost.texts().contains("Add course manually"));
    }

    @Test
    public void aCourseFoundBySearchJoinsTheScheduleAndLeavesItWhenDeleted() {
        MainActivity main = AppHost.launchLoggedIn();
        ListView list = scheduleTab(main);
        AppHost.clickMenu(R.id.menu_schedule_settings);
        AppHost.top().findViewById(R.id.settings_manually_addButton).performClick();
        AppHost.settle();

        // The action bar's SearchView never submits an empty query; the fragment gets it as the SearchView hands one.
        Fragment add = ((FragmentActivity) AppHost.top()).getSupportFragmentManager()
                .findFragmentById(R.id.settings_content);
        ((SearchView.OnQueryTextListener) add).onQueryTextSubmit("");
        // The empty query ends in the time-out message dialog, which is dismissed before the real
        // search.
        AppHost.settle();
        assertTrue(AppHost.texts().contains("The server did not answer in time"));
        AppHost.dialog().dismiss();
        // toggleGroup_ihh is switched before searching; with it, "micro" finds exactly one course.
        AppHost.top().findViewById(R.id.toggleGroup_ihh).performClick();
        // Passing true to setQuery submits the query, firing the listener as pressing Enter would.
        searchView(AppHost.top().getWindow().getDecorView()).setQuery("micro", true);
        AppHost.settle();
        ListView found = (ListView) AppHost.top().findViewById(R.id.coursesListView);
        assertEquals(1, found.getCount());
        tap(found, 0);
        assertTrue(AppHost.texts().contains("Microeconomics"));
        AppHost.clickMenu(R.id.menu_settings_done);
        assertTrue(AppHost.waitFor(() -> anyStartsWith(lessons(list), "Microeconomics")));

        AppHost.clickMenu(R.id.menu_schedule_settings);
        AppHost.tap("Microeconomics");
        // Deleting the course added by hand removes it from the settings, and after done from the
        // schedule.
        AppHost.top().findViewById(R.id.deleteCourseButton).performClick();
        AppHost.settle();
        assertFalse(AppHost.texts().contains("Microeconomics"));
        AppHost.clickMenu(R.id.menu_settings_done);
        assertTrue(AppHost.waitFor(() -> !anyStartsWith(lessons(list), "Microeconomics")));
    }

    static SearchView searchView(View view) {
        // Depth-first search of the view tree that returns the first SearchView met, or null when
        // there is none.
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = searchView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aMessageAfterALoadWithoutOneShowsAndLogoutClearsTheList() {
        MainActivity main = AppHost.launchLoggedIn();
        // With a class chosen for the programme, the first load shows no server message.
        PrefsHelper.setScheduleManualSettings(main, "Edit#TGDT#TGDT-1#P##TGDT-1");
        ListView list = scheduleTab(main);
        assertFalse(AppHost.texts().contains(MESSAGE));

        // the class choice is gone again and the next load is forced, so the server's message comes with it
        PrefsHelper.setScheduleManualSettings(main, "");
        // Without forcing, a refresh within ten minutes would be answered from the provider and
        // bring no new message.
        PrefsHelper.setScheduleForceUpdate(main, true);
        AppHost.clickMenu(R.id.menu_schedule_refresh);
        assertTrue(AppHost.texts().contains(MESSAGE));

        // Logging out both hides the list and empties its adapter.
        IntentMessagingHelper.sendLogoutAction(main);
        AppHost.settle();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0, list.getCount());
    }

    /** The time of the schedule row the provider holds. */
    static long stored() {
        // Reads the last row so the newest stored schedule counts; moveToLast fails the test when
        // the provider holds nothing.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                JUMobileContract.ContractSchedule.CONTENT_URI, new String[] {"timestamp"}, null, null, null)) {
            assertTrue(c.moveToLast());
            return c.getLong(0);
        }
    }

    @Test
    public void theScheduleComesFromTheProviderForTenMinutesUnlessForced() {
        // the stored row must also be from today: the clock reads noon, so the aged rows stay today's
        TimeZone zone = TimeZone.getDefault();
        // The offset is noon minus the milliseconds since UTC midnight, so local time reads 12:00
        // right now; at 03:00 UTC, for example, the offset is +9 hours. Backdating by up to eleven
        // minutes then stays on the same local day.
        TimeZone.setDefault(new SimpleTimeZone((int) (43_200_000L - System.currentTimeMillis() % 86_400_000L), "noon"));
        try {
            tenMinutesUnlessForced();
        } finally {
            // The default zone is JVM-wide, so it is restored even when the test fails.
            TimeZone.setDefault(zone);
        }
    }

    private static void tenMinutesUnlessForced() {
        MainActivity main = AppHost.launchLoggedIn();
        scheduleTab(main);
        long first = stored();

        // A refresh within ten minutes leaves the stored timestamp unchanged, meaning nothing new
        // was stored.
        AppHost.clickMenu(R.id.menu_schedule_refresh);
        assertEquals(first, stored());
        PrefsHelper.setScheduleForceUpdate(main, true);
        AppHost.clickMenu(R.id.menu_schedule_refresh);
        // Forcing stores a row with a later time and clears the flag, so the next refresh is
        // unforced.
        long forced = stored();
        assertTrue(forced > first);
        assertFalse(PrefsHelper.getScheduleForceUpdate(main));
        // A row nine minutes old is still used, so its backdated time stays.
        long nineMinutesOld = age(9);
        AppHost.clickMenu(R.id.menu_schedule_refresh);
        assertEquals(nineMinutesOld, stored());
        // At eleven minutes the row is stale, so the refresh stores a newer one.
        long elevenMinutesOld = age(11);
        AppHost.clickMenu(R.id.menu_schedule_refresh);
        assertTrue(stored() > elevenMinutesOld);
    }

    /** Makes the stored schedule row that many minutes old. */
    static long age(int minutes) {
        ContentValues values = new ContentValues();
        // The 60_000L literal keeps the arithmetic in long. The update has no selection, so every
        // stored schedule row gets this time.
        values.put("timestamp", System.currentTimeMillis() - minutes * 60_000L);
        RuntimeEnvironment.getApplication().getContentResolver()
                .update(JUMobileContract.ContractSchedule.CONTENT_URI, values, null, null);
        return stored();
    }

    @Test
    public void manualSettingsKeepACourseAddedByHandAndDropAnEditThatChoosesNothing() {
        Context app = RuntimeEnvironment.getApplication();
        // Two ';'-separated entries with '#'-separated fields: an Edit of TDAA17 whose group field
        // holds "noselect", and an Add of IEKA11.
        PrefsHelper.setScheduleManualSettings(app, "Edit#TDAA17#TDAA17-V1#K#noselect#;Add#IEKA11#IEKA11-V1#K##");
        CourseSettings settings = new CourseSettings(app);
        CourseInformation tdaa17 = course("TDAA17", "TDAA17-V1");
        CourseInformation ieka11 = course("IEKA11", "IEKA11-V1");

        // The group field of the TDAA17 entry comes back as groupSelected.
        assertEquals("noselect", settings.getSingleCourseSettings(tdaa17).groupSelected);
        // Setting empty values drops the Edit entry, which chooses nothing, while the entry for
        // the course added by hand survives.
        settings.setSingleCourseSettings(tdaa17, "", "", false);
        settings.setSingleCourseSettings(ieka11, "", "", false);
        assertEquals("Add#IEKA11#IEKA11-V1#K##", settings.getSettingsString());
        // A newly added entry goes after the existing ones, with "A" in its group field.
        settings.addSingleCourseSettings(tdaa17, "Edit", "A", "");
        assertEquals("Add#IEKA11#IEKA11-V1#K##;Edit#TDAA17#TDAA17-V1#K#A#", settings.getSettingsString());
    }

    static CourseInformation course(String ladok, String kronox) {
        CourseInformation c = new CourseInformation();
        c.ladokcode = ladok;
        c.kronoxCode = kronox;
        // regType "K" matches the entries in the settings string, so these objects refer to the
        // same courses.
        c.regType = "K";
        return c;
    }
}
