package se.hj.jumobile.userifc.debug;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import se.hj.jumobile.R;
import se.hj.jumobile.common.BaseFragment;
import se.hj.jumobile.io.provider.JUMobileDatabase;

/**
 * Represents the debug database statistics fragment.
 * 
 */
public class DebugDatabaseStatisticsFragment extends BaseFragment {
    /**
     * Opened in setupViewContent and shared by the section builders below.
     */
    private JUMobileDatabase databaseHelper;
    private SQLiteDatabase db;
    /**
     * Filled by addTablesSection and then read by setupViewContent, so it holds table names only
     * after that call.
     */
    private ArrayList<String> tables;
    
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
        title.setText("Database Statistics");
        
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
    	// A new helper, connection and table list are created on each call, so building the view
    	// again does not repeat table names. The helper is closed once the sections are built.
    	databaseHelper = new JUMobileDatabase(getActivity());
    	db = databaseHelper.getReadableDatabase(); 
    	tables = new ArrayList<String>();
        
        addGeneralSection(layout, inflater);		// general database info		
		addTablesSection(layout, inflater);			// list of tables
		// This loop must run after addTablesSection, which fills tables; before that the list is
		// empty and no table sections appear.
		for (String table : tables) {
			addTableSection(layout, inflater, table);
		}		
		databaseHelper.close();
	     
    }
    
    /**
     * Add a general section to the layout.
     * @param sectionLayout the layout to add to.
     * @param inflater the inflater.
     */
    private void addGeneralSection(LinearLayout sectionLayout, LayoutInflater inflater) {
		ArrayList<NameValuePair> items = new ArrayList<NameValuePair>();

		// get database file size
		long size = new File(db.getPath()).length();
		
		// create debug properties based on current settings
		items.add(new BasicNameValuePair("Database Name", getDatabaseName()));
		items.add(new BasicNameValuePair("Database Version", Integer.toString(db.getVersion())));
		items.add(new BasicNameValuePair("Database Path", db.getPath()));
		// Size is the file length in bytes; File.length gives 0 if the file is absent.
		items.add(new BasicNameValuePair("Database Size", Integer.toString((int)size)));
		
		DebugPropertyListSection section = new DebugPropertyListSection(inflater, sectionLayout, "General", items);
		section.addItemsToParent();    	
    }
    
    /**
     * Get the database name.
     * @return the name.
     */
    @SuppressLint("NewApi")
	private String getDatabaseName() {
    	// getDatabaseName exists on the helper only from API 14, hence the version check and the
    	// placeholder text.
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    		return databaseHelper.getDatabaseName();
    		
    	return "Not supported";
    }
    
    /**
     * Add a section listing all tables to the layout.
     * @param sectionLayout the layout to add to.
     * @param inflater the inflater.
     */
    private void addTablesSection(LinearLayout sectionLayout, LayoutInflater inflater) {
		ArrayList<NameValuePair> items = new ArrayList<NameValuePair>();

        // get a list of all tables
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

        // moveToFirst returns false for an empty result, which leaves tables empty.
        if (c.moveToFirst()) {
        	while ( !c.isAfterLast() ) {
        		// Names are filtered by substring, so any table whose name contains
        		// android_metadata or sqlite_sequence is skipped too.
        		String tableName = c.getString(0);
        		
        		// do not add sqlite special tables
                if (!tableName.contains("android_metadata") && !tableName.contains("sqlite_sequence")) {
                    tables.add(tableName);
                }
                c.moveToNext();
            }
        }     
        c.close();
        
        // sort
        Collections.sort(tables);
             
        // add to list of items
		for (String table : tables) {
			// tables is sorted by now, so both this list and the per-table sections that follow
			// come out in case-sensitive String order.
			items.add(new BasicNameValuePair("", table));
		}        
    	
		DebugPropertyListSection section = new DebugPropertyListSection(inflater, sectionLayout, "Tables", items);
		section.addItemsToParent();
    }

    /**
     * Add a table section to the layout.
     * @param sectionLayout the layout to add to.
     * @param inflater the inflater.
     * @param table the table name.
     */
    private void addTableSection(LinearLayout sectionLayout, LayoutInflater inflater, String table) {
		ArrayList<NameValuePair> items = new ArrayList<NameValuePair>();
		
		// get number of rows
		long rows = DatabaseUtils.queryNumEntries(db, table);
		items.add(new BasicNameValuePair("Rows", Integer.toString((int) rows)));

		// get last updated time stamp
        Cursor cursor = db.rawQuery("SELECT timestamp FROM " + table, null);
        // Every listed table must have a timestamp column holding milliseconds. With no ORDER BY,
        // first and last mean the first and last rows as SQLite returns them. A table with no rows
        // gets neither entry.
        if (cursor.getCount() == 1) {
        	// only one timestamp
        	cursor.moveToFirst();
        	long timestamp = cursor.getLong(0);
        	String firstUpdate = getDate(timestamp);
        	
        	
        	// first and last update are the same in this case
    		items.add(new BasicNameValuePair("Updated", firstUpdate));
        } else if (cursor.getCount() > 1) {
        	// first timestamp
        	cursor.moveToFirst();
        	long timestamp = cursor.getLong(0);
        	String firstUpdate = getDate(timestamp);
        	
        	// last timestamp
        	cursor.moveToLast();
        	timestamp = cursor.getLong(0);
        	String lastUpdate = getDate(timestamp);	
        	
    		items.add(new BasicNameValuePair("First Update", firstUpdate));
    		items.add(new BasicNameValuePair("Last Update", lastUpdate));
        }		
        cursor.close();
			
		DebugPropertyListSection section = new DebugPropertyListSection(inflater, sectionLayout, table, items);
		section.addItemsToParent();
    }
    
    /**
     * Formats milliseconds since the epoch in the device's default time zone, so 0 becomes
     * "1970-01-01 00:00:00" on a UTC device.
     */
    private String getDate(long milliSeconds)
    {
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
