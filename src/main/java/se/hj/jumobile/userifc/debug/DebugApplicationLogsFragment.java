/*
 * Shows this app's recent logcat lines on a debug detail screen. onCreateView inflates the shared
 * debug detail layout, swallows clicks and sets the title. onViewCreated then finds the content
 * layout inside currentView, which onCreateView must already have set, and passes it to
 * setupViewContent. setupViewContent runs logcat, filters the output and adds a single TextView
 * with the result. The login, logout and UI update callbacks do nothing.
 */
package se.hj.jumobile.userifc.debug;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import se.hj.jumobile.R;
import se.hj.jumobile.common.BaseFragment;
import se.hj.jumobile.util.LogUtils;

/**
 * Represents the debug application logs fragment.
 * 
 */
public class DebugApplicationLogsFragment extends BaseFragment {
	private static final String TAG = LogUtils.makeLogTag(DebugApplicationLogsFragment.class);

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
        title.setText("Application Logs");
        
        return currentView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
		// find linear layout for debug sections
		LinearLayout layout = (LinearLayout)currentView.findViewById(R.id.debug_detail_content_layout);
		
		// create debug content
		setupViewContent(layout);	     
    }	

    /**
     * Setup the view details.
     * @param layout the parent layout.
     */
    private void setupViewContent(LinearLayout layout) {
		TextView tv = new TextView(getActivity());
		
		// log for viewing in Debug Interface
		LogUtils.LOGI(TAG, "Reading logs in Debug Interface");
		
		try {
		    // -d dumps the buffer and exits, so readLine reaches end of stream instead of
		    // blocking; -v time prefixes each line with a timestamp and *:D keeps debug level and
		    // above.
		    Process process = Runtime.getRuntime().exec("logcat -b main -n 10 -v time -d *:D");
		    BufferedReader bufferedReader = new BufferedReader(
		    new InputStreamReader(process.getInputStream()));
	
		    StringBuilder log = new StringBuilder();
		    String line = "";
		    while ((line = bufferedReader.readLine()) != null) {
		    	// Only lines containing the package name are kept, each followed by a blank line;
		    	// if nothing matches, the TextView gets empty text.
		    	if (line.contains("se.hj.jumobile"))
		    		log.append(line + "\n\n");
		    }
		    bufferedReader.close();
		    process.destroy();
		    
		    // This line and the two styling calls are skipped when an IOException is thrown, which
		    // is silently ignored.
		    tv.setText(log.toString() );
		    tv.setBackgroundColor(Color.WHITE);
		    tv.setTextColor(Color.BLACK);
		} catch (IOException e) {
		}		
	
		// Runs on both paths, so a plain empty TextView is added even when reading fails.
		layout.addView(tv);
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
