package se.hj.jumobile.userifc.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import se.hj.jumobile.R;
import se.hj.jumobile.io.unbuffered.DataReadyListener;
import se.hj.jumobile.io.unbuffered.LogoutRequestExecutor;
import se.hj.jumobile.userifc.account.AccountFragment;

/**
 * Asks the user to confirm logging out. The positive button sends the logout request for the
 * fragment given to setSettings, kept as the target fragment so that a recreated dialog still has
 * it.
 */
public class LogoutDialogFragment extends DialogFragment {
	private DataReadyListener mCallbackObject = null;

	@Override 
    public Dialog onCreateDialog(Bundle savedInstanceState) { 
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 
		
		builder.setMessage(R.string.dialog_logout_message) 
        	   .setNegativeButton(R.string.dialog_alert_error_cancel, new DialogInterface.OnClickListener() { 
                	public void onClick(DialogInterface dialog, int id) { 
                    	LogoutDialogFragment.this.getDialog().cancel(); 
                	} 
        		}) 
               .setPositiveButton(R.string.dialog_logout_confirm, new DialogInterface.OnClickListener() { 
                       public void onClick(DialogInterface dialog, int id) { 
                   			// If setSettings was never called, the confirm button only closes the
                   			// dialog and no logout request is sent.
                   			if (getTargetFragment() != null) {
        	                	LogoutRequestExecutor logout = new LogoutRequestExecutor(getTargetFragment());
        	                	// The listener is registered under the key "LogoutAction". A recreated
        	                	// dialog has lost it and registers the account fragment in its place.
        	                	logout.registerDataReadyCallback("LogoutAction", mCallbackObject != null ? mCallbackObject : (DataReadyListener) getTargetFragment());
        	                	logout.execute();
                			}
                   } 
               });

    	return builder.create(); 
    } 
    
    public void setSettings(AccountFragment fragment, DataReadyListener callbackObject) {
    	setTargetFragment(fragment, 0);
    	mCallbackObject = callbackObject;

	}
}
