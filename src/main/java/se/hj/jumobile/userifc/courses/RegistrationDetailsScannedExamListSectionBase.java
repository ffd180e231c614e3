/*
 * Base for one titled section of scanned exam rows built inside a given parent layout. The
 * constructor stores its inputs and immediately builds the rows. Subclasses decide which exams
 * belong through belongsToList. A section with no members hides its parent layout; otherwise each
 * member gets an inflated row showing its name and date. Each row remembers its position in the
 * full item list, so a click looks the exam up again and forwards it to the registered
 * OnScannedExamResultClickListener.
 */
package se.hj.jumobile.userifc.courses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.hj.jumobile.R;
import se.hj.jumobile.io.model.data.ScannedExamData;

import static se.hj.jumobile.util.LogUtils.LOGE;
import static se.hj.jumobile.util.LogUtils.makeLogTag;

/**
 * Base class for a section within the study result list page.
 */
public abstract class RegistrationDetailsScannedExamListSectionBase {

    private static final String TAG = makeLogTag(RegistrationDetailsScannedExamListSectionBase.class);
    protected final LayoutInflater inflater;
    protected final LinearLayout parentLayout;
    protected final String sectionTitle;
    /**
     * May be null. getListItemCount then reports zero and the section is hidden.
     */
    protected final ArrayList<ScannedExamData> items;
    protected final Context context;

    public RegistrationDetailsScannedExamListSectionBase(Context context, LayoutInflater inflater, LinearLayout parentLayout, String sectionTitle, ArrayList<ScannedExamData> items) {

        this.inflater = inflater;
        this.parentLayout = parentLayout;
        this.sectionTitle = sectionTitle;
        this.items = items;
        this.context = context;

        // Called from the constructor, so belongsToList runs before any subclass field initializer
        // or constructor body. An override must not rely on subclass state.
        addItemsToParent();

    }

    /**
     * Decides which exams this section shows. It is also used to count them.
     */
    public abstract boolean belongsToList(ScannedExamData scannedExam);

    /**
     * Counts the exams that pass belongsToList. For example, five items of which two match gives
     * 2.
     */
    public int getListItemCount() {

        int count = 0;

        if (this.items == null) {
            count = 0;
        } else {
            for (ScannedExamData item : this.items) {
                if (belongsToList(item)) {
                    count++;
                }
            }
        }

        return count;

    }

    public void addItemsToParent() {

        if (getListItemCount() == 0) {
            try {
                // Hiding the parent removes the section title as well. A failure, such as a null
                // parentLayout, is logged instead of thrown.
                this.parentLayout.setVisibility(LinearLayout.GONE);
            } catch (Exception e) {
                LOGE(TAG, e);
            }
        } else {

            // The parent must contain a list container and a label view with these ids.
            LinearLayout contentLayout = (LinearLayout) this.parentLayout.findViewById(R.id.list);
            TextView sectionTitleView = (TextView) this.parentLayout.findViewById(R.id.label);
            sectionTitleView.setText(this.sectionTitle);

            View v;
            TextView name;
            TextView date;

            ScannedExamData item;
            int itemCount = this.items.size();
            View divider;

            // Loops over the full list rather than only the matching items, so i is always a
            // position in items.
            for (int i = 0; i < itemCount; i++) {

                item = this.items.get(i);

                if (belongsToList(item)) {

                    // init item layout
                    v = this.inflater.inflate(R.layout.list_item_registration_details_scannedexam, null);
                    // The tag is an index into items, not into the shown rows. With items A, B and
                    // C where only C matches, C's row carries 2, and the click handler reads
                    // items.get(2).
                    v.setTag(i);

                    // name
                    name = (TextView) v.findViewById(R.id.studyResultsDetailsScannedExamName);

                    // date
                    date = (TextView) v.findViewById(R.id.studyResultsDetailsScannedExamDate);

                    // Fill in text views.
                    setTextOrHide(name, item.name);
                    setTextOrHide(date, item.date);

                    // Each row gets its own listener instance. They all behave the same and depend
                    // only on the tag.
                    v.setOnClickListener(onResultClick());

                    // remove divider from bottom item
                    divider = v.findViewById(R.id.itemDivider);
                    // Hides the divider on the row for the final entry of items.
                    if (i == itemCount - 1) {
                        divider.setVisibility(View.GONE);
                    }

                    // add item to list
                    contentLayout.addView(v);

                }

            }
        }
    }

    private View.OnClickListener onResultClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing or non-Integer tag, an out-of-range index, or a null entry ends the
                // click without notifying the listener.
                if (items != null) {
                    ScannedExamData item;
                    try {
                        item = items.get((Integer) v.getTag());
                        if (item == null) {
                            return;
                        }
                    } catch (Exception e) {
                        LOGE(TAG, e);
                        return;
                    }
                    performScannedExamResultClick(item);
                }
            }
        };
    }

    /**
     * Convenience function.
     *
     * @param textView This is the textview to write to
     * @param text     This is the text to write
     */
    protected void setTextOrHide(TextView textView, String text) {
        // TODO: Encapsulate this to a device specific singleton class?
        if (textView != null && text != null) {
            // Empty text makes the view invisible but keeps its space. A null view or null text
            // leaves everything unchanged.
            if (text.length() == 0) {
                textView.setVisibility(View.INVISIBLE);
            } else {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Convenience function.
     *
     * @param textView This is the textview to write to
     * @param text     This is the text to write
     */
    protected void setTextOrRemove(TextView textView, String text) {
        // TODO: Encapsulate this to a device specific singleton class?
        if (textView != null && text != null) {
            // Unlike setTextOrHide, empty text uses GONE, so the view also gives up its space in
            // the layout.
            if (text.length() == 0) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Null until a listener is set; clicks are ignored until then.
     */
    private OnScannedExamResultClickListener onScannedExamResultClickListener;

    public void setOnScannedExamResultClickListener(OnScannedExamResultClickListener listener) {
        this.onScannedExamResultClickListener = listener;
    }

    /**
     * Returns false whether or not a listener was called.
     */
    public boolean performScannedExamResultClick(ScannedExamData scannedExam) {
        if (this.onScannedExamResultClickListener != null) {
            this.onScannedExamResultClickListener.onScannedExamResultClick(scannedExam);
        }
        return false;
    }

    /**
     * Receives the exam behind the clicked row.
     */
    public interface OnScannedExamResultClickListener {
        void onScannedExamResultClick(ScannedExamData scannedExam);
    }

}
