/*
 * Section that accepts every examination, so the base class draws all items, each with the row
 * layout that fits it, and getListItemCount equals the list size.
 */
package se.hj.jumobile.userifc.courses;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.ArrayList;

import se.hj.jumobile.io.model.data.ExaminationData;

/**
 * Class mapping a complete list of all examinations
 *
 */
public class RegistrationDetailsExaminationListAll extends RegistrationDetailsExaminationListSectionBase {

    public RegistrationDetailsExaminationListAll(final Context context, final LayoutInflater inflater,
                                                 final LinearLayout parentLayout, final String sectionTitle,
                                                 final ArrayList<ExaminationData> items) {
        super(context, inflater, parentLayout, sectionTitle, items);
    }

    public boolean belongsToList(ExaminationData item) {
        // Because nothing is filtered out, the section is hidden only when the list is null or
        // empty.
        return true;
    }
}
