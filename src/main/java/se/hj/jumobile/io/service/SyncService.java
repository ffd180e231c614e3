package se.hj.jumobile.io.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import se.hj.jumobile.io.model.data.HTTPHandledError;
import se.hj.jumobile.io.model.data.WebserviceRequestData;
import se.hj.jumobile.io.processor.ProcessorFactory;
import se.hj.jumobile.io.webservice.Executor;
import se.hj.jumobile.io.webservice.RESTExecutor;
import se.hj.jumobile.util.LogUtils;

/**
 * A background {@link IntentService} that executes webservice requests.
 * Requires IO operations.
 */
public class SyncService extends IntentService {
    private static final String     TAG                     = LogUtils.makeLogTag(SyncService.class);

    /** To access StatusReceiver in intent. */
    public static final String      EXTRA_STATUS_RECEIVER   = "se.hj.jumobile.STATUS_RECEIVER";
    /** To access token in intent. */
    public static final String      EXTRA_TOKEN             = "token";
    /** To access serialized request in intent. */
    public static final String      EXTRA_REQUEST           = "serialized_request";

    /** To access request status in resultReceiver in intent. */
    public static final int         STATUS_RUNNING          = 0x1;
    /** To access request status in resultReceiver in intent. */
    public static final int         STATUS_ERROR            = 0x2;
    /** To access request status in resultReceiver in intent. */
    public static final int         STATUS_FINISHED         = 0x3;

    /** To access httpHandledError in resultReceiver in intent. */
    public static final String      HTTP_ERROR_DATA   = "HTTP_ERROR";

    /**
     * Set in onDestroy after stopService; while true, onHandleIntent sends no STATUS_ERROR or
     * STATUS_FINISHED.
     */
    private volatile boolean        abort                   = false;

    private Executor                mExecutor;

    /**
     * Create an IntentService.
     */
    public SyncService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        abort = false;
        ContentResolver resolver = getContentResolver();
        // One executor per service instance, shared by every intent this instance handles.
        mExecutor = new RESTExecutor(getApplicationContext(), resolver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        abort = true;
    }

    /**
     * Handles the intent.
     *
     * @param intent
     *            to get extras from.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        Bundle resultData = new Bundle();
        ResultReceiver receiver = null;
        HTTPHandledError httpError = null;
        try {
            receiver = intent.getParcelableExtra("recv");
            if (receiver != null) {
                // Sent before the abort flag is checked, so a receiver can see RUNNING with no
                // later result.
                receiver.send(STATUS_RUNNING, Bundle.EMPTY);
            }
            // With no extras at all, getInt below throws; the catch turns that into STATUS_ERROR.
            final Bundle extras = intent.getExtras();
            // Figure out which action we should run based on from extra
            int requestToken = extras.getInt(EXTRA_TOKEN);
            // Deserialize request
            WebserviceRequestData req = intent.getParcelableExtra(EXTRA_REQUEST);

            // The token picks the processor for the response, so it must be one ProcessorFactory
            // knows.
            httpError = mExecutor.execute(req, ProcessorFactory.createProcessor(requestToken));
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Problem while syncing", e);
            // After an error the receiver gets STATUS_ERROR and the method returns. With no
            // receiver, or once aborted, control falls through, and the check below sends nothing
            // either.
            if (receiver != null && !abort) {
                resultData.putString(Intent.EXTRA_TEXT, e.toString());
                receiver.send(STATUS_ERROR, resultData);
                return;
            }
        }
        if (receiver != null && !abort) {
            // httpError is null when the executor returned none, so the receiver must accept a
            // null value.
            resultData.putSerializable(HTTP_ERROR_DATA, httpError);
            receiver.send(STATUS_FINISHED, resultData);
        }
    }
}
