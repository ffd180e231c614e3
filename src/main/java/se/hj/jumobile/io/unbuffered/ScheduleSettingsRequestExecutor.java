/*
 * Fetches schedule settings for a fragment and delivers them as a ScheduleSettingsData through the
 * registered callback. doInBackground sends the request built from the manual settings string and
 * lets CommunicationHelper.checkStream vet the status and stream. parseSettingsJson then reads the
 * message object, course array and current semester, and setSettingsObject fills the data object
 * created in the constructor. onPostExecute hands that object to the callback only when the whole
 * sequence returned true and the fragment is still attached.
 */
package se.hj.jumobile.io.unbuffered;

import static se.hj.jumobile.io.webservice.CommunicationHelper.convertStreamToJSONObject;
import static se.hj.jumobile.util.LogUtils.LOGE;
import static se.hj.jumobile.util.LogUtils.makeLogTag;

import android.support.v4.app.Fragment;

import com.google.gson.Gson;

import java.io.InputStream;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONObject;

import se.hj.jumobile.R;
import se.hj.jumobile.io.model.data.CourseInformation;
import se.hj.jumobile.io.model.data.ScheduleSettingsData;
import se.hj.jumobile.io.webservice.CommunicationHelper;
import se.hj.jumobile.io.webservice.WebserviceRequestBuilder;
import se.hj.jumobile.io.webservice.WebserviceRequestParser;

public class ScheduleSettingsRequestExecutor extends FragmentBackgroundWorker {
    private static final String TAG = makeLogTag(ScheduleSettingsRequestExecutor.class);
    private final String manualSettings;
    private final ScheduleSettingsData scheduleSettings;
    
    public ScheduleSettingsRequestExecutor(Fragment fragment, String manualSettings) {
        super(fragment, R.string.dialog_loading_settings, false, true);
        this.manualSettings = manualSettings;
        // Created once and filled in place by setSettingsObject. It is delivered only on success,
        // so a partly filled object from a failed parse never reaches the callback.
        this.scheduleSettings = new ScheduleSettingsData();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (mConnectionError) {
            return false;
        }

        try {
            HttpUriRequest httpRequest = WebserviceRequestParser.getRequestFromWebserviceRequest(
                     WebserviceRequestBuilder.getScheduleSettingsRequestData(mContext, manualSettings));
            HttpResponse response = mHttpClient.executeRequest(httpRequest);
            InputStream inputStream = response.getEntity().getContent();
            // When checkStream returns false, the method returns false without showing the timeout
            // dialog used in the catch block below.
            if (!CommunicationHelper.checkStream(mFragment, inputStream, 
                    response.getStatusLine().getStatusCode())) {
                return false;
            } 
            parseSettingsJson(inputStream);
            return true;
        } catch (Exception e) {
            // Parse failures also end here, because parseSettingsJson throws instead of catching,
            // so a malformed body is reported with the timeout dialog as well.
            LOGE(TAG, "Communication error.", e);
            if (!isCancelled()) {
                CommunicationHelper.displayTimeoutErrorDialog(mFragment);
            }
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (mCallbackObj != null && !isCancelled() && result) {
            if (mFragment != null && mFragment.isAdded()) {
                mCallbackObj.dataReadyCallback(mCallbackToken, scheduleSettings);
            }
        }
    }

    private void parseSettingsJson(InputStream inputStream) throws Exception {
        JSONObject settingsJson = convertStreamToJSONObject(inputStream);
        // All three top-level keys are required, and a missing one throws before any course is
        // added.
        JSONObject messageJson = settingsJson.getJSONObject(mFragment.getString(R.string.rest_keyword_schedule_message));
        JSONArray coursesJson = settingsJson.getJSONArray(mFragment.getString(R.string.rest_keyword_settings_courses));
        String semester = settingsJson.getString(mFragment.getString(R.string.rest_keyword_schedule_currentSemester));
        setSettingsObject(coursesJson, messageJson, semester);
    }
    
    private void setSettingsObject(JSONArray coursesJsonArray, JSONObject messageJson, String semester)
            throws Exception {
        CourseInformation course;
        final Gson gson = new Gson();
        for (int i = 0; i < coursesJsonArray.length(); i ++) {
            // Each element is turned back into JSON text for Gson. An element that is not an
            // object makes getJSONObject throw and aborts the whole parse.
            course = gson.fromJson(coursesJsonArray.getJSONObject(i).toString(), CourseInformation.class);
            // A fresh random UUID is assigned after mapping, so any id in the course JSON is
            // replaced and each fetch gives the same course a different id.
            course.id = UUID.randomUUID();
            scheduleSettings.addCourse(course);
        }
        
        scheduleSettings.setCurrentSemester(semester);
        // The message text and type are read last, so a missing key here throws after all courses
        // have already been added.
        scheduleSettings.setMessage(
                messageJson.getString(mFragment.getString(R.string.rest_keyword_message_text)),
                messageJson.getString(mFragment.getString(R.string.rest_keyword_message_type)));
    }

}
