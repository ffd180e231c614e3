/*
 * Supplies the schedule to a Context-only caller with no overlays or dialogs. retrieveSchedule
 * either issues a web-service request, whose result the base class later routes to requestFinished
 * or requestError, or hands the newest stored row straight to the callback. Every path builds the
 * collection from the content provider through getLastSchedule and parseDatabaseData. There is no
 * in-progress guard, so each call that finds stale data starts another request.
 */
package se.hj.jumobile.io.model.handler;

import static se.hj.jumobile.util.LogUtils.LOGW;
import static se.hj.jumobile.util.LogUtils.makeLogTag;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.google.gson.Gson;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.hj.jumobile.io.model.data.DateForLessonData;
import se.hj.jumobile.io.model.data.LessonData;
import se.hj.jumobile.io.model.data.MessageData;
import se.hj.jumobile.io.model.data.ScheduleCollection;
import se.hj.jumobile.io.model.data.WebserviceRequestData;
import se.hj.jumobile.io.provider.JUMobileContract;
import se.hj.jumobile.io.webservice.WebserviceRequestBuilder;
import se.hj.jumobile.util.PrefsHelper;

public class WidgetScheduleDataHandler extends WidgetDataHandlerBase {

    private static final String TAG = makeLogTag(WidgetScheduleDataHandler.class);

    /**
     * Called on every path without a check, so the constructor must receive a non-null callback.
     */
    private ResultCallback mCallback = null;

    public interface ResultCallback {

        void onScheduleAvailable(ScheduleCollection scheduleCollection);

    }

    public WidgetScheduleDataHandler(ResultCallback callback, Context context) {
        super(context);
        this.mCallback = callback;
    }

    public void retrieveSchedule() {
        boolean forcedUpdate = PrefsHelper.getScheduleForceUpdate(context);
        // The force flag is cleared before anything else, so it triggers exactly one fetch even if
        // the request later fails.
        if (forcedUpdate) {
            PrefsHelper.setScheduleForceUpdate(context, false);
        }
        long timestamp = getLastUpdate();
        boolean timestampInWindow = isTimestampInWindow(timestamp, DateUtils.MINUTE_IN_MILLIS * 10L);
        boolean timestampToday = isTimestampToday(timestamp);

        // A fetch happens when forced, when the row is outside the ten-minute window, or when it
        // is not from today; a row stored three minutes earlier on the same day is served from
        // storage.
        if (forcedUpdate || !timestampInWindow || !timestampToday) {
            WebserviceRequestData webRequest = WebserviceRequestBuilder
                    .getScheduleRequestData(context);
            // No extra bundle is attached, so requestFinished and requestError receive null for
            // storeToResponse.
            executeRequest(webRequest, JUMobileContract.ContractSchedule.SCHEDULE_GET, null);
        } else {
            // May deliver null when the provider holds no schedule row.
            ScheduleCollection scheduleCollection = getLastSchedule();
            mCallback.onScheduleAvailable(scheduleCollection);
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
     * Rebuilds the schedule from five columns; date_for_lessons and lessons each hold a JSON
     * object wrapping an array. A JSONException is logged and the partly filled collection is
     * returned.
     */
    private ScheduleCollection parseDatabaseData(Cursor c) {
        ScheduleCollection schedule = new ScheduleCollection();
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

            for (int i = 0, j = 0; i < arrayDateForLessons.length(); i++) {
                DateForLessonData dateForLessonObj = gson.fromJson(arrayDateForLessons.getJSONObject(i).toString(),
                        DateForLessonData.class);
                // j runs across the whole lesson array, and each date takes its getCount() next
                // lessons. With counts 1 and 2 and three lessons, date 0 gets lesson 0 and date 1
                // gets lessons 1 and 2. Missing lessons leave later dates short.
                for (int x = 0; x < dateForLessonObj.getCount() && j < arrayLessons.length(); x++, j++) {
                    LessonData lessonObj = gson.fromJson(arrayLessons.get(j).toString(), LessonData.class);
                    // A new random id on every parse, so ids are not stable between reads of the
                    // same row.
                    lessonObj.id = UUID.randomUUID();
                    lessonObj.toDisplay = dateForLessonObj.getToDisplay();
                    dateForLessonObj.addLesson(lessonObj);
                }
                schedule.addDateForLesson(dateForLessonObj);
            }

            // The whole message column is mapped by Gson to MessageData, with no keyed lookup and
            // no text replacement.
            MessageData messageObj = gson.fromJson(message, MessageData.class);

            // These setters run only when every earlier parse step succeeded; a JSONException
            // leaves message, semester and timestamp unset.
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
        // Whatever the status, the stored schedule, possibly null, is handed over, as on a
        // transport error; the widget shows no dialog for a handled error.
        ScheduleCollection scheduleCollection = getLastSchedule();
        mCallback.onScheduleAvailable(scheduleCollection);
    }

    @Override
    protected void requestError(Bundle resultData, Bundle storeToResponse) {
        // After a transport error the stored schedule, possibly null, is delivered with no dialog.
        ScheduleCollection scheduleCollection = getLastSchedule();
        mCallback.onScheduleAvailable(scheduleCollection);
    }

}
