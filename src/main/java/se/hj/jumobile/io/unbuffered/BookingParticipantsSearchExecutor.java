package se.hj.jumobile.io.unbuffered;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.hj.jumobile.R;
import se.hj.jumobile.io.model.data.BookingParticipantData;
import se.hj.jumobile.io.model.data.BookingParticipantsCollection;
import se.hj.jumobile.io.model.data.MessageData;
import se.hj.jumobile.io.model.data.WebserviceRequestData;
import se.hj.jumobile.io.webservice.CommunicationHelper;
import se.hj.jumobile.io.webservice.WebserviceRequestBuilder;
import se.hj.jumobile.io.webservice.WebserviceRequestParser;
import se.hj.jumobile.util.LogUtils;

/**
 * Searches booking participants for a term and hands the parsed BookingParticipantsCollection to
 * the registered callback.
 */
public class BookingParticipantsSearchExecutor extends FragmentBackgroundWorker {
    private static final String TAG = LogUtils.makeLogTag(BookingParticipantsSearchExecutor.class);

    private final String searchTerm;

    private final BookingParticipantsCollection participants;

    /**
     * Retrieve the search result.
     * 
     * @param fragment
     *            , the UI to get context for and to update.
     * @param search
     *            , the term to search participants for.
     */
    public BookingParticipantsSearchExecutor(final Fragment fragment, final String search) {
        super(fragment, R.string.dialog_searching_participants, false, true);

        searchTerm = search;
        participants = new BookingParticipantsCollection();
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
        // Set by the base class; the task fails without sending a request or showing a dialog.
        if (mConnectionError) {
            return false;
        }

        try {
            WebserviceRequestData requestData = WebserviceRequestBuilder.getBookingParticipantsSearchRequestData(mContext,
                    searchTerm);

            // Send http request and wait for result
            HttpUriRequest request = WebserviceRequestParser.getRequestFromWebserviceRequest(requestData);
            HttpResponse response = mHttpClient.executeRequest(request);
            InputStream in = response.getEntity().getContent();

            // If the stream check fails, the task ends without parsing and the listener gets no
            // callback.
            if (!CommunicationHelper.checkStream(mFragment, in, response.getStatusLine().getStatusCode())) {
                return false;
            }

            // Convert data retrieved from webservice to participants
            parseSearchJson(in);
            return true;
        } catch (Exception e) {
            LogUtils.LOGW(TAG, "Communication error.", e);
            if (!isCancelled()) {
                CommunicationHelper.displayTimeoutErrorDialog(mFragment);
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(final Boolean searchResult) {
        super.onPostExecute(searchResult);
        // Use call back object to send result data back to listener
        if (mCallbackObj == null || isCancelled()) {
            // A failed search also skips the callback, so the listener is told only about success.
            return;
        }
        // make sure the operation was successful before before doing callback
        if (searchResult && mFragment != null && mFragment.isAdded()) {
            // Listener exceptions are logged here so they do not escape onPostExecute.
            try {
                mCallbackObj.dataReadyCallback(mCallbackToken, participants);
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "Callback failed.", e);
            }
        }
    }

    private void parseSearchJson(final InputStream in) throws Exception {
        JSONObject json = CommunicationHelper.convertStreamToJSONObject(in);
        // Both keys are required. A missing array or message object throws JSONException, which
        // doInBackground treats as a communication error.
        JSONArray participantArray = json.getJSONArray(mContext.getString(R.string.rest_keyword_bookings_participants));
        JSONObject messageJson = json.getJSONObject(mContext.getString(R.string.rest_keyword_schedule_message));
        Gson gson = new Gson();

        MessageData messageObject = null;
        // Message fields are optional; any missing key leaves the message null without failing the
        // search.
        try {
            String type = messageJson.getString("type");
            String text = messageJson.getString("text");
            String status = messageJson.getString("status");

            // Check if there are any valid message info
            if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(text) && !TextUtils.isEmpty(status)) {
                // Built only when type, text and status are all non-empty; otherwise the message
                // stays null.
                messageObject = new MessageData(text, type, status);
            }
        } catch (JSONException e) {
            // not an error, message fields not available
        }
        participants.message = messageObject;
        // An empty participant array gives an empty list, never null.
        participants.participants = new ArrayList<BookingParticipantData>();

        BookingParticipantData participant;
        for (int i = 0; i < participantArray.length(); i++) {
            JSONObject item = participantArray.getJSONObject(i);
            participant = gson.fromJson(item.toString(), BookingParticipantData.class);

            participants.participants.add(participant);
        }
    }
}
