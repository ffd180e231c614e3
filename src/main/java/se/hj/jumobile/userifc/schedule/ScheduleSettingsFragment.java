package se.hj.jumobile.userifc.schedule;

import static se.hj.jumobile.util.LogUtils.LOGE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import se.hj.jumobile.R;
import se.hj.jumobile.common.BaseFragment;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.io.model.data.CourseInformation;
import se.hj.jumobile.io.model.data.CourseSettingsData;
import se.hj.jumobile.io.model.data.ScheduleSettingsData;
import se.hj.jumobile.io.model.data.UserData;
import se.hj.jumobile.io.model.handler.ScheduleSettingsDataStore;
import se.hj.jumobile.io.unbuffered.DataReadyListener;
import se.hj.jumobile.io.unbuffered.ScheduleSettingsRequestExecutor;
import se.hj.jumobile.util.LogUtils;
import se.hj.jumobile.util.PrefsHelper;

/**
 * Fragment that show the current schedule settings, such as how they have been added and which
 * group they are in.
 * Now you can add a course manually or edit the current.
 */
public class ScheduleSettingsFragment extends BaseFragment implements DataReadyListener {

	private final static String TAG = LogUtils.makeLogTag(ScheduleSettingsFragment.class);

	private UserData currentUser;

	public ScheduleSettingsFragment() { }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		currentView = inflater.inflate(R.layout.fragment_settings, container, false);

		setHasOptionsMenu(true);

		currentUser = PrefsHelper.getCurrentUser(getActivity());
		PrefsHelper.setScheduleSettingsOpenedOnMessage(getActivity(), true);
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setTitle(getString(R.string.view_settings_title));
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(false);

		// The add-course button only gets a listener for a logged-in user; otherwise tapping it
		// does nothing.
		if (currentUser.isLoggedIn()) {
			Button addManuallyButton = (Button) currentView.findViewById(R.id.settings_manually_addButton);
			addManuallyButton.setOnClickListener(addCourseOnClick());
		}

		return currentView;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (currentUser.isLoggedIn()) {
			// A pending network refresh takes priority over a view refresh. The flag is cleared
			// before the download starts, so the next resume does not download again. The
			// refreshed view is drawn later, from dataReadyCallback.
			if (PrefsHelper.getScheduleSettingsForceUpdateFromNetwork(getActivity())) {
				PrefsHelper.setScheduleSettingsForceUpdateFromNetwork(getActivity(), false);
				downloadSettings();
			} else {
				// Both branches clear the view flag and redraw from the stored settings. Every
				// resume without a pending download therefore rebuilds the course lists.
				if (PrefsHelper.getScheduleSettingsForceUpdateView(getActivity())) {
					PrefsHelper.setScheduleSettingsForceUpdateView(getActivity(), false);
					updateView();
				} else {
					PrefsHelper.setScheduleSettingsForceUpdateView(getActivity(), false);
					updateView();
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_settings, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.menu_settings_done) {
			closeScheduleSettings();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void dataReadyCallback(String token, Object data) {
		/**
		 * Callback for ScheduleSettingsRequestExecutor.
		 * This method is called when the settings is downloaded.
		 */

		if (token.equals("DownloadSettings")) {
			// Only the "DownloadSettings" token registered in downloadSettings is handled. Null
			// data and data of the wrong type leave the store and the view unchanged.
			if (data != null) {
				try {
					ScheduleSettingsData settings = (ScheduleSettingsData)data;
					settingsDownloaded(settings);
				} catch (ClassCastException e) {
					LOGE(TAG, "Cast error.", e);
				}
			}
		} else {
			LOGE(TAG, "Unhandled data ready callback token: " + token);
		}
	}

	/**
	 * Closing the view
	 */
	private void closeScheduleSettings() {
		Activity activity = getActivity();
		// The activity's own launch intent is handed back as the RESULT_OK result.
		Intent intent = activity.getIntent();
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}

	private View.OnClickListener addCourseOnClick() {
		/**
		 * Returns a onclick listener that replaces the fragment content with the
		 * AddCourseManuallyFragment
		 */
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateTo(new AddCourseManuallyFragment(), true, getString(R.string.fragment_tag_addCourseManually));
			}
		};
	}

	private View.OnClickListener courseOnClick() {
		/**
		 * Returns a onclick listener that replaces the fragment content with the CourseSettingsFragment
		 */
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment nextFragment = new CourseSettingsFragment();
				Bundle args = new Bundle();
				// Relies on getCourseView having tagged the row with the course id.
				args.putString("CourseID", v.getTag().toString());
				nextFragment.setArguments(args);

				navigateTo(nextFragment, true, getString(R.string.fragment_tag_courseSettnigs));
			}
		};
	}

	private void downloadSettings() {
		/**
		 * Downloads the settings in background and calls dataReadyCallback(..) when finished
		 */

		if (currentUser != null && currentUser.isLoggedIn()) {
			// The request is built from the stored course settings string. Its result comes back
			// to dataReadyCallback under the same "DownloadSettings" token.
			ScheduleSettingsRequestExecutor settingsRequest = new ScheduleSettingsRequestExecutor(this, ScheduleSettingsDataStore.getInstance().getCourseSettings().getSettingsString());
			settingsRequest.registerDataReadyCallback("DownloadSettings", this);
			settingsRequest.execute();
		}
	}

	@SuppressWarnings("deprecation")
	private void fillManuallyAddedCourses() {
		/**
		 * Add all manually added courses to the view
		 */

		ArrayList<CourseInformation> courses = ScheduleSettingsDataStore.getInstance().getScheduleSettings().getCourses(getString(R.string.boolean_yes));
		LinearLayout layout = (LinearLayout)currentView.findViewById(R.id.settings_manuallycourses_layout);

		// Removes all views in the linear layout
		layout.removeAllViews();

		if (courses.size() == 0) {
			// If no manually added courses, remove the linearLayout
			layout.setVisibility(View.GONE);
		} else {
			layout.setVisibility(View.VISIBLE);
			for (int i = 0; i < courses.size(); i++) {
				CourseInformation c = courses.get(i);

				if (c != null) {
					View courseView = getCourseView(c);
					layout.addView(courseView);

					if (i+1 != courses.size()) {
						// Adding lines between the views except on the last one
						View spacer = Helper.getSpacer(getActivity());
						if (spacer != null)
							layout.addView(spacer);
					}
				}
			}
		}
	}

	private void fillStandardCourses() {
		setViewVisible();
		setTitleText(ScheduleSettingsDataStore.getInstance().getScheduleSettings().getCurrentSemester(getString(R.string.view_settings_spring), getString(R.string.view_settings_fall)));

		// Standard courses match the "no" string resource. With none, the list is emptied and the
		// no-result layout is shown instead; with some, that layout is hidden.
		ArrayList<CourseInformation> standardCourses = ScheduleSettingsDataStore.getInstance().getScheduleSettings().getCourses(getString(R.string.boolean_no));
		LinearLayout standardCoursesLayout = (LinearLayout) currentView.findViewById(R.id.settings_standardcourses_layout);
		standardCoursesLayout.removeAllViews();
		if (standardCourses.size() > 0) {
			currentView.findViewById(R.id.noResult_layout).setVisibility(View.GONE);

			for (int i = 0; i < standardCourses.size(); i++) {
				CourseInformation c = standardCourses.get(i);

				if (c != null) {
					View courseView = getCourseView(c);
					standardCoursesLayout.addView(courseView);

					if (i+1 != standardCourses.size()) {
						// Adding lines between the views except on the last one
						View spacer = Helper.getSpacer(getActivity());
						if (spacer != null)
							standardCoursesLayout.addView(spacer);
					}
				}
			}
		} else {
			setNoResultMessage();
		}
	}

	private View getCourseView(CourseInformation c) {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_course, null);
		// The tag is the course id read by courseOnClick when the row is tapped.
		v.setTag(c.id);

		// setting the course name
		((TextView)v.findViewById(R.id.course_item_name)).setText(c.name.toString());

		// setting the kronox code (if selected group exists and it isn't the same as Ladok)
		setKronoxText(c, v);

		// Adding on click on the onClickListener and adding next icon if adding groups available
		if (c.group.length() > 0 || c.multiKronoxCode.length() > 0 || c.manuallyAdded.equalsIgnoreCase("yes")) {
			// Setting the next icon to visible and adding a listener
			v.findViewById(R.id.courseListItemNextIcon).setVisibility(View.VISIBLE);
			v.setClickable(true);
			v.setOnClickListener(courseOnClick());

			if (c.group.length() > 0) {
				// Adding groups to the course
				setGroups(c, v);
			}
		}

		return v;
	}

	private boolean isSelectedGroup(String group, CourseSettingsData courseSettingsObject) {
		// With no stored settings for the course, every group counts as selected.
		boolean isSelected = true;

		if (courseSettingsObject != null) {
			// Example: groupSelected "A,B" selects A and B but not C. "noselect" as the first
			// entry selects nothing. An empty string splits to one empty entry, which selects
			// every group.
			String[] selectedGroups = courseSettingsObject.groupSelected.split(",");
			if (selectedGroups[0].equalsIgnoreCase("noselect")) {
				isSelected = false;
			} else if (!Helper.contains(selectedGroups, group) && !selectedGroups[0].equals("")) {
				isSelected = false;
			}
		}

		return isSelected;
	}

	private void setEmployeeView() {
		View v = currentView.findViewById(R.id.employee_layout);

		if (v != null) {
			// Setting main layout as visible
			v.setVisibility(View.VISIBLE);

			// Setting the signature sign
			TextView signatureText = (TextView)v.findViewById(R.id.employee_sign);
			if (signatureText != null) {
				signatureText.setText(currentUser.userId);
			}
		}
	}

	private void setGroups(CourseInformation c, View v) {
		/**
		 * Parses the group courses and adds each group to the TextView list
		 */
		String[] groups = c.group.split(",");

		LinearLayout layout = (LinearLayout) v.findViewById(R.id.course_item_group_layout);
		layout.setVisibility(View.VISIBLE);
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		for (String group : groups) {
			TextView groupTextView = (TextView) inflater.inflate(R.layout.text_view_group, layout, false);
			groupTextView.setText(group);

			// Selected groups are drawn as white text on a blue rounded background; the rest keep
			// the layout's default style.
			if (isSelectedGroup(group, ScheduleSettingsDataStore.getInstance().getCourseSettings().getSingleCourseSettings(c))) {
				groupTextView.setTextColor(getResources().getColor(R.color.White));
				setTextViewBackground(groupTextView);
			}

			layout.addView(groupTextView);
		}
		layout.invalidate();
	}

	private void setKronoxText(CourseInformation c, View v) {
		TextView kronox = (TextView) v.findViewById(R.id.course_item_kronoxCode);
		CourseSettingsData courseSettings = ScheduleSettingsDataStore.getInstance().getCourseSettings().getSingleCourseSettings(c);

		String text;
		String selectedKronoxCode;
		if (courseSettings != null)
			selectedKronoxCode = courseSettings.multiKronoxCodeSelected;
		else
			selectedKronoxCode = "";

		// Checking if RegType is P (Program) OR RegType is I (internship) AND multiKronoxCode exists AND no multi course is selected
		if ((c.regType.equalsIgnoreCase("p") || c.regType.equalsIgnoreCase("i"))&& c.multiKronoxCode.length() != 0 && selectedKronoxCode.length() == 0) {
			text = getString(R.string.view_settings_selectPrograme);

		} else if (c.multiKronoxCode.length() != 0 && selectedKronoxCode.length() == 0) {
			// Checking for multiKronoxCode
			text = getString(R.string.view_settings_selectCourse);

		} else if (selectedKronoxCode.length() > 0) {
			// Checking for selected multi course code
			text = selectedKronoxCode;

		} else {
			// Setting to default Ladok code
			text = c.kronoxCode.toString();
		}

		// Only a prompt matches neither the default nor the chosen code, so only prompts get the
		// yellow background.
		if (!text.equals(c.kronoxCode.toString()) && !text.equals(selectedKronoxCode.toString())) {
			kronox.setBackgroundColor(getResources().getColor(R.color.Yellow));
		}

		kronox.setText(text);
	}

	private void setNoResultMessage() {
		View view = currentView.findViewById(R.id.noResult_layout);

		if (view != null) {
			// Setting the no result layout to visible
			view.setVisibility(View.VISIBLE);

			// The explanatory sub text is shown only to users of type "student".
			if (currentUser.userType.equalsIgnoreCase("student")) {
				// Setting the sub text for the result (only for student)
				View text = view.findViewById(R.id.noResult_text);

				if (text != null) {
					text.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void setTextViewBackground(TextView textView) {
		// setBackground exists from API 16; older versions need the deprecated
		// setBackgroundDrawable.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_rounded_corners));
		else
			textView.setBackground(getResources().getDrawable(R.drawable.blue_rounded_corners));
	}

	private void settingsDownloaded(ScheduleSettingsData settings) {
		/**
		 * Sets the ScheduleSettings object in the store and update the view.
		 */
		ScheduleSettingsDataStore.getInstance().setScheduleSettings(settings);
		updateView();
	}

	private void setTitleText(String text) {
		/**
		 * Sets the title of the view
		 */

		TextView t = (TextView)currentView.findViewById(R.id.settings_fragment_title);
		t.setText(text);
	}

	private void setViewVisible() {
		currentView.findViewById(R.id.settings_fragment_linearLayout).setVisibility(View.VISIBLE);
	}

	private void updateView() {
		/**
		 * Empties the exiting list and fills it with newly added courses and standard courses
		 * This methods calls the two methods fillStandardCourses() and fillManuallyAddedCourses()
		 * to keep the view updated.
		 */

		if (currentUser != null && currentUser.isLoggedIn()) {
			// Adding all standard courses and manually added courses, in that order
			fillStandardCourses();
			// Runs after fillStandardCourses so the manually added section reflects the same
			// stored settings.
			fillManuallyAddedCourses();

			// Only "staff" users get the employee section, which shows their user id as signature.
			if (currentUser.userType.equalsIgnoreCase("staff")) {
				// Adding employee specific text at bottom of view
				setEmployeeView();
			}
		}
	}

	protected void navigateTo(Fragment fragment, boolean addToBackStack, String tag) {
		try {
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

			// The back stack entry has no name, so Back returns to this fragment.
			if(addToBackStack) { transaction.addToBackStack(null); }
			transaction.replace(R.id.settings_content, fragment, tag).commit();
		} catch (IllegalStateException e) {
			// commit throws IllegalStateException once the activity state is saved. The retry
			// builds a fresh transaction and uses commitAllowingStateLoss, which can lose the
			// change if the activity is later restored.
			try {
				FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

				if(addToBackStack) { transaction.addToBackStack(null); }
				transaction.replace(R.id.settings_content, fragment, tag).commitAllowingStateLoss();
			} catch (Exception e2) {
				// Just log, don't try again
				LOGE(TAG, "Caught IllegalStateLoss but failed to commit fragment", e2);
			}
		}
	}

	@Override
	protected void onLogin() {
		// Nothing happens here
	}

	@Override
	protected void onLogout() {
		// Nothing happens here
	}

	@Override
	protected void onUIUpdateRequest() {
		// Nothing changes in this fragment
	}
}
