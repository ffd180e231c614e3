/*
 * Shows the logged-in user's course registrations in a list and opens a details view for a tapped
 * course. onCreateView creates a RegistrationsDataHandler with this fragment as its result
 * callback. onResume, onTabSelected, the refresh menu item, a courses-update broadcast and a
 * confirmed login all ask that handler for registrations, passing whether the list already holds
 * data. Results arrive in onRegistrationsAvailable, which fills the list with a
 * RegistrationsListAdapter, shows the empty layout, or launches login confirmation. A tapped
 * course is flattened into a Bundle of indexed keys and shown as a RegistrationDetailsFragment on
 * the child back stack.
 */
package se.hj.jumobile.userifc.courses;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import se.hj.jumobile.Config;
import se.hj.jumobile.FragmentInterface;
import se.hj.jumobile.R;
import se.hj.jumobile.common.BaseFragment;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.io.model.data.ExaminationData;
import se.hj.jumobile.io.model.data.RegisteredCourseData;
import se.hj.jumobile.io.model.data.RegistrationsCollection;
import se.hj.jumobile.io.model.data.ScannedExamData;
import se.hj.jumobile.io.model.data.UserData;
import se.hj.jumobile.io.model.handler.RegistrationsDataHandler;
import se.hj.jumobile.userifc.account.ConfirmLoginActivity;
import se.hj.jumobile.util.IntentMessagingHelper;
import se.hj.jumobile.util.LogUtils;
import se.hj.jumobile.util.PrefsHelper;

public class RegistrationsFragment extends BaseFragment implements
		FragmentInterface, RegistrationsDataHandler.ResultCallback {

	/**
	 * Also serves as the fragment tag and back-stack name of the details fragment, which the item
	 * click listener uses to detect an open details view.
	 */
	private static final String TAG = LogUtils.makeLogTag(RegistrationsFragment.class);

	private BroadcastReceiver coursesActionUpdateReceiver;
	/**
	 * Stays null until onCreateView, which is why downloadAndRefreshStudyResults checks it before
	 * use.
	 */
	private RegistrationsDataHandler registrationDataHandler = null;
	/**
	 * Re-read from preferences on resume, tab selection and broadcasts, so the menu and the
	 * loading decisions follow the latest login state.
	 */
	private UserData currentUser;
	/**
	 * Set in onViewCreated; onTabSelected treats null as "view not built yet" and does nothing,
	 * while onLogout assumes it is set.
	 */
	private ListView listView;

	private static final int currentTabIndex = Config.TAB_COURSES;
	
	/**
	 * These constants only name boolean and int arguments; passing !VALID_DATA_EXISTS_IN_VIEW
	 * tells the handler the list holds nothing usable.
	 */
	private static final boolean DISPLAY_WAIT_OVERLAY = true;
	private static final boolean DISPLAY_ERROR_OVERLAY = true;
	private static final boolean VALID_DATA_EXISTS_IN_VIEW = true;
	private static final boolean SHOW_OPTIONS_MENU = true;
	private static final int OPTIONS_MENU_ID = 0; 
	
	/**
	 * Static, so its value is shared by every instance of this fragment; onCreateOptionsMenu
	 * inflates the menu only while it is true.
	 */
	public static boolean showOptionsMenu = true;
	private static final int BACK_STACK_EMPTY_COUNT = 0;
	private static final int LIST_VIEW_EMPTY_COUNT = 0;
	
	/**
	 * Each examination field is stored under its prefix plus the zero-based examination index,
	 * e.g. the first examination's name goes under "ExaminationName_0" and the second's under
	 * "ExaminationName_1".
	 */
	private static final String PREFIX_EXAMINATION_NAME = "ExaminationName_";
	private static final String PREFIX_EXAMINATION_CREDITS = "ExaminationCredits_";
	private static final String PREFIX_EXAMINATION_GRADE = "ExaminationGrade_";
	private static final String PREFIX_EXAMINATION_DATE = "ExaminationGradeDate_";
	private static final String PREFIX_EXAMINATION_GRADE_DIST_CODE = "ExaminationGradeDistributionCode_";
	private static final String PREFIX_EXAMINATION_IS_EXAM = "ExaminationIsExam_";
	private static final String PREFIX_EXAMINATION_EXAM_CLOSE_DATE = "ExaminationExamCloseDate_";
	private static final String PREFIX_EXAMINATION_EXAM_DATE_NAME = "ExaminationExamDateName_";
	private static final String PREFIX_EXAMINATION_EXAM_LPW_URL = "ExaminationExamLpwUrl_";
	private static final String PREFIX_EXAMINATION_EXAM_TIME_ID = "ExaminationExamTimeId_";
	private static final String PREFIX_EXAMINATION_EXAM_OPEN = "ExaminationExamOpen_";
	private static final String PREFIX_EXAMINATION_EXAM_OPEN_DATE = "ExaminationExamOpenDate_";
	private static final String PREFIX_EXAMINATION_EXAM_REGISTERED = "ExaminationExamRegistered_";
	private static final String PREFIX_EXAMINATION_EXAM_ROOM = "ExaminationExamRoom_";
	private static final String PREFIX_EXAMINATION_EXAM_TEXT = "ExaminationExamText_";
	private static final String PREFIX_EXAMINATION_EXAM_TIME_NAME = "ExaminationExamTimeName_";
	
	/**
	 * Scanned exams use the same prefix-plus-index scheme, with their own count stored under
	 * "ScannedExamCount".
	 */
	private static final String PREFIX_SCANNEDEXAM_ID = "ScannedExamId_";
	private static final String PREFIX_SCANNEDEXAM_DATE = "ScannedExamDate_";
	private static final String PREFIX_SCANNEDEXAM_NAME = "ScannedExamName_";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		currentView = inflater.inflate(R.layout.fragment_registrations,
				container, false);
		// Read here as well as in onResume, because onCreateOptionsMenu calls isLoggedIn on it and
		// may run before onResume.
		currentUser = PrefsHelper.getCurrentUser(getActivity());
		setHasOptionsMenu(true);
		// This fragment is passed for both of the first two arguments; because it implements
		// ResultCallback, results come back in onRegistrationsAvailable.
		registrationDataHandler = new RegistrationsDataHandler(this, this,
				DISPLAY_WAIT_OVERLAY, DISPLAY_ERROR_OVERLAY);

		return currentView;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) currentView
				.findViewById(R.id.studyResultsListView);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater) {
		try {
			// Clearing first keeps items from an earlier inflation from piling up; any exception
			// here, such as a null user, is logged instead of thrown.
			menu.clear();
			if (currentUser.isLoggedIn() && showOptionsMenu) {
				inflater.inflate(R.menu.menu_study_results, menu);
				super.onCreateOptionsMenu(menu, inflater);
			}
		} catch (Exception ex) {
			LogUtils.LOGE(TAG, ex);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so broadcasts are received only between resume
		// and pause.
		registerCoursesUpdateAction();
		currentUser = PrefsHelper.getCurrentUser(getActivity());
		if (currentUser != null && currentUser.isLoggedIn()) {
			ListView registrationsListView = (ListView) currentView
					.findViewById(R.id.studyResultsListView);
			// An empty list also makes the activity show this tab's options menu and requests a
			// load with no valid data; a filled list is refreshed with the flag set to true.
			if (registrationsListView.getCount() == LIST_VIEW_EMPTY_COUNT) {
				Helper.getActivityInterface(this).showOptionsMenu(
						currentTabIndex, OPTIONS_MENU_ID, SHOW_OPTIONS_MENU);
				downloadAndRefreshStudyResults(!VALID_DATA_EXISTS_IN_VIEW);
			} else {
				downloadAndRefreshStudyResults(VALID_DATA_EXISTS_IN_VIEW);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		IntentMessagingHelper.unregisterCoursesUpdateActionCallback(getActivity(), coursesActionUpdateReceiver);
	}

	private void registerCoursesUpdateAction() {
		// The receiver is created once and reused, so onPause unregisters the same instance that
		// onResume registered. A broadcast reloads the list, forced by the flag set by its sender.
		if (coursesActionUpdateReceiver == null) {
			coursesActionUpdateReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					currentUser = PrefsHelper.getCurrentUser(getActivity());
					if (currentUser.isLoggedIn()) {
						downloadAndRefreshStudyResults(!VALID_DATA_EXISTS_IN_VIEW);
					}
				}
			};
		}
		IntentMessagingHelper.registerCoursesUpdateActionCallback(getActivity(), coursesActionUpdateReceiver);
	}

	@Override
	public void onTabSelected() {
		FragmentActivity ctx = getActivity();
		// Work is done only when the fragment is attached, not being removed and its view has been
		// built.
		if (ctx != null && !isDetached() && !isRemoving() && listView!=null) {
			ListView registrationsListView = (ListView) currentView
					.findViewById(R.id.studyResultsListView);
			currentUser = PrefsHelper.getCurrentUser(ctx);
			// A logged-out user only has the list hidden; no request is made.
			if (!currentUser.isLoggedIn()) {
				registrationsListView.setVisibility(View.GONE);
			} else if (registrationsListView.getCount() == LIST_VIEW_EMPTY_COUNT) {
				FragmentManager fragmentManager = getChildFragmentManager();
				// Hidden until onRegistrationsAvailable makes it visible again with data.
				registrationsListView.setVisibility(View.GONE);
				// popBackStackImmediate runs synchronously, so the count drops on every pass and
				// the loop ends with any open details view closed and the list shown.
				while (fragmentManager.getBackStackEntryCount() > BACK_STACK_EMPTY_COUNT)
					fragmentManager.popBackStackImmediate();
				Helper.getActivityInterface(this).showOptionsMenu(
						currentTabIndex, OPTIONS_MENU_ID, SHOW_OPTIONS_MENU);
				downloadAndRefreshStudyResults(!VALID_DATA_EXISTS_IN_VIEW);
			} else {
				downloadAndRefreshStudyResults(VALID_DATA_EXISTS_IN_VIEW);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menu_ladok_about) {
			// Request code 1 is not handled in onActivityResult, so the about screen's result is
			// ignored.
			startActivityForResult(new Intent(getActivity(),
					LadokAboutActivity.class), 1);
		} else if (id == R.id.menu_ladok_refresh) {
			// A manual refresh asks for a reload as if the list held no valid data.
			downloadAndRefreshStudyResults(!VALID_DATA_EXISTS_IN_VIEW);
		}

		return super.onOptionsItemSelected(item);
	}

	private void downloadAndRefreshStudyResults(boolean validDataExistsInView) {
		if (registrationDataHandler != null) {
			registrationDataHandler
					.retrieveCourseRegistrations(validDataExistsInView);
		}
	}

	@Override
	protected void onLogin() {
		// No action required
	}

	@Override
	protected void onUIUpdateRequest() {
		// No action required
	}

	@Override
	protected void onLogout() {
		// The adapter clears the list it was given, which is the registrations.courses list from
		// the last result, then the adapter is detached and the empty layout shown.
		RegistrationsListAdapter adapter = ((RegistrationsListAdapter) listView
				.getAdapter());
		if (adapter != null) {
			adapter.clearList();
			adapter.notifyDataSetInvalidated();
		}

		listView.setAdapter(null);
		listView.setVisibility(View.GONE);
		currentView.findViewById(R.id.noStudyResultLayout).setVisibility(
				View.VISIBLE);

		cleanUpBackstack();
	}

	/**
	 * Each call builds a new listener; onRegistrationsAvailable installs one with every non-empty
	 * result.
	 */
	private AdapterView.OnItemClickListener OnStudyResultItemClick() {
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// Skips the tap while a details fragment is already present, so repeated taps do
				// not stack several details views.
				if (getChildFragmentManager().findFragmentByTag(TAG) == null) {
					Object item = adapter.getItemAtPosition(position);
					if (item instanceof RegisteredCourseData) {
						RegisteredCourseData course = (RegisteredCourseData) item;
						RegistrationDetailsFragment frag = new RegistrationDetailsFragment();
						Bundle bundle = new Bundle();
						bundle.putString("Grade", course.grade);
						bundle.putString("Name", course.name);
						bundle.putString("Program", course.program);
						bundle.putString("Semester", course.semester);
						bundle.putString("GradeDate", course.gradeDate);
						bundle.putString("Credits", course.credits);
						bundle.putString("GradeDistributionCode",
								course.gradeDistributionCode);

						// The count tells the reader how many indexed entries exist; a course with
						// two examinations gets "ExaminationCount" 2 and keys ending in _0 and _1.
						bundle.putInt("ExaminationCount",
								course.examinations.size());
						int i = 0;
						for (i = 0; i < course.examinations.size(); i++) {
							ExaminationData exam = course.examinations.get(i);
							bundle.putString(
									PREFIX_EXAMINATION_NAME + Integer.toString(i),
									exam.name);
							bundle.putString(
									PREFIX_EXAMINATION_CREDITS + Integer.toString(i),
									exam.credits);
							bundle.putString(
									PREFIX_EXAMINATION_GRADE + Integer.toString(i),
									exam.grade);
							bundle.putString(PREFIX_EXAMINATION_DATE
									+ Integer.toString(i), exam.date);
							bundle.putString(
									PREFIX_EXAMINATION_GRADE_DIST_CODE
											+ Integer.toString(i),
									exam.gradeDistributionCode);
							// Only examinations with an exam time get the exam-time keys; the
							// others get just the IsExam flag set to false.
							if (exam.examTime != null) {
								bundle.putBoolean(PREFIX_EXAMINATION_IS_EXAM
										+ Integer.toString(i), true);
								bundle.putString(
										PREFIX_EXAMINATION_EXAM_CLOSE_DATE
												+ Integer.toString(i),
										exam.examTime.examCloseDate);
								bundle.putString(
										PREFIX_EXAMINATION_EXAM_DATE_NAME
												+ Integer.toString(i),
										exam.examTime.examDateName);
								bundle.putString(
										PREFIX_EXAMINATION_EXAM_LPW_URL
												+ Integer.toString(i),
										exam.examTime.examLpwUrl);
								bundle.putString(
										PREFIX_EXAMINATION_EXAM_TIME_ID
												+ Integer.toString(i),
										exam.examTime.examTimeID);
								bundle.putString(
										PREFIX_EXAMINATION_EXAM_OPEN
												+ Integer.toString(i),
										exam.examTime.examOpen);
								bundle.putString(
										PREFIX_EXAMINATION_EXAM_OPEN_DATE
												+ Integer.toString(i),
										exam.examTime.examOpenDate);
								bundle.putString(
										PREFIX_EXAMINATION_EXAM_REGISTERED
												+ Integer.toString(i),
										exam.examTime.examRegistered);
								bundle.putString(
										PREFIX_EXAMINATION_EXAM_ROOM
												+ Integer.toString(i),
										exam.examTime.examRoom);
								bundle.putString(
										PREFIX_EXAMINATION_EXAM_TEXT
												+ Integer.toString(i),
										exam.examTime.examText);
								bundle.putString(
										PREFIX_EXAMINATION_EXAM_TIME_NAME
												+ Integer.toString(i),
										exam.examTime.examTimeName);
							} else {
								bundle.putBoolean(PREFIX_EXAMINATION_IS_EXAM
										+ Integer.toString(i), false);
							}
						}

						bundle.putInt("ScannedExamCount",
								course.scannedExam.size());
						for (i = 0; i < course.scannedExam.size(); i++) {
							ScannedExamData exam = course.scannedExam.get(i);
							bundle.putString(
									PREFIX_SCANNEDEXAM_ID + Integer.toString(i),
									exam.scannedExamId);
							bundle.putString(PREFIX_SCANNEDEXAM_DATE
									+ Integer.toString(i), exam.date);
							bundle.putString(
									PREFIX_SCANNEDEXAM_NAME + Integer.toString(i),
									exam.name);
						}
						frag.setArguments(bundle);
						// commit throws IllegalStateException once the activity has saved its
						// state; the catch retries with commitAllowingStateLoss on a new
						// transaction, accepting that the change may be lost if the activity is
						// later restored.
						try {
							FragmentTransaction transaction = getChildFragmentManager()
									.beginTransaction();
							transaction.addToBackStack(TAG);
							transaction
									.replace(R.id.studyResultsMainContainer,
											frag, TAG).commit();
						} catch (IllegalStateException ex) {
							try {
								FragmentTransaction transaction = getChildFragmentManager()
										.beginTransaction();
								transaction.addToBackStack(TAG);
								transaction
										.replace(R.id.studyResultsMainContainer,
												frag, TAG).commitAllowingStateLoss();
							} catch(Exception ei){
								LogUtils.LOGE(
										TAG,
										"Caught IllegalStateLoss but failed to commit fragment", ei);
							}
						} 
					}
				}
			}
		};
	}

	@Override
	public void onRegistrationsAvailable(RegistrationsCollection registrations) {
		// Only ClassCastException is caught; other exceptions propagate to the caller.
		try {
			FragmentActivity ctx = getActivity();
			if (ctx != null && !this.isDetached() && !this.isRemoving()) {
				// A null result means no data came back; if the force-confirm-password preference
				// is set, the user is sent to confirm their login, otherwise the view is left as
				// it is.
				if (registrations == null) {
					if (PrefsHelper.getAppPrefsForceConfirmPassword(ctx)) {
						launchConfirmLogin();
					}
				} else if (registrations.courses != null
						&& registrations.courses.size() > 0) {
					currentView.findViewById(R.id.noStudyResultLayout)
							.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					// The adapter keeps the result's list itself, so a later onLogout clears that
					// same list.
					listView.setAdapter(new RegistrationsListAdapter(ctx,
							registrations.courses));
					listView.setOnItemClickListener(OnStudyResultItemClick());
				} else {
					currentView.findViewById(R.id.noStudyResultLayout)
							.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);

				}
			}else{
				// Even when detached, it tries to show the empty layout, swallowing any failure
				// because the views may no longer be usable.
				LogUtils.LOGE(TAG, "Fragment Registrations not attached to Activity");
				try{
				currentView.findViewById(R.id.noStudyResultLayout)
				.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				}catch (Exception ex) {}
			}
		} catch (ClassCastException ex) {
			LogUtils.LOGW(TAG, "Cast error.", ex);
		}
	}

	private void launchConfirmLogin() {
		try {
			// Request code 12346 is matched in onActivityResult to reload after a successful
			// confirmation.
			startActivityForResult(new Intent(getActivity(),
					ConfirmLoginActivity.class), 12346);
		} catch (Exception ex) {
			LogUtils.LOGE(TAG, "Unable to launch login confirmation.", ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 12346 && resultCode == Activity.RESULT_OK) {
			// Passing false is the same as !VALID_DATA_EXISTS_IN_VIEW, forcing a reload once the
			// login is confirmed.
			registrationDataHandler.retrieveCourseRegistrations(false);
		}
	}
}
