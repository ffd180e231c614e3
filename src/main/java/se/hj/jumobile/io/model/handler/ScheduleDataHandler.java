/*
 * Chooses between a web-service fetch and the newest schedule row in the content provider, and
 * passes a ScheduleCollection to ResultCallback. retrieveSchedule either starts a request, whose
 * result reaches requestFinished or requestError, or serves the stored row directly. In both cases
 * the collection is rebuilt from the provider by getLastSchedule and parseDatabaseData.
 * parseDatabaseData groups a flat lesson list under dated entries and extracts an optional display
 * message. Base-class start and stop calls bracket every path.
 */
package se.hj.jumobile.io.model.handler;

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
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.hj.jumobile.R;
import se.hj.jumobile.io.model.data.DateForLessonData;
import se.hj.jumobile.io.model.data.HTTPHandledError;
import se.hj.jumobile.io.model.data.LessonData;
import se.hj.jumobile.io.model.data.MessageData;
import se.hj.jumobile.io.model.data.ScheduleCollection;
import se.hj.jumobile.io.model.data.WebserviceRequestData;
import se.hj.jumobile.io.provider.JUMobileContract;
import se.hj.jumobile.io.service.SyncService;
import se.hj.jumobile.io.webservice.CommunicationHelper;
import se.hj.jumobile.io.webservice.WebserviceRequestBuilder;
import se.hj.jumobile.util.PrefsHelper;

public class ScheduleDataHandler extends DataHandlerBase {

    private static final String TAG = makeLogTag(ScheduleDataHandler.class);

    /**
     * Dereferenced on every delivery without a check, so the constructor needs a non-null
     * callback.
     */
    private ResultCallback mCallback = null;

    public interface ResultCallback {

        void onScheduleAvailable(ScheduleCollection scheduleCollection);

    }

    public ScheduleDataHandler(ResultCallback callback, Fragment fragment,
            boolean displayWaitOverlay, boolean displayErrorOverlay) {
        super(fragment, displayWaitOverlay, displayErrorOverlay, R.string.dialog_loading_schedule);
        this.mCallback = callback;
    }

    public void retrieveSchedule(boolean validDataExistInView) {
        boolean forcedUpdate = PrefsHelper.getScheduleForceUpdate(fragment.getActivity());
        long timestamp = getLastUpdate();
        boolean timestampInWindow = isTimestampInWindow(timestamp, DateUtils.MINUTE_IN_MILLIS * 10L);
        boolean timestampToday = isTimestampToday(timestamp);

        // While a request runs, the call does nothing; the force flag is read but stays set.
        if (!isRequestInProgress()) {
            if (forcedUpdate) {
                // The flag is consumed once seen, so it forces exactly one fetch.
                PrefsHelper.setScheduleForceUpdate(fragment.getActivity(), false);
            }

            // Skipping needs the row to be both inside the ten-minute window and from today. A row
            // written just before midnight and read a few minutes after is not skipped, and the
            // next branch fetches.
            if (!forcedUpdate && validDataExistInView && timestampInWindow && timestampToday) {
                return;
            }

            indicateRequestStarted();

            if (forcedUpdate || !timestampInWindow || !timestampToday) {
                WebserviceRequestData webRequest;
                try {
                    webRequest = WebserviceRequestBuilder.getScheduleRequestData(context);
                } catch (InvalidParameterException e) {
                    // If the request data cannot be built, the in-progress state is released and
                    // no callback follows.
                    indicateRequestStopped();
                    return;
                }
                executeRequest(webRequest, JUMobileContract.ContractSchedule.SCHEDULE_GET, null);
            } else {
                // Reached only when not forced, the row is recent and from today, and the view has
                // no valid data.
                showFakeOverlay();
                ScheduleCollection scheduleCollection = getLastSchedule();
                // Offline, the error dialog is still shown, and the cached schedule is delivered
                // anyway.
                if (!CommunicationHelper.isNetworkAvailable(context)) {
                    displayRequestErrorDialog(scheduleCollection);
                }
                indicateRequestStopped();
                mCallback.onScheduleAvailable(scheduleCollection);
            }
        }
    }

    private long getLastUpdate() {
        return getTimestamp(JUMobileContract.ContractSchedule.CONTENT_URI,
                "timestamp", null, null);
    }

    /**
     * Null when the provider is empty; otherwise only the last row of an unfiltered query is
     * parsed.
     */
    private ScheduleCollection getLastSchedule() {
        ScheduleCollection scheduleCollection = null;

        // Get items from the content provider
        Cursor cursor = context.getContentResolver().query(
                JUMobileContract.ContractSchedule.CONTENT_URI, null, null, null, null);
        if (cursor.getCount() != 0) {
            cursor.moveToLast();
            scheduleCollection = parseDatabaseData(cursor);
        }
        cursor.close();

        return scheduleCollection;
    }

    /**
     * Reads five columns, where date_for_lessons and lessons each hold a JSON object wrapping an
     * array, and rebuilds the nested schedule. A JSONException is logged and the partly built
     * collection is returned.
     */
    private ScheduleCollection parseDatabaseData(Cursor c) {
        ScheduleCollection schedule = new ScheduleCollection();
        MessageData messageObj = null;
        // Get values from the cursor
        long timestamp = c.getLong(c.getColumnIndex("timestamp"));
        String message = c
                .getString(c.getColumnIndex("message"));
        String currentSemester = c.getString(c
                .getColumnIndex("current_semester"));
        String lessons = c.getString(c.getColumnIndex("lessons"));
        String dateForLessons = c.getString(c
                .getColumnIndex("date_for_lessons"));

        try {
            Gson gson = new Gson();
            JSONObject jsonDateForLessons = new JSONObject(dateForLessons);
            JSONArray arrayDateForLessons = jsonDateForLessons.getJSONArray("dateForLessons");
            JSONObject jsonLessons = new JSONObject(lessons);
            JSONArray arrayLessons = jsonLessons.getJSONArray("lessons");

            // j walks the flat lesson array across all dates, and each date takes its getCount()
            // consecutive lessons. With counts 2 and 1 and three lessons, date 0 gets lessons 0
            // and 1, and date 1 gets lesson 2. If lessons run out, later dates get fewer or none.
            for (int i = 0, j = 0; i < arrayDateForLessons.length(); i++) {
                DateForLessonData dateForLessonObj = gson.fromJson(arrayDateForLessons.getJSONObject(i).toString(),
                        DateForLessonData.class);
                for (int x = 0; x < dateForLessonObj.getCount() && j < arrayLessons.length(); x++, j++) {
                    LessonData lessonObj = gson.fromJson(arrayLessons.get(j).toString(), LessonData.class);
                    // A fresh random id is assigned on every parse, so the same stored lesson gets
                    // a different id each time the row is read.
                    lessonObj.id = UUID.randomUUID();
                    // Each lesson copies the display value of the date it is grouped under.
                    lessonObj.toDisplay = dateForLessonObj.getToDisplay();
                    dateForLessonObj.addLesson(lessonObj);
                }
                schedule.addDateForLesson(dateForLessonObj);
            }

            // The message column is a JSON object; the message sits under a key read from a string
            // resource and must have "type" and "text".
            JSONObject jsonMessage = new JSONObject(message);
            JSONObject messageJSON = jsonMessage.getJSONObject(context
                    .getString(R.string.rest_keyword_schedule_message));
            String messageType = messageJSON.getString("type");
            String messageText = messageJSON.getString("text");
            // A message is built only when both fields are non-empty; otherwise setMessage
            // receives null. String.replace swaps every occurrence of one resource string for
            // another.
            if (!TextUtils.isEmpty(messageType) && !TextUtils.isEmpty(messageText)) {
                messageText = messageText.replace(
                        context.getString(R.string.replacement_schedule_settings_from),
                        context.getString(R.string.replacement_schedule_settings_to));
                messageObj = new MessageData(messageText, messageType);
            }

            // These setters run only when the whole parse succeeds; after a JSONException,
            // message, semester and timestamp stay unset, though dates added earlier remain.
            schedule.setMessage(messageObj);
            schedule.setCurrentSemester(currentSemester);
            schedule.setTimestamp(timestamp);
        } catch (JSONException e) {
            LOGW(TAG, "Parse error.", e);
        }

        return schedule;
    }

    @Override
    protected void requestFinished(Bundle resultData, Bundle storeToResponse) {
        indicateRequestStopped();
        HTTPHandledError httpError = (HTTPHandledError) resultData
                .getSerializable(SyncService.HTTP_ERROR_DATA);
        // Success when there is no error object, the status is 200, or the error has no message.
        if (httpError == null || httpError.HTTPStatusCode == HttpURLConnection.HTTP_OK || TextUtils.isEmpty(httpError.errorMessage)) {
            ScheduleCollection scheduleCollection = getLastSchedule();
            mCallback.onScheduleAvailable(scheduleCollection);
        } else {
            // There is no separate 401 handling here; a handled error only shows a dialog, and the
            // callback is not called.
            displayRequestHandledErrorDialog(httpError.errorMessage);
        }
    }

    @Override
    protected void requestError(Bundle resultData, Bundle storeToResponse) {
        // On a transport error the stored schedule, possibly null, goes both to the error dialog
        // and to the callback.
        indicateRequestStopped();
        ScheduleCollection scheduleCollection = getLastSchedule();
        displayRequestErrorDialog(scheduleCollection);
        mCallback.onScheduleAvailable(scheduleCollection);
    }

}
