/*
 * Builds a list of debug buttons from SCREEN_TITLES when the view is created. Each click makes a
 * new screen through createDebugScreen by position, and showDebugScreen adds that screen over this
 * one on the back stack. The titles array and the switch have to stay in the same order. The
 * login, logout and UI-update callbacks from BaseFragment do nothing here.
 */
package se.hj.jumobile.userifc.debug;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.hj.jumobile.R;
import se.hj.jumobile.common.BaseFragment;

/**
 * Represents the diagnostics fragment. It lists the debug screens, one button each.
 * 
 */
public class DebugFragment extends BaseFragment {

    /**
     * Button captions, in the order of the screens created by createDebugScreen.
     */
    private static final String[] SCREEN_TITLES = {
        "Application Mode",
        "Device Information",
        "Database Statistics",
        "Stored Settings",
        "Google Cloud Messaging",
        "Application Logs"
    };

    public DebugFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // currentView is the field from BaseFragment, and this method returns it.
        currentView = inflater.inflate(R.layout.fragment_debug_details, container, false);
        
        // intercept clicks on this view so they do not propagate down to next fragment
        currentView.setOnClickListener(new View.OnClickListener () {
            // An empty listener still makes the root clickable, so it consumes the tap.
            @Override
            public void onClick(View v) {
            }
        });            
        
        // The title is set in code, so the layout's own text for this view is replaced.
        TextView title = (TextView)currentView.findViewById(R.id.debug_detail_title);
        title.setText("Diagnostics");
        
        // find linear layout for debug sections
        LinearLayout layout = (LinearLayout)currentView.findViewById(R.id.debug_detail_content_layout);
        
        // create debug content
        setupViewContent(layout);
        
        return currentView;
    }
    
    /**
     * Adds one button per debug screen.
     * @param layout the parent layout.
     */
    private void setupViewContent(LinearLayout layout) {
        for (int i = 0; i < SCREEN_TITLES.length; i++) {
            // A final copy of the counter gives each listener its own index; the loop variable
            // cannot be captured.
            final int index = i;
            // getActivity is non-null here because onCreateView runs while the fragment is
            // attached.
            Button button = new Button(getActivity());
            button.setText(SCREEN_TITLES[i]);
            button.setTextColor(Color.BLACK);
            button.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    showDebugScreen(createDebugScreen(index));
                }
            });
            // Full width and wrapped height, so the buttons stack down the LinearLayout in title
            // order.
            layout.addView(button, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * A new instance on every click, so the same screen can be opened again after Back.
     */
    private Fragment createDebugScreen(int index) {
        // Positions 0 to 4 follow SCREEN_TITLES; default covers 5 and any other index, so a title
        // added without its own case opens the logs screen.
        switch (index) {
        case 0:
            return new DebugApplicationModeFragment();
        case 1:
            return new DebugDeviceInformationFragment();
        case 2:
            return new DebugDatabaseStatisticsFragment();
        case 3:
            return new DebugStoredSettingsFragment();
        case 4:
            return new DebugGoogleCloudMessagingFragment();
        default:
            return new DebugApplicationLogsFragment();
        }
    }

    /**
     * The screen is added over this one in the same container and fragment manager (the account
     * fragment's child manager), so Back pops it and shows this list again.
     */
    private void showDebugScreen(Fragment screen) {
        // The transaction comes from the manager that holds this fragment, so the new screen lives
        // in the same container.
        final FragmentTransaction trans = getFragmentManager().beginTransaction();
        // With a null name the entry can only be popped in order, which is what Back does.
        trans.addToBackStack(null);
        // add, not replace, keeps this fragment alive underneath, which is why its root swallows
        // taps that would otherwise reach it.
        trans.add(R.id.account_content, screen).commit();
    }

    /* (non-Javadoc)
     * @see se.hj.jumobile.common.BaseFragment#onLogin()
     */
    @Override
    protected void onLogin() {
    }
    
    /* (non-Javadoc)
     * @see se.hj.jumobile.common.BaseFragment#onLogout()
     */
    @Override
    protected void onLogout() {
    }

    /* (non-Javadoc)
     * @see se.hj.jumobile.common.BaseFragment#onUIUpdateRequest()
     */
    @Override
    protected void onUIUpdateRequest() {
    }
}
