/*
 * Holds one activity reference that other code reads through getCurrentActivity; whichever caller
 * last used setCurrentActivity decides the value, and nothing here checks that activity's
 * lifecycle.
 */
package se.hj.jumobile;

import android.app.Activity;
import android.app.Application;

/**
 * The application object. It holds the activity that is currently resumed.
 */
public class JUMApplication extends Application {

    /**
     * Set by ActivityBase when it resumes and cleared when it pauses or is destroyed, so it can be
     * null.
     */
    private Activity mCurrentActivity = null;

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.mCurrentActivity = currentActivity;
    }
}
