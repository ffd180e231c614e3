/*
 * Shows whether the app is in test mode and offers a button to flip it. Unlike the logs screen,
 * onCreateView builds the content itself rather than waiting for onViewCreated. setupViewContent
 * reads the flag from PrefsHelper once and shows it as a one-row property section. It then
 * inflates a second section holding a centred Toggle Mode button. The button writes the negated
 * stored value back to preferences but does not rebuild the view, so the TRUE/FALSE row keeps the
 * value read when the screen was built.
 */
package se.hj.jumobile.userifc.debug;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import se.hj.jumobile.R;
import se.hj.jumobile.common.BaseFragment;
import se.hj.jumobile.util.PrefsHelper;

/**
 * Represents the debug application mode fragment.
 * 
 */
public class DebugApplicationModeFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.fragment_debug_details, container, false);
        
        // intercept clicks on this view so they do not propagate down to next fragment
        currentView.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
            }
        });            
        
        TextView title = (TextView)currentView.findViewById(R.id.debug_detail_title);
        title.setText("Application Mode");
        
		// find linear layout for debug sections
		LinearLayout layout = (LinearLayout)currentView.findViewById(R.id.debug_detail_content_layout);
		
		// create debug content
		setupViewContent(layout, inflater);	        
        
        return currentView;
    }
    
    /**
     * Setup the view details.
     * @param layout the parent layout.
     * @param inflater the inflater.
     */
    private void setupViewContent(LinearLayout layout, LayoutInflater inflater) {
		ArrayList<NameValuePair> items = new ArrayList<NameValuePair>();

		// get current test mode
		boolean testMode = PrefsHelper.getApplicationInTestMode(getActivity());
		
		// create a DebugProperty based on current settings
		items.add(new BasicNameValuePair("TEST MODE", testMode ? "TRUE" : "FALSE"));
		
		// The section gets an empty title and the single row; addItemsToParent attaches it to
		// layout.
		DebugPropertyListSection section = new DebugPropertyListSection(inflater, layout, "", items);
		section.addItemsToParent();

		// create actions section
        View section2 = inflater.inflate(R.layout.debug_section, null);
        // Both lookups depend on debug_section defining these ids; the section was inflated with
        // no parent, so it is attached to layout explicitly at the end.
        TextView section2Title = (TextView)section2.findViewById(R.id.debug_property_list_section_title);
        LinearLayout section2contents = (LinearLayout)section2.findViewById(R.id.debug_property_list_section_contents);
        
        section2Title.setText("Change Application Mode");
        
        LinearLayout buttons = new LinearLayout(getActivity());
        buttons.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER_HORIZONTAL);
        
        Button toggleButton = new Button(getActivity());
        toggleButton.setText("Toggle Mode");
        toggleButton.setTextColor(Color.BLACK);
        toggleButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The value is read again at click time rather than reusing testMode, so clicks
				// alternate correctly: stored false, first click writes true, second click reads
				// true and writes false.
				Boolean currentMode = PrefsHelper.getApplicationInTestMode(getActivity());
				PrefsHelper.setApplicationInTestMode(getActivity(), !currentMode);
			}        	
        });
        
        buttons.addView(toggleButton);
        section2contents.addView(buttons);

		// Appended after the property section, so the button block appears below the TEST MODE
		// row.
		layout.addView(section2);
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
