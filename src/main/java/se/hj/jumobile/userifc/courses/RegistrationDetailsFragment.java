/*
 * Shows the details of one course result from the fragment's arguments: course fields, a list of
 * examinations and a list of scanned exams. onCreateView rebuilds ExaminationData and
 * ScannedExamData lists from flat Bundle keys (a prefix plus a zero-based index, bounded by
 * "ExaminationCount" and "ScannedExamCount"). It fills the text views, passes each non-empty list
 * to a list-section helper, and only then attaches click listeners, since the listeners need those
 * helpers. Clicking the course grading view or an examination result replaces the details
 * container with a RegistrationDetailsGraphFragment. Clicking a scanned exam downloads a PDF on a
 * background thread and opens it in PDFViewAct. Clicking an open examination shows an
 * ExaminationDialogFragment for registration.
 */
package se.hj.jumobile.userifc.courses;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.radaee.reader.PDFViewAct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import se.hj.jumobile.R;
import se.hj.jumobile.common.BaseFragment;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.io.model.data.ExaminationData;
import se.hj.jumobile.io.model.data.ExaminationTimeData;
import se.hj.jumobile.io.model.data.ScannedExamData;
import se.hj.jumobile.io.webservice.CommunicationHelper;
import se.hj.jumobile.io.webservice.WebserviceRequestBuilder;
import se.hj.jumobile.userifc.dialogs.ExaminationDialogFragment;
import se.hj.jumobile.util.LogUtils;
import se.hj.jumobile.util.PrefsHelper;

/**
 * This fragment displays examination results.
 */
public class RegistrationDetailsFragment extends BaseFragment {
	/**
	 * The size that unregisterExaminationClickListener compares the examination list against
	 * before it clears the item listener.
	 */
	private static final int LIST_VIEW_EMPTY_COUNT = 0;
	private static final String TAG = LogUtils.makeLogTag(RegistrationDetailsFragment.class);
	private static final String EMPTY_STRING = "";
	/**
	 * Each per-item key is one of these prefixes plus the item's index, so the third examination's
	 * name is read from "ExaminationName_2". onCreateView reads indexes 0 through count minus 1.
	 */
	private static final String PREFIX_EXAMINATION_NAME = "ExaminationName_";
	private static final String PREFIX_EXAMINATION_CREDITS = "ExaminationCredits_";
	private static final String PREFIX_EXAMINATION_DATE = "ExaminationGradeDate_";
	private static final String PREFIX_EXAMINATION_GRADE = "ExaminationGrade_";
	private static final String PREFIX_EXAMINATION_GRADE_DIST_CODE = "ExaminationGradeDistributionCode_";
	/**
	 * Read with getBoolean, so a missing key counts as false and none of the exam-time keys below
	 * it are read for that index.
	 */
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
	 * Scanned-exam keys use the same prefix-plus-index scheme and are bounded by
	 * "ScannedExamCount".
	 */
	private static final String PREFIX_SCANNEDEXAM_NAME = "ScannedExamName_";
	private static final String PREFIX_SCANNEDEXAM_DATE = "ScannedExamDate_";
	private static final String PREFIX_SCANNEDEXAM_ID = "ScannedExamId_";

	/**
	 * When empty, the course grading view is hidden and gets no click listener. Otherwise it is
	 * forwarded to the graph fragment.
	 */
	private String courseGradeDistributionCode = EMPTY_STRING;

	/**
	 * Built in onCreateView from the arguments. Its size decides whether the matching container is
	 * shown and whether listeners are registered.
	 */
	private ArrayList<ExaminationData> examinationList = null;
	private ArrayList<ScannedExamData> scannedExamList = null;

	/**
	 * Created only when the matching data list is non-empty. The register methods depend on this
	 * through their own size checks.
	 */
	private RegistrationDetailsExaminationListAll examinationsList;
	private RegistrationDetailsScannedExamListAll scannedExamsList;

	/**
	 * Defaults stay empty when no arguments are given. Most are also copied into the graph
	 * fragment's arguments by onCourseGradingGraphClick.
	 */
	private String courseGrade = EMPTY_STRING;
	private String courseName = EMPTY_STRING;
	private String courseProgram = EMPTY_STRING;
	private String courseSemester = EMPTY_STRING;
	private String courseGradeDate = EMPTY_STRING;
	private String courseCredits = EMPTY_STRING;

    /**
     * Containers for the two list sections, found in the inflated layout by id.
     */
    private LinearLayout listExaminations;
    private LinearLayout listScannedExams;

	/**
	 * Intentionally empty, so update requests change nothing in this view.
	 */
	@Override
	protected void onUIUpdateRequest() {
		
	}

	/**
	 * Inflates the layout, copies arguments into fields and data lists, sets up the visible views
	 * and wires the listeners. These steps run in that order because the listener registration
	 * reads the lists and helpers built just before it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = null;

		currentView = inflater.inflate(R.layout.fragment_registration_details, container, false);
		setHasOptionsMenu(false);

		// Without arguments, bundle stays null and every course field keeps its empty default.
		if (getArguments() != null) {
			bundle = getArguments();

			courseGrade = getStringFromBundle(bundle, "Grade", EMPTY_STRING);
			courseName = getStringFromBundle(bundle, "Name", EMPTY_STRING);
			courseProgram = getStringFromBundle(bundle, "Program", EMPTY_STRING);
			courseSemester = getStringFromBundle(bundle, "Semester", EMPTY_STRING);
			courseGradeDate = getStringFromBundle(bundle, "GradeDate", EMPTY_STRING);
			courseCredits = getStringFromBundle(bundle, "Credits", EMPTY_STRING);
			courseGradeDistributionCode = getStringFromBundle(bundle, "GradeDistributionCode", EMPTY_STRING);
		}

		TextView textViewGrade = (TextView) currentView.findViewById(R.id.studyResultDetailsGrade);
		TextView textViewName = (TextView) currentView.findViewById(R.id.studyResultDetailsName);
		TextView textViewProgram = (TextView) currentView.findViewById(R.id.studyResultDetailsProgram);
		TextView textViewSemester = (TextView) currentView.findViewById(R.id.studyResultDetailsSemester);
		TextView textViewGradeDate = (TextView) currentView.findViewById(R.id.studyResultDetailsGradeDate);
		TextView textViewCredits = (TextView) currentView.findViewById(R.id.studyResultDetailsCredits);
		View viewCourseGrading = currentView.findViewById(R.id.studyResultsCourseGrading);
		
		setTextOrHide(textViewGrade, courseGrade);
		setTextOrHide(textViewName, courseName);
		setTextOrHide(textViewProgram, courseProgram);
		setTextOrHide(textViewSemester, courseSemester);
		setTextOrHide(textViewGradeDate, courseGradeDate);
		// The credits label is always appended, so the string passed on is never empty. An empty
		// courseCredits still yields a space followed by the label.
		setTextOrHide(textViewCredits, courseCredits + " " + getActivity().getString(R.string.view_result_details_credits));
		
		// TextUtils.isEmpty is true for both null and "", so either value hides the grading view.
		if (TextUtils.isEmpty(courseGradeDistributionCode)) {
			viewCourseGrading.setVisibility(View.GONE);
		} else {
			viewCourseGrading.setVisibility(View.VISIBLE);
			registerCourseGradingClickListener();
		}
		
		if (bundle != null){
			// A missing count gives 0 and an empty list. A count of 2 reads the keys ending in _0
			// and _1.
			int examinationCount = bundle.getInt("ExaminationCount", 0);
			
			examinationList = new ArrayList<ExaminationData>();

			for(int i = 0; i < examinationCount; i++){

				ExaminationData ex = new ExaminationData();
				
				ex.name = getStringFromBundle(bundle, PREFIX_EXAMINATION_NAME+Integer.toString(i), EMPTY_STRING);
				ex.credits = getStringFromBundle(bundle, PREFIX_EXAMINATION_CREDITS+Integer.toString(i), EMPTY_STRING);
				ex.grade = getStringFromBundle(bundle, PREFIX_EXAMINATION_GRADE+Integer.toString(i), EMPTY_STRING);
				ex.date = getStringFromBundle(bundle, PREFIX_EXAMINATION_DATE+Integer.toString(i), EMPTY_STRING);
				ex.gradeDistributionCode = getStringFromBundle(bundle, PREFIX_EXAMINATION_GRADE_DIST_CODE+Integer.toString(i), EMPTY_STRING);
				boolean isExamination = bundle.getBoolean(PREFIX_EXAMINATION_IS_EXAM+Integer.toString(i));
				
				// Entries not flagged as exams keep examTime null. The registration click handler
				// reads examTime without a null check.
				if (isExamination)
				{
					ex.examTime = new ExaminationTimeData();
					ex.examTime.examCloseDate = getStringFromBundle(bundle, PREFIX_EXAMINATION_EXAM_CLOSE_DATE+Integer.toString(i), EMPTY_STRING);
					ex.examTime.examDateName = getStringFromBundle(bundle, PREFIX_EXAMINATION_EXAM_DATE_NAME+Integer.toString(i), EMPTY_STRING);
					ex.examTime.examLpwUrl = getStringFromBundle(bundle, PREFIX_EXAMINATION_EXAM_LPW_URL+Integer.toString(i), EMPTY_STRING);
					ex.examTime.examTimeID = getStringFromBundle(bundle, PREFIX_EXAMINATION_EXAM_TIME_ID+Integer.toString(i), EMPTY_STRING);
					ex.examTime.examOpen = getStringFromBundle(bundle, PREFIX_EXAMINATION_EXAM_OPEN+Integer.toString(i), EMPTY_STRING);
					ex.examTime.examOpenDate = getStringFromBundle(bundle, PREFIX_EXAMINATION_EXAM_OPEN_DATE+Integer.toString(i), EMPTY_STRING);
					ex.examTime.examRegistered = getStringFromBundle(bundle, PREFIX_EXAMINATION_EXAM_REGISTERED+Integer.toString(i), EMPTY_STRING);
					ex.examTime.examRoom = getStringFromBundle(bundle, PREFIX_EXAMINATION_EXAM_ROOM+Integer.toString(i), EMPTY_STRING);
					ex.examTime.examText = getStringFromBundle(bundle, PREFIX_EXAMINATION_EXAM_TEXT+Integer.toString(i), EMPTY_STRING);
					ex.examTime.examTimeName = getStringFromBundle(bundle, PREFIX_EXAMINATION_EXAM_TIME_NAME+Integer.toString(i), EMPTY_STRING);
				}
				else
				{
					ex.examTime = null;
				}
				
				examinationList.add(ex);
			}
		}

        listExaminations = (LinearLayout)currentView.findViewById(R.id.studyResultDetailsExaminationsAll);
        // INVISIBLE keeps the container's space in the layout, unlike GONE.
        if (examinationList.size() == 0) {
            listExaminations.setVisibility(View.INVISIBLE);
        } else {
            listExaminations.setVisibility(View.VISIBLE);

            // The helper receives the activity, inflater, container, section title and data.
            // registerExaminationClickListener must run after this, because it calls methods on
            // examinationsList.
            examinationsList = new RegistrationDetailsExaminationListAll(getActivity(),inflater, listExaminations, getString(R.string.view_result_details_examinations), examinationList);
            registerExaminationClickListener();
        }

		if (bundle != null){
			// Same pattern as the examinations: a missing count gives an empty list.
			int scannedExamCount = bundle.getInt("ScannedExamCount", 0);
			
			scannedExamList = new ArrayList<ScannedExamData>();

			for(int i = 0; i < scannedExamCount; i++){
				ScannedExamData ex = new ScannedExamData();
				
				ex.scannedExamId = getStringFromBundle(bundle, PREFIX_SCANNEDEXAM_ID + Integer.toString(i), EMPTY_STRING);
				ex.name = getStringFromBundle(bundle, PREFIX_SCANNEDEXAM_NAME + Integer.toString(i), EMPTY_STRING);
				ex.date = getStringFromBundle(bundle, PREFIX_SCANNEDEXAM_DATE + Integer.toString(i), EMPTY_STRING);

				scannedExamList.add(ex);	
			}
		}

        listScannedExams = (LinearLayout)currentView.findViewById(R.id.studyResultDetailslistScannedExamsAll);
        if (scannedExamList.size() == 0) {
            listScannedExams.setVisibility(View.INVISIBLE);
        } else {
            listScannedExams.setVisibility(View.VISIBLE);

            // Built before registerScannedExaminationClickListener, which sets the listener on
            // this helper.
            scannedExamsList = new RegistrationDetailsScannedExamListAll(getActivity(),inflater, listScannedExams , getString(R.string.view_result_details_list_scannedexams), scannedExamList);

            registerScannedExaminationClickListener();
        }

		return currentView;
	}
	
	/**
	 * Only delegates to the base class.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Login and logout need no handling in this view.
	 */
	@Override
	protected void onLogin() {}

	@Override
	protected void onLogout() {}
	
	/**
	 * Builds arguments from the course fields plus TypeOfGraph "course" and swaps the graph
	 * fragment into the details container. Program and Semester are not forwarded.
	 */
	public View.OnClickListener onCourseGradingGraphClick () {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RegistrationDetailsGraphFragment fragment = new RegistrationDetailsGraphFragment();
				Bundle bundle = new Bundle();
				
				bundle.putString("Grade", courseGrade);
				bundle.putString("Name", courseName);
				bundle.putString("GradeDate", courseGradeDate);
				bundle.putString("Credits", courseCredits);
				bundle.putString("GradeDistributionCode", courseGradeDistributionCode);
				bundle.putString("TypeOfGraph", "course");
				
				fragment.setArguments(bundle);

				// commit throws IllegalStateException once the activity state has been saved. The
				// retry uses commitAllowingStateLoss, which can drop the change if that state is
				// later restored. A second failure is only logged. Both paths add the transaction
				// to the back stack under TAG, so Back returns to this view.
				FragmentTransaction transaction;
				try {
					transaction = getFragmentManager().beginTransaction();
					transaction.addToBackStack(TAG);
					transaction
							.replace(R.id.studyResultDetailsContainer, fragment, TAG)
							.commit();
				} catch (IllegalStateException e) {
					try {
						transaction =  getFragmentManager().beginTransaction();
						transaction.addToBackStack(TAG);
						transaction.replace(R.id.studyResultDetailsContainer, fragment, TAG)
								.commitAllowingStateLoss();
					} catch (Exception ex) {
						LogUtils.LOGE(TAG, "Caught IllegalStateLoss but failed to commit fragment", ex);
					}
				}
			}
		};
	}
	
	/**
	 * Same flow as the course graph click, but the arguments come from the clicked examination and
	 * TypeOfGraph is "examination".
	 */
	private RegistrationDetailsExaminationListSectionBase.OnExaminationResultClickListener OnExaminationResultClick() {
		return new RegistrationDetailsExaminationListSectionBase.OnExaminationResultClickListener() {
			
			@Override
			public void onExaminationResultClick(ExaminationData examination) {
				RegistrationDetailsGraphFragment fragment = new RegistrationDetailsGraphFragment();
				Bundle bundle = new Bundle();
				
				bundle.putString("Grade", examination.grade);
				bundle.putString("Name", examination.name);
				bundle.putString("GradeDate", examination.date);
				bundle.putString("Credits", examination.credits);
				bundle.putString("GradeDistributionCode", examination.gradeDistributionCode);
				bundle.putString("TypeOfGraph", "examination");
				
				fragment.setArguments(bundle);

				// Identical commit and fallback sequence to the course grading click.
				FragmentTransaction transaction;
				try {
					transaction = getFragmentManager().beginTransaction();
					transaction.addToBackStack(TAG);
					transaction
							.replace(R.id.studyResultDetailsContainer, fragment, TAG)
							.commit();
				} catch (IllegalStateException e) {
					try {
						transaction =  getFragmentManager().beginTransaction();
						transaction.addToBackStack(TAG);
						transaction.replace(R.id.studyResultDetailsContainer, fragment, TAG)
								.commitAllowingStateLoss();
					} catch (Exception ex) {
						LogUtils.LOGE(TAG, "Caught IllegalStateLoss but failed to commit fragment", ex);
					}
				}
			}
		};
	}

	/**
	 * Downloads fileURL by GET and writes the body to the file path given as directory. Returns
	 * true once the body is written. For status codes from 400 it passes the error stream to
	 * displayError and returns false. Any exception is logged, shows the timeout dialog and
	 * returns false. The file and the connection are closed on every path.
	 */
	public boolean DownloadFile(String fileURL, File directory) {
		FileOutputStream outputStream = null;
		HttpURLConnection connection = null;
		try {

			// permitAll lifts the StrictMode checks for the calling thread only, so network and
			// disk work there is not flagged. The call is guarded because StrictMode exists from
			// API 9.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

			// Opening the stream empties any existing file at that path, so a failed download can
			// leave an empty file behind.
			outputStream = new FileOutputStream(directory);

			URL url = new URL(fileURL);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.connect();
			InputStream in;

			// Codes below 400 read the normal stream. 400 and higher take the error path and
			// write nothing more to the file.
			if (connection.getResponseCode() < 400)
				in = connection.getInputStream();
			else {
				in = connection.getErrorStream();
				CommunicationHelper.displayError(this, in, connection.getResponseCode());
				return false;
			}

			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			// read returns -1 at end of stream, which ends the loop. Only bytesRead bytes of each
			// 1024-byte buffer are written, so a short last chunk adds no stale bytes.
			while ((bytesRead = in.read(buffer)) > 0) {
				outputStream.write(buffer, 0, bytesRead);
			}
			// The stream is closed here and again in finally. A second close on an already closed
			// stream has no effect.
			outputStream.close();

		} catch (Exception e) {
			// Catches everything from URL parsing, connecting, reading and writing. Every such
			// failure is shown as the timeout dialog.
			LogUtils.LOGE(TAG, "Communication error.", e);
			CommunicationHelper.displayTimeoutErrorDialog(this);
			return false;
		} finally {
			try {
				if (outputStream != null)
					outputStream.close();
			} catch (IOException ignored) {
			}
			// Disconnecting also closes the input or error stream.
			if (connection != null)
				connection.disconnect();
		}

		// Reached only when the whole body has been copied without an exception.
		return true;
	}

	/**
	 * Builds the listener that downloads and opens a scanned exam PDF.
	 */
	private RegistrationDetailsScannedExamListSectionBase.OnScannedExamResultClickListener OnScannedExamResultClick() {
		return new RegistrationDetailsScannedExamListSectionBase.OnScannedExamResultClickListener() {
			
			@Override
			public void onScannedExamResultClick(ScannedExamData scannedExam) {
				// Copied to final locals so the anonymous Thread can read them. The thread uses the
				// activity taken here, as the fragment may have left it before the download ends.
				final ScannedExamData exam = scannedExam;
				final FragmentActivity activity = getActivity();

				// Be kind to the user, tell them we are downloading
				// something...
				final ProgressDialog dialog = new ProgressDialog(getActivity());
				// The indeterminate spinner cannot be cancelled, so it stays up until the worker
				// thread dismisses it on either outcome.
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setMessage("Hämter Scannad tentamen");
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.show();

				// Network work runs on this thread, off the UI thread. The fixed file name in the
				// app's files directory means each download replaces the previous one.
				final Thread mThread = new Thread() {
					@Override
					public void run() {

						File file = new File(activity.getFilesDir(), "ScannedExam.pdf");
						try {

							// remove any previously downloaded file

							if (file.exists()) {
								// Failures of delete or createNewFile are only printed, and the
								// download is still attempted on the same path.
								file.delete();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							file.createNewFile();
						} catch (IOException e1) {
							e1.printStackTrace();
						}

						// Credentials and language come from stored preferences and are inserted
						// into the query string of the request.
						String myUserId = PrefsHelper.getUserId(activity);
						String myUserSessionId = PrefsHelper.getUserValidationId(activity);
						String mLanguage = PrefsHelper.getUserLanguage(activity);
						long clientVersion = Helper.getApplicationBuildVersion(activity);
						// The server base URL is followed by the API path. clientVersion is a
						// long, matching the %d specifier.
						String PDFUri = String.format("%sSchedule/api/ScannedExam/v1?sign=%s&validationId=%s&scannedExamId=%s&lang=%s&clientVersion=%d",
								WebserviceRequestBuilder.getServerUrl(activity), myUserId, myUserSessionId, exam.scannedExamId, mLanguage, clientVersion);
						// On failure, DownloadFile has already shown an error dialog, so the
						// thread only dismisses the spinner. On success, the viewer gets the file
						// path through the "PDFPath" extra.
						if (DownloadFile(PDFUri, file)) {
							Intent intent = new Intent(activity, PDFViewAct.class);
							intent.putExtra("PDFPath", file.toString());
							intent.putExtra("PDFPswd", "");
							activity.startActivity(intent);
						}

						// Reached after both success and failure, so the spinner never outlives
						// the attempt.
						dialog.dismiss();
					}
				};
				mThread.start();
			}
		};
	}
	
	/**
	 * Builds the listener that opens the registration dialog for an examination.
	 */
	private RegistrationDetailsExaminationListSectionBase.OnExaminationRegistrationClickListener OnExaminationRegistrationClick() {
		return new RegistrationDetailsExaminationListSectionBase.OnExaminationRegistrationClickListener() {
			
			@Override
			public void onExaminationRegistrationClick(ExaminationData examination) {
                // Set on every click, before the open check, so the next course load is forced to
                // refresh even when no dialog appears.
                PrefsHelper.setCoursesForceUpdate(getActivity(), true);

                // Expects examination.examTime to be non-null, which holds only for entries whose
                // IsExam flag was true. Only the exact value "YES" opens the dialog. Any other
                // value, including empty, does nothing beyond setting the force-update flag above.
                if (examination.examTime.examOpen.equals("YES")){

                    String infoString = examination.name
                            + "\n" + examination.examTime.examDateName
                            + ", " + examination.examTime.examTimeName;

                    ExaminationDialogFragment dialog = new ExaminationDialogFragment();
                    // The registered flag is true only for the exact value "YES". The dialog gets
                    // this fragment, the exam time id and a two-line text of name, date and time
                    // names.
                    dialog.setSettings(RegistrationDetailsFragment.this,
                                    examination.examTime.examRegistered.equals("YES"),
                                    examination.examTime.examTimeID,
                                    infoString);

                    // Shown with this fragment's manager and tag.
                    dialog.show(getFragmentManager(), getTag());

                }
            }
        };
    }

    /**
     * Looks up the grading view again by id, the same view onCreateView made visible, and attaches
     * the course graph listener.
     */
    private void registerCourseGradingClickListener() {
    	final View gradingGraph = currentView.findViewById(R.id.studyResultsCourseGrading);
    	gradingGraph.setOnClickListener(onCourseGradingGraphClick());
    }
    
    /**
     * A non-empty examinationList means onCreateView built examinationsList, so both listeners can
     * be set on it.
     */
    private void registerExaminationClickListener() {
        if (examinationList.size() != 0) {
            examinationsList.setOnExaminationRegistrationClickListener(OnExaminationRegistrationClick());
            examinationsList.setOnExaminationResultClickListener(OnExaminationResultClick());
        }
    }

	/**
	 * A non-empty scannedExamList means scannedExamsList exists.
	 */
	private void registerScannedExaminationClickListener() {
        if (scannedExamList.size() != 0) {
            scannedExamsList.setOnScannedExamResultClickListener(OnScannedExamResultClick());
        }
    }

    /**
     * Removes the course graph listener by setting it to null.
     */
    private void unregisterCourseGradingClickListener() {
    	final View gradingGraph = currentView.findViewById(R.id.studyResultsCourseGrading);
    	gradingGraph.setOnClickListener(null);
    }
    
    /**
     * Clears the item click listener when the examination list has entries, and does nothing for
     * an empty list.
     */
    private void unregisterExaminationClickListener() {
    	final ListView listViewExaminations = (ListView) currentView.findViewById(R.id.studyResultDetailsExaminationsAll);
        if (examinationList.size() != LIST_VIEW_EMPTY_COUNT) {
        	listViewExaminations.setOnItemClickListener(null);
        }
    }

}
