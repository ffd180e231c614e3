/*
 * Shows every entry in two SharedPreferences stores, the private "local_store" file and the app's
 * default preferences, as two debug property sections. Each store's entries are sorted by key and
 * the keys are turned into readable labels before being passed to DebugPropertyListSection.
 */
package se.hj.jumobile.userifc.debug;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import se.hj.jumobile.R;
import se.hj.jumobile.common.BaseFragment;

public class DebugStoredSettingsFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		currentView = inflater.inflate(R.layout.fragment_debug_details, container, false);
		currentView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				// Prevent click from "bubbling" through to underlying views
			}
		});

		TextView header = (TextView) currentView.findViewById(R.id.debug_detail_title);
		header.setText("Stored Settings");

		LinearLayout layout = (LinearLayout) currentView.findViewById(R.id.debug_detail_content_layout);
		setupViewContent(layout, inflater);
		return currentView;
	}

	private void setupViewContent(LinearLayout layout, LayoutInflater inflater) {
		ArrayList<NameValuePair> items = new ArrayList<NameValuePair>();
		ArrayList<NameValuePair> settings = new ArrayList<NameValuePair>();

		// Values are shown through toString(), so a string set and a number both appear in their
		// Java text form.
		SharedPreferences localStorePrefs = getActivity().getSharedPreferences("local_store", Context.MODE_PRIVATE);
		Map<String,?> localStoreEntries = sortMapByKey(localStorePrefs.getAll());

		for(Map.Entry<String,?> entry : localStoreEntries.entrySet()){
			// For example, the key "user_id" becomes "user id" and then "User Id".
			items.add(new BasicNameValuePair(capitalizeString(spaceify(entry.getKey())), entry.getValue().toString()));
		}
		DebugPropertyListSection section = new DebugPropertyListSection(inflater, layout, "Local Store", items);
		section.addItemsToParent();

		// The sort is by String natural order, which is case-sensitive, so keys beginning with
		// uppercase letters come before those beginning with lowercase ones.
		final Map<String,?> settingsEntries = sortMapByKey(PreferenceManager.getDefaultSharedPreferences(getActivity()).getAll());
		for(Map.Entry<String,?> entry : settingsEntries.entrySet()){
			settings.add(new BasicNameValuePair(capitalizeString(spaceify(entry.getKey())), entry.getValue().toString()));
		}
		DebugPropertyListSection settingsSection = new DebugPropertyListSection(inflater, layout, "Settings", settings);
		settingsSection.addItemsToParent();
	}

	private String spaceify(String string) {
		return string.replace("_", " ");
	}
	
	@SuppressLint("DefaultLocale")
	private String capitalizeString(String string) {
		char[] chars = string.toLowerCase().toCharArray();
		boolean found = false;
		for (int i = 0; i < chars.length; i++) {
			if (!found && Character.isLetter(chars[i])) {
				chars[i] = Character.toUpperCase(chars[i]);
				found = true;
			} else if (Character.isWhitespace(chars[i]) || chars[i]=='.' || chars[i]=='\'') { // You can add other chars here
				found = false;
			}
		}
		return String.valueOf(chars);
	}

	private Map sortMapByKey(Map unsortedMap) {
		// Copying into a TreeMap orders the entries by key. It throws if a key is null.
		TreeMap<String, Object> sortedMap = new TreeMap<String, Object>();
		sortedMap.putAll(unsortedMap);
		return sortedMap;
	}
	
	/**
	 * This screen does not react to login, logout or UI update requests.
	 */
	@Override
		protected void onLogin() {}

	@Override
		protected void onLogout() {}

	@Override
	protected void onUIUpdateRequest() {}
	

}
