/*
 * Loads the description of one staff member, identified by a signature string, and passes it to
 * the fragment's callback. doInBackground sends the request and lets
 * CommunicationHelper.checkStream vet the response. parseStaffJson then maps the JSON body onto
 * StaffDescriptionData with Gson, and the result is stored in the staff field only after all steps
 * succeed. onPostExecute forwards that field when the task returned true and the fragment is still
 * attached.
 */
package se.hj.jumobile.io.unbuffered;

import static se.hj.jumobile.io.webservice.CommunicationHelper.convertStreamToJSONObject;
import static se.hj.jumobile.util.LogUtils.LOGE;
import static se.hj.jumobile.util.LogUtils.makeLogTag;

import android.support.v4.app.Fragment;

import com.google.gson.Gson;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

import se.hj.jumobile.R;
import se.hj.jumobile.io.model.data.StaffDescriptionData;
import se.hj.jumobile.io.webservice.CommunicationHelper;
import se.hj.jumobile.io.webservice.WebserviceRequestBuilder;
import se.hj.jumobile.io.webservice.WebserviceRequestParser;

public class StaffDescriptionRequestExecutor extends FragmentBackgroundWorker {
    
    private static final String TAG = makeLogTag(StaffDescriptionRequestExecutor.class);
    private final String signature;
    /**
     * Stays null unless doInBackground succeeded, and is only delivered when the result is true.
     */
    private StaffDescriptionData staff;
    
    public StaffDescriptionRequestExecutor(Fragment fragment, String signature) {
        super(fragment, R.string.dialog_loading_staff, false, true);
        this.signature = signature;       
    }
    

    @Override
    protected Boolean doInBackground(Void... params) {
        if (mConnectionError) {
            return false;
        }
        
        try {
            HttpUriRequest httpRequest = WebserviceRequestParser.getRequestFromWebserviceRequest(
                     WebserviceRequestBuilder.getStaffDescriptionRequestData(mContext, signature));  
            HttpResponse response = mHttpClient.executeRequest(httpRequest);
            InputStream inputStream =response.getEntity().getContent();
            if (!CommunicationHelper.checkStream(mFragment, inputStream,
                    response.getStatusLine().getStatusCode())) {
                return false;
            }
            // This local hides the field of the same name, and the field is assigned only once the
            // null check passes.
            StaffDescriptionData staff = parseStaffJson(inputStream);
            if (staff == null) {
                return false;
            }
            this.staff = staff;
            return true;
             
        } catch (Exception e) {
            LOGE(TAG, "Communication error.", e);
            // Unlike the response checks above, an exception shows the timeout dialog, and only
            // while the fragment is still attached.
            if (!isCancelled()) {
                if (mFragment != null && mFragment.isAdded()) {
                    CommunicationHelper.displayTimeoutErrorDialog(mFragment);
                }
            }
        }
        return false;
    }

    @Override 
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (mCallbackObj != null && !isCancelled() && result) {
            if (mFragment != null && mFragment.isAdded()) {
                mCallbackObj.dataReadyCallback(mCallbackToken, staff);
            }
        }
    }

    private StaffDescriptionData parseStaffJson(InputStream inputStream)
            throws Exception {
        // The body is first parsed into a JSONObject, so a body that is not a JSON object throws
        // here, and it is then converted back to text for Gson.
        JSONObject staffJson = convertStreamToJSONObject(inputStream);
        Gson gson = new Gson();
        return gson.fromJson(staffJson.toString(), StaffDescriptionData.class);
    }
    
}
