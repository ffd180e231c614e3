package se.hj.jumobile;

/**
 * Used to store application-wide constants.
 *
 */
public class Config {
    
    //
    // Tabs
    //

    public static final int TAB_COUNT = 6;
    /**
     * Tab positions double as action bar tab index, pager page and switch case, so they must stay
     * unique, run from 0 to TAB_COUNT - 1, and follow the order the tabs are added.
     */
    public static final int TAB_SCHEDULE = 0;
    public static final int TAB_ROOM = 1;
    public static final int TAB_COURSES = 2;
    public static final int TAB_NEWS = 3;
    public static final int TAB_STAFF = 4;
    public static final int TAB_ACCOUNT = 5;
    
    //
    // Minimum internet access update windows in minutes (force refresh within this frame)
    //
    
    /**
     * Set the minimum update window in minutes, to prevent going to the website to often.
     */
    public static final int MIN_UPDATE_WINDOW_SCHEDULE_MINUTES = 10;
    
    /**
     * Set the minimum update window in minutes, to prevent going to the website to often.
     */
    public static final int MIN_UPDATE_WINDOW_BOOKING_MINUTES = 3;
    
    /**
     * Set the minimum update window in minutes, to prevent going to the website to often.
     */
    public static final int MIN_UPDATE_WINDOW_NEWS_MINUTES = 5;
    
    /**
     * Set the minimum update window in minutes, to prevent going to the website to often.
     */
    public static final int MIN_UPDATE_WINDOW_REGISTRATIONS_MINUTES = 10;
    
    /**
     * Set the minimum update window in minutes, to prevent going to the website to often.
     */
    public static final int MIN_UPDATE_WINDOW_GRADES_MINUTES = 30;
    
    //
    // Forced Update constants (when and how often to to try an update from internet)
    //
    
    public static final int FORCED_UPDATE_WINDOW_BOOKING_MINUTES = 60;
    
    //
    // Maximum unit limits
    //
    public static final int MAX_NEWS_IMAGE_SIZE = 44;
    
    //
    // Content authority
    public static final String AUTHORITY = "se.hj.jumobile.data";	
    
    /**
     * Constructor that prevents instantiation
     */
    protected Config() {
        // Throwing here blocks instantiation, including through a subclass, since the constructor
        // is protected rather than private.
        throw new UnsupportedOperationException();
    }
}
