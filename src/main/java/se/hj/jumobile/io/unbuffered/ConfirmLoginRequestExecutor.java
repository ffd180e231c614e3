/*
 * Sends the user's password to the webservice for confirmation on a background thread and reports
 * the outcome to the fragment's listener. doInBackground returns false at once when
 * mConnectionError is set; otherwise it builds and executes the request, and handleLoginResponse
 * treats any status code that is not an error code as success. onPostExecute then calls the
 * listener with null data and pops the back stack, but only when the task was not cancelled and
 * the fragment is still added.
 */
package se.hj.jumobile.io.unbuffered;

import android.support.v4.app.Fragment;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

import se.hj.jumobile.R;
import se.hj.jumobile.io.model.data.WebserviceRequestData;
import se.hj.jumobile.io.webservice.CommunicationHelper;
import se.hj.jumobile.io.webservice.WebserviceRequestBuilder;
import se.hj.jumobile.io.webservice.WebserviceRequestParser;
import se.hj.jumobile.util.LogUtils;

public class ConfirmLoginRequestExecutor extends FragmentBackgroundWorker {
    private static final String TAG = LogUtils.makeLogTag(ConfirmLoginRequestExecutor.class);

    private final String password;

    public ConfirmLoginRequestExecutor(final Fragment fragment, final String pwd) {
        super(fragment, R.string.dialog_text_confirming_password, false, true);
        password = pwd;
    }

    @Override
    protected Boolean doInBackground(final Void... voids) {
        if (mConnectionError) {
            return false;
        }

        try {
            WebserviceRequestData requestData = WebserviceRequestBuilder.getConfirmLoginRequestData(mContext, password);

            // Send http request and wait for result
            HttpUriRequest request = WebserviceRequestParser.getRequestFromWebserviceRequest(requestData);
            HttpResponse response = mHttpClient.executeRequest(request);

            // The body stream is read only to show the error message; a successful confirmation
            // needs no parsing.
            return handleLoginResponse(response.getEntity().getContent(), response.getStatusLine().getStatusCode());
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Communication error.", e);
            // No timeout dialog is shown for a cancelled task.
            if (!isCancelled()) {
                CommunicationHelper.displayTimeoutErrorDialog(mFragment);
            }
            return false;
        }
    }

    private boolean handleLoginResponse(final InputStream in, final int statusCode) {
        // Show the error if the webservice returned an error code

        if (CommunicationHelper.isErrorCode(statusCode)) {
            CommunicationHelper.displayError(mFragment, in, statusCode);
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        super.onPostExecute(success);

        // Without a registered listener, nothing happens on success: not even the back-stack pop.
        if (mCallbackObj == null || isCancelled()) {
            return;
        }

        if (success && mFragment != null && mFragment.isAdded()) {
            // The callback runs before the pop, and both share one try, so a throwing callback
            // also skips the pop.
            try {
                // Login was OK
                // Callback
                mCallbackObj.dataReadyCallback(mCallbackToken, null);
                // and go back
                mFragment.getFragmentManager().popBackStackImmediate();

            } catch (Exception e) {
                LogUtils.LOGE(TAG, "Callback error.", e);
            }
        }
        // Don't need to show dialog, errors are shown earlier
    }
}
