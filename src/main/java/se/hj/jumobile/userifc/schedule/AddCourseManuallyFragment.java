/*
 * Lets a logged-in user search for courses by query and by the institution picked in a radio
 * group, and add a chosen course to their schedule. Submitting the search field starts a
 * CourseSearchRequestExecutor under the token "CourseSearchAction". The result arrives in
 * dataReadyCallback, is cast to a course list and shown through a fresh SearchCourseListAdapter.
 * Tapping a course adds it to the stored course settings unless it is already known, flags the
 * schedule for a forced update, sends a schedule update broadcast and pops this fragment.
 * onCreateView must run before a submit, since it sets toggleGroup and currentUser, and
 * onCreateOptionsMenu creates the searchView that the submit uses.
 */
package se.hj.jumobile.userifc.schedule;

import static se.hj.jumobile.util.LogUtils.LOGE;
import static se.hj.jumobile.util.LogUtils.makeLogTag;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import java.util.ArrayList;

import se.hj.jumobile.R;
import se.hj.jumobile.common.BaseFragment;
import se.hj.jumobile.io.model.data.CourseInformation;
import se.hj.jumobile.io.model.data.CourseSettings;
import se.hj.jumobile.io.model.data.ScheduleSettingsData;
import se.hj.jumobile.io.model.data.UserData;
import se.hj.jumobile.io.model.handler.ScheduleSettingsDataStore;
import se.hj.jumobile.io.unbuffered.CourseSearchRequestExecutor;
import se.hj.jumobile.io.unbuffered.DataReadyListener;
import se.hj.jumobile.util.IntentMessagingHelper;
import se.hj.jumobile.util.PrefsHelper;

public class AddCourseManuallyFragment extends BaseFragment implements SearchView.OnQueryTextListener, DataReadyListener {

	private static final String TAG = makeLogTag(AddCourseManuallyFragment.class);
	private SearchView searchView;
	private RadioGroup toggleGroup;
	private UserData currentUser;
	private SearchCourseListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.currentView = inflater.inflate(R.layout.fragment_add_manually_course, container, false);
		this.toggleGroup = (RadioGroup) this.currentView.findViewById(R.id.toggleGroup);
		this.currentUser = PrefsHelper.getCurrentUser(this.getActivity());

		this.setHasOptionsMenu(true);
		ActionBar actionBar = this.getSherlockActivity().getSupportActionBar();
		// The home button is disabled here and enabled again only just before the fragment pops
		// itself after a course is added.
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setTitle(this.getString(R.string.view_addmanually_searchHint));
		actionBar.setHomeButtonEnabled(false);

		return this.currentView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Built with the action bar's themed context and set not iconified, then expanded below,
		// so the search field is open as soon as the menu appears.
		this.searchView = new SearchView(this.getSherlockActivity().getSupportActionBar().getThemedContext());
		this.searchView.setQueryHint(this.getString(R.string.view_addmanually_searchHint));
		this.searchView.setIconified(false);
		this.searchView.setOnQueryTextListener(this);

		MenuItem searchItem = menu.add("Search");
		searchItem.setIcon(R.drawable.abs__ic_search);
		searchItem.setActionView(this.searchView);
		searchItem
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
		searchItem.expandActionView();

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the default handling; a search starts only on submit.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		int buttonId = this.toggleGroup.getCheckedRadioButtonId();
		// The institution is the tag of the checked radio button, so each button in the layout has
		// to carry one.
		String institution = (String) this.currentView.findViewById(buttonId).getTag();
		// When not logged in, no request is sent, yet focus is still cleared and true returned, so
		// the submit counts as handled.
		if (this.currentUser.isLoggedIn()) {
			CourseSearchRequestExecutor searchRequest = new CourseSearchRequestExecutor(this, institution, query);
			// This token must match the one tested in dataReadyCallback, or results land in the
			// unhandled branch.
			searchRequest.registerDataReadyCallback("CourseSearchAction", this);
			searchRequest.execute();
		}
		this.searchView.clearFocus();
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void dataReadyCallback(String token, Object data) {
		if (token.equals("CourseSearchAction")) {
			// Null data leaves the earlier result list on screen.
			if (data != null) {
				try {
					// The cast only checks that data is an ArrayList; element types are not
					// checked here, so a wrong element type would fail later, where items are
					// read.
					ArrayList<CourseInformation> courses = (ArrayList<CourseInformation>) data;
					for (CourseInformation information : courses) {
						// nothing is done with the single results here
					}
					this.setSearchResultList(courses);
				}
				catch (ClassCastException e) {
					LOGE(TAG, "Cast error.", e);
				}
			}
		}
		else {
			LOGE(TAG, "Unhandled data ready callback token: " + token);
		}

	}

	@Override
	protected void onUIUpdateRequest() {
		// in this fragment- we're pulling the results from a user requested
		// action only
	}

	@Override
	protected void onLogin() {
	}

	@Override
	protected void onLogout() {
	}

	private AdapterView.OnItemClickListener onCourseClick() {
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					CourseInformation c = (CourseInformation) parent.getItemAtPosition(position);
					// fetch the course settings, if the course exists already,
					// do NOT add it again
					CourseSettings courseSettings = ScheduleSettingsDataStore.getInstance().getCourseSettings();
					ScheduleSettingsData scheduleSettings = ScheduleSettingsDataStore.getInstance()
							.getScheduleSettings();
					// When the store has no settings yet, fresh objects are used so the duplicate
					// check and the add still work.
					if (courseSettings == null) {
						courseSettings = new CourseSettings(AddCourseManuallyFragment.this.getActivity());
					}
					if (scheduleSettings == null) {
						scheduleSettings = new ScheduleSettingsData();
					}
					// A course counts as new only if neither the per-course settings nor the
					// schedule settings already know it.
					if ((courseSettings.getSingleCourseSettings(c) == null)
							&& ((scheduleSettings == null) || (!scheduleSettings.courseExists(c)))) {
						// course didn't exist, we're all good here
						courseSettings.addSingleCourseSettings(c, "Add", "", "");
						ScheduleSettingsDataStore.getInstance().setCourseSettings(courseSettings);
						// Both flags are set so the schedule and its settings get a forced update,
						// the settings from the network, and the broadcast then announces the
						// change.
						PrefsHelper.setScheduleForceUpdate(AddCourseManuallyFragment.this.getActivity(), true);
						PrefsHelper.setScheduleSettingsForceUpdateFromNetwork(
								AddCourseManuallyFragment.this.getActivity(), true);
						IntentMessagingHelper.sendScheduleUpdateAction(AddCourseManuallyFragment.this.getActivity());
						FragmentManager fm = AddCourseManuallyFragment.this.getFragmentManager();
						// Enables the home button disabled in onCreateView before leaving this
						// fragment.
						AddCourseManuallyFragment.this.getSherlockActivity().getSupportActionBar()
								.setHomeButtonEnabled(true);
						fm.popBackStackImmediate();
					}
					else {
						Toast.makeText(AddCourseManuallyFragment.this.getActivity(),
								AddCourseManuallyFragment.this.getString(R.string.view_addmanually_courseExists),
								Toast.LENGTH_LONG).show();
					}
				}
				catch (Exception e) {
					// don't let a failure here crash the app
					Toast.makeText(AddCourseManuallyFragment.this.getActivity(), "Error adding course to schedule, sorry",
							Toast.LENGTH_LONG).show();
					LOGE(TAG, e);
				}
			}
		};
	}

	private void setSearchResultList(ArrayList<CourseInformation> courses) {
		ListView list = (ListView) this.currentView.findViewById(R.id.coursesListView);
		if (list != null) {
			// Each result replaces the earlier adapter, and the click listener is attached again.
			this.adapter = new SearchCourseListAdapter(this.getActivity(), courses);
			list.setAdapter(this.adapter);
			list.setOnItemClickListener(this.onCourseClick());
		}
	}
}
