/*
 * Drives the room tab of a launched MainActivity under Robolectric: each test fixes
 * WebServiceStandIn's clock through start, logs in, opens the tab, then taps views and waits for
 * the texts the tab shows. The helpers look up views through the tab fragment's view. cell finds a
 * room's period cell in the schedule list, background reads which drawable resource a cell's
 * background came from, and shows, showsDay and browse poll through AppHost.waitFor because loads
 * answer asynchronously. realClock clears the clock after every test, and the last test calls
 * MyBookingsDataHandler directly to see how the force flag chooses between the cache and the
 * server.
 */
package se.hj.jumobile.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.hj.jumobile.AppHost;
import se.hj.jumobile.Config;
import se.hj.jumobile.MainActivity;
import se.hj.jumobile.R;
import se.hj.jumobile.io.model.data.BookingsCollection;
import se.hj.jumobile.io.model.handler.MyBookingsDataHandler;
import se.hj.jumobile.userifc.room.BookingScheduleFragment;
import se.hj.jumobile.util.BookingsHelper;
import se.hj.jumobile.util.PrefsHelper;
import webservice.WebServiceStandIn;

/**
 * The room tab's jobs against the stand-in. Its data set, dated from the day the clock shows at
 * start: anna1234 owns E1405 on day 2, period 1 (with erik5678) and takes part in olof3333's E2220
 * on day 3; olof3333 owns E1406 on day 1, period 2.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomBookingTest {

    /**
     * Set by start and read by every helper, so start must run first in each test.
     */
    private MainActivity main;

    @After
    public void realClock() {
        // The clock lives in a static of WebServiceStandIn, so it is cleared after each test
        // instead of carrying a fixed time into the next one.
        WebServiceStandIn.setClock(null);
    }

    /** Starts at 'hour' on a fixed day, moves the stand-in's clock 'days' on, logs in, opens the room tab. */
    private void start(int days, int hour) {
        // The data set is dated from the day the clock shows at launch, so the launch happens on
        // this fixed day; only afterwards is the clock moved on by 'days'.
        LocalDate day = LocalDate.of(2030, 3, 4);
        setClock(day, hour);
        main = AppHost.launch();
        // Moving the clock after launch shifts "today" without shifting the data. For example,
        // start(2, 9) makes E1405's booking day today at 9:00, which is the case the confirm tests
        // rely on.
        setClock(day.plusDays(days), hour);
        AppHost.login(AppHost.STUDENT, AppHost.STUDENT_PASSWORD);
        // AppHost.settle can return before the login's request has answered
        assertTrue("not logged in", AppHost.waitFor(() -> PrefsHelper.getCurrentUser(main).isLoggedIn()));
        AppHost.selectTab(Config.TAB_ROOM);
        // The header reads "My bookings (n)" only once the list has loaded, so this waits for the
        // tab's first data.
        assertTrue(shows("My bookings ("));
    }

    private static void setClock(LocalDate day, int hour) {
        ZoneId zone = ZoneId.systemDefault();
        WebServiceStandIn.setClock(Clock.fixed(day.atTime(hour, 0).atZone(zone).toInstant(), zone));
    }

    private View tab() {
        // Every lookup starts from this root, so views of the child content fragments shown inside
        // the tab are found as well.
        return main.myBookingsFragment.getView();
    }

    private String texts(View view) {
        // Joining with '|' lets one contains check match several consecutive texts in their screen
        // order, for example "My bookings (2)|Room E1405 at jth".
        return String.join("|", AppHost.texts(view));
    }

    private boolean shows(String text) {
        // Returns false if the text never appears, and callers turn that into an assertion
        // failure.
        return AppHost.waitFor(() -> texts(tab()).contains(text));
    }

    private void browse() {
        AppHost.clickMenu(R.id.menu_browseBookings);
        // Waits for the schedule list and at least one laid-out row, so cell can find rows
        // straight afterwards.
        assertTrue(AppHost.waitFor(() -> tab().findViewById(R.id.roomsListView) != null
                && ((ListView) tab().findViewById(R.id.roomsListView)).getChildCount() > 0));
    }

    private void nextDay(String dayText) {
        tab().findViewById(R.id.dateNextButton).performClick();
        // Each step must land on the expected day text, or the test stops here.
        assertTrue(showsDay(dayText));
    }

    /** Waits for the booking schedule of the day. */
    private boolean showsDay(String dayText) {
        // The spinner's selected item is the day text, so equality means the new day's schedule
        // has replaced the old one.
        return AppHost.waitFor(() -> dayText.equals(((Spinner) tab().findViewById(R.id.selectableDaysSpinner)).getSelectedItem()));
    }

    /** The period cell of a room's row in the booking schedule. */
    private View cell(String room, int period) {
        ListView rooms = (ListView) tab().findViewById(R.id.roomsListView);
        // Periods 1 to 4 map to indices 0 to 3, so period 3 is ThirdPeriodLayout, headed 14-17 in
        // the schedule.
        int[] cells = {R.id.FirstPeriodLayout, R.id.SecondPeriodLayout, R.id.ThirdPeriodLayout, R.id.FourthPeriodLayout};
        // Only the rows currently laid out are searched, so the room must be on screen; otherwise
        // the AssertionError below fails the test.
        for (int i = 0; i < rooms.getChildCount(); i++) {
            View row = rooms.getChildAt(i);
            if (((TextView) row.findViewById(R.id.roomName)).getText().toString().equals(room)) {
                return row.findViewById(cells[period - 1]);
            }
        }
        throw new AssertionError("no row for " + room);
    }

    private static int background(View cell) {
        // The shadow records the resource id the background was created from, which is how the
        // tests tell past, free, reserved, own and awaiting-confirmation cells apart.
        return shadowOf(cell.getBackground()).getCreatedFromResId();
    }

    private void openMyBooking(int position) {
        ListView list = (ListView) tab().findViewById(R.id.bookingsListView);
        // Clicks the row at 'position' as a user would; waiting for "Booked by" confirms that the
        // booking screen has replaced the list.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        assertTrue(shows("Booked by"));
    }

    private void tap(int id) {
        tab().findViewById(id).performClick();
        // Settling lets the click's posted work and requests finish before the next assertion.
        AppHost.settle();
    }

    private void back() {
        main.onBackPressed();
        AppHost.settle();
    }

    @Test
    public void myBookingsListsTheServersBookingsAndConfirmsTheOneDueToday() {
        // Two days on at 9:00, E1405's period 1 booking (8:00 to 11:00) falls on today, which is
        // when the confirm button is offered.
        start(2, 9);
        assertTrue(shows("My bookings (2)|Room E1405 at jth"));
        assertTrue(shows("Anna Andersson|Participants|Erik Eriksson"));
        assertTrue(shows("Room E2220 at jth"));

        tap(R.id.confirmButton);

        // After confirming, the entry shows "Confirmed" and the confirm button is no longer shown.
        assertTrue(shows("Room E1405 at jth|Wed 6 Mar|8:00 to 11:00|Anna Andersson|Participants|Erik Eriksson|Confirmed"));
        assertFalse(tab().findViewById(R.id.confirmButton).isShown());
    }

    @Test
    public void bookingScheduleShowsEachPeriodInItsStateWithTheRoomPhoto() throws Exception {
        // At 12:00 on the first day, period 1 (8-11) is over while period 2 (11-14) can still be
        // booked.
        start(0, 12);
        browse();
        assertTrue(shows("jth|LIBRARY|Mon 4 Mar|8-11|11-14|14-17|17-20|E1405|6 seats"));
        ImageView photo = (ImageView) ((View) cell("E1405", 1).getParent()).findViewById(R.id.roomImage);
        assertNotNull(photo.getDrawable());
        // Past and reserved cells share the white background; only a reserved cell also carries
        // the owner's name, as the next day shows.
        assertEquals(R.drawable.black_border_white_background, background(cell("E1405", 1))); // past
        assertFalse(cell("E1405", 1).hasOnClickListeners());
        assertEquals(R.drawable.black_border_blue_background, background(cell("E1405", 2))); // free
        assertTrue(cell("E1405", 2).hasOnClickListeners());

        nextDay("Tue 5 Mar");
        assertEquals(R.drawable.black_border_white_background, background(cell("E1406", 2))); // reserved
        assertEquals("olof3333", texts(cell("E1406", 2)));
        assertFalse(cell("E1406", 2).hasOnClickListeners());

        nextDay("Wed 6 Mar");
        assertEquals(R.drawable.black_border_darkblue_background, background(cell("E1405", 1))); // own
        assertEquals("anna1234", texts(cell("E1405", 1)));
        assertTrue(cell("E1405", 1).hasOnClickListeners());

        // a day without rooms shows none of the day before's
        BookingScheduleFragment schedule = (BookingScheduleFragment) main.myBookingsFragment.getChildFragmentManager()
                .findFragmentById(R.id.mybooking_content);
        // Feeding the callback a parsed schedule with an empty rooms array checks that the adapter
        // is emptied rather than keeping the earlier day's rows.
        schedule.dataReadyCallback("BookingScheduleUpdate", BookingsHelper.getRoomBookingSchedule(new JSONObject(
                "{bolag:'jth',previousAvailable:'no',followingAvailable:'no',day:{date:'2030-03-07',text:'Thu 7 Mar'},"
                + "selectableDays:[{date:'2030-03-07',text:'Thu 7 Mar'}],rooms:[],message:{},userAccess:{accessBolag:"
                + "[{bolag:'jth',haveBookingsLeft:'yes',haveBookingsLeftForCurrDateInView:'yes'}]}}")));
        AppHost.settle();
        assertEquals(0, ((ListView) tab().findViewById(R.id.roomsListView)).getCount());
    }

    @Test
    public void bookingAFreePeriodShowsInMyBookingsAndAsOwnInTheSchedule() {
        // At 7:00 every period of the coming days still lies ahead.
        start(0, 7);
        browse();
        nextDay("Tue 5 Mar");
        // Tapping a free cell opens the booking screen for that room and period, with the
        // logged-in student as the booker.
        cell("E1406", 3).performClick();
        assertTrue(shows("E1406|4 seats|Tue 5 Mar|14:00 to 17:00|Booked by|Anna Andersson"));

        tap(R.id.bookBookingButton);

        // The count goes from 2 to 3, and the new booking is listed.
        assertTrue(shows("My bookings (3)|Room E1406 at jth|Tue 5 Mar|14:00 to 17:00|Anna Andersson"));
        browse();
        // The reopened schedule comes back on the day that was last viewed.
        assertTrue(showsDay("Tue 5 Mar"));
        assertEquals(R.drawable.black_border_darkblue_background, background(cell("E1406", 3)));
        assertEquals("anna1234", texts(cell("E1406", 3)));
    }

    @Test
    public void aServerRefusalShowsTheServersMessage() {
        start(0, 7);
        browse();
        nextDay("Tue 5 Mar");
        nextDay("Wed 6 Mar");
        cell("E1406", 1).performClick(); // anna1234 already has E1405 then
        assertTrue(shows("Book"));

        tap(R.id.bookBookingButton);

        // AppHost.texts() without a view collects texts beyond the tab, so the server's refusal is
        // found wherever it is shown.
        assertTrue(AppHost.waitFor(() -> AppHost.texts().contains("You already have a room booked for that period.")));
    }

    @Test
    public void openingABookingShowsItAndSavesARemovedParticipantOnLeaving() {
        start(0, 7);
        // Position 0 is E1405, the booking the student owns, which is why the cancel button is
        // shown.
        openMyBooking(0);
        assertTrue(shows("E1405|6 seats|Wed 6 Mar|8:00 to 11:00|Booked by|Anna Andersson|Erik Eriksson"));
        assertTrue(tab().findViewById(R.id.cancelBookingButton).isShown());

        // Removing the participant first changes only the booking screen; the change reaches the
        // list when the screen is left, as the check after back shows.
        tap(R.id.removeParticipantImage);
        assertFalse(texts(main.myBookingsFragment.getChildFragmentManager()
                .findFragmentById(R.id.mybooking_content).getView()).contains("Erik Eriksson"));
        back();

        assertTrue(shows("My bookings (2)|Room E1405 at jth|Wed 6 Mar|8:00 to 11:00|Anna Andersson|Remember"));
    }

    @Test
    public void participantsAreSearchedByNameAndAddedOnLeaving() {
        start(0, 7);
        openMyBooking(0);
        tap(R.id.addParticipantsButton);
        // Before any search, the candidate list shows the people offered.
        assertTrue(shows("Peter Bengtsson"));

        // The wait is for an earlier candidate to drop out, because the search result arrives
        // asynchronously; exactly one match remains.
        AppHost.typeAndEnter((EditText) tab().findViewById(R.id.participantSearch), "sara");
        assertTrue(AppHost.waitFor(() -> !texts(tab()).contains("Peter Bengtsson")));
        ListView found = (ListView) tab().findViewById(R.id.participantsList);
        assertEquals(1, found.getCount());
        found.performItemClick(found.getChildAt(0), 0, found.getItemIdAtPosition(0));
        // The first back returns to the booking screen with the added participant, and the second
        // back leaves it, which is when the list entry takes on the new participant.
        back();
        assertTrue(shows("Anna Andersson|Erik Eriksson|Sara Berg|Add participants"));
        back();

        assertTrue(shows("Room E1405 at jth|Wed 6 Mar|8:00 to 11:00|Anna Andersson|Participants|Erik Eriksson, Sara Berg"));
    }

    @Test
    public void cancellingABookingRemovesItFromBothLists() {
        start(0, 7);
        openMyBooking(0);
        tap(R.id.cancelBookingButton);
        assertTrue(AppHost.texts().contains("Do you want to cancel this booking?"));

        ((AlertDialog) AppHost.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(shows("My bookings (1)"));
        assertFalse(texts(tab()).contains("Room E1405"));
        browse();
        nextDay("Tue 5 Mar");
        nextDay("Wed 6 Mar");
        // The cancelled period is free again: blue and without a name.
        assertEquals(R.drawable.black_border_blue_background, background(cell("E1405", 1)));
        assertEquals("", texts(cell("E1405", 1)));
    }

    @Test
    public void aPeriodAwaitingConfirmationIsConfirmedInTheBookingSchedule() {
        // Two days on at 9:00, the student's own period is today and not yet confirmed, which
        // shows as a red cell.
        start(2, 9);
        browse();
        assertTrue(showsDay("Wed 6 Mar"));
        assertEquals(R.drawable.black_border_red_background, background(cell("E1405", 1)));

        // Tapping the red cell confirms the booking instead of opening a booking screen, and the
        // tab then shows the confirmed entry.
        cell("E1405", 1).performClick();

        assertTrue(shows("Room E1405 at jth|Wed 6 Mar|8:00 to 11:00|Anna Andersson|Participants|Erik Eriksson|Confirmed"));
        browse();
        assertTrue(showsDay("Wed 6 Mar"));
        assertEquals(R.drawable.black_border_darkblue_background, background(cell("E1405", 1)));
    }

    @Test
    public void theBookingsForceFlagChoosesTheServerOverTheCacheAndIsSpent() {
        start(0, 7);
        AppHost.settle();
        List<BookingsCollection> got = new ArrayList<>();
        // The handler hands every result to 'got'; the two false flags are passed as they stand.
        MyBookingsDataHandler handler = new MyBookingsDataHandler(got::add, main.myBookingsFragment, false, false);
        // Clearing the flag after login's own load means the calls below depend only on their
        // argument.
        PrefsHelper.setBookingsForceUpdate(main, false);

        handler.retrieveBooking(true); // shown and fresh: nothing to do
        assertTrue(got.isEmpty());
        handler.retrieveBooking(false); // nothing shown: the cache
        assertEquals(2, got.get(0).bookings.size());
        // No started service means the answer came from the cache without a request.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        PrefsHelper.setBookingsForceUpdate(main, true);
        handler.retrieveBooking(true);
        // With the flag set, even a call that says bookings are shown starts the service and
        // clears the flag; 'got' still holds only the cached result.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertFalse(PrefsHelper.getBookingsForceUpdate(main));
        assertEquals(1, got.size());
    }
}
