/*
 * Base AsyncTask for background requests that need a context and an HTTP client but no UI. The
 * constructor creates the HTTPClient. onPreExecute checks network availability on the UI thread
 * and, when there is none, sets mConnectionError, which subclasses read at the start of
 * doInBackground to skip their request.
 */
package se.hj.jumobile.io.unbuffered;

import static se.hj.jumobile.util.LogUtils.LOGW;
import static se.hj.jumobile.util.LogUtils.makeLogTag;

import android.content.Context;
import android.os.AsyncTask;

import se.hj.jumobile.io.webservice.HTTPClient;

public class SilentBackgroundWorker extends AsyncTask<Void, String, Boolean>{

    private static final String TAG = makeLogTag(SilentBackgroundWorker.class);
    protected boolean mConnectionError;
    protected Context mContext;
    protected HTTPClient mHttpClient;
    private AsyncTask<Void, String, Boolean> task = null;

    public SilentBackgroundWorker(Context context) { 
        mConnectionError = false;
        mContext = context;
        mHttpClient = new HTTPClient(mContext);
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        task = this;
        // doInBackground still runs after this flag is set, so the skip depends on each subclass
        // checking it.
        if (mHttpClient != null && !mHttpClient.isNetworkAvailable()) {
            mConnectionError = true;
            LOGW(TAG, "Network is not available, aborting background execution");
        } else {
            super.onPreExecute();
        }
    }

}
