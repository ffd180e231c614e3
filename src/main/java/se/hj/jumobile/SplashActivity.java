package se.hj.jumobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import se.hj.jumobile.userifc.common.TeacherFragment;
import se.hj.jumobile.userifc.schedule.ScheduleFragment;
import se.hj.jumobile.util.LogUtils;

/**
 * Activity that displays the splash screen.
 * 
 */
public class SplashActivity extends Activity {

    //
    // Log fields
    //

    private static final String TAG = LogUtils.makeLogTag(SplashActivity.class);

    //
    // Application constants
    //

    /** Duration of wait **/
    private final int SPLASH_DISPLAY_LENGTH = 300;
    private final Handler mHandler = new Handler();

    //
    // Constructor
    //

    /** Public constructor */
    public SplashActivity() {
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ensure that we're the start activity...
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
        // Hide the title bar and show the splash layout
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_splash);
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();
        // Passing 0 for both disables the enter and exit animations of the splash.
        overridePendingTransition(0, 0);
        /** Show the splash screen for the specified period of time. */
        mHandler.postDelayed(new StartMainRunnable(), SPLASH_DISPLAY_LENGTH);
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        super.onPause();
        // A resume posts the start again.
        mHandler.removeCallbacksAndMessages(null);
    }

    //
    // Other methods
    //

    /**
     * Start the Main Activity in a try-catch block. Runs in a handler using the
     * provided initial start-up delay.
     */
    private class StartMainRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // The splash finishes before MainActivity starts, so Back from the main screen
                // does not return to it.
                SplashActivity.this.finish();
                Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                ScheduleFragment.startedFromSplash = true;
                TeacherFragment.startedFromSplash = true;
                SplashActivity.this.startActivity(mainIntent);
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "Unable to start main activity.", e);
            }
        }
    }
}
