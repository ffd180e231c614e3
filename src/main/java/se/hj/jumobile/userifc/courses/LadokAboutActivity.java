package se.hj.jumobile.userifc.courses;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

import se.hj.jumobile.R;
import se.hj.jumobile.common.ActivityBase;
import se.hj.jumobile.util.LogUtils;

/**
 * Hosts the Ladok about screen. Fragments are swapped into R.id.ladok_content, and back presses
 * walk the fragment back stack before the activity finishes.
 */
public class LadokAboutActivity extends ActivityBase {
    private static final String TAG = LogUtils.makeLogTag(LadokAboutActivity.class);
    private ActionBar actionBar;

    /**
     * Navigate back to previous activity
     */
    public void navigateBack() {
        // User clicked back, set result to OK

        Intent intent = getIntent();
        // Returns the launching intent unchanged with RESULT_OK, so the caller sees a normal
        // completion.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Navigate to the next fragment.
     *
     * @param nextFragment the fragment to navigate to
     *
     */
    public void navigateTo(final Fragment nextFragment, final boolean addToStack, final String tag) {
        // Try to commit the fragment, in some cases this might throw an IllegalStateLoss
        try {
            // A committed transaction cannot be reused, so the fallback below builds a fresh one.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            // Without a back stack entry, a back press skips this fragment and finishes the
            // activity.
            if (addToStack) {
                ft.addToBackStack(null);
            }

            ft.replace(R.id.ladok_content, nextFragment, tag).commit();
        } catch(IllegalStateException e) {
            // If we cannot commit normally due to an IllegalStateLoss we will just try to
            // add it with allow commit loss.
            try {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                if(addToStack) {
                    ft.addToBackStack(null);
                }

                // Commits even after state has been saved. The change may be lost if the activity
                // is then recreated.
                ft.replace(R.id.ladok_content, nextFragment, tag).commitAllowingStateLoss();
            } catch (Exception ex) {
                // Whatever Exception has occurred, if this fails, we will log it but move on
                LogUtils.LOGE(TAG, "Caught IllegalStateLoss but failed to commit fragment", ex);
            }
        }
    }

    /**
     * Override onBackPressed to be able to handle the backpressed event for the fragment stack
     */
    @Override
    public void onBackPressed() {
        // Returns false when the back stack is empty, and only then does the activity itself
        // close.
        if(!getSupportFragmentManager().popBackStackImmediate()) {
            navigateBack();
        }
    }

    /**
     * Method is called when this activity is started.
     *
     * @param savedInstanceState Bundle containing the data this activity was last shutdown with
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout for this activity
        setContentView(R.layout.activity_ladok_about);

        // Setup actionbar
        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.view_ladok_about_title));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Not added to the back stack, so the first back press finishes the activity instead of
        // leaving an empty container. On recreation the fragment the system restored stays.
        LadokAboutFragment nextFragment = new LadokAboutFragment();
        if (savedInstanceState == null)
            navigateTo(nextFragment, false, getString(R.string.fragment_tag_ladokAboutFragment));
    }

    /**
     * Method is called when option is selected.
     *
     * @param item Menu item that was selected
     * @return     If operation was a success or not
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean success;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Finishes without setting a result, unlike a back press, which sets RESULT_OK.
                finish();
                success = true;
                break;
            }
            default: {
                success = super.onOptionsItemSelected(item);
                break;
            }
        }

        return success;
    }

}
