package se.hj.jumobile.userifc.courses;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.hj.jumobile.R;
import se.hj.jumobile.io.model.data.ExaminationData;
import se.hj.jumobile.util.LogUtils;

/**
 * Base class for a section of examination items in the registration details.
 *
 */
public abstract class RegistrationDetailsExaminationListSectionBase {
    private static final String TAG = LogUtils.makeLogTag(RegistrationDetailsExaminationListSectionBase.class);

    protected final LayoutInflater inflater;
    protected final LinearLayout parentLayout;
    protected final String sectionTitle;
    protected final ArrayList<ExaminationData> items;
    protected final Context context;

    /**
     * Both listeners are optional. A click with no listener set is ignored.
     */
    private OnExaminationResultClickListener onExaminationResultClickListener;
    private OnExaminationRegistrationClickListener onExaminationRegistrationClickListener;

    /**
     * Interface that a fragment can implement to handle a click on an examination result
     */
    public interface OnExaminationResultClickListener {

        /**
         * Method that is called when a user clicked on an examination result
         *
         * @param item Exam result item
         */
        void onExaminationResultClick(final ExaminationData item);
    }


    /**
     * Interface that a fragment can implement to handle a click on an examination registration
     */
    public interface OnExaminationRegistrationClickListener {

        /**
         * Method that is called when a user clicked on an examination registration
         *
         * @param item Examination item
         */
        void onExaminationRegistrationClick(final ExaminationData item);
    }

    /**
     * Constructor, create a RegistrationDetailExamination item.
     *
     * @param context
     * @param inflater
     * @param parentLayout
     * @param sectionTitle
     * @param items         Items to display in the list.
     */
    public RegistrationDetailsExaminationListSectionBase(final Context context, final LayoutInflater inflater,
                                                         LinearLayout parentLayout, final String sectionTitle,
                                                         final ArrayList<ExaminationData> items) {
        this.inflater = inflater;
        this.parentLayout = parentLayout;
        this.sectionTitle = sectionTitle;
        this.items = items;
        this.context = context;
        // Runs from the base constructor before any subclass constructor body, so belongsToList
        // must not depend on subclass fields. Rows are built once, here. Later changes to items do
        // not update the layout.
        addItemsToParent();
    }

    /**
     * Get the number of items that belong to the list
     *
     * @return Number of items (int)
     */
    public int getListItemCount() {
        // Counts only items accepted by belongsToList. A null list counts as zero, which hides the
        // section.
        int counter = 0;

        if (items == null) {
            return 0;
        }

        for (final ExaminationData tmpItem : items) {
            if (belongsToList(tmpItem)) {
                counter++;
            }
        }

        return counter;
    }

    /**
     * Method that adds items to layout view
     */
    public void addItemsToParent() {
        // An empty section is hidden entirely, so its title never shows above nothing.
        if (getListItemCount() == 0) {
            // A null parentLayout ends up in the catch and is logged instead of thrown.
            try {
                parentLayout.setVisibility(LinearLayout.GONE);
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e);
            }

            return;
        }

        // parentLayout must contain views with the ids R.id.list and R.id.label.
        LinearLayout contentLayout = (LinearLayout)parentLayout.findViewById(R.id.list);
        TextView sectionTitleView = (TextView)parentLayout.findViewById(R.id.label);
        sectionTitleView.setText(this.sectionTitle);

        View v = null;
        int itemCount = items.size();

        // Iterates the full list, not only the matching items, so every row tag is an index into
        // items.
        for(int i = 0; i < itemCount; i++){
            ExaminationData tmpItem = items.get(i);

            if (!belongsToList(tmpItem)) {
                continue;
            }

            // Three layouts: no exam time is a result, registered or open gets the detail layout,
            // and the rest get the not-available layout.
            if (tmpItem.examTime == null) {
                v = inflater.inflate(R.layout.list_item_registration_details_examination, null);
                // The tag is the index in the full items list. The click handlers use it to look
                // up the item.
                v.setTag(i);

                TextView grade = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationGrade);
                TextView name = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationName);
                TextView date = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationDate);
                TextView credits = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationCredits);

                setTextOrHide(grade, tmpItem.grade);
                setTextOrHide(name, tmpItem.name);
                setTextOrHide(date, tmpItem.date);
                setTextOrHide(credits, (tmpItem.credits + " " + context.getString(R.string.view_result_details_credits)));

                // Click listener
                v.setOnClickListener(onResultClick());

            } else if (tmpItem.examTime.examRegistered.equals("YES") || tmpItem.examTime.examOpen.equals("YES")) {
                v = inflater.inflate(R.layout.list_item_registration_details_examination_details, null);
                v.setTag(i);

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
                ImageView examIcon = (ImageView)v.findViewById(R.id.studyResultsDetailsExaminationIcon);

                setTextOrHide(name, tmpItem.name);
                setTextOrHide(credits, (tmpItem.credits + " " + context.getString(R.string.view_result_details_credits)));
                setTextOrHide(date, tmpItem.examTime.examDateName);
                setTextOrHide(time, tmpItem.examTime.examTimeName);
                setTextOrHide(openDate, tmpItem.examTime.examOpenDate);
                setTextOrHide(closeDate, tmpItem.examTime.examCloseDate);
                setTextOrHide(freeText, tmpItem.examTime.examText);
                // Removes the free-text row when its text is empty, unlike setTextOrHide, which
                // keeps the space.
                setLinearOrRemove(freeTextRow, tmpItem.examTime.examText);


                setTextOrHide(registered, (tmpItem.examTime.examRegistered.equals("YES") ?
                        context.getString(R.string.exam_registration_details_registered_yes) :
                        context.getString(R.string.exam_registration_details_registered_no)));

                // Registered exams are marked with bold green text and the green icon.
                if (tmpItem.examTime.examRegistered.equals("YES")) {
                    registered.setTextColor(Color.parseColor("#008641"));
                    registered.setTypeface(null, Typeface.BOLD);

                    examIcon.setImageResource(R.drawable.ic_exam_write_green);
                }

                // Exams that are not open hide the register button. Open exams label it register
                // or unregister by their current state.
                if (!tmpItem.examTime.examOpen.equals("YES")) {
                    TextView register = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationRegister);
                    register.setVisibility(View.GONE);
                } else {
                    if (tmpItem.examTime.examRegistered.equals("YES")) {
                        TextView register = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationRegister);
                        register.setText(R.string.exam_registration_exam_unregister);
                    } else {
                        TextView register = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationRegister);
                        register.setText(R.string.exam_registration_exam_register);
                    }
                }

                if (!TextUtils.isEmpty(tmpItem.examTime.examRoom)) {
                    setTextOrHide(room, tmpItem.examTime.examRoom);
                }

                // Only open exams are clickable for registration, whether or not they are already
                // registered.
                if (tmpItem.examTime.examOpen.equals("YES")) {
                    v.setOnClickListener(onRegistrationClick());
                }

                // Icon color
                if (!tmpItem.examTime.examRegistered.equals("YES") &&
                    tmpItem.examTime.examOpen.equals("YES")) {
                    // The yellow icon marks an exam that is open but not yet registered.
                    examIcon.setImageResource(R.drawable.ic_exam_write_yellow);
                }

            } else {
                v = inflater.inflate(R.layout.list_item_registration_details_examination_not_available, null);
                v.setTag(i);

                TextView name = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationName);
                TextView credits = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationCredits);
                TextView date = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationDate);
                TextView time = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationTime);
                TextView openDate = (TextView)v.findViewById(R.id.studyResultsDetailsExaminationOpenDate);

                setTextOrHide(name, tmpItem.name);
                setTextOrHide(credits, (tmpItem.credits + " " + context.getString(R.string.view_result_details_credits)));
                setTextOrHide(date, tmpItem.examTime.examDateName);
                setTextOrHide(time, tmpItem.examTime.examTimeName);
                setTextOrHide(openDate, tmpItem.examTime.examOpenDate);

                openDate.setTypeface(null, Typeface.ITALIC);
            }

            // View divider
            View centerLineVerticalView = v.findViewById(R.id.itemDivider);

            if (contentLayout.getChildCount() == getListItemCount() - 1) {
                centerLineVerticalView.setVisibility(LinearLayout.GONE);
            }

            // Rows are appended, so a second call to this method would duplicate them.
            contentLayout.addView(v);
        }
    }

    /**
     * Method called when a user clicks on a examation item
     *
     * @return View.OnClickListener
     */
    private View.OnClickListener onRegistrationClick() {
        // The item is resolved at click time from the view tag instead of being captured when the
        // row is built.
        return new View.OnClickListener(){
            @Override
            public void onClick(final View v) {
                if (items == null) {
                    return;
                }

                ExaminationData item = null;

                try {
                    // A missing or non-Integer tag, or an index out of range, is caught and
                    // logged, and the click is dropped.
                    item = items.get((Integer)(v.getTag()));

                    if (item == null) {
                        return;
                    }

                } catch (Exception e) {
                    LogUtils.LOGE(TAG, e);
                    return;
                }

                performExaminationRegistrationClick(item);
            }
        };
    }

    /**
     * Method called when user clicked on an exam result
     *
     * @return OnClickListener
     */
    private View.OnClickListener onResultClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (items == null) {
                    return;
                }

                ExaminationData item = null;

                try {
                    item = items.get((Integer)(v.getTag()));

                    if (item == null) {
                        return;
                    }

                } catch (Exception e) {
                    LogUtils.LOGE(TAG, e);
                    return;
                }

                performExaminationResultClick(item);
            }
        };
    }

    /**
     * Set text or visibility on a view
     *
     * @param textView TextField to use
     * @param text     Text to display
     */
    protected void setTextOrHide(final TextView textView, final String text) {
        if (textView == null || text == null) {
            return;
        }

        // Empty text makes the view INVISIBLE and keeps its space. Null text leaves the view
        // untouched.
        if (text.length() == 0) {
            textView.setVisibility(View.INVISIBLE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Show a layout if the text is not empty, otherwise remove it
     *
     * @param linearLayout Layout to show or remove
     * @param text         Text deciding the visibility
     */
    protected void setLinearOrRemove(final LinearLayout linearLayout, final String text) {
        if (linearLayout == null || text == null) {
            return;
        }

        // Null text leaves the layout untouched. Empty text removes it with GONE.
        if (text.length() == 0) {
            linearLayout.setVisibility(LinearLayout.GONE);
        } else {
            linearLayout.setVisibility(LinearLayout.VISIBLE);
        }
    }

    /**
     * Set text or visibility on a view
     *
     * @param textView TextField to use
     * @param text     Text to display
     */
    protected void setTextOrRemove(final TextView textView, final String text) {
        if (textView == null || text == null) {
            return;
        }

        // GONE frees the space, unlike setTextOrHide, which only makes the view INVISIBLE.
        if (text.length() == 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set listener for a click event on a exam result
     *
     * @param listener Click listener
     */
    public void setOnExaminationResultClickListener(final OnExaminationResultClickListener listener) {
        onExaminationResultClickListener = listener;
    }

    /**
     * Set listener for a click event on a exam registration
     *
     * @param listener Click listener
     */
    public void setOnExaminationRegistrationClickListener(final OnExaminationRegistrationClickListener listener) {
        onExaminationRegistrationClickListener = listener;
    }

    /**
     * Invoked when user clicks on a examination result
     *
     * @param examItem The used row
     * @return         Always False
     */
    public boolean performExaminationResultClick(final ExaminationData examItem) {
        if (onExaminationResultClickListener != null) {
            onExaminationResultClickListener.onExaminationResultClick(examItem);

        }

        // Result clicks always report false, even when a listener received them.
        return false;
    }

    /**
     * Invoked when user clicks on a examination registration
     *
     * @param examItem The used row
     * @return         True if handled else False
     */
    public boolean performExaminationRegistrationClick(final ExaminationData examItem) {
        if (onExaminationRegistrationClickListener != null) {
            onExaminationRegistrationClickListener.onExaminationRegistrationClick(examItem);

            // Returns true only when a listener received the click.
            return true;
        }

        return false;
    }

    /**
     * Decide whether an item belongs to this list
     *
     * @param item Examination item
     * @return If this item should belong to this list
     */
    public abstract boolean belongsToList(final ExaminationData item);
}
