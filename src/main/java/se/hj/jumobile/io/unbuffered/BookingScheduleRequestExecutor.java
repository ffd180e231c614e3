package se.hj.jumobile.io.unbuffered;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

import se.hj.jumobile.R;
import se.hj.jumobile.io.model.data.BookingAccessInstitutionData;
import se.hj.jumobile.io.model.data.BookingScheduleData;
import se.hj.jumobile.io.model.data.UserData;
import se.hj.jumobile.io.model.data.WebserviceRequestData;
import se.hj.jumobile.io.webservice.CommunicationHelper;
import se.hj.jumobile.io.webservice.WebserviceRequestBuilder;
import se.hj.jumobile.io.webservice.WebserviceRequestParser;
import se.hj.jumobile.util.BookingsHelper;
import se.hj.jumobile.util.LogUtils;
import se.hj.jumobile.util.PrefsHelper;

/**
 * Loads the room booking schedule for a date and institution, and may store the user's institution
 * from it.
 */
public class BookingScheduleRequestExecutor extends FragmentBackgroundWorker {
    private static final String TAG = LogUtils.makeLogTag(BookingScheduleRequestExecutor.class);

    private final String mDate;
    private final String mInstitution;
    private BookingScheduleData mBookingSchedule;

    /**
     * Retrieve the room booking schedule.
     * 
     * @param fragment
     *            , the UI to get context for and to update.
     * @param date
     *            , the date of the schedule.
     * @param institution
     *            , the institution's schedule.
     * @param popBackStackOnCancel
     *            , if true the backstack in fragmentManager are popped to avoid
     *            infinite loading view if the operation is canceled.
     */
    public BookingScheduleRequestExecutor(final Fragment fragment, final String date, final String institution,
            final boolean popBackStackOnCancel) {
        super(fragment, R.string.dialog_loading_roomSchedule, popBackStackOnCancel, true);

        mDate = date;
        mInstitution = institution;
    }

    /**
     * Is called with the fragments UI context when started.
     * 
     * @param voids
     *            to get right method.
     * 
     * @return true if the operation was successful.
     */
    @Override
    protected Boolean doInBackground(final Void... voids) {
        // Cleared before the connection check, so even an offline or failed attempt resets the
        // force-update flag.
        PrefsHelper.setBookingScheduleForceUpdate(mContext, false);
        // Stop if there is no connection
        if (mConnectionError) {
            return false;
        }

        try {
            WebserviceRequestData requestData = WebserviceRequestBuilder.getBookingScheduleRequestData(mContext, mDate,
                    mInstitution);

            // Send http request and wait for result
            HttpUriRequest request = WebserviceRequestParser.getRequestFromWebserviceRequest(requestData);
            HttpResponse response = mHttpClient.executeRequest(request);
            InputStream in = response.getEntity().getContent();

            // Return if the webservice reported an error
            if (!CommunicationHelper.checkStream(mFragment, in, response.getStatusLine().getStatusCode())) {
                return false;
            }

            // Parse stream
            parseJson(in);

        } catch (Exception e) {
            LogUtils.LOGW(TAG, "Communication error.", e);
            if (!isCancelled() && mFragment != null && mFragment.isAdded()) {
                CommunicationHelper.displayTimeoutErrorDialog(mFragment);
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        super.onPostExecute(success);
        // Use call back object to send result data back to listener
        if (mCallbackObj == null || isCancelled()) {
            return;
        }

        // make sure the operation was successful before before doing callback
        if (success && mFragment != null && mFragment.isAdded()) {
            // Delivers the schedule that parseJson set; it is set only on success.
            mCallbackObj.dataReadyCallback(mCallbackToken, mBookingSchedule);
        }
    }

    private void parseJson(final InputStream in) throws Exception {
        JSONObject json = CommunicationHelper.convertStreamToJSONObject(in);

        mBookingSchedule = BookingsHelper.getRoomBookingSchedule(json);
        // Must run after the schedule is parsed because it reads userAccess from it.
        storeUserInstitution();

    }

    /**
     * Fills the current user's institution only when it is empty and saves the user to prefs.
     */
    private void storeUserInstitution() {

        String institution = "";
        UserData user = PrefsHelper.getCurrentUser(mContext);

        if (TextUtils.isEmpty(user.institution)) {
            try {
                // Used only with exactly two access entries. The entry whose bolag is not
                // "BIBLIOTEK" (any case) wins; if both qualify, the last one does. For example,
                // [BIBLIOTEK, X] gives X, and one or three entries leave it empty.
                if (mBookingSchedule.userAccess.accessInstitution.size() == 2) {
                    for (BookingAccessInstitutionData access : mBookingSchedule.userAccess.accessInstitution) {
                        if (!access.bolag.equalsIgnoreCase("BIBLIOTEK")) {
                            institution = access.bolag;
                        }
                    }
                }

                // Falls back to the user's own value, which is empty on this path, so an empty
                // institution is saved again.
                institution = TextUtils.isEmpty(institution) ? user.institution : institution;
                user.institution = institution;
                PrefsHelper.setCurrentUser(mContext, user);
            } catch (ClassCastException e) {
                // Only ClassCastException is caught here; any other exception reaches
                // doInBackground and fails the task.
                LogUtils.LOGW(TAG, "Unable to get the institution", e);
            }
        }

    }
}
