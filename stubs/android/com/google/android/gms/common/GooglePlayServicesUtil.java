/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil from Google Play services,
 * which no package registry serves. This stand-in is itself the services the app uses (see
 * com.google.android.gms.gcm.GoogleCloudMessaging next to it), so they are always available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/** Availability checks for the (stand-in) Google Play services. */
public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * Answers whether the services can be used from {@code context}. The stand-in ships inside
     * the app, so the answer is always {@link ConnectionResult#SUCCESS}.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        // Play services itself inspects the installed services app and can return error codes
        // instead.
        return ConnectionResult.SUCCESS;
    }

    /**
     * Whether a result code is an error that should be shown to the user (with
     * {@link #getErrorDialog}) rather than only logged. {@link ConnectionResult#SUCCESS} is no
     * error; every other code is reported to the user.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        // Play services answers true only for a few codes, such as missing, outdated or disabled
        // services, not for every non-zero code.
        return errorCode != ConnectionResult.SUCCESS;
    }

    /**
     * A plain dialog telling the user the services are unavailable, for {@code activity}.
     * There is nothing to install or enable, so the dialog only has an OK button and
     * {@code requestCode} (the code a resolution activity would report back with) is not used.
     *
     * @return the dialog, not yet shown; {@code null} for {@link ConnectionResult#SUCCESS},
     *         which is no error
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are unavailable (error " + errorCode
                        + "), so push notifications cannot be received.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
