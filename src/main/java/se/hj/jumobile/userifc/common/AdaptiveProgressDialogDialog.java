/*
 * Implements the adaptive progress indicator with a standard indeterminate Android ProgressDialog,
 * created once in the constructor. Each public method first checks isPreSetupFulfilled. When the
 * context or dialog is missing, the method silently does nothing or reports not showing; otherwise
 * it forwards to the wrapped dialog.
 */
package se.hj.jumobile.userifc.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import se.hj.jumobile.util.LogUtils;

public class AdaptiveProgressDialogDialog extends AdaptiveProgressDialog {

    /** The tag used for logging.  Will be initialized at class load time. */
    private static final String TAG = LogUtils.makeLogTag(AdaptiveProgressDialogDialog.class);

    private final Context context;
    private final ProgressDialog dialog;

    public AdaptiveProgressDialogDialog(Context context) {
        this.context = context;
        this.dialog = new ProgressDialog(this.context);
    }

    public void show() {
        if (!isPreSetupFulfilled()) {
            return;
        }

        dialog.setIndeterminate(true);

        try
        {
            dialog.show();
        }
        catch(Exception e)
        {
            // Failures from show are logged instead of thrown, so callers carry on even if no
            // dialog appeared.
            LogUtils.LOGE(TAG, "Unable to show dialog.", e);
        }
    }

    public void dismiss() {
        if (!isPreSetupFulfilled()) {
            return;
        }
        dialog.dismiss();
    }

    public void cancel() {
        if (!isPreSetupFulfilled()) {
            return;
        }
        // Unlike dismiss, cancel also fires the listener installed by setOnCancelListener.
        dialog.cancel();
    }

    public void setMessage(String message) {
        if (!isPreSetupFulfilled()) {
            return;
        }
        dialog.setMessage(message);
    }

    public void setOnCancelListener(final OnCancelListener listener) {
        if (!isPreSetupFulfilled()) {
            return;
        }

        // Adapts the app's listener to Android's cancel callback. The null check runs at cancel
        // time, so passing null is allowed, and each call replaces the listener set before.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    public boolean isShowing() {
        return !isPreSetupFulfilled() ? false : dialog.isShowing();
    }

    private boolean isPreSetupFulfilled() {
        if (context == null || dialog == null) {
            return false;
        }
        return true;
    }
}
