package se.hj.jumobile;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import se.hj.jumobile.common.ActivityBase;
import se.hj.jumobile.common.BaseFragment;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.gcm.GcmIntentService;
import se.hj.jumobile.gcm.GcmManager;
import se.hj.jumobile.io.model.data.UserData;
import se.hj.jumobile.userifc.account.AccountFragment;
import se.hj.jumobile.userifc.common.BigImageFragment;
import se.hj.jumobile.userifc.courses.RegistrationsFragment;
import se.hj.jumobile.userifc.news.NewsFragment;
import se.hj.jumobile.userifc.room.MyBookingsFragment;
import se.hj.jumobile.userifc.schedule.ScheduleFragment;
import se.hj.jumobile.userifc.staff.StaffFragment;
import se.hj.jumobile.util.ConnectivityChangeReceiver;
import se.hj.jumobile.util.IntentMessagingHelper;
import se.hj.jumobile.util.LanguageHelper;
import se.hj.jumobile.util.LogUtils;
import se.hj.jumobile.util.PrefsHelper;

/**
 * Main activity for the application.
 * 
 */
public class MainActivity extends ActivityBase implements ActionBar.TabListener, ViewPager.OnPageChangeListener, MainActivityInterface {
    
    //
    // Log and static fields
    //
    
    public static Fragment currentFragment;
    private static final String TAG = LogUtils.makeLogTag(MainActivity.class);
    
    //
    // Fragment fields
    //
    
    public AccountFragment accountFragment;
    /**
     * These fragment fields are filled only by MainPagerAdapter.getItem and stay null until that
     * tab's page is first created.
     */
    public MyBookingsFragment myBookingsFragment;
    public NewsFragment newsFragment;
    public ScheduleFragment scheduleFragment;
    public StaffFragment staffFragment;
    public RegistrationsFragment registrationsFragment;
    
    //
    // Variable fields
    //
    
    /**
     * The result intent stored in onActivityResult and handled in onPostResume.
     */
    private Intent mOnActivityResultIntent = null;
    
    //
    // View fields
    //

    private ViewPager mViewPager;

    //
    // Receiver fields
    //
    
    private BroadcastReceiver loginActionReceiver;
    /**
     * The receivers are rebuilt on every onResume, and onPause unregisters whichever instances
     * were created last.
     */
    private BroadcastReceiver logoutActionReceiver;
    private BroadcastReceiver uiUpdateActionReceiver;
    
    /**
     * The connectivity change receiver.
     */
    private ConnectivityChangeReceiver connectivityReceiver;
    
    //
    // Bundle fields
    //
    
    /**
     * Track the previous time that the back key was pressed and optionally exit the application.
     */
    private long previousTimeExitPressed;
    
    /**
     * The current user object.
     */
    private UserData currentUser;
    
    //
    // OnCreate method (overhead)
    //
    
    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is set before setContentView so the inflated layout and tab titles use the
        // chosen language.
        LanguageHelper.setLocale(this);
        
        // Set application content
        setContentView(R.layout.layout_main);
                
        // Set the user object
        currentUser = PrefsHelper.getCurrentUser(this);
        
        // Create the view pager
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        mViewPager.setHorizontalScrollBarEnabled(false);
        // Keeps up to 3 pages on each side alive. From tab 0, pages 0 to 3 stay in memory; from
        // tab 3, all six do.
        mViewPager.setOffscreenPageLimit(3);
        
        // Create the connectivity receiver
        connectivityReceiver = new ConnectivityChangeReceiver(this);
        
        // Set up action bar 
        createActionBarTabs();
        
        // Handle a notification that launched the activity
        Bundle extras = getIntent().getExtras();
        // Launching from a notification marks the call with applicationLaunched true.
        if (extras != null && extras.getBoolean(GcmIntentService.ARG_NOTIFICATION, false)) {
            handleNotification(extras, true);
        }
    }
    
    /** {@inheritDoc} */
    @SuppressWarnings("javadoc")
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // Handle a notification delivered to the running activity
        Bundle extras = intent.getExtras();
        // Notifications arriving while this instance exists come here, and only intents flagged
        // NOTIFICATION are handled.
        if (extras != null && extras.getBoolean(GcmIntentService.ARG_NOTIFICATION, false)) {
            handleNotification(extras, false);
        }
    }
    
    private void handleNotification(Bundle extras, boolean applicationLaunched) {
        // Extract the notification details
        int messageType = extras.getInt(GcmIntentService.ARG_NOTIFICATION_TYPE, 0);
        // A missing id falls back to 0, so the notification with id 0 is cancelled instead.
        int messageId = extras.getInt(GcmIntentService.ARG_NOTIFICATION_ID, 0);
        String messageCategory = getStringFromBundle(extras, GcmIntentService.ARG_NOTIFICATION_CATEGORY, "");
        String messageText = getStringFromBundle(extras, GcmIntentService.ARG_NOTIFICATION_TEXT, "");
        
        // Extract our user here as well
        UserData currentUser = PrefsHelper.getCurrentUser(getApplicationContext());
        
        // Get the notification manager and cancel the current notification since we opened it once we opened main activity
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(messageId);
        
        // Display UI only if appropriate
        if (PrefsHelper.getAppPrefsNotificationsDisplayFullOnLaunch(this) && currentUser.isLoggedIn()) {
            // Set up the display details for this notification
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(messageCategory)
                    .setMessage(messageText)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            
            AlertDialog alert = builder.create();
            alert.show();
        }
        
        // Handle the message type (send to the correct tab)
        switch (messageType) {
           // Message types 1 to 3 pick the tab to open; any other value only cancels the
           // notification and may show the dialog.
           case 1: { // Change to schedule tab
               // The force-update flag is set before switching tabs so the fragment's
               // onTabSelected sees it and reloads.
               PrefsHelper.setScheduleForceUpdate(this, true);
               notificationChangeTab(Config.TAB_SCHEDULE);
               IntentMessagingHelper.sendScheduleUpdateAction(this);
               break;
           }
           case 2: { // Change to bookings tab
               PrefsHelper.setBookingsForceUpdate(this, true);
               notificationChangeTab(Config.TAB_ROOM);
               IntentMessagingHelper.sendBookingsUpdateAction(this);
               break;
           }
           case 3: { // Change to courses tab
               PrefsHelper.setCoursesForceUpdate(this, true);
               notificationChangeTab(Config.TAB_COURSES);
               break;
           }
           default: // Do nothing
               break;
        }  
    }
    
    /**
     * Change tab based on supplied value (must be a config constant value).
     * @param tabSelect
     */
    private void notificationChangeTab(int tabSelect) {
        // Select tab
        getSupportActionBar().setSelectedNavigationItem(tabSelect);
        // Inform tab
        Fragment currentFragment = getSpecifiedTabFragment(tabSelect);
        // The pager creates pages lazily, so a tab never shown yet has no fragment, and this step
        // is skipped.
        if (currentFragment != null && currentFragment instanceof FragmentInterface) {
            ((FragmentInterface) currentFragment).onTabSelected();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //
    // View methods
    //

    /**
     * Create the tabs for the action bar and determine which one is going to be initially selected.
     */
    private void createActionBarTabs() {
        // Exactly one tab starts selected: schedule when logged in, account otherwise.
        boolean scheduleSelected = false, accountSelected = false;
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
        if (currentUser.isLoggedIn()) {
            scheduleSelected = true;
        } else {
            accountSelected = true;
        }

        // Add schedule tab for viewing logged in user's schedules.
        actionBar.addTab(actionBar.newTab()
                .setText(getString(R.string.tab_schedule))
                .setIcon(R.drawable.ic_action_schedule)
                .setTabListener(this), Config.TAB_SCHEDULE, scheduleSelected);
        
        // Add room booking system tab
        actionBar.addTab(actionBar.newTab()
                .setText(getString(R.string.tab_room))
                .setIcon(R.drawable.ic_action_room)
                .setTabListener(this), Config.TAB_ROOM, false);
        
        // Add course registration tab
        actionBar.addTab(actionBar.newTab()
                .setText(getString(R.string.tab_courses))
                .setIcon(R.drawable.ic_action_courses)
                .setTabListener(this), Config.TAB_COURSES, false);
        
        // Add news tab for viewing news
        actionBar.addTab(actionBar.newTab()
                .setText(getString(R.string.tab_news))
                .setIcon(R.drawable.ic_action_news)
                .setTabListener(this), Config.TAB_NEWS, false);
       
        // Add staff tab for searching courses and teachers
        actionBar.addTab(actionBar.newTab()
                .setText(getString(R.string.tab_staff))
                .setIcon(R.drawable.ic_action_staff)
                .setTabListener(this), Config.TAB_STAFF, false);
        
        // Add account tab for employees and students to log in.
        actionBar.addTab(actionBar.newTab()
                .setText(getString(R.string.tab_account))
                .setIcon(R.drawable.ic_action_account)
                .setTabListener(this), Config.TAB_ACCOUNT, accountSelected);
    }
    
    /**
     * Updates the state of which options menu is selected, then invalidates (refreshes) the options menu.
     * @param menuId The menu parameter id to set
     */
    @Override
    public void showOptionsMenu(int selectedTabPosition, int menuId, boolean show) {
        switch (selectedTabPosition) {
            case Config.TAB_SCHEDULE:
                ScheduleFragment.showOptionsMenu = show;
                break;
            case Config.TAB_ROOM:
                MyBookingsFragment.showOptionsMenu = show;
                // A menuId of 0 keeps the previously stored menu id and only changes visibility.
                if (menuId != 0) {
                    MyBookingsFragment.optionsMenuId = menuId;
                }
                break;
            case Config.TAB_COURSES:
                RegistrationsFragment.showOptionsMenu = show;
                break;
        }
        // Rebuilds the menu so the new static flags take effect; tabs other than schedule, room
        // and courses only trigger this rebuild.
        supportInvalidateOptionsMenu();
    }
    
    /** {@inheritDoc} */
    @Override
    public void invokeSetAccountImageAction() {
        if (accountFragment != null)
            accountFragment.setAccountImageView();  
    }
    
    /** {@inheritDoc} */
    @Override
    public void invokeSetBigImageAction(String fileToDownload, Fragment currentFragment) {
        if (currentFragment != null) {
            // The cast throws if the fragment passed in is not a BigImageFragment.
            BigImageFragment bigImageFragment = (BigImageFragment) currentFragment;
            bigImageFragment.showDownloadedImage();
        }
    }

    //
    // Activity lifecycles
    //

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super hands the result to the fragment that asked; the intent is stored and acted on in
        // onPostResume. A null result leaves any earlier pending intent in place.
        if (data != null)
            mOnActivityResultIntent = data;
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getCurrentTabFragment();
        // Back is handled only when the current tab's fragment exists and has a view; otherwise
        // the press is ignored.
        if (currentFragment != null && currentFragment.getView() != null) {
            // Nested screens inside the tab are popped first. The exit logic runs only when the
            // child back stack is empty.
            if (!currentFragment.getChildFragmentManager().popBackStackImmediate()) {
                long currentTimeToCheck = System.currentTimeMillis(); 
                // A second press within 2000 ms exits. Presses at 0 and 1500 ms exit; presses at 0
                // and 2500 ms show the toast again. Because the field starts at 0, the first press
                // always shows the toast.
                if (currentTimeToCheck - previousTimeExitPressed < 2000) {
                    finish();
                } else {
                    Toast.makeText(this, getString(R.string.application_exit_question), Toast.LENGTH_SHORT)
                        .show();
                    previousTimeExitPressed = System.currentTimeMillis();
                }
            } 
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves menu item handling to the fragments.
        return false;
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Idle means a swipe has fully settled on a page.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // Show hidden menu item if fragment is set to be shown
            if (scheduleFragment != null && scheduleFragment.listView != null && scheduleFragment.listView.getCount() == 0)
                showOptionsMenu(Config.TAB_SCHEDULE, 0, true);
            // Hide keypad if applicable
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE); 
            // Hides the soft keyboard for any view in this window, not just the pager.
            inputManager.hideSoftInputFromWindow(mViewPager.getWindowToken(), 0);
        }
    }

    @SuppressWarnings("javadoc")
    @Override
    public void onPageSelected(int position) {
        // Keeps the action bar in step with swipes. The resulting tab callback sets the pager to
        // the page it is already showing.
        getSupportActionBar().setSelectedNavigationItem(position);
        informPageSelected(position);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister receivers
        connectivityReceiver.unregisterReceiver(this);
        unregisterLogoutAction();
        unregisterLoginAction();
        unregisterUIUpdateAction();
        mViewPager.removeOnPageChangeListener(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Only the fragment of the tab currently shown is told to refresh; other tabs ignore the
        // result.
        if (mOnActivityResultIntent != null) {            
            // Inform schedule and booking fragments of update
            if (scheduleFragment != null && getCurrentTabFragment() == scheduleFragment) {
                PrefsHelper.setScheduleForceUpdate(this, true);
                IntentMessagingHelper.sendScheduleUpdateAction(this);
            }
            if (myBookingsFragment != null && getCurrentTabFragment() == myBookingsFragment) {
                PrefsHelper.setBookingsForceUpdate(this, true);
                IntentMessagingHelper.sendBookingsUpdateAction(this);
            }      
            // Set the intent to null once we've handled the result
            mOnActivityResultIntent = null;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Listen for page changes
        mViewPager.addOnPageChangeListener(this);
        
        // Register receivers...
        connectivityReceiver.registerReceiver(this);
        // New receiver instances are created on each resume, and the fields always hold the ones
        // onPause must unregister.
        registerLogoutAction();
        registerLoginAction();
        registerUIUpdateAction();
        
        if (currentUser != null && currentUser.isLoggedIn()) {
            // The "None" default marks an unset value, so last_user_id is written only the first
            // time and never overwritten here.
            if (PrefsHelper.getAppPrefsString(this, "last_user_id", "None").equalsIgnoreCase("None")) {
                PrefsHelper.setAppPrefsString(this, "last_user_id", currentUser.userId);
            }
            
            // Register GCM as well
            GcmManager.registerGCM(this);
        }
        
        // Check if preference is set that informs user of a successful update
        UpdateHandler.displayInformationIfUpdated(this);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // An empty string is stored when the current date cannot be converted.
        String currentDateTime = Helper.convertCurrentDateToString();
        if (currentDateTime == null) {
            currentDateTime = "";
        }
        PrefsHelper.setLastApplicationStop(this, currentDateTime);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    /** {@inheritDoc} */
    @SuppressWarnings("javadoc")
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {        
        int selectTabPosition = tab.getPosition(); 
        // Selecting a tab moves the pager, which in turn fires onPageSelected for the same
        // position.
        mViewPager.setCurrentItem(selectTabPosition);
    }
    
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    //
    // Other methods
    //

    /**
     * Allow fragments to handle any view invalidation.
     * @param position the current positon
     */
    private void informPageSelected(int position) {
        Fragment currentFragment = getSpecifiedTabFragment(position);
        if (currentFragment != null && currentFragment instanceof FragmentInterface) {
            // Errors from a fragment's refresh are logged so a page change cannot crash the
            // activity.
            try {
                ((FragmentInterface) currentFragment).onTabSelected();
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "Unable to call onTabSelected for fragment", e);
            }
        }
    }
    
    /**
     * Gets the current fragment based on the passed in class type.  
     * @param type Class type to retrieve
     * @return the current fragment
     */
    public <T> T getCurrentFragment(Class<T> type) {
        // Get the corresponding fragment
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.pager);
        // This needs an exact class match, so a subclass of type yields null.
        return (type == currentFragment.getClass()) ? type.cast(currentFragment) : null;
    }
    
    /**
     * Gets the current tab fragment for the VewPager based on the current item.
     * @return The current tab fragment
     */
    public Fragment getCurrentTabFragment() {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages; for example, position 2 ends in ":2". The result is null if that page was never
        // created.
        return this.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + mViewPager.getCurrentItem());
    }

    /** {@inheritDoc} */
    @Override
    public int getCurrentTabSelectedPosition() {
        return getSupportActionBar().getSelectedTab().getPosition();
    }
    
    /** {@inheritDoc} */
    @Override
    public AccountFragment getAccountFragment() {
        return accountFragment;
    }
    
    /**
     * Get the specified fragment using the supplied tab position.
     * @param position the position to retrieve
     * @return the fragment if it exists, null otherwise
     */
    public Fragment getSpecifiedTabFragment(int position) {
        Fragment currentFragment = null;
        try {
            // Same tag scheme as getCurrentTabFragment. The result is null when the page does not
            // exist yet.
            currentFragment = this.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Unable to identify fragment", e);
        }
        return currentFragment;
    }

    //
    // Action classes
    //

    private void registerLogoutAction() {
        // Create local broadcast receiver to process the action
        logoutActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Clear the user object
                LogUtils.LOGI(TAG, "Logout in progress, popBackstack");
                // On logout the user is cleared and every notification from this app is cancelled.
                deleteUserObject(); 
                // Cancel all running notifications on logout...we don't need them further
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            }
        };

        // Register the logout action message callback
        IntentMessagingHelper.registerLogoutActionCallback(this, logoutActionReceiver);
    }

    private void unregisterLogoutAction() {
        // Unregister here
        IntentMessagingHelper.unregisterLogoutActionCallback(this, logoutActionReceiver);
    }

    private void registerLoginAction() {
        // Create local broadcast receiver to process the action
        loginActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Set the user data
                LogUtils.LOGI(TAG, "Login in progress, set user data");
                // Reloads the user from preferences before registering for push messages.
                setUserObject();
                // Register GCM message handling (if not already registered)
                GcmManager.registerGCM(context);
            }
        };

        // Register the login action message callback
        IntentMessagingHelper.registerLoginActionCallback(this, loginActionReceiver);
    }

    private void unregisterLoginAction() {
        // Unregister here
        IntentMessagingHelper.unregisterLoginActionCallback(this, loginActionReceiver);
    }

    private void registerUIUpdateAction() {
        // Create local broadcast receiver to process the action
        uiUpdateActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reload the user object
                setUserObject();
            }
        };

        // Register the ui update message callback
        IntentMessagingHelper.registerUIUpdateActionCallback(this, uiUpdateActionReceiver);
    }

    private void unregisterUIUpdateAction() {
        // Unregister here
        IntentMessagingHelper.unregisterUIUpdateActionCallback(this, uiUpdateActionReceiver);
    }
    
    //
    // Member classes
    //

    /**
     * Pager adapter that provides the fragment for each tab.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {

        /** Public constructor */
        public MainPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        //
        // View pager methods
        //

        @Override
        public int getCount() {
            // Must equal the number of tabs added in createActionBarTabs and the cases in getItem.
            return Config.TAB_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // The FragmentManager calls this only when it has no fragment under the page's tag.
            // Reusing the cached field keeps one instance per tab, and positions outside 0 to 5
            // return null.
            BaseFragment fragment = null;
            switch (position) {
            case Config.TAB_SCHEDULE:
                scheduleFragment = (scheduleFragment == null) ? new ScheduleFragment()
                        : scheduleFragment;
                fragment = scheduleFragment;
                break;
            case Config.TAB_ROOM:
                myBookingsFragment = (myBookingsFragment == null) ? new MyBookingsFragment()
                        : myBookingsFragment;
                fragment = myBookingsFragment;
                break;
            case Config.TAB_COURSES: // Course Registration tab invoked.
                registrationsFragment = (registrationsFragment == null) ? new RegistrationsFragment()
                        : registrationsFragment;
                fragment = registrationsFragment;
                break;
            case Config.TAB_NEWS: // News tab invoked.
                newsFragment = (newsFragment == null) ? new NewsFragment() : newsFragment;
                fragment = newsFragment;
                break;
            case Config.TAB_STAFF: // Staff tab invoked.
                staffFragment = (staffFragment == null) ? new StaffFragment() : staffFragment;
                fragment = staffFragment;
                break;
            case Config.TAB_ACCOUNT: // Account tab invoked.
                accountFragment = (accountFragment == null) ? new AccountFragment()
                        : accountFragment;
                fragment = accountFragment;
                break;
            }
            return fragment;
        }

    }

    /**
     * Delete the user object from this activity when logging out.
     */
    public void deleteUserObject() {
        // After this, currentUser is null. onResume checks for null before using it.
        currentUser = null;
    }
    
    /**
     * Set the updated user object in this activity instance.
     */
    public void setUserObject() {
        // Set the user object
        currentUser = PrefsHelper.getCurrentUser(this);
        // Perform ancillary operations
        try {
            // Any failure here, such as a missing user, is ignored so the reloaded user still
            // stands.
            if (PrefsHelper.getAppPrefsString(this, "last_user_id", "None").equalsIgnoreCase("None")) {
                PrefsHelper.setAppPrefsString(this, "last_user_id", currentUser.userId);
            }
        } catch (Exception ignore) {
        }
    }

}
