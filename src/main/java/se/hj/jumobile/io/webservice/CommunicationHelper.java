package se.hj.jumobile.io.webservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import se.hj.jumobile.R;
import se.hj.jumobile.userifc.dialogs.ErrorDialogFragment;
import se.hj.jumobile.util.LogUtils;

/**
 * Does helpful stuff for communication operations.
 */
public class CommunicationHelper {
    private static final String TAG = LogUtils.makeLogTag(CommunicationHelper.class);

    /**
     * Throws so this static helper is never instantiated, not even through a subclass.
     */
    protected CommunicationHelper() {
        throw new UnsupportedOperationException();
    }

    /**
     * Lines are joined with no separator, using the platform default charset. On an IOException
     * the text read so far is returned.
     */
    public static String convertStreamToString(InputStream stream) {
        StringBuilder stringBuilder = new StringBuilder();

        try {
            BufferedReader rd = new BufferedReader(new InputStreamReader(stream));

            for (String line = rd.readLine(); line != null; line = rd.readLine()) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            LogUtils.LOGW(TAG, "Stream conversion error.", e);
        }

        return stringBuilder.toString();
    }

    /**
     * Never returns null. A read or parse failure yields an empty JSONObject, so callers only fail
     * when they look up a key. Line breaks are kept as "\n" between lines.
     */
    public static JSONObject convertStreamToJSONObject(InputStream stream) {
        StringBuilder builder = new StringBuilder();
        JSONObject finalResult = new JSONObject();

        try {
            BufferedReader st = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

            for (String line = st.readLine(); line != null; line = st.readLine()) {
                builder.append(line).append("\n");
            }

            JSONTokener tokener = new JSONTokener(builder.toString());
            finalResult = new JSONObject(tokener);
        } catch (Exception e) {
            LogUtils.LOGW(TAG, "Stream conversion error.", e);
        }

        return finalResult;
    }

    /**
     * Same contract as convertStreamToJSONObject, for arrays. Failures are logged at error level.
     */
    public static JSONArray convertStreamToJSONArray(InputStream stream) {
        StringBuilder builder = new StringBuilder();
        JSONArray finalResult = new JSONArray();

        try {
            BufferedReader st = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

            for (String line = st.readLine(); line != null; line = st.readLine()) {
                builder.append(line).append("\n");
            }

            JSONTokener tokener = new JSONTokener(builder.toString());
            finalResult = new JSONArray(tokener);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Stream conversion error.", e);
        }

        return finalResult;
    }

    /**
     * Returns "" for status 200. For handled codes it returns the response body, which consumes
     * the stream. For any other code it returns a fixed English text.
     */
    public static String getErrorMessage(InputStream stream, int statusCode) {
        String errorMessage = "";

        if (isErrorCode(statusCode)) {
            if (isHandledErrorCode(statusCode)) {
                // Display custom error message
                errorMessage = convertStreamToString(stream);
            } else {
                errorMessage = "Unknown communication error.";
            }
        }

        return errorMessage;
    }

    /**
     * Checks if the status code indicates an error
     * @param statusCode
     * @return true, if the statusCode contains an error, false otherwise.
     */
    public static boolean isErrorCode(int statusCode) {
        // Only exactly 200 counts as success, so 201, 204 and 3xx codes are all treated as errors.
        return statusCode != HttpURLConnection.HTTP_OK;
    }

    /**
     * Checks if the server returned an error that can be displayed
     * @param statusCode
     * @return true, if the statusCode contains an error that can be displayed, false otherwise.
     */
    public static boolean isHandledErrorCode(int statusCode) {
        // Codes 401 and 420 to 450 inclusive carry a message meant for the user. For example, 400,
        // 404 and 500 fall to the generic message.
        return (statusCode >= 420 && statusCode <= 450) || statusCode == HttpURLConnection.HTTP_UNAUTHORIZED;
    }

    public static boolean isHttpStatusCodeOK(InputStream stream, int statusCode) {
        return !isErrorCode(statusCode) && !isHandledErrorCode(statusCode);
    }

    /**
     * Only Wi-Fi and mobile networks are considered. Any exception while querying yields false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean wifiOrGprsAvailable = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] ni = cm.getAllNetworkInfo();
            for (NetworkInfo network : ni) {
                int networkType = network.getType();
                if (networkType == ConnectivityManager.TYPE_WIFI ||
                    networkType == ConnectivityManager.TYPE_MOBILE) {
                    // Overwritten on each matching network until one is available and connected or
                    // connecting, then the loop stops.
                    wifiOrGprsAvailable = network.isAvailable() && network.isConnectedOrConnecting();
                    if (wifiOrGprsAvailable) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Error retrieving network status.", e);
        }
        return wifiOrGprsAvailable;
    }

    /**
     * Displays an error using error codes from the Server.
     */
    public static void displayError(Fragment fragment, InputStream stream, int statusCode) {
        // A 200 status shows nothing.
        if (isErrorCode(statusCode)) {
            if(isHandledErrorCode(statusCode)) {
                // Get a known message representation
                String errorMessage = "";
                // convertStreamToString handles IOException itself, so this catch only sees other
                // failures and falls back to an empty message.
                try {
                    errorMessage = convertStreamToString(stream);
                } catch (Exception e) {
                    LogUtils.LOGW(TAG, "Unable to convert stream", e);
                }

                // Hand over to error displayer
                displayErrorDialog(fragment, errorMessage, null);
            } else {
                // Some, to us, unknown error occurred
                displayErrorDialog(fragment,
                        fragment.getString(R.string.dialog_alert_error_unhandledMessage), null);
            }
        }
    }

    /**
     * Checks if the stream and statusCode indicates an error and, if so, displays an error dialog.
     *
     * @param stream
     * @param statusCode
     * @return true, if there was no error detected, false otherwise.
     */
    public static Boolean checkStream(Fragment fragment, InputStream stream, int statusCode) {
        Boolean ok;

        // The dialog is shown before returning false, so callers must not show a second one.
        if (isErrorCode(statusCode)) {
            // Something is wrong, display error
            displayError(fragment, stream, statusCode);
            ok = false;
        } else {
            // Everything is OK
            ok = true;
        }

        return ok;
    }

    public static void displayConnectionErrorDialog(Fragment fragment) {
        if (fragment != null && fragment.isAdded()) {
            displayErrorDialog(fragment,
                    fragment.getString(R.string.dialog_nointernet_message),
                    fragment.getString(R.string.dialog_nointernet_title));
        }
    }

    public static void displayTimeoutErrorDialog(Fragment fragment) {
        if (fragment != null && fragment.isAdded()) {
            displayErrorDialog(fragment,
                    fragment.getString(R.string.dialog_timeout_message),
                    fragment.getString(R.string.dialog_timeout_title));
        }
    }

    /**
     * Displays and error notification to the user with the specified error message and title.
     * @param errorMessage The error message.
     * @param theTitle The title of the error dialog.
     * @param fragment The fragment to which it belongs.
     */
    public static void displayErrorDialog(Fragment fragment, String errorMessage, String theTitle) {
        // Showing needs an attached fragment with an activity and fragment manager. Otherwise
        // nothing is shown. Failures while showing are logged, never thrown.
        if (fragment != null &&
            !(fragment.isDetached() || fragment.isRemoving()) &&
            fragment.getActivity() != null) {
            try {
                ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(theTitle, errorMessage);
                dialog.show(fragment.getFragmentManager());
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "Unable to display error dialog.", e);
            }
        }
    }
}
