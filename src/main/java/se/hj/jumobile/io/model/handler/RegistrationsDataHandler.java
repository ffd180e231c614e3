/*
 * Decides whether course registrations must be fetched from the web service or can be taken from
 * the newest row in the content provider, then hands a RegistrationsCollection to the caller
 * through ResultCallback. retrieveCourseRegistrations either starts a request or takes the cached
 * path. A started request's outcome arrives later in requestFinished or requestError. Every
 * delivery rebuilds the collection from the provider row via getLastRegistrations and
 * parseDatabaseData, never from the response bundle. The base class's indicateRequestStarted and
 * indicateRequestStopped calls bracket each path.
 */
package se.hj.jumobile.io.model.handler;

import static se.hj.jumobile.util.LogUtils.LOGE;
import static se.hj.jumobile.util.LogUtils.LOGW;
import static se.hj.jumobile.util.LogUtils.makeLogTag;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.hj.jumobile.R;
import se.hj.jumobile.io.model.data.HTTPHandledError;
import se.hj.jumobile.io.model.data.MessageData;
import se.hj.jumobile.io.model.data.RegisteredCourseData;
import se.hj.jumobile.io.model.data.RegistrationsCollection;
import se.hj.jumobile.io.model.data.WebserviceRequestData;
import se.hj.jumobile.io.provider.JUMobileContract;
import se.hj.jumobile.io.service.SyncService;
import se.hj.jumobile.io.webservice.CommunicationHelper;
import se.hj.jumobile.io.webservice.WebserviceRequestBuilder;
import se.hj.jumobile.util.PrefsHelper;

public class RegistrationsDataHandler extends DataHandlerBase {

    private static final String TAG = makeLogTag(RegistrationsDataHandler.class);

    /**
     * Receives every result and is dereferenced without a check, so the constructor must be given
     * a non-null callback.
     */
    private ResultCallback mCallback = null;

    public interface ResultCallback {

        void onRegistrationsAvailable(RegistrationsCollection registrations);

    }

    public RegistrationsDataHandler(ResultCallback callback, Fragment fragment,
            boolean displayWaitOverlay, boolean displayErrorOverlay) {
        super(fragment, displayWaitOverlay, displayErrorOverlay,
                R.string.dialog_loading_registration_results);
        this.mCallback = callback;
    }

    public void retrieveCourseRegistrations(boolean validDataExistInView) {
        boolean forcedUpdate = PrefsHelper.getCoursesForceUpdate(fragment.getActivity());
        long timestamp = getLastUpdate();
        boolean timestampInWindow = isTimestampInWindow(timestamp, DateUtils.MINUTE_IN_MILLIS * 10L);
        boolean timestampToday = isTimestampToday(timestamp);

        // A call made while a request is running does nothing: the force flag is read but not
        // cleared, and the callback is not called.
        if (!isRequestInProgress()) {
            if (forcedUpdate) {
                // The force flag is consumed as soon as it is seen, so only this one call bypasses
                // the cached data.
                PrefsHelper.setCoursesForceUpdate(fragment.getActivity(), false);
            }

            // Example: not forced, the view already shows data, and the last row was stored four
            // minutes ago, so the method returns without starting the overlay or calling back.
            if (!forcedUpdate && validDataExistInView && timestampInWindow) {
                return;
            }

            indicateRequestStarted();

            // A fetch happens when forced, when the stored row falls outside the ten-minute
            // window, or when it is not from today; a row stored fifteen minutes ago goes to the
            // network.
            if (forcedUpdate || !timestampInWindow || !timestampToday) {
                WebserviceRequestData webRequest;
                try {
                    webRequest = WebserviceRequestBuilder.getRegistrationsRequestData(context);
                } catch (InvalidParameterException e) {
                    // When the request data cannot be built, the in-progress state is released and
                    // the method returns without calling the callback.
                    indicateRequestStopped();
                    return;
                }
                executeRequest(webRequest, JUMobileContract.ContractRegistration.REGISTRATION_GET, null);
            } else {
                // Reached only when not forced, the row is recent and from today, and the view
                // lacks valid data, so stored rows are handed over with no network call.
                showFakeOverlay();
                RegistrationsCollection registrations = getLastRegistrations();
                if (!CommunicationHelper.isNetworkAvailable(context)) {
                    // Offline, the error dialog is still shown over the cached data, which is
                    // delivered anyway.
                    displayRequestErrorDialog(registrations);
                }
                indicateRequestStopped();
                mCallback.onRegistrationsAvailable(registrations);
            }
        }
    }

    private long getLastUpdate() {
        return getTimestamp(JUMobileContract.ContractRegistration.CONTENT_URI,
                "timestamp", null, null);
    }

    /**
     * Returns null when the provider has no rows; otherwise only the last row of a query with no
     * selection or sort order is parsed.
     */
    private RegistrationsCollection getLastRegistrations() {
        RegistrationsCollection registrations = null;

        // Get items from the content provider
        Cursor cursor = context.getContentResolver().query(
                JUMobileContract.ContractRegistration.CONTENT_URI, null, null, null, null);
        if (cursor.getCount() != 0) {
            cursor.moveToLast();
            registrations = parseDatabaseData(cursor);
        }
        cursor.close();

        return registrations;
    }

    /**
     * The courses column holds a JSON object whose "courses" array lists the registrations, and
     * the message column is JSON mapped by Gson. If parsing fails, the collection is still
     * returned with only the fields assigned before the failure.
     */
    private RegistrationsCollection parseDatabaseData(Cursor c) {
        RegistrationsCollection registrations = new RegistrationsCollection();
        // Get values from the cursor
        long timestamp = c.getLong(c.getColumnIndex("timestamp"));
        String message = c.getString(c.getColumnIndex("message"));
        String courses = c
                .getString(c.getColumnIndex("courses"));
        // Parse courses
        Gson gson = new Gson();
        try {
            JSONObject json = new JSONObject(courses);
            registrations.courses = getCoursesFromJson(json.getJSONArray("courses"));
            registrations.message = gson.fromJson(message, MessageData.class);
            registrations.timestamp = timestamp;
        } catch (JSONException e) {
            LOGW(TAG, "Parse error.", e);
        } catch (Exception e) {
            LOGE(TAG, e);
        }

        return registrations;
    }

    /**
     * Each element is turned back into text and mapped by Gson to RegisteredCourseData. A
     * JSONException ends the loop and returns the items parsed so far. Gson's runtime exceptions
     * reach the catch in parseDatabaseData.
     */
    private static ArrayList<RegisteredCourseData> getCoursesFromJson(JSONArray coursesJson)
            throws Exception {
        ArrayList<RegisteredCourseData> registrations = new ArrayList<RegisteredCourseData>();
        Gson gson = new Gson();
        try {
            for (int i = 0; i < coursesJson.length(); i++) {

                JSONObject thisRegistration = coursesJson.getJSONObject(i);
                RegisteredCourseData item = gson.fromJson(thisRegistration.toString(), RegisteredCourseData.class);
                registrations.add(item);

            }
        } catch (JSONException e) {
            LOGW(TAG, "Exception: " + e.getMessage());
        }
        return registrations;
    }

    @Override
    protected void requestFinished(Bundle resultData, Bundle storeToResponse) {
        indicateRequestStopped();
        HTTPHandledError httpError = (HTTPHandledError) resultData
                .getSerializable(SyncService.HTTP_ERROR_DATA);
        // Treated as success when there is no error object, the status is 200, or the error
        // carries no message; the data is then reread from the provider.
        if (httpError == null || httpError.HTTPStatusCode == HttpURLConnection.HTTP_OK
                || TextUtils.isEmpty(httpError.errorMessage)) {
            RegistrationsCollection registrations = getLastRegistrations();
            mCallback.onRegistrationsAvailable(registrations);
        } else {
            if (httpError.HTTPStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // A 401 sets the preference that forces password confirmation and reports null, so
                // the callback has to handle a null collection.
                PrefsHelper.setAppPrefsForceConfirmPassword(context, true);
                mCallback.onRegistrationsAvailable(null);
            } else {
                // Any other handled error only shows its message; the callback is not called.
                displayRequestHandledErrorDialog(httpError.errorMessage);
            }
        }
    }

    @Override
    protected void requestError(Bundle resultData, Bundle storeToResponse) {
        indicateRequestStopped();
        // On a transport failure the stored data, possibly null, is shown with the error dialog
        // and still delivered.
        RegistrationsCollection registrations = getLastRegistrations();
        displayRequestErrorDialog(registrations);
        mCallback.onRegistrationsAvailable(registrations);
    }

}
