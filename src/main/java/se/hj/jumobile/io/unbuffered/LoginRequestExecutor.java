/*
 * Logs a user in on a background thread and, on success, stores the returned user and hands
 * control back to the caller. doInBackground builds the login request from the user name and
 * password and runs it through the shared HTTP client. It passes the response stream and status
 * code to handleLoginResponse, which either shows the server's error or parses the JSON into
 * UserData through parseUserJson and saves it with PrefsHelper. parseUserJson also keeps the civic
 * number in a field. On the UI thread, onPostExecute uses that field to start the photo download,
 * then notifies the callback and pops the login fragment off the back stack.
 */
package se.hj.jumobile.io.unbuffered;

import static se.hj.jumobile.io.webservice.CommunicationHelper.convertStreamToJSONObject;
import static se.hj.jumobile.io.webservice.CommunicationHelper.isErrorCode;
import static se.hj.jumobile.util.LogUtils.LOGE;
import static se.hj.jumobile.util.LogUtils.LOGW;
import static se.hj.jumobile.util.LogUtils.makeLogTag;

import android.support.v4.app.Fragment;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

import se.hj.jumobile.R;
import se.hj.jumobile.common.Helper;
import se.hj.jumobile.io.model.data.UserData;
import se.hj.jumobile.io.webservice.CommunicationHelper;
import se.hj.jumobile.io.webservice.WebserviceRequestBuilder;
import se.hj.jumobile.io.webservice.WebserviceRequestParser;
import se.hj.jumobile.util.PrefsHelper;

public class LoginRequestExecutor extends FragmentBackgroundWorker{

    private static final String TAG = makeLogTag(LoginRequestExecutor.class);
    private final String userName;
    private final String password;

    /**
     * Written by parseUserJson on the background thread and read in onPostExecute; it stays null
     * unless all seven user keys were read.
     */
    private String civicNumber;
    
    public LoginRequestExecutor(Fragment fragment, String username,
        String password) {
        super(fragment, R.string.dialog_text_loggingIn, false, true);
        this.userName = username;
        this.password = password;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // When the inherited connection-error flag is set, the request is skipped and false is
        // returned without showing any dialog.
        if (mConnectionError) {
            return false;
        }

        try {
            // -- Build for login request
            HttpUriRequest httpRequest = WebserviceRequestParser.getRequestFromWebserviceRequest(
                    WebserviceRequestBuilder.getLoginRequestData(mContext, userName, password));
            // - Run it against the HTTP client and fetch result
            HttpResponse response = mHttpClient.executeRequest(httpRequest);
            InputStream inputStream =response.getEntity().getContent();
            // - Check HTTP status code and get content
            return handleLoginResponse(inputStream, response.getStatusLine().getStatusCode());

        } catch (Exception e) {
            // Any exception thrown while building, sending or handling the request ends here and
            // is reported with the timeout dialog unless the task was cancelled.
            LOGE(TAG, "Communication error", e);
            if (!isCancelled()) {
                CommunicationHelper.displayTimeoutErrorDialog(mFragment);
            }
        }

        return false;
    }

    private boolean handleLoginResponse(InputStream inputStream, int statusCode) {
        // For a status code that isErrorCode rejects, the unread stream is passed to displayError
        // together with the code instead of being parsed as a user.
        if (isErrorCode(statusCode)) {
            CommunicationHelper.displayError(mFragment, inputStream, statusCode);
            return false;
        } else {
            JSONObject userJson = convertStreamToJSONObject(inputStream);
            UserData userData = parseUserJson(userJson);
            // The login counts as successful only if PrefsHelper reports that the user was stored,
            // and the data is saved even if parseUserJson stopped early.
            return PrefsHelper.setCurrentUser(mFragment.getActivity(), userData);
        }    
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // Nothing happens after a cancelled login or when no callback is registered, and a false
        // result also ends here silently.
        if(mCallbackObj != null && !isCancelled()) {
            if (success && mFragment != null && mFragment.isAdded()) {
                try {
                    // If creating or starting the photo task throws, the callback and the back
                    // stack pop below are skipped and only a log line is written.
                    new DownloadPhotoPassageTask(
                            Helper.getActivityInterface(mFragment).getAccountFragment(), 
                            civicNumber, mFragment.getString(R.string.rest_value_photoPassage_height)).execute();
                    // Runs before the pop, while this fragment is still on the back stack; the
                    // callback receives null as its data.
                    mCallbackObj.dataReadyCallback(mCallbackToken, null);
                    mFragment.getFragmentManager().popBackStackImmediate();
                } catch (Exception e) {
                    LOGE(TAG, "Callback error", e);
                }
            }
        }
    }

    /**
     * Reads the seven user fields in order, taking each key from a string resource. A missing key
     * throws JSONException at that point, so the later fields keep the values UserData starts
     * with, and the partly filled object is still returned.
     */
    private UserData parseUserJson(JSONObject userJson) {
        UserData userData = new UserData();
        try {
            userData.civicNumber = userJson.getString(mFragment.getString(R.string.rest_keyword_user_civicNumber));
            userData.validationId = userJson.getString(mFragment.getString(R.string.rest_keyword_user_validationId));
            userData.userId = userJson.getString(mFragment.getString(R.string.rest_keyword_user_userId));
            userData.firstName = userJson.getString(mFragment.getString(R.string.rest_keyword_user_firstName));
            userData.lastName = userJson.getString(mFragment.getString(R.string.rest_keyword_user_lastName));
            userData.userType = userJson.getString(mFragment.getString(R.string.rest_keyword_user_userType));
            userData.language = userJson.getString(mFragment.getString(R.string.rest_keyword_user_Language));
            // Copied last, so the field is set only when every earlier read succeeded.
            civicNumber = userData.civicNumber;
        } catch (JSONException e) {
            LOGW(TAG, "Parse error.", e);
        }
        return userData;
    }

}
