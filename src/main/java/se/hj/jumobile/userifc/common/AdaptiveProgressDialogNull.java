/*
 * Gives every progress-dialog call an empty body, so code that holds no context can still call
 * show, dismiss and the rest without checking; isShowing always reports false, and a registered
 * cancel listener is dropped, so it is never called.
 */
package se.hj.jumobile.userifc.common;

/**
 * Does nothing. Used when there is no context to show progress in.
 */
public class AdaptiveProgressDialogNull extends AdaptiveProgressDialog {

    public AdaptiveProgressDialogNull() {
    }

    public void show() {
    }

    public void dismiss() {
    }

    public void setMessage(String message) {
    }

    public void cancel() {
    }

    public void setOnCancelListener(final OnCancelListener listener) {
    }

    public boolean isShowing() {
        return false;
    }
}
