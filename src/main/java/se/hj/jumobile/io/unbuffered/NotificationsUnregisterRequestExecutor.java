/*
 * Tells the server to drop the notification registration for a user and clears the locally stored
 * registration. The request is built from the user ID and validation ID and is skipped when
 * SilentBackgroundWorker's network check flagged a connection error. Its status is turned into a
 * success flag, which onPostExecute ignores before overwriting the stored registration ID and app
 * version.
 */
package se.hj.jumobile.io.unbuffered;

import static se.hj.jumobile.util.LogUtils.LOGE;
import static se.hj.jumobile.util.LogUtils.makeLogTag;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

import se.hj.jumobile.io.webservice.CommunicationHelper;
import se.hj.jumobile.io.webservice.WebserviceRequestBuilder;
import se.hj.jumobile.io.webservice.WebserviceRequestParser;
import se.hj.jumobile.util.PrefsHelper;

public class NotificationsUnregisterRequestExecutor extends SilentBackgroundWorker {

    private static final String TAG = makeLogTag(NotificationsUnregisterRequestExecutor.class);
    private final String userId;
    private final String validationId;
    
    public NotificationsUnregisterRequestExecutor(Context context,
            String userId, String validationId) {
        super(context);
        this.userId = userId;
        this.validationId = validationId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (mConnectionError) {
            // No request is sent without a network, but onPostExecute still runs and resets the
            // local values.
            return false;
        }

        try {
            // Build unregister request
            HttpUriRequest httpRequest = WebserviceRequestParser.getRequestFromWebserviceRequest(
                    WebserviceRequestBuilder.getUnregisterNotificationsDeviceIdRequestData(
                            mContext, userId, validationId));  
            // Run the request and fetch result
            HttpResponse response = mHttpClient.executeRequest(httpRequest);      
            // Parse response
            return !CommunicationHelper.isErrorCode(response.getStatusLine().getStatusCode());

        } catch (Exception e) {
            // Failures are only logged, since this worker has no fragment to show a dialog in.
            LOGE(TAG, "Communication error.", e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // The registration is cleared regardless of server result
        PrefsHelper.setNotificationsRegId(mContext, "");
        // Only the ID and app version are reset; the registration time written by
        // NotificationsRegisterRequestExecutor is left unchanged.
        PrefsHelper.setNotificationsAppVersions(mContext, -1);
    }

}
