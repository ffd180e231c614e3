/*
 * Supplies the grade distribution for one distribution code, either from the content provider or
 * from a webservice request. retrieveGradeDistribution checks the newest stored timestamp for that
 * code. If the timestamp is missing or older than 30 minutes, it executes a request; otherwise it
 * returns the stored row at once. The code travels in the storeToResponse bundle, so
 * requestFinished and requestError can reload that row after the service finishes. Unlike the
 * bookings and news handlers, it never sets the in-progress flag.
 */
package se.hj.jumobile.io.model.handler;

import static se.hj.jumobile.util.LogUtils.LOGE;
import static se.hj.jumobile.util.LogUtils.LOGW;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.hj.jumobile.R;
import se.hj.jumobile.io.model.data.GradeDistributionData;
import se.hj.jumobile.io.model.data.GradeDistributionsData;
import se.hj.jumobile.io.model.data.HTTPHandledError;
import se.hj.jumobile.io.model.data.WebserviceRequestData;
import se.hj.jumobile.io.provider.JUMobileContract;
import se.hj.jumobile.io.service.SyncService;
import se.hj.jumobile.io.webservice.CommunicationHelper;
import se.hj.jumobile.io.webservice.WebserviceRequestBuilder;
import se.hj.jumobile.util.LogUtils;

public class GradeDistributionDataHandler extends DataHandlerBase {
								
	private static final String BUNDLE_KEY_GRADE_DISTRIBUTION_CODE="gradeDistributionCode"; //$NON-NLS-1$
	private static final String TAG = LogUtils.makeLogTag(GradeDistributionDataHandler.class);

	public interface ResultCallback {
		public void onGradeAvailable(GradeDistributionsData grades);
	}
	
	private ResultCallback mCallback=null;

	public GradeDistributionDataHandler(ResultCallback callback, Fragment fragment, boolean displayWaitOverlay, boolean displayErrorOverlay) {
		super(fragment, displayWaitOverlay, displayErrorOverlay, R.string.dialog_loading_grade_distribution);
		
		mCallback=callback;
	}

	/**
	 * Example: a row stored 10 minutes ago is inside the 30 minute window, so no request runs and
	 * the cached row goes to the callback, with an error dialog added when the network is down. If
	 * the builder rejects the code, the method returns without calling the callback.
	 */
	public void retrieveGradeDistribution(String distributionCode) throws IllegalArgumentException {

		if(TextUtils.isEmpty(distributionCode)) {
			throw new IllegalArgumentException("GradeDistributionCode is invalid"); //$NON-NLS-1$
		}

		Bundle storeToResponse=new Bundle();
		storeToResponse.putString(BUNDLE_KEY_GRADE_DISTRIBUTION_CODE, distributionCode);

		long timestamp=getLastUpdate(distributionCode);
		if(!isTimestampInWindow(timestamp, 30*MINUTES_IN_MILLI)) {	//30 minutes
						
			WebserviceRequestData webRequest=null;
			try {
				webRequest=WebserviceRequestBuilder.getGradeRequestData(context, distributionCode);
			}catch (InvalidParameterException e) {
                return;
			}
									
			executeRequest(webRequest, JUMobileContract.ContractGradeDistribution.GRADE_GET, storeToResponse);
			
		}else {
			showFakeOverlay();
			GradeDistributionsData grades=getLastGradeDistribution(distributionCode);
			if(!CommunicationHelper.isNetworkAvailable(context)) {
				displayRequestErrorDialog(grades);
			}
			mCallback.onGradeAvailable(grades);
		}
	}
		

	/**
	 * Returns 0 when no row exists for the code, which forces a request.
	 */
	private long getLastUpdate(String distributionCode) {
		return getTimestamp(JUMobileContract.ContractGradeDistribution.CONTENT_URI, "timestamp", "grade_distribution_code=?", new String[]{distributionCode}); //$NON-NLS-1$
	}

	/**
	 * Returns null when nothing is stored for the code; otherwise it returns the last row in the
	 * provider's default order.
	 */
	private GradeDistributionsData getLastGradeDistribution(String distributionCode) {
		GradeDistributionsData grades=null;

		Cursor cursor = context.getContentResolver().query(JUMobileContract.ContractGradeDistribution.CONTENT_URI, null, "grade_distribution_code=?", new String[]{distributionCode}, null); //$NON-NLS-1$
		
		if(cursor.getCount()!=0) {
			cursor.moveToLast();					
			grades=parseDatabaseData(cursor);
		}
		cursor.close();
		
		return grades;
	}

	/**
	 * The distributions column holds a JSON object with a "distributions" array. Code, participant
	 * count and timestamp are assigned only after the array parses, so on a parse failure the
	 * returned object keeps its defaults.
	 */
	private GradeDistributionsData parseDatabaseData(Cursor c) {
		GradeDistributionsData grades=new GradeDistributionsData();
		
		long timestamp = c.getLong(c.getColumnIndex("timestamp")); //$NON-NLS-1$
		String distributionCode = c.getString(c.getColumnIndex("grade_distribution_code")); //$NON-NLS-1$
		String distributions = c.getString(c.getColumnIndex("distributions")); //$NON-NLS-1$
		long numberOfParticipants = c.getLong(c.getColumnIndex("numberOfParticipants")); //$NON-NLS-1$

		try {
			JSONObject gradeDistributionsJson=new JSONObject(distributions);
			grades.distributions=getGradeDistributionsFromJson(gradeDistributionsJson.getJSONArray("distributions")); //$NON-NLS-1$
			grades.distributionCode=distributionCode;
			grades.numberOfParticipants=numberOfParticipants;
			grades.timestamp = timestamp;
		}catch (JSONException e) {
            LOGW(TAG, "Pasre error", e); //$NON-NLS-1$
        }catch (Exception e) {
            LOGE(TAG, e);
        }
		return grades;
	}

	/**
	 * Each element is converted with Gson. A JSONException stops the loop and returns the items
	 * parsed so far: if element 1 of three is not an object, the list holds only element 0.
	 */
	private static ArrayList<GradeDistributionData> getGradeDistributionsFromJson(JSONArray distributionsJson) throws Exception {
		ArrayList<GradeDistributionData> distributions=new ArrayList<>();
		Gson gson=new Gson();
		
		try {
			for(int i=0; i<distributionsJson.length(); i++) {				
						JSONObject itemJson=distributionsJson.getJSONObject(i);
						GradeDistributionData itemData=gson.fromJson(itemJson.toString(), GradeDistributionData.class);
						distributions.add(itemData);
			}
		}catch (JSONException e) {
            LOGW(TAG, "Parse error.", e); //$NON-NLS-1$
        }			
		return distributions;
	}


	

	@Override
	protected void requestFinished(Bundle resultData, Bundle storeToResponse) {
		// A non-200 status with a message shows that message and skips the callback. Any other
		// result, including a non-200 status with an empty message, rereads the stored row for the
		// code and passes it on.
		HTTPHandledError httpError=(HTTPHandledError) resultData.getSerializable(SyncService.HTTP_ERROR_DATA); //$NON-NLS-1$
		if((httpError!=null && httpError.HTTPStatusCode!=HttpURLConnection.HTTP_OK) && !TextUtils.isEmpty(httpError.errorMessage)) {
			displayRequestHandledErrorDialog(httpError.errorMessage);
		}else {
			String gradeDistributionCode=storeToResponse.getString(BUNDLE_KEY_GRADE_DISTRIBUTION_CODE);
			GradeDistributionsData grades=getLastGradeDistribution(gradeDistributionCode);
			mCallback.onGradeAvailable(grades);
		}
	}


	@Override
	protected void requestError(Bundle resultData, Bundle storeToResponse) {
		// The cached row, which may be null, decides which error text is shown, and the callback
		// still receives it.
		String gradeDistributionCode=storeToResponse.getString(BUNDLE_KEY_GRADE_DISTRIBUTION_CODE);
		GradeDistributionsData grades=getLastGradeDistribution(gradeDistributionCode);
		
		displayRequestErrorDialog(grades);

		mCallback.onGradeAvailable(grades);
	}

}
