package se.hj.jumobile.io.unbuffered;

import android.support.v4.app.Fragment;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

import se.hj.jumobile.R;
import se.hj.jumobile.io.model.data.BookingUpdateData;
import se.hj.jumobile.io.model.data.WebserviceRequestData;
import se.hj.jumobile.io.webservice.CommunicationHelper;
import se.hj.jumobile.io.webservice.WebserviceRequestBuilder;
import se.hj.jumobile.io.webservice.WebserviceRequestParser;
import se.hj.jumobile.util.IntentMessagingHelper;
import se.hj.jumobile.util.LogUtils;
import se.hj.jumobile.util.PrefsHelper;

/**
 * Adds, updates or deletes a booking, chosen by the mode in BookingUpdateData.
 */
public class BookingRequestExecutor extends FragmentBackgroundWorker {
    private static final String TAG = LogUtils.makeLogTag(BookingRequestExecutor.class);

    private final BookingUpdateData bookingUpdate;

    /**
     * Send a booking add, update or delete request.
     * 
     * @param fragment
     *            , the UI to get context for and to update.
     * @param bookingUpdate
     *            information about the booking.
     */
    public BookingRequestExecutor(final Fragment fragment, final BookingUpdateData bookingUpdate) {
        super(fragment, R.string.dialog_loading_myBookings, false, true);

        this.bookingUpdate = bookingUpdate;
    }

    /**
     * Is called with the fragments UI context when started.
     * 
     * @param voids
     *            to get right method.
     * 
     * @return true if the request was successful else false.
     */
    @Override
    protected Boolean doInBackground(final Void... voids) {

        if (mConnectionError) {
            return false;
        }

        try {
            // The mode chooses the request builder. A null or unknown mode returns false before
            // any request is sent.
            WebserviceRequestData requestData = null;

            // Get how to handle the booking
            if (bookingUpdate.mode == BookingUpdateData.EditMode.ADD) {
                requestData = WebserviceRequestBuilder.getBookingAddRequestData(mContext, bookingUpdate);
            } else if (bookingUpdate.mode == BookingUpdateData.EditMode.UPDATE) {
                requestData = WebserviceRequestBuilder.getBookingUpdateRequestData(mContext, bookingUpdate);
            } else if (bookingUpdate.mode == BookingUpdateData.EditMode.DELETE) {
                requestData = WebserviceRequestBuilder.getBookingDeleteRequestData(mContext, bookingUpdate);
            } else {
                // Error
                return false;
            }

            // Send http request and wait for result
            HttpUriRequest request = WebserviceRequestParser.getRequestFromWebserviceRequest(requestData);
            HttpResponse response = mHttpClient.executeRequest(request);
            InputStream in = response.getEntity().getContent();

            // Return if the webservice reported an error
            if (!CommunicationHelper.checkStream(mFragment, in, response.getStatusLine().getStatusCode())) {
                // Success needs only a passing stream check; the response body is not parsed.
                return false;
            }

        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Communication error.", e);
            // The dialog needs an attached fragment.
            if (!isCancelled() && mFragment != null && mFragment.isAdded()) {
                CommunicationHelper.displayTimeoutErrorDialog(mFragment);
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // On cancel or failure, no refresh flags are set and no broadcasts are sent.
        super.onPostExecute(success);
        // Use call back object to send result data back to listener
        // make sure the operation was successful before before doing callback
        if (isCancelled() || !success || mContext == null) {
            return;
        }

        // Marks bookings, booking schedule and schedule stale and broadcasts the updates before
        // the fragment checks, so other screens refresh even if this fragment is gone.
        PrefsHelper.setBookingsForceUpdate(mContext, true);
        PrefsHelper.setBookingScheduleForceUpdate(mContext, true);
        PrefsHelper.setScheduleForceUpdate(mContext, true);
        IntentMessagingHelper.sendBookingsUpdateAction(mContext);
        IntentMessagingHelper.sendBookingsScheduleUpdateAction(mContext);
        IntentMessagingHelper.sendScheduleUpdateAction(mContext);

        // Use call back object if possible
        if (mCallbackObj == null || mFragment == null || !mFragment.isAdded()) {
            return;
        }

        // The callback carries null data; the listener learns of success only through its token.
        try {
            // Inform listener that booking was successful and send null as data
            mCallbackObj.dataReadyCallback(mCallbackToken, null);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Callback error.", e);
        }
    }
}
