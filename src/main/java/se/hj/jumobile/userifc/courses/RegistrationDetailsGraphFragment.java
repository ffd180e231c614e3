/*
 * Shows a registered course's grade, name, grade date and credits from the fragment arguments, and
 * draws the course's grade distribution as a pie chart. onCreateView reads the arguments into
 * fields and text views. onViewCreated then starts a download through a
 * GradeDistributionDataHandler, but only when a distribution code was passed. The handler reports
 * back through onGradeAvailable, which fills the participant count and adds one slice per grade.
 * The graph type decides whether the slices come from the gray palette or the colored one.
 */
package se.hj.jumobile.userifc.courses;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.hj.jumobile.R;
import se.hj.jumobile.common.BaseFragment;
import se.hj.jumobile.components.PieChart;
import se.hj.jumobile.io.model.data.GradeDistributionData;
import se.hj.jumobile.io.model.data.GradeDistributionsData;
import se.hj.jumobile.io.model.handler.GradeDistributionDataHandler;

import static se.hj.jumobile.util.LogUtils.LOGW;
import static se.hj.jumobile.util.LogUtils.makeLogTag;

/**
 * Shows details about a registered course.
 */
public class RegistrationDetailsGraphFragment extends BaseFragment implements GradeDistributionDataHandler.ResultCallback {

    private static final String TAG = makeLogTag(RegistrationDetailsGraphFragment.class);
    /**
     * Both flags are handed to the GradeDistributionDataHandler constructor in
     * downloadGradeDistribution.
     */
    private static final boolean DISPLAY_WAIT_OVERLAY = true;
    private static final boolean DISPLAY_ERROR_OVERLAY = true;
    private static final String EMPTY_STRING = "";

    /**
     * Set from the TypeOfGraph argument. When it equals GRAPH_TYPE_EXAMINATION the pie uses
     * courseGrays; any other value, including empty, uses courseColors.
     */
    private String typeOfGraph = "";
    private static final String GRAPH_TYPE_EXAMINATION = "examination";

    /**
     * Slice colors are picked with the index modulo this value, so it must not exceed the length
     * of either palette, both of which hold ten entries.
     */
    private static int COLORS_ARRAY_SIZE = 10;

    //TODO REFACTOR: Move these color definitions somewhere else.
    private static int[] courseColors = {
            0xFF33B5E5,
            0xFF99CC00,
            0xFFFF4444,
            0xFFFFBB33,
            0xFFAA66CC,
            0xFF0099CC,
            0xFF669900,
            0xFFCC0000,
            0xFFFF8800,
            0xFF00DDFF
    };

    //TODO REFACTOR: Move these color definitions somewhere else.
    private static int[] courseGrays = {
            0xFFAAAAAA,
            0xFFBBBBBB,
            0xFFCCCCCC,
            0xFFDDDDDD,
            0xFFEEEEEE,
            0xFF999999,
            0xFF888888,
            0xFF777777,
            0xFF666666,
            0xFF555555
    };

    /**
     * Stays empty unless the GradeDistributionCode argument is set. onViewCreated reads it only
     * after onCreateView has filled it, and an empty value skips the download.
     */
    private String courseGradeDistributionCode = "";
    /**
     * A new handler is created on every download, with this fragment passed both as owner and as
     * the result callback.
     */
    private GradeDistributionDataHandler gradeDistributionDataHandler = null;

    @Override
    //TODO REFACTOR: Use Handler
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Defaults used when the fragment was created without an arguments bundle.
        String courseGrade = "";
        String courseName = "";
        String courseGradeDate = "";
        String courseCredits = "";

        // get values from previous activity (course details)
        currentView = inflater.inflate(R.layout.fragment_registration_details_graph, container, false);
        setHasOptionsMenu(false);

        //check if options available
        if (getArguments() != null) {
            Bundle bundle = this.getArguments();
            // Each key falls back to an empty string when it is missing from the bundle.
            courseGrade = getStringFromBundle(bundle, "Grade", "");
            courseName = getStringFromBundle(bundle, "Name", "");
            courseGradeDate = getStringFromBundle(bundle, "GradeDate", "");
            courseCredits = getStringFromBundle(bundle, "Credits", "");

            typeOfGraph = getStringFromBundle(bundle, "TypeOfGraph", "");

            courseGradeDistributionCode = getStringFromBundle(bundle, "GradeDistributionCode", "");
        }

        // Find text views.
        TextView textViewGrade = (TextView) currentView.findViewById(R.id.studyResultGraphGrade);
        TextView textViewName = (TextView) currentView.findViewById(R.id.studyResultGraphName);
        TextView textViewGradeDate = (TextView) currentView.findViewById(R.id.studyResultGraphGradeDate);
        TextView textViewCredits = (TextView) currentView.findViewById(R.id.studyResultGraphCredits);
        TextView textViewParticipants = (TextView) currentView.findViewById(R.id.studyResultGraphParticipants);

        // Fill in text views.
        setTextOrHide(textViewGrade, courseGrade);
        setTextOrHide(textViewName, courseName);
        setTextOrHide(textViewGradeDate, courseGradeDate);
        // A localized unit is appended, so this view receives non-empty text even when no credits
        // were passed.
        setTextOrHide(textViewCredits, courseCredits + " " + getActivity().getString(R.string.view_result_details_credits));
        // The participant count is unknown until the distribution arrives; onGradeAvailable fills
        // it in later.
        setTextOrHide(textViewParticipants, EMPTY_STRING);

        // An empty listener makes the root view take its own clicks and do nothing with them.
        currentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//Do nothing.
            }
        });

        return currentView;
    }

    @Override
    protected void onLogout() {
    }

    @Override
    protected void onLogin() {
    }

    /**
     * The result of this request arrives asynchronously through onGradeAvailable on this fragment.
     */
    private void downloadGradeDistribution(final String courseGradeDistributionCode) {
        gradeDistributionDataHandler = new GradeDistributionDataHandler(this, this, DISPLAY_WAIT_OVERLAY, DISPLAY_ERROR_OVERLAY);
        gradeDistributionDataHandler.retrieveGradeDistribution(courseGradeDistributionCode);
    }

    @Override
    protected void onUIUpdateRequest() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initiate download of grade distribution.
        if (!courseGradeDistributionCode.equals(EMPTY_STRING)) {
            downloadGradeDistribution(courseGradeDistributionCode);
        }
    }

    /**
     * This method will be automatically called when the grade distribution is
     * available.
     *
     * @param grades Retrieved grade distribution.
     */
    @Override
    public void onGradeAvailable(GradeDistributionsData grades) {
        final PieChart pie = (PieChart) currentView.findViewById(R.id.Pie);
        TextView textViewParticipants = (TextView) currentView.findViewById(R.id.studyResultGraphParticipants);
        Context ctx = getActivity();

        // Drawing is abandoned when the fragment is leaving its activity, no result came back,
        // there is no context, or either view was not found.
        if (isDetached() || isRemoving() || grades == null || ctx == null || textViewParticipants == null || pie == null) {
            LOGW(TAG, "Fragment MyBookingsFragment not attached to Activity");
            // Hides the views where possible. An exception here, for example from a view that was
            // not found, is ignored.
            try {
                pie.setVisibility(View.INVISIBLE);
                textViewParticipants.setVisibility(View.INVISIBLE);
            } catch (final Exception e) {
            }
            return;
        }

        try {

            // An empty distribution list hides both the chart and the participant count instead of
            // drawing an empty pie.
            if (grades != null && grades.distributions != null && grades.distributions.size() > 0)
            // Data exists
            {

                setTextOrHide(textViewParticipants, ctx.getString(R.string.grade_graph_number_of_students) + " " + String.valueOf(grades.numberOfParticipants));
                // Add all grades.
                if (GRAPH_TYPE_EXAMINATION.equals(typeOfGraph)) {
                    for (int i = 0; i < grades.distributions.size(); i++)
                    // Add grade samples.
                    {
                        GradeDistributionData item = grades.distributions.get(i);
                        String grade = item.grade;
                        pie.addItem(grade, String.valueOf(item.percent), item.number, courseGrays[i % COLORS_ARRAY_SIZE]);
                    }
                } else {
                    for (int i = 0; i < grades.distributions.size(); i++)
                    // Add grade samples.
                    {
                        GradeDistributionData item = grades.distributions.get(i);
                        String grade = item.grade;
                        pie.addItem(grade, String.valueOf(item.percent), item.number, courseColors[i % COLORS_ARRAY_SIZE]);
                    }
                }
                // Requests a redraw once all slices have been added.
                pie.invalidate();
            } else
            // No distribution data.
            {
                pie.setVisibility(View.INVISIBLE);
                textViewParticipants.setVisibility(View.INVISIBLE);
            }
        } catch (final ClassCastException e) {
            // Only a ClassCastException is caught and logged here; other exceptions propagate.
            LOGW(TAG, "Cast error.", e);
        }

    }
}
