/*
 * Inflates every layout the app declares inside a created SplashActivity, so each layout resolves
 * its attributes against that activity's theme. Any layout that fails to inflate throws, and the
 * test fails.
 */
package se.hj.jumobile;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyLayoutOfTheAppInflatesInItsTheme() throws IllegalAccessException {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).create().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Each R.layout field is a static int resource id, which is why getInt is called with
        // null.
        for (Field layout : R.layout.class.getFields()) {
            if (layout.getName().startsWith("abs__")) {
                continue; // ActionBarSherlock's own
            }
            // attachToRoot is false, so the FrameLayout only supplies layout params for the
            // inflated root, and nothing is kept.
            inflater.inflate(layout.getInt(null), new FrameLayout(activity), false);
        }
    }
}
