/*
 * Section for scheduled examinations that are neither registered nor open for registration; the
 * base class draws these with the not-available row layout and gives them no click listener.
 */
package se.hj.jumobile.userifc.courses;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.ArrayList;

import se.hj.jumobile.io.model.data.ExaminationData;

/**
 * Class mapping a list of 'not registered' + 'not open' examinations
 *
 */
public class RegistrationDetailsExaminationListNotAvailable extends RegistrationDetailsExaminationListSectionBase {

    public RegistrationDetailsExaminationListNotAvailable(final Context context, final LayoutInflater inflater,
                                                       final LinearLayout parentLayout, final String sectionTitle,
                                                       final ArrayList<ExaminationData> items) {
        super(context, inflater, parentLayout, sectionTitle, items);
    }

    public boolean belongsToList(final ExaminationData item) {
        // Example: examRegistered "NO" with examOpen "NO" qualifies, while examOpen "YES" sends
        // the item to the available section instead.
        return (item.examTime != null && !item.examTime.examRegistered.equals("YES") &&
                !item.examTime.examOpen.equals("YES"));
    }
}
