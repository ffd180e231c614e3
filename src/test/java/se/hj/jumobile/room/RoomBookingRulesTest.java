/*
 * Tests room booking helpers and list adapters directly, without an activity. BookingsHelper is
 * checked for parsing booking JSON, building the update sent to the server, and turning periods
 * and institutions into text. The room helper builds one room's JSON for a fixed date, with one
 * period per given status. The cells helper renders a row's four period cells as a short string of
 * background, tap and owner text, so each assertion compares a whole row. Rows are fetched again
 * with the previous view passed back in, to check that a recycled row is fully reset.
 */
package se.hj.jumobile.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.hj.jumobile.R;
import se.hj.jumobile.io.model.data.BookablePeriodData;
import se.hj.jumobile.io.model.data.BookingData;
import se.hj.jumobile.io.model.data.BookingUpdateData;
import se.hj.jumobile.userifc.room.MyBookingsListAdapter;
import se.hj.jumobile.userifc.room.RoomsListAdapter;
import se.hj.jumobile.util.BookingsHelper;

@RunWith(RobolectricTestRunner.class)
public class RoomBookingRulesTest {

    /**
     * The application context is enough to read resources and inflate adapter rows.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Periods are numbered from 1 in argument order.
     */
    private static String room(String name, String... statuses) {
        StringBuilder periods = new StringBuilder();
        for (int i = 0; i < statuses.length; i++) {
            // Statuses containing Reserved or Confirm get an owner name and signature, and all
            // others get empty ones. As a result, owner text shows in cells only where a period is
            // held.
            String owner = statuses[i].contains("Reserved") || statuses[i].contains("Confirm") ? "olof3333" : "";
            periods.append(i == 0 ? "" : ",").append("{period:").append(i + 1).append(",status:'").append(statuses[i])
                    .append("',reservedBy:{name:'").append(owner).append("',signature:'").append(owner).append("'}}");
        }
        return "{day:{date:'2030-03-06',text:'Wed 6 Mar'},room:'" + name + "',bolag:'jth',chairs:4,bookablePeriods:["
                + periods + "]}";
    }

    @Test
    public void bookingsAreReadUpToABrokenOneAndTurnedIntoTheUpdateSent() throws Exception {
        ArrayList<BookingData> bookings = BookingsHelper.getBookingsFromJson(new JSONArray("[{day:{date:'2030-03-06',"
                + "text:'Wed 6 Mar'},room:'E1405',bolag:'jth',chairs:6,bookablePeriods:[{bokningId:'B1001',period:2,"
                + "status:'confirm',reservedBy:{name:'Anna Andersson',signature:'anna1234'},participantsList:["
                + "{name:'Erik Eriksson',signature:'erik5678'},{name:'Sara Berg',signature:'sara2222'}]}]},"
                + "{day:{date:'2030-03-07',text:'Thu 7 Mar'},room:'E2220',bolag:'jth',chairs:4},"
                + "{day:{date:'2030-03-08',text:'Fri 8 Mar'},bolag:'jth',chairs:4}," + room("E1406", "Free") + "]"));

        assertEquals(2, bookings.size()); // the third has no room: it and those after it are dropped
        // The second entry has no bookablePeriods at all; it is kept with an empty list instead of
        // being dropped.
        assertEquals(0, bookings.get(1).bookablePeriods.size());
        BookablePeriodData period = bookings.get(0).bookablePeriods.get(0);
        // Participant names are joined with a comma and a space, in list order.
        assertEquals("Erik Eriksson, Sara Berg", period.getParticipantsString());

        // The update takes id, date, period and room from the parsed booking and joins the
        // participants' signatures with commas; institution and signature come from the caller.
        BookingUpdateData update = BookingsHelper.getBookingUpdate(bookings.get(0), period, "jth", "anna1234");
        assertEquals("B1001|jth|2030-03-06|2|E1405|erik5678,sara2222|anna1234", String.join("|", update.bookingId,
                update.institution, update.date, "" + update.period, update.room, update.participator, update.signature));

        // The last argument picks the short or long time form; period 5 is outside the known
        // periods and yields null.
        assertEquals("11-14", BookingsHelper.bookingPeriodToTimeString(context, 2, true));
        assertEquals("17:00 to 20:00", BookingsHelper.bookingPeriodToTimeString(context, 4, false));
        assertNull(BookingsHelper.bookingPeriodToTimeString(context, 5, true));
        // BIBLIOTEK maps to a display name, while an unknown institution is returned unchanged.
        assertEquals("LIBRARY", BookingsHelper.getInstitutionName(context, "BIBLIOTEK"));
        assertEquals("jth", BookingsHelper.getInstitutionName(context, "jth"));
    }

    @Test
    public void aPeriodsStatusSetsItsColourAndWhetherATapActsAlsoInARecycledRow() throws Exception {
        ArrayList<BookingData> rooms = BookingsHelper.getBookingsFromJson(new JSONArray("["
                + room("E1405", "Free", "InvolvedReserved", "Reserved", "NotConfirm") + ","
                + room("E1406", "Old", "InvolvedConfirm", "Confirm", "Free") + "," + room("E2220", "Free", "Old") + "]"));
        RoomsListAdapter adapter = new RoomsListAdapter(context, null, rooms);
        FrameLayout parent = new FrameLayout(context);
        int[] cells = {R.id.FirstPeriodLayout, R.id.SecondPeriodLayout, R.id.ThirdPeriodLayout, R.id.FourthPeriodLayout};

        // Row 0 is inflated fresh; the later calls pass it back as convertView, so the adapter
        // must rewrite every cell.
        View row = adapter.getView(0, null, parent);
        // Free and NotConfirm give tappable blue with no owner, InvolvedReserved gives tappable
        // dark blue, and Reserved gives white with no tap; both held periods show the owner.
        assertEquals("blue+ darkblue+:olof3333 white:olof3333 blue+", cells(row, cells));
        row = adapter.getView(1, row, parent);
        // Old gives white with no tap, InvolvedConfirm gives tappable red, and Confirm gives
        // yellow with no tap.
        assertEquals("white red+:olof3333 yellow:olof3333 blue+", cells(row, cells));
        // a room with fewer periods shows nothing of the room before it in the rest
        row = adapter.getView(2, row, parent);
        assertEquals("blue+ white none none", cells(row, cells));
    }

    @Test
    public void aRecycledBookingRowShowsOnlyItsOwnParticipantsAndConfirmButton() throws Exception {
        ArrayList<BookingData> bookings = BookingsHelper.getBookingsFromJson(new JSONArray("[{day:{date:'2030-03-06',"
                + "text:'Wed 6 Mar'},room:'E1405',bolag:'jth',chairs:6,bookablePeriods:[{period:1,status:'confirm',"
                + "participants:'erik5678',reservedBy:{name:'Anna Andersson',signature:'anna1234'},participantsList:["
                + "{name:'Erik Eriksson',signature:'erik5678'}]}]},{day:{date:'2030-03-07',text:'Thu 7 Mar'},room:'E2220',"
                + "bolag:'jth',chairs:4,bookablePeriods:[{period:2,status:'verified',reservedBy:{name:'Anna Andersson',"
                + "signature:'anna1234'}}]}]"));
        MyBookingsListAdapter adapter = new MyBookingsListAdapter(context, null, bookings);
        FrameLayout parent = new FrameLayout(context);

        // The confirm-status booking with participants shows both the confirm button and the
        // participant list; the verified booking that reuses the row must hide both.
        View row = adapter.getView(0, null, parent);
        assertEquals(View.VISIBLE, row.findViewById(R.id.confirmButton).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.participantsLayout).getVisibility());
        row = adapter.getView(1, row, parent);
        assertEquals(View.GONE, row.findViewById(R.id.confirmButton).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.participantsLayout).getVisibility());
    }

    /** Each cell as colour ("none" when unset), "+" when a tap acts, and the owner it shows. */
    private String cells(View row, int[] ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            ViewGroup cell = (ViewGroup) row.findViewById(id);
            // The drawable's resource name is read back through the shadow, so the colour is
            // whichever drawable resource the adapter set.
            String name = cell.getBackground() == null ? "none"
                    : context.getResources().getResourceEntryName(shadowOf(cell.getBackground()).getCreatedFromResId());
            // Strips the shared prefix and suffix, so a name of the form black_border_X_background
            // reads as X.
            s.append(s.length() == 0 ? "" : " ").append(name.replace("black_border_", "").replace("_background", ""))
                    .append(cell.hasOnClickListeners() ? "+" : "");
            // Each child's text, the owner in these rows, is appended after a colon.
            for (int i = 0; i < cell.getChildCount(); i++) {
                s.append(":").append(((android.widget.TextView) cell.getChildAt(i)).getText());
            }
        }
        return s.toString();
    }
}
