/*
 * Fetches the room booking schedule in the background and passes it to a registered listener.
 * doInBackground clears the schedule's force-update flag, sends the request, rejects error status
 * codes and parses the JSON body into mBookingSchedule. onPostExecute then hands that field to the
 * callback, but only on success.
 */
package se.hj.jumobile.io.unbuffered;

import android.content.Context;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

import se.hj.jumobile.io.model.data.BookingScheduleData;
import se.hj.jumobile.io.webservice.CommunicationHelper;
import se.hj.jumobile.io.webservice.WebserviceRequestBuilder;
import se.hj.jumobile.io.webservice.WebserviceRequestParser;
import se.hj.jumobile.util.BookingsHelper;
import se.hj.jumobile.util.LogUtils;
import se.hj.jumobile.util.PrefsHelper;

/**
 * Fetches the room booking schedule and hands it to the registered callback.
 */
public class InstitutionRequestExecutor extends SilentBackgroundWorker implements DataReadyCallbackRegistration {
	private static final String TAG = LogUtils.makeLogTag(InstitutionRequestExecutor.class);
	private BookingScheduleData mBookingSchedule;
	
	protected String mCallbackToken;
	protected DataReadyListener mCallbackObj = null;
	
	public InstitutionRequestExecutor(Context context) {
		super(context);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// The flag is cleared before the connection check, so even a run that fails or aborts
		// counts as having handled the forced update.
		PrefsHelper.setBookingScheduleForceUpdate(mContext, false);	
		
		if( mConnectionError ) {
			return false;
		}

		try {
			HttpUriRequest request = WebserviceRequestParser
					.getRequestFromWebserviceRequest(WebserviceRequestBuilder.getBookingScheduleRequestData(mContext, "", ""));

			HttpResponse response = mHttpClient.executeRequest(request);

			InputStream stream = response.getEntity().getContent();

			// An error status returns before parsing, so mBookingSchedule stays null and no
			// callback fires.
			if( CommunicationHelper.isErrorCode(response.getStatusLine().getStatusCode()) ) {
				return false;
			}
		
			parseJson(stream);
		} catch (Exception e) {
			LogUtils.LOGE(TAG, "Communication error.", e);
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		
		// The callback fires only if one is registered, the task was not cancelled and the fetch
		// succeeded.
		if( mCallbackObj!=null && !isCancelled() && result ) {
			mCallbackObj.dataReadyCallback(mCallbackToken, mBookingSchedule) ;
		}
	}
	
	private void parseJson(InputStream stream) throws Exception {
		JSONObject json = CommunicationHelper.convertStreamToJSONObject(stream);
		mBookingSchedule = BookingsHelper.getRoomBookingSchedule(json);
	}
	
	@Override
	public void registerDataReadyCallback(String token, DataReadyListener callbackObject) {
		// A second registration replaces the first; only one listener and token are kept.
		mCallbackToken = token;
		mCallbackObj = callbackObject;
	}
	@Override
	public void unregisterDataReadyCallback() {
		// Clearing both fields stops a later onPostExecute from calling the listener.
		mCallbackToken = null;
		mCallbackObj = null;
	}
}
