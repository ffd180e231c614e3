/*
 * Shows the details of one lesson passed in as string arguments of the fragment Bundle.
 * onCreateView copies each "Lesson..." argument into a LessonData, then generateView fills three
 * sections in order: institution logos, label and value rows, and teacher rows. Tapping a teacher
 * row opens TeacherFragment for that teacher's signature inside lesson_content. On detach it asks
 * the hosting activity to show the schedule tab's options menu again.
 */
package se.hj.jumobile.userifc.schedule;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

import se.hj.jumobile.Config;
import se.hj.jumobile.R;
import se.hj.jumobile.common.BaseFragment;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.io.model.data.LessonData;
import se.hj.jumobile.userifc.common.TeacherFragment;
import se.hj.jumobile.util.LogUtils;

public class LessonDetailsFragment extends BaseFragment {
    private static final String TAG = LogUtils.makeLogTag(LessonDetailsFragment.class);

    /**
     * Rebuilt from the arguments on every onCreateView; missing values become "".
     */
    private LessonData mLessonData;

    /**
     * Arguments for showOptionsMenu in onDetach, tied to the schedule tab.
     */
    private static final boolean SHOW_OPTIONS_MENU = true;
    private static final int OPTIONS_MENU_ID = 0;
    private static final int TAB_POSITION = Config.TAB_SCHEDULE;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.fragment_lesson, container, false);
        Bundle bundle = getArguments();

        mLessonData = new LessonData();
        mLessonData.institution = getStringFromBundle(bundle, "LessonInstritution", "");
        mLessonData.changed = getStringFromBundle(bundle, "LessonChanged", "");
        mLessonData.code = getStringFromBundle(bundle, "LessonCode", "");
        mLessonData.date = getStringFromBundle(bundle, "LessonDate", "");
        mLessonData.deleted = getStringFromBundle(bundle, "LessonDeleted", "");
        mLessonData.group = getStringFromBundle(bundle, "LessonGroup", "");
        // LessonId is optional and stays null when absent; a present value that is not a UUID
        // string makes UUID.fromString throw.
        mLessonData.id = bundle.getString("LessonId") != null ? UUID.fromString(bundle.getString("LessonId")) : null;
        mLessonData.moment = getStringFromBundle(bundle, "LessonMoment", "");
        mLessonData.name = getStringFromBundle(bundle, "LessonName", "");
        mLessonData.program = getStringFromBundle(bundle, "LessonProgram", "");
        mLessonData.room = getStringFromBundle(bundle, "LessonRoom", "");
        mLessonData.teacher = getStringFromBundle(bundle, "LessonTeacher", "");
        mLessonData.time = getStringFromBundle(bundle, "LessonTime", "");
        mLessonData.toDisplay = getStringFromBundle(bundle, "LessonToDisplay", "");

        if (mLessonData != null) {
            generateView();
        }

        return currentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Leaving the details screen restores the schedule tab's options menu through the activity
        // interface.
        Helper.getActivityInterface(this).showOptionsMenu(TAB_POSITION, OPTIONS_MENU_ID, SHOW_OPTIONS_MENU);
    }

    private void generateInstitutionView() {
        LinearLayout layout = (LinearLayout) currentView.findViewById(R.id.bolag_layout);
        layout.removeAllViews();

        if (mLessonData.institution.length() == 0) {
            layout.setVisibility(View.GONE);
        } else {
            // Add images for all institutions of the event
            for (String institution : mLessonData.institution.split(",")) {
                ImageView img = new ImageView(getActivity());
                // Full width with wrapped height, and adjustViewBounds lets the height follow the
                // logo's aspect ratio.
                img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                img.setAdjustViewBounds(true);
                Drawable drawable;

                if (institution.equalsIgnoreCase("jth")) {
                    drawable = getResources().getDrawable(R.drawable.inst_jth_transparent);
                } else if (institution.equalsIgnoreCase("ihh")) {
                    drawable = getResources().getDrawable(R.drawable.inst_jibs_transparent);
                } else if (institution.equalsIgnoreCase("hlk")) {
                    drawable = getResources().getDrawable(R.drawable.inst_hlk_transparent);
                } else if (institution.equalsIgnoreCase("hhj")) {
                    drawable = getResources().getDrawable(R.drawable.inst_hhj_transparent);
                } else {
                    continue;
                }

                img.setImageDrawable(drawable);
                layout.addView(img);
            }
        }
    }

    private void generateLessonView() {
        LinearLayout layout = (LinearLayout) currentView.findViewById(R.id.details_layout);
        // Rows are added only for non-empty values, each followed by a spacer, which is why the
        // final child is dropped after the rows.
        layout.setVisibility(View.VISIBLE);

         // Add all items
        setDetailRowView(layout, R.string.view_schedule_details_time, mLessonData.time);
        // The date row shows toDisplay, not the date field.
        setDetailRowView(layout, R.string.view_schedule_details_date, mLessonData.toDisplay);
        setDetailRowView(layout, R.string.view_schedule_details_room, mLessonData.room);
        setDetailRowView(layout, R.string.view_schedule_details_code, mLessonData.code);
        setDetailRowView(layout, R.string.view_schedule_details_course, mLessonData.name);
        setDetailRowView(layout, R.string.view_schedule_details_moment, mLessonData.moment);
        setDetailRowView(layout, R.string.view_schedule_details_program, mLessonData.program);
        setDetailRowView(layout, R.string.view_schedule_details_group, mLessonData.group);

        // Remove last spacer
        layout.removeViewInLayout(layout.getChildAt(layout.getChildCount() - 1));
    }

    private void generateTeacherView() {
        LinearLayout layout = (LinearLayout) currentView.findViewById(R.id.teacher_layout);

        if (mLessonData.teacher.length() == 0) {
            layout.setVisibility(View.GONE);
            currentView.findViewById(R.id.teacherTextView).setVisibility(View.GONE);
        } else {
            // Each comma-separated entry is "signature#name", e.g. "sig#Full Name" gives name
            // "Full Name" and signature "sig"; an entry that does not split into exactly two parts
            // adds no row.
            String[] teachers = mLessonData.teacher.split(",");

            for (int i = 0; i < teachers.length; i++) {
                String[] teacherInfo = teachers[i].split("#");

                if (teacherInfo.length == 2) {
                    layout.addView(getTeacherRow(teacherInfo[1], teacherInfo[0]));

                    if (i < teachers.length - 1) { // Skip last spacer
                        View spacer = Helper.getSpacer(getActivity());

                        if (spacer != null) {
                            layout.addView(spacer);
                        }
                    }
                }
            }
        }
    }

    private void generateView() {
        generateInstitutionView();
        generateLessonView();
        generateTeacherView();
    }

    /**
     * The signature is stored as the row tag so the click listener can pass it on.
     */
    private View getTeacherRow(String name, String signature) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_teacher, null);
        v.setOnClickListener(onTeacherClick());
        v.setTag(signature);
        v.setClickable(true);

        TextView t = (TextView) v.findViewById(R.id.teacherName);
        t.setText(name);

        return v;
    }

    /**
     * TeacherFragment reads the signature under "Sign"; the replace is added to the back stack so
     * Back returns to the lesson.
     */
    private void launchTeacherFragment(String signature) {
        TeacherFragment frag = new TeacherFragment();
        Bundle b = new Bundle();
        b.putString("Sign", signature);
        frag.setArguments(b);

        FragmentTransaction transaction;

        // commit throws IllegalStateException once the activity state has been saved; the catch
        // then rebuilds the transaction and uses commitAllowingStateLoss, whose change can be lost
        // if that state is later restored. A second failure is only logged.
        try {
            transaction = getFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(R.id.lesson_content, frag).commit();
        } catch (IllegalStateException e) {
            try {
                // Hoping for the best
                transaction = getFragmentManager().beginTransaction();
                transaction.addToBackStack(null);
                transaction.replace(R.id.lesson_content, frag).commitAllowingStateLoss();
            } catch (Exception e2) {
                LogUtils.LOGE(TAG, "Caught IllegalStateLoss but failed to commit fragment", e);
            }
        }
    }

    private View.OnClickListener onTeacherClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows without a signature tag open nothing.
                if (v.getTag() != null) {
                    launchTeacherFragment((String) v.getTag());
                }
            }
        };
    }

    /**
     * An empty value adds nothing; otherwise it adds a row with the label resource text and the
     * value, then a spacer when Helper provides one.
     */
    private void setDetailRowView(LinearLayout layout, int labelStringID, String text) {
        if (text.length() != 0) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_detail, null);

             ((TextView) v.findViewById(R.id.detailLabel)).setText(getString(labelStringID));
            ((TextView) v.findViewById(R.id.detailText)).setText(text);
            layout.addView(v);

            View spacer = Helper.getSpacer(getActivity());

            if (spacer != null) {
                layout.addView(spacer);
            }
        }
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
