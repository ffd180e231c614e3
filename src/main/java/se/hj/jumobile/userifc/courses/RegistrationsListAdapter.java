/*
 * Turns a list of RegisteredCourseData into list rows, each showing the course grade and name
 * above a stack of info rows. A course with a non-empty grade gets one info row with its grade
 * date. Otherwise each examination adds a row: exams with an exam time are styled by registration
 * or open state, and the rest show their grade and name. The adapter keeps the list it was given,
 * so clearList empties the caller's list too.
 */
package se.hj.jumobile.userifc.courses;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.hj.jumobile.R;
import se.hj.jumobile.common.ExtendedAdapter;
import se.hj.jumobile.io.model.data.ExaminationData;
import se.hj.jumobile.io.model.data.RegisteredCourseData;

public class RegistrationsListAdapter extends ExtendedAdapter {

	public RegistrationsListAdapter(Context context,
			ArrayList<RegisteredCourseData> items) {
		// No copy is made; the adapter and its caller share the same list.
		_inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_items = items;
		this.context = context;

	}

	Context context;
	LayoutInflater _inflater;
	ArrayList<RegisteredCourseData> _items;

	@Override
	public void clearList() {
		// A null list is treated as empty here, in getCount and in getItem.
		if (_items != null)
			_items.clear();
	}

	@Override
	public int getCount() {
		return (_items == null) ? 0 : _items.size();
	}

	@Override
	public Object getItem(int position) {
		return (_items == null) ? null : _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are one-based positions, so the first row has id 1; they change if the list changes.
		return position + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (_items == null)
			return null;
		// convertView is ignored and a new row is inflated each time, so info rows added below
		// never pile up on a recycled view.
		View v = _inflater.inflate(R.layout.list_item_registration, null);
		RegisteredCourseData tmpItem = (RegisteredCourseData) getItem(position);
		TextView grade, courseName;
		LinearLayout courseInfo;
		grade = (TextView) v.findViewById(R.id.studyResultListItemGrade);
		courseName = (TextView) v
				.findViewById(R.id.studyResultListItemCourseName);
		courseInfo = (LinearLayout) v
				.findViewById(R.id.studyResultListItemCourseInfoLayout);
		setTextOrHide(grade, tmpItem.grade);
		setTextOrHide(courseName, tmpItem.name);

		// A non-empty grade means only the grade date is shown and the examinations are skipped.
		if ((tmpItem.grade != null && !TextUtils.isEmpty(tmpItem.grade))) {
			LinearLayout courseInfoResult = (LinearLayout) _inflater.inflate(
					R.layout.list_item_registration_result, null);
			TextView courseInfoResultText = (TextView) courseInfoResult
					.findViewById(R.id.studyResultListItemCourseInfoText);
			setTextOrHide(courseInfoResultText, tmpItem.gradeDate);
			courseInfo.addView(courseInfoResult);
		} else if (tmpItem.examinations.size() != 0) {
			for (ExaminationData ex : tmpItem.examinations) {
				if (ex.examTime != null) {

					LinearLayout courseInfoResult = (LinearLayout) _inflater
							.inflate(R.layout.list_item_registration_examination,
									null);
					TextView courseInfoResultText = (TextView) courseInfoResult
							.findViewById(R.id.studyResultListItemCourseInfoText);
					ImageView courseInfoResultImage = (ImageView) courseInfoResult
							.findViewById(R.id.studyResultListItemCourseInfoImage);
					setTextOrHide(courseInfoResultText, ex.examTime.examDateName
							+ " - " + ex.name);

					// Registration takes precedence over openness; both compare the exact,
					// case-sensitive string "YES", and any other value gets the plain style.
					if (ex.examTime.examRegistered.equals("YES")) {
						courseInfoResultImage
								.setImageResource(R.drawable.ic_exam_write_white);
						courseInfoResultText.setTextColor(Color.WHITE);
						setBackgroundDrawable(
								courseInfoResult,
								R.drawable.registration_exam_rounded_corner_registered);
					} else if (ex.examTime.examOpen.equals("YES")) {
						courseInfoResultImage
								.setImageResource(R.drawable.ic_exam_write_black);
						courseInfoResultText.setTextColor(Color.BLACK);
						setBackgroundDrawable(courseInfoResult,
								R.drawable.registration_exam_rounded_corner_open);
					} else {
						courseInfoResultImage
								.setImageResource(R.drawable.ic_exam_write_black);
						courseInfoResultText.setTextColor(Color.BLACK);
						setBackgroundDrawable(courseInfoResult,
								R.drawable.registration_exam_rounded_corner);
					}

					courseInfo.addView(courseInfoResult);
				} else {
					LinearLayout courseInfoResult = (LinearLayout) _inflater
							.inflate(R.layout.list_item_registration_result,
									null);
					TextView courseInfoResultText = (TextView) courseInfoResult
							.findViewById(R.id.studyResultListItemCourseInfoText);
					// Examinations without an exam time show their grade in brackets before the
					// name.
					setTextOrHide(courseInfoResultText, "[" + ex.grade + "] "
							+ ex.name);

					courseInfo.addView(courseInfoResult);
				}

			}

		}
		return v;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void setBackgroundDrawable(LinearLayout view, int drawableId) {
		// setBackground exists only from API level 16 (Jelly Bean); older devices use the
		// deprecated setBackgroundDrawable, and the annotations silence the matching lint
		// warnings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(context.getResources().getDrawable(drawableId));
		} else {
			view.setBackgroundDrawable(context.getResources().getDrawable(
					drawableId));
		}
		// Asks the view to redraw with its new background.
		view.invalidate();
	}

}
