/*
 * Section for examinations without an exam time, which the base class draws as grade rows that
 * report clicks through the result click listener.
 */
package se.hj.jumobile.userifc.courses;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.ArrayList;

import se.hj.jumobile.io.model.data.ExaminationData;

/**
 * Registration details, examination section.
 *
 */
public class RegistrationDetailsExaminationListResults extends RegistrationDetailsExaminationListSectionBase {

    public RegistrationDetailsExaminationListResults(final Context context, final LayoutInflater inflater,
                                                     LinearLayout parentLayout, final String sectionTitle,
                                                     final ArrayList<ExaminationData> items) {
        super(context, inflater, parentLayout, sectionTitle, items);
    }

    public boolean belongsToList(final ExaminationData item) {
        // Together with the registered, available and not-available tests, this splits the items
        // so each one lands in exactly one of those four sections.
        return (item.examTime == null);
    }


}
