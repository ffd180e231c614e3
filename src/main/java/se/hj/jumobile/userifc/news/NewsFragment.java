/*
 * Shows the logged-in user's news as a list. onResume, onTabSelected and the refresh menu item ask
 * a NewsDataHandler to retrieve news, and the handler calls back into onNewsAvailable, which
 * installs a NewsListAdapter or shows the no-news layout. Tapping a row opens its link and marks
 * it read. A long press builds a context menu whose first item toggles the read flag and whose
 * second deletes the entry. onCreateContextMenu stores the pressed row in
 * listViewSelectedPosition, which the menu item listener reads later, so the menu must be built
 * before an item is chosen. onLogout empties the adapter and shows the no-news layout.
 */
package se.hj.jumobile.userifc.news;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;

import se.hj.jumobile.Config;
import se.hj.jumobile.FragmentInterface;
import se.hj.jumobile.R;
import se.hj.jumobile.common.BaseFragment;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.io.model.data.NewsCollection;
import se.hj.jumobile.io.model.data.NewsData;
import se.hj.jumobile.io.model.data.UserData;
import se.hj.jumobile.io.model.handler.NewsDataHandler;
import se.hj.jumobile.util.LogUtils;
import se.hj.jumobile.util.PrefsHelper;

//########################################################################################################
public class NewsFragment extends BaseFragment implements FragmentInterface, NewsDataHandler.ResultCallback {

    private static final String TAG = LogUtils.makeLogTag(NewsFragment.class);

    /**
     * Tab index passed to the activity interface whenever this fragment asks it to show the
     * options menu.
     */
    private static final int currentTabIndex = Config.TAB_NEWS;
    /**
     * Created in onCreateView; downloadAndRefreshNews does nothing while it is null, so retrievals
     * requested before the view exists are dropped.
     */
    private NewsDataHandler newsDataHandler = null;

    private static final int OPTIONS_MENU_ID = 0x00;
    /**
     * Static and public, so every instance shares one value; onCreateOptionsMenu inflates the news
     * menu only while this is true and the user is logged in.
     */
    public static boolean showOptionsMenu = true;

    /**
     * Row pressed for the open context menu, set in onCreateContextMenu and read by the menu item
     * listener, which receives only the MenuItem.
     */
    private int listViewSelectedPosition;
    private ListView listView;
    private UserData currentUser;

    private static final int LIST_VIEW_EMPTY_COUNT = 0;
    private static final boolean DISPLAY_WAIT_OVERLAY = true;
    private static final boolean DISPLAY_ERROR_OVERLAY = true;
    private static final boolean SHOW_OPTIONS_MENU = true;
    /**
     * Passed to retrieveNews when the list already holds rows; its negation is passed when the
     * list is empty or the user asks for a refresh.
     */
    private static final boolean VALID_DATA_EXISTS_IN_VIEW = true;
    private static final int BACK_STACK_EMPTY_COUNT = 0;

    //****************************************************************************************************
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in currentView, which the other methods use to find the list and the no-news
        // layout.
        currentView = inflater.inflate(R.layout.fragment_news, container, false);
        // Read here so onCreateOptionsMenu has a user; onResume and onTabSelected read it again so
        // a login or logout in between is picked up.
        currentUser = PrefsHelper.getCurrentUser(getActivity());
        setHasOptionsMenu(SHOW_OPTIONS_MENU);

        // This fragment fills both of the first two arguments; as the ResultCallback it receives
        // retrieved news in onNewsAvailable.
        newsDataHandler = new NewsDataHandler(this, this, DISPLAY_WAIT_OVERLAY, DISPLAY_ERROR_OVERLAY);

        return currentView;
    }

    //****************************************************************************************************
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cached for onNewsAvailable, the context menu and onLogout; onTabSelected returns early
        // while it is still null.
        listView = (ListView) currentView.findViewById(R.id.newsListView);
    }

    //****************************************************************************************************
    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu sherlockMenu, com.actionbarsherlock.view.MenuInflater inflater) {
        try {
            // Cleared first so a logged-out user, or showOptionsMenu set to false, leaves the menu
            // empty instead of keeping earlier items.
            sherlockMenu.clear();
            if (currentUser.isLoggedIn() && showOptionsMenu) {
                inflater.inflate(R.menu.menu_news, sherlockMenu);
                super.onCreateOptionsMenu(sherlockMenu, inflater);
            }
        } catch (Exception e) {
            // Any exception raised while building the menu is logged, and the menu stays as
            // cleared.
            LogUtils.LOGE(TAG, e);
        }
    }

    //****************************************************************************************************
    @Override
    public void onResume() {
        super.onResume();
        currentUser = PrefsHelper.getCurrentUser(getActivity());
        // Nothing is retrieved for a missing or logged-out user.
        if ((currentUser != null) && (currentUser.isLoggedIn())) {

            ListView newsListView = (ListView) currentView.findViewById(R.id.newsListView);
            // An empty list means no valid data is on screen, so the options menu is shown and
            // retrieval is asked for with false; a filled list passes true.
            if (newsListView.getCount() == LIST_VIEW_EMPTY_COUNT) {
                Helper.getActivityInterface(this).showOptionsMenu(currentTabIndex, OPTIONS_MENU_ID, SHOW_OPTIONS_MENU);
                downloadAndRefreshNews(!VALID_DATA_EXISTS_IN_VIEW);
            } else {
                downloadAndRefreshNews(VALID_DATA_EXISTS_IN_VIEW);
            }
        }
    }

    //****************************************************************************************************
    @Override
    public void onTabSelected() {

        FragmentActivity ctx = this.getActivity();

        // Tab switches can arrive before the view exists or while the fragment is leaving its
        // activity; the listView check covers the time before onViewCreated.
        if ((ctx == null) || (isDetached()) || (isRemoving()) || (listView == null)) {
            return;
        }

        ListView newsListView = (ListView) currentView.findViewById(R.id.newsListView);

        currentUser = PrefsHelper.getCurrentUser(ctx);

        if (!currentUser.isLoggedIn()) {
            // A logged-out user gets a hidden list and no retrieval.
            newsListView.setVisibility(View.GONE);
        } else {
            if (newsListView.getCount() == LIST_VIEW_EMPTY_COUNT) {
                // Hidden until onNewsAvailable makes it visible with entries.
                newsListView.setVisibility(View.GONE);
                Helper.getActivityInterface(this).showOptionsMenu(currentTabIndex, OPTIONS_MENU_ID, SHOW_OPTIONS_MENU);
                downloadAndRefreshNews(!VALID_DATA_EXISTS_IN_VIEW);
            } else {
                downloadAndRefreshNews(VALID_DATA_EXISTS_IN_VIEW);
            }
        }
    }

    //****************************************************************************************************
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem sherlockMenuItem) {
        if (sherlockMenuItem.getItemId() == R.id.menu_news_refresh) {
            // A manual refresh always passes false, as if the view held no valid data.
            downloadAndRefreshNews(!VALID_DATA_EXISTS_IN_VIEW);
        }
        // The base class result is returned even after the refresh is handled.
        return super.onOptionsItemSelected(sherlockMenuItem);
    }

    //****************************************************************************************************
    private void downloadAndRefreshNews(boolean validDataExistsInView) {
        if (newsDataHandler != null) {
            newsDataHandler.retrieveNews(validDataExistsInView);
        }
    }

    //****************************************************************************************************
    private AdapterView.OnItemClickListener OnNewsItemClick() {
        return new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                Object item = adapter.getItemAtPosition(position);
                // Rows that are not NewsData are ignored.
                if (item instanceof NewsData) {
                    NewsData msg = (NewsData) item;
                    // Entries with no link are only marked read.
                    if (!TextUtils.isEmpty(msg.link)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(msg.link));
                        if (intent != null) {
                            getActivity().startActivity(intent);
                        }
                    }
                    // updateReadFlag stores the flag, and replaceItem makes the adapter redraw,
                    // which hides the row's unread indicator.
                    if (!msg.read) {
                        msg.updateReadFlag(getActivity(), true);
                        NewsListAdapter newsAdapter = (NewsListAdapter) adapter.getAdapter();
                        newsAdapter.replaceItem(position, msg);
                    }
                }
            }
        };
    }

    //****************************************************************************************************
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Only the news list, registered in onNewsAvailable, gets this menu.
        if (v.getId() == R.id.newsListView) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            NewsData news = (NewsData) listView.getItemAtPosition(info.position);
            menu.setHeaderTitle(news.title);

            listViewSelectedPosition = info.position;
            String[] menuItems;

            // The first label depends on the current flag, e.g. a read entry offers "Mark as
            // unread".
            if (news.read) {
                menuItems = new String[]{"Mark as unread", "Delete"};
            } else {
                menuItems = new String[]{"Mark as read", "Delete"};
            }

            // Item ids equal the array index, 0 toggles read and 1 deletes, matching the cases in
            // the listener below.
            for (int i = 0; i < menuItems.length; i++) {
                android.view.MenuItem item = menu.add(Menu.NONE, i, i, menuItems[i]);
                item.setOnMenuItemClickListener(OnContextMenuItemClickListener());
            }
        }
    }


    //****************************************************************************************************
    private android.view.MenuItem.OnMenuItemClickListener OnContextMenuItemClickListener() {
        return new android.view.MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(android.view.MenuItem menuItem) {
                boolean handled = true;

                switch (menuItem.getItemId()) {
                    case 0x00:
                        // Flips the read flag of the row saved in onCreateContextMenu, e.g. an
                        // unread entry becomes read and replaceItem redraws it without the
                        // indicator.
                        NewsListAdapter adapter = (NewsListAdapter)listView.getAdapter();
                        Object item = adapter.getItem(listViewSelectedPosition);
                        if(item instanceof NewsData)
                        {
                            NewsData msg = (NewsData) item;

                            if(msg.read)
                            {
                                msg.updateReadFlag(getActivity(), false);
                            }
                            else
                            {
                               msg.updateReadFlag(getActivity(), true);
                            }
                            adapter.replaceItem(listViewSelectedPosition, msg);
                        }

                        break;

                    case 0x01:
                        NewsListAdapter adapter2 = (NewsListAdapter)listView.getAdapter();
                        Object item2 = adapter2.getItem(listViewSelectedPosition);
                        if(item2 instanceof NewsData)
                        {
                            NewsData msg = (NewsData) item2;
                            // Deleted from the database first, then from the adapter, which shifts
                            // every later row up by one position.
                            msg.deleteFromDatabase(getActivity());
                            adapter2.removeItem(listViewSelectedPosition);
                        }
                        break;
                    default:
                        // Unknown ids report not handled so other handlers can take them.
                        handled = false;
                }

                return handled;
            }
        };
    }

    //****************************************************************************************************
    public void onNewsAvailable(NewsCollection news) {
        try {


            // A null collection, a null list or zero entries all lead to the no-news layout.
            if ((news != null) && (news.newsEntries != null) && (news.newsEntries.size() > 0)) {

                currentView.findViewById(R.id.noNewsLayout).setVisibility(ViewGroup.GONE);
                listView.setVisibility(ViewGroup.VISIBLE);

                FragmentActivity ctx = getActivity();
                if ((ctx != null) && (listView != null)) {

                    // The adapter wraps the handler's list directly, so its removals, replacements
                    // and clearList change news.newsEntries too.
                    listView.setAdapter(new NewsListAdapter(ctx, news.newsEntries));

                    listView.setOnItemClickListener(OnNewsItemClick());
                    // Registered when entries arrive so long presses on the list reach
                    // onCreateContextMenu.
                    registerForContextMenu(listView);
                }
            } else {
                currentView.findViewById(R.id.noNewsLayout).setVisibility(ViewGroup.VISIBLE);
                listView.setVisibility(ViewGroup.GONE);
            }
        } catch (ClassCastException e) {
            // Only ClassCastException is caught, and it is logged.
            LogUtils.LOGE(TAG, "Cast error.", e);
        }
    }

    //****************************************************************************************************
    protected void onUIUpdateRequest() {
    }

    //****************************************************************************************************
    protected void onLogin() {
    }

    //****************************************************************************************************
    protected void onLogout() {

        // The shared list is emptied before the adapter is detached, so any other holder of that
        // list sees it empty as well.
        NewsListAdapter adapter = (NewsListAdapter) listView.getAdapter();
        if (adapter != null) {
            adapter.clearList();
            adapter.notifyDataSetInvalidated();
        }
        listView.setAdapter(null);
        listView.setVisibility(ViewGroup.GONE);
        currentView.findViewById(R.id.noNewsLayout).setVisibility(ViewGroup.VISIBLE);

        cleanUpBackstack();
    }

}
