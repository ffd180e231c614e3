/*
 * Section for scheduled examinations the student is registered for, whether or not registration is
 * still open; the base class draws them with the green icon and, while registration is open, an
 * unregister action.
 */
package se.hj.jumobile.userifc.courses;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.ArrayList;

import se.hj.jumobile.io.model.data.ExaminationData;

/**
 * Class mapping a list of 'registered' examinations
 *
 */
public class RegistrationDetailsExaminationListRegistered extends RegistrationDetailsExaminationListSectionBase {


    public RegistrationDetailsExaminationListRegistered(final Context context, final LayoutInflater inflater,
                                                        final LinearLayout parentLayout, final String sectionTitle,
                                                        final ArrayList<ExaminationData> items) {
        super(context, inflater, parentLayout, sectionTitle, items);
    }

    public boolean belongsToList(final ExaminationData item) {
        // Items without an exam time are excluded here and go to the results section.
        return (item.examTime != null && item.examTime.examRegistered.equals("YES"));
    }
}
