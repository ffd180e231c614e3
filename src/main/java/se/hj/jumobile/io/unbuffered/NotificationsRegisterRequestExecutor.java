/*
 * Sends a push-notification device ID to the server in the background and records the registration
 * locally. It inherits the network check and HTTP client from SilentBackgroundWorker and skips the
 * request when that check flagged a connection error. It returns true only when the response
 * status passes isErrorCode. onPostExecute then saves the device ID, the app version and the
 * current time in PrefsHelper, without reading the result.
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

public class NotificationsRegisterRequestExecutor extends SilentBackgroundWorker {

    private static final String TAG = makeLogTag(NotificationsRegisterRequestExecutor.class);
    private final String deviceId;
    /**
     * Only stored locally in onPostExecute; the request itself is built from the context and
     * device ID alone.
     */
    private final int appVersion;

    
    public NotificationsRegisterRequestExecutor(Context context,
            String deviceId, int appVersion) {
        super(context);
        this.deviceId = deviceId;
        this.appVersion = appVersion;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (mConnectionError) {
            return false;
        }

        try {
            // Build register request
            HttpUriRequest httpRequest = WebserviceRequestParser.getRequestFromWebserviceRequest(
                    WebserviceRequestBuilder.getRegisterNotificationsDeviceIdRequestData(mContext, deviceId));  
            // Run the request and fetch result
            HttpResponse response = mHttpClient.executeRequest(httpRequest);      
            // Parse response
            return !CommunicationHelper.isErrorCode(response.getStatusLine().getStatusCode());

        } catch (Exception e) {
            // Any failure to build or send the request is only logged, since this worker has no
            // fragment to report to.
            LOGE(TAG, "COmmunication error.", e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Always set the values regardless of server result
        PrefsHelper.setNotificationsRegId(mContext, deviceId);
        PrefsHelper.setNotificationsAppVersions(mContext, appVersion);
        // Milliseconds since the epoch at the moment the task finished, not when the request was
        // sent; also written when no request was sent at all.
        PrefsHelper.setNotificationsRegistration(mContext, System.currentTimeMillis());
    }

}
