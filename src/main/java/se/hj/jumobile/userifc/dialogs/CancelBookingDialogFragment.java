package se.hj.jumobile.userifc.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import se.hj.jumobile.R;
import se.hj.jumobile.userifc.room.BookingFragment;
import se.hj.jumobile.util.LogUtils;

/**
 * Asks the user to confirm cancelling a booking. setSettings must be called before the positive
 * button is pressed: the click uses the booking fragment, kept as the target fragment so that a
 * recreated dialog still has it.
 */
public class CancelBookingDialogFragment extends DialogFragment {
	private static final String TAG = LogUtils.makeLogTag(CancelBookingDialogFragment.class);
	
	@Override 
    public Dialog onCreateDialog(Bundle savedInstanceState) { 
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 

        builder.setMessage(getString(R.string.view_booking_cancelBooking)) 
        	   .setNegativeButton(R.string.dialog_remove_cancel, new DialogInterface.OnClickListener() { 
                	public void onClick(DialogInterface dialog, int id) { 
                    	CancelBookingDialogFragment.this.getDialog().cancel(); 
                	} 
        		}) 
               .setPositiveButton(R.string.dialog_remove_confirm, new DialogInterface.OnClickListener() { 
                       public void onClick(DialogInterface dialog, int id) {
	           			// A failure while cancelling is only logged. The dialog still closes and
	           			// no error reaches the user.
	           			try {
                     		((BookingFragment) getTargetFragment()).cancelBooking();
						} catch (Exception e) {
							LogUtils.LOGE(TAG, e);
						}
                   } 
               });

    	return builder.create(); 
    } 

    public void setSettings(BookingFragment fragment) {
    	setTargetFragment(fragment, 0);
	}
}
