package se.hj.jumobile.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;

import se.hj.jumobile.AppHost;
import se.hj.jumobile.Config;
import se.hj.jumobile.MainActivity;
import se.hj.jumobile.R;
import se.hj.jumobile.io.processor.NewsProcessor;
import se.hj.jumobile.io.processor.Processor.ProcessorException;
import se.hj.jumobile.io.provider.JUMobileContract;
import se.hj.jumobile.userifc.courses.RegistrationsFragment;
import se.hj.jumobile.util.PrefsHelper;
import webservice.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /** A new process starts without a cached user; PrefsHelper keeps one across tests otherwise. */
    @Before
    public void forgetCachedUser() {
        // Wiping every preference also removes the stored news check time, so each test's first
        // visit to the tab loads from the server.
        PrefsHelper.deleteAllPreferences(RuntimeEnvironment.getApplication());
    }

    private static ListView openNews() {
        AppHost.selectTab(Config.TAB_NEWS);
        ListView list = AppHost.top().findViewById(R.id.newsListView);
        assertTrue("no news", AppHost.waitFor(() -> list.getCount() == 4 && list.getChildCount() > 0));
        return list;
    }

    private static String title(ListView list, int position) {
        // Position indexes the laid-out children, counted from the first visible row, not the
        // adapter.
        return ((TextView) list.getChildAt(position).findViewById(R.id.newsItemTitle)).getText().toString();
    }

    private static boolean unread(ListView list, int position) {
        return list.getChildAt(position).findViewById(R.id.unreadIndicator).getVisibility() == View.VISIBLE;
    }

    /** A long press on the row, then a tap on the context menu's item with that text. */
    private static void contextMenu(ListView list, int position, String item) {
        // The long press opens a context menu shown as an AlertDialog whose list holds the item
        // labels.
        list.getChildAt(position).performLongClick();
        AppHost.settle();
        ListView menu = ((AlertDialog) AppHost.dialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(item)) {
                // Clicks the first entry whose label equals the text; if no label matches, the
                // test fails and names the missing item.
                menu.performItemClick(null, i, i);
                AppHost.settle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + item);
    }

    /** Taps Refresh in the action bar (AppHost.clickMenu wants the item handled; this one reports false). */
    private static void refresh() {
        // Searches the whole window for the visible action-bar view bound to the refresh item,
        // because clickMenu cannot be used for it.
        View item = refreshItem(AppHost.top().getWindow().getDecorView());
        assertNotNull("refresh not shown", item);
        item.performClick();
        AppHost.settle();
    }

    private static View refreshItem(View view) {
        // Depth-first: the view itself wins if it is a shown menu item view with the refresh id;
        // otherwise its children are searched in order and the first hit is returned.
        if (view instanceof MenuView.ItemView && view.isShown()
                && ((MenuView.ItemView) view).getItemData().getItemId() == R.id.menu_news_refresh) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = refreshItem(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Intent nextOutsideIntent() {
        // Pops the next activity start recorded on the application, so each call consumes one; it
        // returns null when no further start was recorded.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void newsListShowsImagesOpensLinksAndKeepsReadAndDeletedStateAfterRefresh() {
        MainActivity main = AppHost.launchLoggedIn();
        // The static flag is cleared before the tab opens and restored in finally. That way the
        // assertion can tell whether opening news set it, and later tests still see it true.
        RegistrationsFragment.showOptionsMenu = false;
        ListView list;
        try {
            list = openNews();
            // the news tab leaves the courses tab's menu alone
            assertFalse(RegistrationsFragment.showOptionsMenu);
        } finally {
            RegistrationsFragment.showOptionsMenu = true;
        }
        assertEquals("Book group rooms in the app", title(list, 0));
        assertEquals("Career day moved to Hall B", title(list, 1));
        assertEquals("Longer library opening hours", title(list, 2));
        // The first row's image loads asynchronously into a bitmap and is also stored as
        // news_app.png in the app's files directory.
        ImageView image = list.getChildAt(0).findViewById(R.id.newsItemImage);
        assertTrue(AppHost.waitFor(() -> image.getDrawable() instanceof BitmapDrawable));
        assertTrue(new File(main.getFilesDir(), "news_app.png").exists());
        assertTrue(unread(list, 0));

        // a tap opens the link and marks the item read; an item without a link is only marked read
        list.performItemClick(list.getChildAt(0), 0, 1);
        Intent browser = nextOutsideIntent();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://ju.example/news/5", browser.getDataString());
        list.performItemClick(list.getChildAt(2), 2, 3);
        assertNull(nextOutsideIntent());
        // The read flags are written asynchronously, so settle runs before the unread indicators
        // are checked.
        AppHost.settle();
        assertFalse(unread(list, 0));
        assertFalse(unread(list, 2));

        // Mark as unread brings the indicator back, and Delete removes the second row, leaving
        // three.
        contextMenu(list, 0, "Mark as unread");
        assertTrue(unread(list, 0));
        contextMenu(list, 1, "Delete");
        assertEquals(3, list.getCount());

        // over five minutes later the refresh asks the server again, which sends item 3 as changed
        long check = PrefsHelper.getLastNewsCheck(main) - 6 * 60 * 1000;
        PrefsHelper.setLastNewsCheck(main, check);
        refresh();
        ListView after = AppHost.top().findViewById(R.id.newsListView);
        // A changed check time shows that the server was asked, and three laid-out rows show that
        // the list was rebuilt.
        assertTrue(AppHost.waitFor(() -> PrefsHelper.getLastNewsCheck(main) != check && after.getChildCount() == 3));
        assertEquals(3, after.getCount());
        // The deleted item stays gone, row 0 keeps the unread state set by hand and row 1 stays
        // read; the item at position 2, which the server resent as changed, is unread again.
        assertEquals("Book group rooms in the app", title(after, 0));
        assertEquals("Longer library opening hours", title(after, 1));
        assertTrue(unread(after, 0));
        assertFalse(unread(after, 1));
        assertTrue(unread(after, 2));
    }

    @Test
    public void refreshInsideFiveMinutesUsesStoredNewsUnlessForcedAndAHandledErrorKeepsTheList() {
        MainActivity main = AppHost.launchLoggedIn();
        openNews();
        long first = PrefsHelper.getLastNewsCheck(main);
        assertNotEquals(0, first);
        // the force flag starts set and was cleared by the first load
        assertFalse(PrefsHelper.getNewsForceUpdate(main));

        // Switching tabs and refreshing within five minutes, without the force flag, reuses the
        // stored news, so the check time and the four rows stay as they were.
        AppHost.selectTab(Config.TAB_STAFF);
        AppHost.selectTab(Config.TAB_NEWS);
        refresh();
        AppHost.settle();
        assertEquals(first, PrefsHelper.getLastNewsCheck(main));
        assertEquals(4, ((ListView) AppHost.top().findViewById(R.id.newsListView)).getCount());

        // With the force flag set, refresh asks the server despite the recent check, and the flag
        // is cleared once the load succeeds.
        PrefsHelper.setNewsForceUpdate(main, true);
        refresh();
        assertTrue(AppHost.waitFor(() -> PrefsHelper.getLastNewsCheck(main) != first));
        assertFalse(PrefsHelper.getNewsForceUpdate(main));

        // the server forgot the session: its message shows, no check time is stored, the list stays
        WebServiceStandIn.reset();
        long second = PrefsHelper.getLastNewsCheck(main);
        PrefsHelper.setNewsForceUpdate(main, true);
        refresh();
        assertTrue(AppHost.waitFor(() -> AppHost.texts().contains(
                "You are not logged in, or your session has ended. Please log in again.")));
        assertEquals(second, PrefsHelper.getLastNewsCheck(main));
        assertEquals(4, ((ListView) AppHost.top().findViewById(R.id.newsListView)).getCount());
    }

    @Test
    public void processorStoresNewMessagesBlanksDeletedOnesAndRejectsAResponseWithABadMessage() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        NewsProcessor processor = new NewsProcessor();
        // The first message has an unhandled status and no fields, and it is skipped without
        // failing the response; the second, with uppercase NEW, is stored.
        processor.parseAndApply(null, new JSONObject("{messages:[{status:'Unknown'},{status:'NEW',id:7,"
                + "created:'202601021030',image:'i7',title:'T',text:'X',linkUrl:'L'}]}"), resolver);
        try (Cursor c = resolver.query(JUMobileContract.ContractNews.CONTENT_URI, null, "news_id=?", new String[]{"7"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The created value is read with the pattern yyyyMMddHHmm and stored as epoch
            // milliseconds, the same instant this default-zone parse gives.
            assertEquals(new SimpleDateFormat("yyyyMMddHHmm").parse("202601021030").getTime(),
                    c.getLong(c.getColumnIndex("news_created")));
            assertEquals("T", c.getString(c.getColumnIndex("news_title")));
            // A newly stored message starts unread.
            assertEquals(0, c.getInt(c.getColumnIndex("read")));
        }

        // A deleted message names the stored one by referenceId. The row is kept with the deleted
        // flag set and its title blanked.
        processor.parseAndApply(null, new JSONObject("{messages:[{status:'deleted',referenceId:7}]}"), resolver);
        try (Cursor c = resolver.query(JUMobileContract.ContractNews.CONTENT_URI, null, "news_id=?", new String[]{"7"}, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(c.getColumnIndex("deleted")));
            assertEquals("", c.getString(c.getColumnIndex("news_title")));
        }

        // one message without its fields fails the whole response, so nothing of it is stored
        try {
            // Message 9 lacks created, title and the other fields, so ProcessorException is
            // thrown, and the complete message 8 beside it is not stored either.
            processor.parseAndApply(null, new JSONObject("{messages:[{status:'new',id:9},{status:'new',id:8,"
                    + "created:'202601021030',image:'i',title:'T',text:'X',linkUrl:''}]}"), resolver);
            fail();
        } catch (ProcessorException expected) {
        }
        // No row with an id above 7 exists, which confirms that the whole batch was discarded.
        try (Cursor c = resolver.query(JUMobileContract.ContractNews.CONTENT_URI, null, "news_id>?", new String[]{"7"}, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
