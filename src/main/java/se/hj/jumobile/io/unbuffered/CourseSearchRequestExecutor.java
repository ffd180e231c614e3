package se.hj.jumobile.io.unbuffered;

import android.support.v4.app.Fragment;

import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONObject;

import se.hj.jumobile.R;
import se.hj.jumobile.io.model.data.CourseInformation;
import se.hj.jumobile.io.model.data.WebserviceRequestData;
import se.hj.jumobile.io.webservice.CommunicationHelper;
import se.hj.jumobile.io.webservice.WebserviceRequestBuilder;
import se.hj.jumobile.io.webservice.WebserviceRequestParser;
import se.hj.jumobile.util.LogUtils;

/**
 * IO operation to search for courses.
 */
public class CourseSearchRequestExecutor extends FragmentBackgroundWorker {
    private static final String TAG = LogUtils.makeLogTag(CourseSearchRequestExecutor.class);

    private final String institution;
    private final String searchTerm;

    /**
     * Filled in the background by setSearchResult and passed as-is to the callback.
     */
    private final ArrayList<CourseInformation> courses;

    /**
     * Retrieve the search result.
     * 
     * @param fragment
     *            , the UI to get context for and to update.
     * @param institution
     *            , the institution to search in.
     * @param search
     *            , the term to search for.
     */
    public CourseSearchRequestExecutor(final Fragment fragment, final String institution, final String search) {
        super(fragment, R.string.dialog_loading_search_course, false, true);

        this.institution = institution;
        searchTerm = search;
        courses = new ArrayList<CourseInformation>();
    }

    /**
     * Is called with the fragments UI context when started.
     * 
     * @param voids
     *            to get right method.
     * 
     * @return true if the search was successful else false.
     */
    @Override
    protected Boolean doInBackground(final Void... voids) {

        // Set by the base class; the task fails without sending a request.
        if (mConnectionError) {
            return false;
        }

        try {
            WebserviceRequestData requestData = WebserviceRequestBuilder.getCourseSearchRequestData(mContext,
                    institution,
                    searchTerm);

            // Send http request and wait for result
            HttpUriRequest request = WebserviceRequestParser.getRequestFromWebserviceRequest(requestData);
            HttpResponse response = mHttpClient.executeRequest(request);
            InputStream in = response.getEntity().getContent();

            // Convert data retrieved from webservice to course information or
            // return if the webservice reported an error
            if (!CommunicationHelper.checkStream(mFragment, in, response.getStatusLine().getStatusCode())) {
                // A failed check skips parsing, and the listener gets no callback.
                return false;
            }

            parseSearchJson(in);

        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Communication error.", e);
            if (!isCancelled()) {
                CommunicationHelper.displayTimeoutErrorDialog(mFragment);
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean searchResult) {
        super.onPostExecute(searchResult);
        if (mCallbackObj == null || isCancelled()) {
            return;
        }

        // make sure the operation was successful before before doing callback
        // Use call back object to send result data back to listener
        if (searchResult && mFragment != null && mFragment.isAdded()) {
            mCallbackObj.dataReadyCallback(mCallbackToken, courses);
        }
    }

    @Override
    protected void onPreExecute() {
        // Adds nothing to the base class.
        super.onPreExecute();
    }

    /**
     * Parses the JSON search results
     */
    private void parseSearchJson(final InputStream in) throws Exception {
        // The key is resolved through the fragment, so the fragment must still be attached. Any
        // exception here ends the task as a communication error.
        JSONObject json = CommunicationHelper.convertStreamToJSONObject(in);

        // Create course information array
        JSONArray courseArray = json.getJSONArray(mFragment.getString(R.string.rest_keyword_settings_courses));

        setSearchResult(courseArray);
    }

    /**
     * Adds the parsed courses of the given array to the result list
     */
    private void setSearchResult(final JSONArray courseArray) throws Exception {
        // An empty course array leaves the list empty, and the search still counts as successful.
        CourseInformation course;
        Gson gson = new Gson();

        // add the parsed elements from the array to the list
        for (int i = 0; i < courseArray.length(); i++) {
            JSONObject courseObj = courseArray.getJSONObject(i);
            // regType is then read directly and overrides what Gson set; if it is missing,
            // getString throws and the whole search fails.
            course = gson.fromJson(courseObj.toString(), CourseInformation.class);

            // Read this field by hand
            course.regType = courseObj.getString("regType");

            // Add course info to array
            courses.add(course);
        }

    }
}
