/*
 * Sends a logout request in the background and then notifies the registered callback.
 * doInBackground builds the request from the context alone and returns a flag derived from the
 * response status. onPostExecute does not inspect that flag and calls back whenever the task is
 * not cancelled and the fragment is still attached.
 */
package se.hj.jumobile.io.unbuffered;

import static se.hj.jumobile.util.LogUtils.LOGE;
import static se.hj.jumobile.util.LogUtils.makeLogTag;

import android.support.v4.app.Fragment;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

import se.hj.jumobile.R;
import se.hj.jumobile.io.webservice.CommunicationHelper;
import se.hj.jumobile.io.webservice.WebserviceRequestBuilder;
import se.hj.jumobile.io.webservice.WebserviceRequestParser;

public class LogoutRequestExecutor extends FragmentBackgroundWorker{
    
    private static final String TAG = makeLogTag(LogoutRequestExecutor.class);

    public LogoutRequestExecutor(Fragment fragment) {
        super(fragment, R.string.dialog_text_loggingOut, false, false);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            HttpUriRequest httpRequest = WebserviceRequestParser.getRequestFromWebserviceRequest(
                    WebserviceRequestBuilder.getLogoutRequestData(mContext));
            HttpResponse response = mHttpClient.executeRequest(httpRequest);
            // The returned value is the result of isErrorCode on the status, so a status that
            // isErrorCode classifies as an error yields true.
            return CommunicationHelper.isErrorCode(response.getStatusLine().getStatusCode());
        } catch (Exception e) {
            LOGE(TAG, "Communication error.", e);
            // Report true on communication failure while the fragment is still attached
            if (!isCancelled()) {
                if (mFragment != null && mFragment.isAdded()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // Without a callback there is nobody to notify, so the method logs and returns before the
        // cancel and attachment checks.
        if(mCallbackObj == null) {
            LOGE(TAG, "No callback was registered for logout actoin, aborting");
            return;
        }
        if (!isCancelled()) {
            if (mFragment != null && mFragment.isAdded()) {
                // Callback continues regardless of server result
                mCallbackObj.dataReadyCallback(mCallbackToken, null);
            }
        }
    }

}
