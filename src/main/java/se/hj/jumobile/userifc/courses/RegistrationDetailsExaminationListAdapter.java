/*
 * Adapts a list of examinations for a list view and picks one of two row layouts for each item. An
 * item with no exam time gets a result row with grade, name, date and credits. Any other item gets
 * a detailed row with date, time, registration window, room, free text and registration state.
 * getCount and getItem treat a null list as empty, and getView returns null in that case. Field
 * values reach the views through the setTextOrHide and setLinearOrHide helpers inherited from
 * ExtendedAdapter.
 */
package se.hj.jumobile.userifc.courses;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.hj.jumobile.R;
import se.hj.jumobile.common.ExtendedAdapter;
import se.hj.jumobile.io.model.data.ExaminationData;

public class RegistrationDetailsExaminationListAdapter extends ExtendedAdapter {
    LayoutInflater _inflater;
    /**
     * The backing list is held by reference and may be null; every accessor below treats null as
     * an empty list.
     */
    ArrayList<ExaminationData> _items;
    Context context;

    public RegistrationDetailsExaminationListAdapter(Context context, ArrayList<ExaminationData> examinations) {
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _items = examinations;
        this.context = context;
    }

    @Override
    public int getCount() {
        return (_items == null) ? 0 : _items.size();
    }

    @Override
    public Object getItem(final int position) {
        return (_items == null) ? null : _items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are one-based: position 0 gets id 1 and position 4 gets id 5.
        return (position + 1);
    }

    @Override
    public boolean isEnabled(final int position) {
        // Every row is clickable, including result rows.
        return true;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View v = null;

        if (_items == null) {
            return v;
        }

        ExaminationData tmpItem = (ExaminationData) (getItem(position));

        // No exam time means the row shows an earned result rather than a scheduled exam.
        if (tmpItem.examTime == null) {
            v = _inflater.inflate(R.layout.list_item_registration_details_examination, null);

            TextView grade = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationGrade);
            TextView name = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationName);
            TextView date = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationDate);
            TextView credits = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationCredits);

            setTextOrHide(grade, tmpItem.grade);
            setTextOrHide(name, tmpItem.name);
            setTextOrHide(date, tmpItem.date);
            // The credits value and the localized unit string are joined with a single space.
            setTextOrHide(credits, (tmpItem.credits + " " + context.getString(R.string.view_result_details_credits)));
        } else {
            v = _inflater.inflate(R.layout.list_item_registration_details_examination_details, null);

            TextView name = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationName);
            TextView credits = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationCredits);
            TextView date = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationDate);
            TextView time = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationTime);
            TextView openDate = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationOpenDate);
            TextView closeDate = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationCloseDate);
            TextView room = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationRoom);
            TextView freeText = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationFreeText);
            LinearLayout freeTextRow = (LinearLayout)v.findViewById(R.id.studyResultsDetailsRowExaminationFreeText);
            TextView registered = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationRegistered);

            setTextOrHide(name, tmpItem.name);
            setTextOrHide(credits, (tmpItem.credits + " " + context.getString(R.string.view_result_details_credits)));
            setTextOrHide(date, tmpItem.examTime.examDateName);
            setTextOrHide(time, tmpItem.examTime.examTimeName);
            setTextOrHide(openDate, tmpItem.examTime.examOpenDate);
            setTextOrHide(closeDate, tmpItem.examTime.examCloseDate);
            setTextOrHide(freeText, tmpItem.examTime.examText);
            setLinearOrHide(freeTextRow, tmpItem.examTime.examText);

            // examRegistered and examOpen must be non-null here, since equals is called on them
            // directly; only the exact string "YES" counts as true.
            setTextOrHide(registered, (tmpItem.examTime.examRegistered.equals("YES") ?
                    context.getString(R.string.exam_registration_details_registered_yes) :
                    context.getString(R.string.exam_registration_details_registered_no)));

            // Registered rows get green status text and lose their register action.
            if (tmpItem.examTime.examRegistered.equals("YES")) {
                registered.setTextColor(Color.parseColor("#008641"));

                TextView register = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationRegister);
                register.setVisibility(View.GONE);
            }

            // This check is separate from the one above, so a closed registration window also
            // hides the register action; the action stays visible only when examOpen is "YES" and
            // the exam is not registered.
            if (!tmpItem.examTime.examOpen.equals("YES")) {
                TextView register = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationRegister);
                register.setVisibility(View.GONE);
            }

            // The room is set only when it is non-empty, so an empty room leaves the layout's
            // default text and visibility untouched.
            if (!TextUtils.isEmpty(tmpItem.examTime.examRoom)) {
                setTextOrHide(room, tmpItem.examTime.examRoom);
            }
        }

        return v;
    }
}
