/*
 * Builds a confirmation alert whose title and positive button switch between registering for an
 * exam and cancelling a registration. Which one it shows depends on the ExamRegistered flag stored
 * by setSettings, and the exam info text becomes the message. onCreateDialog copies the target
 * fragment and the arguments into fields. The positive button passes those fields to an
 * ExaminationRequestExecutor and runs it.
 */
package se.hj.jumobile.userifc.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import se.hj.jumobile.R;
import se.hj.jumobile.io.unbuffered.ExaminationRequestExecutor;

/**
 * Confirms registering for an exam or cancelling a registration. setSettings must be called before
 * the dialog is shown: it keeps the settings in the arguments and the fragment as the target
 * fragment, so a recreated dialog reads them again when it is created.
 */
public class ExaminationDialogFragment extends DialogFragment {
	private boolean examRegistered = false;
	private String examTimeID = "";
	private Fragment fragment;
	private String examInfo = "";

	@Override 
    public Dialog onCreateDialog(Bundle savedInstanceState) { 
		String title;
		String positiveButtonText;
		fragment = getTargetFragment();
		// getArguments() is null unless setSettings ran first, so creating the dialog without it
		// fails here.
		examRegistered = getArguments().getBoolean("ExamRegistered");
		examTimeID = getArguments().getString("ExamTimeID");
		examInfo = getArguments().getString("ExamInfo");

		// true means the exam is already registered, so the dialog offers to cancel it. false
		// offers a new registration.
		if (examRegistered) {
			title = getString(R.string.exam_registration_exam_cancel_exam_reg_title);
			positiveButtonText = getString(R.string.exam_registration_exam_cancel_exam_reg_button);
		} else {
			title = getString(R.string.exam_registration_exam_make_exam_reg_title);
			positiveButtonText = getString(R.string.exam_registration_exam_make_exam_reg_button);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setMessage(examInfo)
    		   .setTitle(title)
        	   .setNegativeButton(R.string.dialog_alert_error_cancel, new DialogInterface.OnClickListener() { 
                    public void onClick(DialogInterface dialog, int id) { 
                    	ExaminationDialogFragment.this.getDialog().cancel();
                     } 
        	   })
               .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() { 
                       public void onClick(DialogInterface dialog, int id) {
 
                    	// The AlertDialog closes itself after a button click, so no cancel is
                    	// needed here. The executor receives the target fragment read at creation
                    	// time, not the one given to setSettings.
                    	ExaminationRequestExecutor exec = new ExaminationRequestExecutor(fragment, examRegistered, examTimeID);
                 		exec.execute();

                   } 
               });

    	return builder.create(); 
    } 
    
    public void setSettings(Fragment fragment, boolean examRegistered, String examTimeID, String examInfo) {
    	setTargetFragment(fragment, 0);
    	// A new bundle replaces any earlier arguments, so each call fully redefines the dialog.
    	Bundle b = new Bundle();
    	b.putBoolean("ExamRegistered", examRegistered);
    	b.putString("ExamTimeID", examTimeID);
    	b.putString("ExamInfo", examInfo);
    	setArguments(b);
	}
}
