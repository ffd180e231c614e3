package se.hj.jumobile.io.unbuffered;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

import se.hj.jumobile.io.webservice.CommunicationHelper;
import se.hj.jumobile.io.webservice.WebserviceRequestBuilder;
import se.hj.jumobile.io.webservice.WebserviceRequestParser;
import se.hj.jumobile.util.LogUtils;
import se.hj.jumobile.util.PrefsHelper;

/**
 * The {@code LanguageSetRequestExecutor} is an AsyncTask that gets the request
 * for setting the language on the server and then posts. No error handling at the moment.
 */
public class LanguageSetRequestExecutor extends SilentBackgroundWorker {
    private static final String TAG = LogUtils.makeLogTag(LanguageSetRequestExecutor.class);
    
    private final String language;

    /**
     * Constructor for {@code LanguageSetRequestExecutor}
     * 
     * @param context for the parent activity
     * @param language the language to send
     */
    public LanguageSetRequestExecutor(Context context, String language) {
        super(context);
        this.language = language;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // No request is sent when the network was missing. onPostExecute still stores the
        // language.
        if( mConnectionError ) {
            return false;
        }
        try {
            InputStream stream;
            HttpUriRequest request = WebserviceRequestParser
                    .getRequestFromWebserviceRequest(WebserviceRequestBuilder.getLanguageSetRequestData(mContext, language));

            HttpResponse response = mHttpClient.executeRequest(request);

            // Get the response
            stream = response.getEntity().getContent();

            // read the first line of the response
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            // Only the first line is read, and it is discarded. Success depends on the status code
            // alone.
            reader.readLine();
            return !CommunicationHelper.isErrorCode(response.getStatusLine().getStatusCode());
        } catch (Exception e) {
			LogUtils.LOGE(TAG, "Communication error.", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // The language is saved locally whatever the result, including when the server call failed
        // or was skipped.
        PrefsHelper.setUserLanguage(mContext, language);
    }
}
