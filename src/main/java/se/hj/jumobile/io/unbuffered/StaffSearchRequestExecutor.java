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
import se.hj.jumobile.io.model.data.StaffDescriptionData;
import se.hj.jumobile.io.webservice.CommunicationHelper;
import se.hj.jumobile.io.webservice.WebserviceRequestBuilder;
import se.hj.jumobile.io.webservice.WebserviceRequestParser;
import se.hj.jumobile.util.LogUtils;

/**
 * Performs a staff search for the specified search term and institution.
 */
public class StaffSearchRequestExecutor extends FragmentBackgroundWorker {
    private static final String TAG = LogUtils.makeLogTag(StaffSearchRequestExecutor.class);

    /**
     * Filled only by setSearchResult and handed to the callback only when doInBackground returned
     * true.
     */
    private final ArrayList<StaffDescriptionData> staffList;
    private final String institution;
    private final String searchTerm;

    public StaffSearchRequestExecutor(Fragment fragment, String institution, String searchTerm) {
        super(fragment, R.string.dialog_loading_searchStaff, false, true);
        this.institution = institution;
        this.searchTerm = searchTerm;
        this.staffList = new ArrayList<StaffDescriptionData>();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean result;

        // When mConnectionError is already set, no request is sent and the task reports false.
        if (mConnectionError) {
            // Check if there was a connection error, if so quit early
            result = false;
        } else {
            try {
                HttpUriRequest request = WebserviceRequestParser.getRequestFromWebserviceRequest(
                        WebserviceRequestBuilder.getStaffSearchRequestData(mContext, this.institution, this.searchTerm));

                HttpResponse response = mHttpClient.executeRequest(request);
                InputStream stream = response.getEntity().getContent();

                // For any status other than 200, checkStream has already shown the error dialog,
                // so only the result is set here.
                if (!CommunicationHelper.checkStream(mFragment, stream, response.getStatusLine().getStatusCode())) {
                    // Something is wrong, escape
                    result = false;
                } else {
                    parseSearchJson(stream, response.getStatusLine().getStatusCode());
                    result = true;
                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "Communication error.", e);

                // The dialog needs a live, attached fragment, and a cancelled task shows nothing.
                // Any failure in parsing also ends here and is reported as a timeout.
                if (!isCancelled() &&
                    mFragment != null && mFragment.isAdded()) {
                    // If the fragment is not dead display timeout dialog
                    CommunicationHelper.displayTimeoutErrorDialog(mFragment);
                }

                result = false;
            }
        }

        return result;
    }

    /**
     * Returns the results to the puller.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (mCallbackObj != null &&
            !isCancelled() &&
            result &&
            mFragment != null && mFragment.isAdded()) {
            // If there is a callback object, this
            // request has not been cancelled and the
            // result is positive.
            // Also check that associated fragment is still alive.
            try {
                // Send the data from the processing to the data listener
                mCallbackObj.dataReadyCallback(mCallbackToken, staffList);
            } catch (Exception e) {
                // Callback not successful
                LogUtils.LOGE(TAG, "Callback error.", e);
            }
        }
    }

    private void parseSearchJson(InputStream stream, int statusCode) throws Exception {
        JSONObject searchJson = CommunicationHelper.convertStreamToJSONObject(stream);

        // The key comes from a string resource, so mFragment must be non-null here. A bad body
        // yields an empty JSONObject, so a missing key throws JSONException.
        JSONArray staffJson = searchJson.getJSONArray(mFragment.getString(R.string.rest_keyword_searchStaff_theStaff));

        setSearchResult(staffJson);
    }

    /**
     * Parses the json and sets the staffList.
     *
     * @param staffListJson
     * @throws Exception
     */
    private void setSearchResult(JSONArray staffListJson) throws Exception {
        // The list holds only this response's entries. An empty array leaves it empty and the
        // search still counts as successful.
        staffList.clear();

        Gson gson = new Gson();

        for (int i = 0; i < staffListJson.length(); i++) {
            JSONObject staffJson = staffListJson.getJSONObject(i);
            // Each element is turned back into a string for Gson. JSON fields with no matching
            // member are ignored, and members with no JSON field keep their defaults.
            StaffDescriptionData staff = gson.fromJson(staffJson.toString(), StaffDescriptionData.class);

            staffList.add(staff);
        }
    }
}
