/*
 * Shows an alert with a title, an optional message and a single close button. newInstance stores
 * empty strings in place of null arguments. onCreateDialog then strips one surrounding quote from
 * the title and message, and uses string resources in place of an empty title or close text. show
 * attaches the dialog through its own fragment transaction and skips a manager that is null or
 * destroyed.
 */
package se.hj.jumobile.userifc.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import se.hj.jumobile.R;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.util.LogUtils;

public class ErrorDialogFragment extends DialogFragment {
	private static final String TAG = LogUtils.makeLogTag(ErrorDialogFragment.class);
	private String closeButtonText = null;
	private String title = null;
	private String message;

	public static ErrorDialogFragment newInstance(String title, String message) {
		return newInstance(title, message, null);
	}

	public static ErrorDialogFragment newInstance(String title, String message, String closeButtonText) {
		if (title == null) title = "";
		if (message == null) message = "";
		if (closeButtonText == null) closeButtonText = "";

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("closeButtonText", closeButtonText);

		ErrorDialogFragment fragment = new ErrorDialogFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Bundle args = getArguments();
    	// The "Error" default applies only when the key is absent. newInstance always stores the
    	// key, so an empty title reaches the resource fallback below instead.
    	this.title = Helper.getStringFromBundle(args, "title", "Error");
    	this.message = Helper.getStringFromBundle(args, "message", "");
    	this.closeButtonText = Helper.getStringFromBundle(args, "closeButtonText", "");
    	
    	// Remove possible quotes
    	this.title = title.replaceAll("^\"|\"$", "");
    	// Only one quote at each end is removed. For example, "Timeout" in quotes becomes Timeout,
    	// and a value wrapped in two quotes on each side keeps one quote on each side.
    	this.message = message.replaceAll("^\"|\"$", "");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 
		
		if (TextUtils.isEmpty(this.closeButtonText))
			this.closeButtonText = getActivity().getString(R.string.dialog_alert_error_cancel);

        // An empty message is passed as null, so the alert shows no message area.
        builder.setMessage(TextUtils.isEmpty(this.message) ? null : this.message)
                	.setNegativeButton(this.closeButtonText, new DialogInterface.OnClickListener() { 
	                    public void onClick(DialogInterface dialog, int id) { 
	                    	getDialog().cancel(); 
	                    }  
                	});

        // Special handling of setTitle()
        if (TextUtils.isEmpty(this.title))
        	builder.setTitle(R.string.dialog_alert_error_title);
        else
            builder.setTitle(this.title);
        
    	return builder.create(); 
	}
	
	public void show(FragmentManager fm) {
		// A null or destroyed manager cannot take a transaction, so the dialog is simply not
		// shown.
		if (fm == null || fm.isDestroyed()) return;
		
		try {
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(this, null);
			// Allowing state loss lets the error appear even after the activity has saved its
			// state, where commit would throw. The dialog may then be missing after the activity
			// is restored.
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
			LogUtils.LOGE(TAG, e);
		}
	}
}
