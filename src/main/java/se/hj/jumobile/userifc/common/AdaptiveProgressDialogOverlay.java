/*
 * Shows progress by making the fragment's own progress_overlay layout visible instead of opening a
 * window. The constructor looks up the overlay and its message text view once, so the fragment's
 * view must already exist. show and dismiss toggle visibility and keep an isShowing flag that
 * turns repeated calls into no-ops. While the overlay is shown, tapping it hides it and then
 * notifies the listener given to setOnCancelListener.
 */
package se.hj.jumobile.userifc.common;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.hj.jumobile.R;

public class AdaptiveProgressDialogOverlay extends AdaptiveProgressDialog {

    private final Context context;

    private final TextView progressMessage;
    private RelativeLayout progressOverlay = null;
    private final Fragment fragment;
    private boolean isShowing = false;
    private OnCancelListener cancelClickListener = null;

    public AdaptiveProgressDialogOverlay(Context context, Fragment fragment) {
        this.context = context;
        this.fragment = fragment;

        // fragment.getView() is dereferenced directly; create only chooses this class after
        // finding the overlay in that view.
        progressOverlay = (RelativeLayout) fragment.getView().findViewById(R.id.progress_overlay);
        progressMessage = (TextView) fragment.getView().findViewById(R.id.progress_overlay_message);
    }

    public void show() {
        // Skips showing while the fragment is detached or being removed, so the overlay is not
        // turned on in a view that is going away.
        if (fragment == null || fragment.isDetached() || fragment.isRemoving()) {
            return;
        }
        if (!isPreSetupFulfilled()) {
            return;
        }
        if (isShowing) {
            return;
        }

        progressOverlay.setVisibility(View.VISIBLE);
        progressOverlay.setOnClickListener(clickListener());
        isShowing = true;
    }

    /**
     * The listener field is read at click time, so setOnCancelListener may be called before or
     * after show.
     */
    private View.OnClickListener clickListener( ) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (cancelClickListener != null) {
                    cancelClickListener.onCancel();
                }
            }
        };
    }
    /**
     * Hides the overlay without invoking the cancel listener; only a tap on the overlay does that.
     */
    public void cancel() {
        dismiss();
    }

    // We do not care how we hide. We will not send any events.
    public void dismiss() {
        if (!isPreSetupFulfilled()) {
            return;
        }
        if (!isShowing) {
            return;
        }

        progressOverlay.setVisibility(View.GONE);
        progressOverlay.setOnClickListener(null);

        isShowing = false;

    }

    public void setMessage(String message) {
        if (!isPreSetupFulfilled()) {
            return;
        }
        // A null message leaves the previous text in place rather than clearing it.
        if (message == null || progressMessage == null) {
            return;
        }
        progressMessage.setText(message);
    }

    public void setOnCancelListener(final OnCancelListener listener) {
        if (!isPreSetupFulfilled()) {
            return;
        }

        cancelClickListener = listener;
    }

    /**
     * Reflects only this object's show and dismiss calls, not the view's actual visibility.
     */
    public boolean isShowing() {
        return isShowing;
    }

    private boolean isPreSetupFulfilled() {
        if (context == null || fragment == null || progressOverlay == null) {
            return false;
        }
        return true;
    }

}
