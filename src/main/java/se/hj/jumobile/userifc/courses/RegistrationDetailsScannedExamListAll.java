package se.hj.jumobile.userifc.courses;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.ArrayList;

import se.hj.jumobile.io.model.data.ScannedExamData;

/**
 * This is a list-handler for the study result list page.
 * It handles all list items regardless of list-specific criteria.
 */
public class RegistrationDetailsScannedExamListAll extends RegistrationDetailsScannedExamListSectionBase {

    public RegistrationDetailsScannedExamListAll(
            Context context,
            LayoutInflater inflater,
            LinearLayout parentLayout,
            String sectionTitle,
            ArrayList<ScannedExamData> items) {
        super(context, inflater, parentLayout, sectionTitle, items);
    }

    /**
     * Every scanned exam is accepted, so this section shows the whole list and hides only when the
     * list is null or empty.
     */
    @Override
    public boolean belongsToList(ScannedExamData scannedExam) {
        return true;
    }
}
