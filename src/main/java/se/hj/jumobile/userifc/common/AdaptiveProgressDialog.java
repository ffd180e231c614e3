/*
 * Picks and returns a progress indicator suited to the caller. With no context it returns an
 * AdaptiveProgressDialogNull. With no fragment it returns a classic pop-up dialog. Otherwise it
 * returns an in-layout overlay when the fragment's view contains the progress_overlay view, and
 * falls back to the dialog when it does not. Callers then drive the result only through the
 * abstract methods below.
 */
package se.hj.jumobile.userifc.common;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;

import se.hj.jumobile.R;

/**
 * Dialog for progress view. Can be either a overlay or an old fashion dialog.
 */
public abstract class AdaptiveProgressDialog {

    /**
     * Cancel callback that uses no Android dialog types, so the dialog and overlay variants can
     * both report cancellation through the same interface.
     */
    public interface OnCancelListener {
        void onCancel();
    }

    protected AdaptiveProgressDialog() {

    }

    protected DialogInterface.OnCancelListener onCancelClickListener = null;


    public static AdaptiveProgressDialog create(Context context, Fragment fragment) {
        AdaptiveProgressDialog progressDialog = null;

        if (context == null) {
            progressDialog = new AdaptiveProgressDialogNull();
        } else if (fragment == null) {
            progressDialog = new AdaptiveProgressDialogDialog(context);
        } else {
            View view = null;
            // getView() returns null before the fragment's view exists or after it is destroyed.
            // The exception from that is swallowed, so view stays null and a plain dialog is
            // created instead.
            try {
                view = fragment.getView().findViewById(R.id.progress_overlay);
            } catch (Exception e) {
                // fall through
            }

            if (view == null) {
                progressDialog = new AdaptiveProgressDialogDialog(context);
            } else {
                progressDialog = new AdaptiveProgressDialogOverlay(context, fragment);
            }
        }

        return progressDialog;

    }

    public abstract void show();

    public abstract void dismiss();

    public abstract void setMessage(String message);

    public abstract void cancel();

    public abstract boolean isShowing();

    public abstract void setOnCancelListener(OnCancelListener listener);
}
