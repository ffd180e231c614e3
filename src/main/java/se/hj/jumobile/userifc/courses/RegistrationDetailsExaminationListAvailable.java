package se.hj.jumobile.userifc.courses;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.ArrayList;

import se.hj.jumobile.io.model.data.ExaminationData;

/**
 * Class mapping a list of 'open' examinations
 *
 */
public class RegistrationDetailsExaminationListAvailable extends RegistrationDetailsExaminationListSectionBase {

    /**
     * Constructor, create a RegistrationDetailExamination item.
     *
     * @param context
     * @param inflater
     * @param parentLayout
     * @param sectionTitle
     * @param items         Items to display in the list.
     */
    public RegistrationDetailsExaminationListAvailable(final Context context, final LayoutInflater inflater,
                                                       final LinearLayout parentLayout, final String sectionTitle,
                                                       final ArrayList<ExaminationData> items) {
        super(context, inflater, parentLayout, sectionTitle, items);
    }

    public boolean belongsToList(final ExaminationData item) {
        // Open and not yet registered. When examTime is set, examRegistered and examOpen must be
        // non-null. Together with the registered, not-available and results lists, each item falls
        // into exactly one of them.
        return (item.examTime != null && !item.examTime.examRegistered.equals("YES") &&
                item.examTime.examOpen.equals("YES"));
    }
}
