/*
 * Shows the settings screen for one schedule course, found by the "CourseID" argument, where the
 * user picks one of the course's comma-separated multiKronoxCode entries with radio buttons and
 * any subset of its comma-separated groups with check boxes. onCreateView loads the course from
 * ScheduleSettingsDataStore, reads the saved choices into checkedGroups and selectedCourse, and
 * builds only the sections the course has data for. Row listeners update those two fields as the
 * user taps. onDetach turns them into a CourseSettings entry, stores it and raises both
 * force-update preferences. The delete button removes the course and nulls the field so that
 * onDetach skips saving.
 */
package se.hj.jumobile.userifc.schedule;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import se.hj.jumobile.R;
import se.hj.jumobile.common.BaseFragment;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.io.model.data.CourseInformation;
import se.hj.jumobile.io.model.data.CourseSettings;
import se.hj.jumobile.io.model.data.CourseSettingsData;
import se.hj.jumobile.io.model.data.ScheduleSettingsData;
import se.hj.jumobile.io.model.handler.ScheduleSettingsDataStore;
import se.hj.jumobile.util.PrefsHelper;

public class CourseSettingsFragment extends BaseFragment {
    /**
     * Every radio button made by getCourseView, so that a click can uncheck all of them; the rows
     * are inflated separately, so this list is what keeps only one button checked.
     */
    private final ArrayList<RadioButton> courseRadioButtons = new ArrayList<RadioButton>();
    /**
     * Read by every fill, listener and save step; the delete listener sets it to null, which is
     * how onDetach knows there is nothing left to save.
     */
    private CourseInformation course;
    /**
     * Group names currently ticked, starting from getSelectedGroups and kept in step by
     * onGroupCheckedListener; onDetach compares its size with the course's group count.
     */
    private ArrayList<String> checkedGroups;
    /**
     * Chosen code string, or "" when none is chosen; getSelectedCourse never returns null, so the
     * equalsIgnoreCase call in getCourseView is always on a real string.
     */
    private String selectedCourse;
    /**
     * Set by the group check-box listener, cleared at the end of fillGroups, and passed to
     * setSingleCourseSettings only when an existing entry is updated.
     */
    protected boolean groupsChanged = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.fragment_course_settings, container, false);
        setHasOptionsMenu(true);

        // CourseID must hold a UUID string, because UUID.fromString throws
        // IllegalArgumentException on anything else, including an empty default.
        Bundle bundle = getArguments();

        // Setup course
        UUID id = UUID.fromString(getStringFromBundle(bundle, "CourseID", ""));
        course = ScheduleSettingsDataStore.getInstance().getScheduleSettings().getCourse(id);
        ((TextView) currentView.findViewById(R.id.course_settings_title)).setText(course.name);

        // Grab previously set settings
        checkedGroups = getSelectedGroups();
        // Both fields must be read before fillCourses and fillGroups run, because the row builders
        // pre-check their buttons from them.
        selectedCourse = getSelectedCourse();

        // Each section is shown and filled only when the course has data for it; with an empty
        // multiKronoxCode, selectedCourse keeps the saved value.
        if (course.multiKronoxCode.length() > 0) {
            currentView.findViewById(R.id.course_settings_kronoxTitle).setVisibility(View.VISIBLE);
            currentView.findViewById(R.id.course_settings_kronox_layout).setVisibility(View.VISIBLE);
            fillCourses();
        }

        if (course.group.length() > 0) {
            currentView.findViewById(R.id.course_settings_groupsTitle).setVisibility(View.VISIBLE);
            currentView.findViewById(R.id.course_settings_groups_layout).setVisibility(View.VISIBLE);
            fillGroups();
        }

        // Only manually added courses ("yes" in any letter case) can be deleted from this screen.
        if (course.manuallyAdded.equalsIgnoreCase("yes")) {
            Button deleteButton = (Button) currentView.findViewById(R.id.deleteCourseButton);
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(onDeleteListener());
        }

        return currentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // A deleted course has no settings to save
        if (course != null) {
            // Build common vars
            String selectedGroups;

            // An empty string stands for every group, because getSelectedGroups reads a saved ""
            // back as all of course.group. With group "A,B,C" and all three checked, "" is stored;
            // with none checked, "noselect".
            if (checkedGroups.size() == course.group.split(",").length) {
                selectedGroups = "";
            } else if (checkedGroups.size() == 0) {
                // A course with no groups still gives one element from "".split(","), so an empty
                // list fails the first test and reaches here; it stores "" rather than "noselect".
                selectedGroups = course.group.length() > 0 ? "noselect" : "";
            } else {
                // A strict subset is saved as a comma list, e.g. "A,C" for groups "A,B,C".
                selectedGroups = StringUtils.join(checkedGroups, ",");
            }

            String settingType;

            // Only "no" gives "Edit"; every other value, including "yes", gives "Add". The type is
            // used only when a new entry is added.
            if (course.manuallyAdded.equalsIgnoreCase("no")) {
                settingType = "Edit";
            } else {
                settingType = "Add";
            }

            // Start the saving process
            CourseSettings courseSettings = ScheduleSettingsDataStore.getInstance().getCourseSettings();
            if (courseSettings == null) {
                courseSettings = new CourseSettings(getActivity());
            }

            // Try to update, else add (last resort)
            if (courseSettings.getSingleCourseSettings(course) != null) {
                // groupsChanged is passed only on this update path; a newly added entry gets just
                // the groups and the code.
                courseSettings.setSingleCourseSettings(course, selectedGroups, selectedCourse, groupsChanged);
            } else {
                courseSettings.addSingleCourseSettings(course, settingType, selectedGroups, selectedCourse);
            }

            // The settings are stored before both flags are raised, so that views reloading on the
            // flags read the new choices.
            ScheduleSettingsDataStore.getInstance().setCourseSettings(courseSettings);
            PrefsHelper.setScheduleSettingsForceUpdateView(getActivity(), true);
            PrefsHelper.setScheduleForceUpdate(getActivity(), true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_course_settings, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_course_settings_save:
                try {
                    // Saving happens in onDetach once this fragment leaves the back stack, so
                    // closing the screen is all the save item has to do.
                    getActivity().getSupportFragmentManager().popBackStack();
                    return true;
                } catch (Exception e) {
                }
                // Falls through to the default handling if closing failed
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * One row per code with a spacer between rows and none after the last; for "X,Y" this gives
     * row, spacer, row. A null spacer from Helper is skipped.
     */
    private void fillCourses() {
        String[] courses = course.multiKronoxCode.split(",");
        LinearLayout layout = (LinearLayout) currentView.findViewById(R.id.course_settings_kronox_layout);

        for (int i = 0; i < courses.length; i++) {
            View courseView = getCourseView(courses[i]);
            layout.addView(courseView);

            if (i + 1 != courses.length) {
                View spacer = Helper.getSpacer(getActivity());

                if (spacer != null) {
                    layout.addView(spacer);
                }
            }
        }
    }

    private void fillGroups() {
        String[] groups = course.group.split(",");
        LinearLayout layout = (LinearLayout) currentView.findViewById(R.id.course_settings_groups_layout);

        for (int i = 0; i < groups.length; i++) {
            // split keeps empty entries between commas, e.g. "A,,B" yields "A", "", "B", so blank
            // names are skipped here.
            if (groups[i].equals("")) {
                continue;
            }

            View groupView = getGroupView(groups[i]);
            layout.addView(groupView);

            if (i + 1 != groups.length) {
                View spacer = Helper.getSpacer(getActivity());

                if (spacer != null) {
                    layout.addView(spacer);
                }
            }
        }

        // Building the rows is not a user change, so the flag starts false for each newly built
        // view.
        groupsChanged = false;
    }

    private View getCourseView(String kronoxCode) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_coursesettings_course, null);

        ((TextView) v.findViewById(R.id.course_name)).setText(kronoxCode.toString());
        v.setOnClickListener(onCourseViewClickListener());

        RadioButton radioButton = (RadioButton) v.findViewById(R.id.course_radiobutton);
        // The tag carries the code, which the click listener copies into selectedCourse.
        radioButton.setTag(kronoxCode);

        if (selectedCourse.equalsIgnoreCase(kronoxCode)) {
            radioButton.setChecked(true);
        }

        // A click listener, not a checked-change one, so pre-checking above does not change
        // selectedCourse; only taps and the row's performClick do.
        radioButton.setOnClickListener(onCourseClickListener());
        courseRadioButtons.add(radioButton);

        return v;
    }

    private View getGroupView(String group) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_course_group, null);

        ((TextView) v.findViewById(R.id.group_name)).setText(group.toString());
        v.setOnClickListener(onGroupViewListener());

        CheckBox b = (CheckBox) v.findViewById(R.id.group_selected_checkbox);
        b.setTag(group);

        // The box is checked before its listener is attached, so pre-selecting a saved group
        // neither adds a duplicate nor sets groupsChanged.
        if (checkedGroups.contains(group)) {
            b.setChecked(true);
        }

        b.setOnCheckedChangeListener(onGroupCheckedListener());

        return v;
    }

    private String getSelectedCourse() {
        CourseSettingsData settingsObject = ScheduleSettingsDataStore.getInstance().getCourseSettings().getSingleCourseSettings(course);

        if (settingsObject != null && settingsObject.multiKronoxCodeSelected != null) {
            return settingsObject.multiKronoxCodeSelected;
        } else {
            return "";
        }
    }

    private ArrayList<String> getSelectedGroups() {
        ArrayList<String> selectedGroups = new ArrayList<String>();
        CourseSettingsData settingsObject = ScheduleSettingsDataStore.getInstance().getCourseSettings().getSingleCourseSettings(course);
        String[] groups;

        // Saved "" or no saved entry means every group of the course; "noselect" means none; any
        // other value is the saved list. For group "A,B", a saved "" gives [A, B] and "noselect"
        // gives [].
        if (settingsObject != null && !settingsObject.groupSelected.equals("")) {
            if (settingsObject.groupSelected.equalsIgnoreCase("noselect") || TextUtils.isEmpty(settingsObject.groupSelected)) {
                groups = new String[0];
            } else {
                groups = settingsObject.groupSelected.split(",");
            }
        } else {
            groups = course.group.split(",");
        }

        for (String group : groups) {
            // Drops empty pieces and any stray "noselect" so the list holds only real group names.
            if (group.length() > 0 && !group.equalsIgnoreCase("noselect")) {
                selectedGroups.add(group);
            }
        }

        return selectedGroups;
    }

    private View.OnClickListener onCourseClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unchecks every known button first, then checks the tapped one, so exactly one
                // stays selected.
                for (RadioButton button : courseRadioButtons) {
                    button.setChecked(false);
                }

                ((RadioButton) v).setChecked(true);
                selectedCourse = (String) v.getTag();
            }
        };
    }

    private View.OnClickListener onCourseViewClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton r = (RadioButton) v.findViewById(R.id.course_radiobutton);
                // A tap anywhere on the row is forwarded to its radio button, so the same
                // selection logic runs.
                r.performClick();
            }
        };
    }

    private View.OnClickListener onDeleteListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The course is removed from the schedule settings and its own course settings,
                // and each object is written back to the store.
                ScheduleSettingsData settings = ScheduleSettingsDataStore.getInstance().getScheduleSettings();
                settings.removeCourse(course);
                ScheduleSettingsDataStore.getInstance().setScheduleSettings(settings);

                //  Delete the course settings if one is attached
                CourseSettings courseSettings = ScheduleSettingsDataStore.getInstance().getCourseSettings();
                courseSettings.deleteSingleCourseSettings(course);
                ScheduleSettingsDataStore.getInstance().setCourseSettings(courseSettings);

                // Setting course to null makes the onDetach that follows the pop below skip
                // writing settings for the deleted course.
                course = null;

                PrefsHelper.setScheduleSettingsForceUpdateView(getActivity(), true);
                PrefsHelper.setScheduleForceUpdate(getActivity(), true);

                // Pops right away rather than queueing, so the screen closes within this click.
                getFragmentManager().popBackStackImmediate();
            }
        };
    }

    private CompoundButton.OnCheckedChangeListener onGroupCheckedListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String groupTag = (String) buttonView.getTag();

                if (isChecked) {
                    // The containment check keeps each group at most once; remove drops its single
                    // entry.
                    if (!checkedGroups.contains(groupTag)) {
                        checkedGroups.add(groupTag);
                    }
                } else {
                    checkedGroups.remove(groupTag);
                }

                groupsChanged = true;
            }
        };
    }

    private View.OnClickListener onGroupViewListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox b = (CheckBox) v.findViewById(R.id.group_selected_checkbox);
                b.performClick();
            }
        };
    }

    /**
     * BaseFragment's login, logout and update hooks do nothing on this screen.
     */
    @Override
    protected void onLogin() {

    }

    @Override
    protected void onLogout() {

    }

    @Override
    protected void onUIUpdateRequest() {

    }
}
