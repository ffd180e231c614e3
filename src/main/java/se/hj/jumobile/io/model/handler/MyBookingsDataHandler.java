/*
 * Supplies the user's bookings, either from the stored provider row or by running a webservice
 * request. retrieveBooking weighs four inputs: a force-update preference, whether the view already
 * holds valid data, whether the stored timestamp is within 3 minutes, and whether it is from
 * today. Each path is bracketed by indicateRequestStarted and indicateRequestStopped, so calls
 * made while a request runs are ignored. requestFinished and requestError clear the flag and
 * reread the provider.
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

import org.json.JSONException;
import org.json.JSONObject;

import se.hj.jumobile.R;
import se.hj.jumobile.io.model.data.BookingsCollection;
import se.hj.jumobile.io.model.data.HTTPHandledError;
import se.hj.jumobile.io.model.data.MessageData;
import se.hj.jumobile.io.model.data.WebserviceRequestData;
import se.hj.jumobile.io.provider.JUMobileContract;
import se.hj.jumobile.io.service.SyncService;
import se.hj.jumobile.io.webservice.CommunicationHelper;
import se.hj.jumobile.io.webservice.WebserviceRequestBuilder;
import se.hj.jumobile.util.BookingsHelper;
import se.hj.jumobile.util.LogUtils;
import se.hj.jumobile.util.PrefsHelper;

public class MyBookingsDataHandler extends DataHandlerBase {

	private static final String TAG = LogUtils.makeLogTag(MyBookingsDataHandler.class);

	public interface ResultCallback {
		public void onBookingsAvailable(BookingsCollection bookings);
	}
	
	private ResultCallback mCallback=null;
	
	public MyBookingsDataHandler(ResultCallback callback, Fragment fragment, boolean displayWaitOverlay, boolean displayErrorOverlay) {
		super(fragment, displayWaitOverlay, displayErrorOverlay, R.string.dialog_loading_myBookings);
		
		mCallback=callback;
	}
	
	/**
	 * The cached branch runs only when the force flag is off, the timestamp is fresh and from
	 * today, and validDataExistsInView is false. Example: data stored 2 minutes ago today with an
	 * empty view serves the cache. The same data with a filled view does nothing, and at 4 minutes
	 * old a request runs. The force flag is cleared only when no request is in progress.
	 */
	public void retrieveBooking(boolean validDataExistsInView) throws IllegalArgumentException {					
		
		boolean forcedUpdate=PrefsHelper.getBookingsForceUpdate(fragment.getActivity());
		long timestamp=getLastUpdate();
		boolean timestampInWindow=isTimestampInWindow(timestamp, 3*MINUTES_IN_MILLI);
		boolean timestampToday=isTimestampToday(timestamp);
		
		if(!isRequestInProgress()) {
			if(forcedUpdate) {
				PrefsHelper.setBookingsForceUpdate(fragment.getActivity(), false);
			}
			
			if((forcedUpdate || !validDataExistsInView) || !timestampInWindow || !timestampToday ) {
				
				indicateRequestStarted();
				
				if(!forcedUpdate && timestampInWindow && timestampToday) {
					showFakeOverlay();
					BookingsCollection bookings=getLastBookings();
					if(!CommunicationHelper.isNetworkAvailable(this.context)) {
						displayRequestErrorDialog(bookings);
					}
					indicateRequestStopped();
					mCallback.onBookingsAvailable(bookings);
				}else {
					
					WebserviceRequestData webRequest=null;
					try {
						webRequest=WebserviceRequestBuilder.getBookingsRequestData(this.context);
					}catch (InvalidParameterException e) {
                        // When the request cannot be built, the flag is cleared and the callback
                        // is not called.
                        indicateRequestStopped();
                        return;
					}
					
					executeRequest(webRequest, JUMobileContract.ContractBooking.BOOKINGS_GET, null);
				}				
			}
		}
	}
		

	private long getLastUpdate() {
		return getTimestamp(JUMobileContract.ContractBooking.CONTENT_URI, "timestamp", null, null); //$NON-NLS-1$
	}

	/**
	 * Returns null when no booking row exists; otherwise it returns the last row in the provider's
	 * default order.
	 */
	private BookingsCollection getLastBookings() {
		BookingsCollection bookings=null;

		Cursor cursor = context.getContentResolver().query(JUMobileContract.ContractBooking.CONTENT_URI, null, null, null, null);		
		if(cursor.getCount()!=0) {
			cursor.moveToLast();			
			bookings=parseDatabaseData(cursor);
		}
		cursor.close();
		
		return bookings;
	}

	/**
	 * The message column is JSON for MessageData, and the data column is a JSON object with a
	 * "bookings" array; on a parse failure, fields set before the failure are kept.
	 */
	private BookingsCollection parseDatabaseData(Cursor c) {
		BookingsCollection bookings=new BookingsCollection();

		long timestamp = c.getLong(c.getColumnIndex("timestamp")); //$NON-NLS-1$
		String message = c.getString(c.getColumnIndex("message")); //$NON-NLS-1$
		String bookingsData = c.getString(c.getColumnIndex("data")); //$NON-NLS-1$
	
		try {
			Gson gson=new Gson();
			JSONObject bookingsJson=new JSONObject(bookingsData);
			bookings.message=gson.fromJson(message, MessageData.class);
			bookings.timestamp=timestamp;
			
			bookings.bookings = BookingsHelper.getBookingsFromJson(bookingsJson.getJSONArray("bookings")); //$NON-NLS-1$
		}catch (JSONException e) {
            LOGW(TAG, "Parse error", e); //$NON-NLS-1$
        }	catch (Exception e) {
            LOGE(TAG, e);
        }								
		return bookings;
	}
	
	@Override
	protected void requestFinished(Bundle resultData, Bundle storeToResponse) {
		indicateRequestStopped();
		HTTPHandledError httpError=(HTTPHandledError) resultData.getSerializable(SyncService.HTTP_ERROR_DATA); //$NON-NLS-1$
		if((httpError!=null && httpError.HTTPStatusCode!=HttpURLConnection.HTTP_OK) && !TextUtils.isEmpty(httpError.errorMessage)) {
			// A 401 sets the preference that makes the user confirm the password again and passes
			// null to the callback; other handled errors show their message without calling the
			// callback.
			if(httpError.HTTPStatusCode==HttpURLConnection.HTTP_UNAUTHORIZED) {
				PrefsHelper.setAppPrefsForceConfirmPassword(this.context, true);
				mCallback.onBookingsAvailable(null);
			}else {
				displayRequestHandledErrorDialog(httpError.errorMessage);
			}
		}else {
			BookingsCollection bookings=getLastBookings();
			mCallback.onBookingsAvailable(bookings);
		}
	}

	@Override
	protected void requestError(Bundle resultData, Bundle storeToResponse) {
		indicateRequestStopped();
		BookingsCollection bookings=getLastBookings();
		displayRequestErrorDialog(bookings);
		mCallback.onBookingsAvailable(bookings);
	}

}
