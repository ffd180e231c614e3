package se.hj.jumobile.userifc.debug;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import se.hj.jumobile.R;
import se.hj.jumobile.common.BaseFragment;

/**
 * Represents the debug device information fragment.
 * 
 */
public class DebugDeviceInformationFragment extends BaseFragment {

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
        title.setText("Device Information");
        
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
        // The call order sets the order of the sections on screen.
        addJUMobileSection(layout, inflater);
        addDeviceSection(layout, inflater);
    }

    /**
     * Add a jumobile section to the layout.
     * @param sectionLayout the layout to add to.
     * @param inflater the inflater.
     */
    private void addJUMobileSection(LinearLayout sectionLayout, LayoutInflater inflater) {
		
    	// Defaults shown when the package lookup fails. Values read before a failure are kept, so
    	// an error in the classes.dex step still shows the version and install data.
    	String versionName = "";
    	int versionCode = 0;
		// Date defaults are only yyyy-MM-dd, shorter than the yyyy-MM-dd HH:mm:ss text getDate
		// produces.
		String date = "1970-01-01";
		String firstInstallTime = "1970-01-01";
		String lastUpdateTime = "1970-01-01";
		String dataDir = "";
		String name = "";
		String packageName = "";
		
		// get package info
		try {
		    // Flags 0 asks for the basic package info only.
		    PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
		    versionName = pi.versionName;
		    versionCode = pi.versionCode;
		    ApplicationInfo ai = pi.applicationInfo;
		    
		    firstInstallTime = this.getFirstInstallTime(pi);     
		    lastUpdateTime = this.getLastUpdateTime(pi);
		    dataDir =  ai.dataDir;
		    name = ai.name;
		    packageName = ai.packageName;

		    // get build date from the timestamp of classes.dex in the apk
		    ZipFile zf = new ZipFile(ai.sourceDir);
		    // With no classes.dex entry ze is null, and the resulting exception leaves date at its
		    // default.
		    ZipEntry ze = zf.getEntry("classes.dex");
		    // getTime returns -1 when the entry carries no time, which formats as one millisecond
		    // before the epoch in local time.
		    long time = ze.getTime();
		    zf.close();		    
		    date = getDate(time);
		}
		catch (Exception e)
		{
			// Any failure is only printed; the section is still built with whatever values were
			// read.
			e.printStackTrace();
		}
		
		ArrayList<NameValuePair> items = new ArrayList<NameValuePair>();

		// create debug properties based on current settings
		items.add(new BasicNameValuePair("Version Name", versionName));
		// versionCode stays 0 if the lookup failed.
		items.add(new BasicNameValuePair("Version Code", Integer.toString(versionCode)));
		items.add(new BasicNameValuePair("Build Date", date));
		items.add(new BasicNameValuePair("First Install", firstInstallTime));
		items.add(new BasicNameValuePair("Last Update", lastUpdateTime));
		items.add(new BasicNameValuePair("Data Dir", dataDir));
		items.add(new BasicNameValuePair("Name", name));
		items.add(new BasicNameValuePair("Package Name", packageName));
				
		DebugPropertyListSection section = new DebugPropertyListSection(inflater, sectionLayout, "JU Mobile", items);
		section.addItemsToParent();		 
    }
	
    /**
     * Add a device section to the layout.
     * @param sectionLayout the layout to add to.
     * @param inflater the inflater.
     */
    private void addDeviceSection(LinearLayout sectionLayout, LayoutInflater inflater) {
		ArrayList<NameValuePair> items = new ArrayList<NameValuePair>();
		
		// create debug properties based on current settings
		items.add(new BasicNameValuePair("Codename", android.os.Build.VERSION.CODENAME));
		items.add(new BasicNameValuePair("Incremental", android.os.Build.VERSION.INCREMENTAL));
		items.add(new BasicNameValuePair("Release", android.os.Build.VERSION.RELEASE));
		items.add(new BasicNameValuePair("SDK ver", Integer.toString(android.os.Build.VERSION.SDK_INT)));
		items.add(new BasicNameValuePair("Board", android.os.Build.BOARD));
		items.add(new BasicNameValuePair("Bootloader", android.os.Build.BOOTLOADER));
		items.add(new BasicNameValuePair("Brand", android.os.Build.BRAND));
		items.add(new BasicNameValuePair("Device", android.os.Build.DEVICE));
		items.add(new BasicNameValuePair("Display", android.os.Build.DISPLAY));
		items.add(new BasicNameValuePair("Fingerprint", android.os.Build.FINGERPRINT));
		items.add(new BasicNameValuePair("Hardware", android.os.Build.HARDWARE));
		items.add(new BasicNameValuePair("Host", android.os.Build.HOST));
		items.add(new BasicNameValuePair("Id", android.os.Build.ID));
		items.add(new BasicNameValuePair("Manufacturer", android.os.Build.MANUFACTURER));
		items.add(new BasicNameValuePair("Model", android.os.Build.MODEL));
		items.add(new BasicNameValuePair("Product", android.os.Build.PRODUCT));
		items.add(new BasicNameValuePair("Serial", getSerial()));
		items.add(new BasicNameValuePair("Tags", android.os.Build.TAGS));
		// Build.TIME is in milliseconds since the epoch, as getDate expects.
		items.add(new BasicNameValuePair("Time", getDate(android.os.Build.TIME)));
		items.add(new BasicNameValuePair("Type", android.os.Build.TYPE));
		items.add(new BasicNameValuePair("User", android.os.Build.USER));
		
		DebugPropertyListSection section = new DebugPropertyListSection(inflater, sectionLayout, "Device", items);
		section.addItemsToParent();
    }
	
    /**
     * Get the last update time for supplied package.
     * @param pi the package info.
     * @return string containing the last update time.
     */
    @SuppressLint("NewApi")
    private String getLastUpdateTime(PackageInfo pi) {
    	// PackageInfo.lastUpdateTime exists from Gingerbread (API 9); the SuppressLint annotation
    	// relies on this check, and older devices show "Unknown".
    	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD)
    		return "Unknown";
    		
    	return getDate(pi.lastUpdateTime);
    }
    
    /**
     * Get the first install time.
     * @param pi the package info.
     * @return string containing the first install time.
     */
    @SuppressLint("NewApi")
    private String getFirstInstallTime(PackageInfo pi) {
    	// PackageInfo.firstInstallTime exists from Gingerbread (API 9); older devices show
    	// "Unknown".
    	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD)
    		return "Unknown";

    	return getDate(pi.firstInstallTime);
    }
    
    /**
     * Get the device serial number.
     * @return string containing the serial no or Unknown if < Android Gingerbread.
     */
    @SuppressLint("NewApi")
	private String getSerial() {
    	// Build.SERIAL also exists only from Gingerbread, so older devices show "Unknown".
    	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD)
    		return "Unknown";

    	return android.os.Build.SERIAL;
    }

    /**
     * Return formated date string from milliSeconds.
     * @param milliSeconds time in milli sec.
     * @return string containing date in format yyyy-MM-dd HH:mm:ss.
     */
    private String getDate(long milliSeconds) {
    	// create the date formatter
    	DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	
    	// create calendar instance
    	Calendar calendar = Calendar.getInstance();
	
    	// set the calendar to the supplied time
    	calendar.setTimeInMillis(milliSeconds);
	
    	// return the formatted date string
    	return formatter.format(calendar.getTime());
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
