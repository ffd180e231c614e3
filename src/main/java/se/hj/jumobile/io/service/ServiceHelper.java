package se.hj.jumobile.io.service;

import android.content.Context;
import android.content.Intent;

import se.hj.jumobile.io.model.data.WebserviceRequestData;
import se.hj.jumobile.io.webservice.WebserviceResultReceiver;

public class ServiceHelper {

    /**
     * Always throws, so the class cannot be instantiated, even through a subclass; only the static
     * methods are used.
     */
    protected ServiceHelper() {
        throw new UnsupportedOperationException();
    }

    /**
     * Sends a request to SyncService to be handled.
     *
     * @param context          to create intent.
     * @param receiver         to receive the intent.
     * @param requestType      to differentiate between request types.
     * @param requestData that contains the necessary information to make
     *                         the call to the web service.
     */
    public static void execute(final Context context,
            final WebserviceResultReceiver receiver, final int requestType,
            final WebserviceRequestData requestData) {
        final Intent intent = new Intent(Intent.ACTION_SYNC, null, context,
                SyncService.class);
        // The key must match the literal "recv" that SyncService.onHandleIntent reads; the
        // receiver gets STATUS_RUNNING, then STATUS_ERROR or STATUS_FINISHED.
        intent.putExtra("recv", receiver);
        intent.putExtra(SyncService.EXTRA_REQUEST, requestData);
        intent.putExtra(SyncService.EXTRA_TOKEN, requestType);
        context.startService(intent);
    }

    /**
     * Tells the SyncService to abort.
     * 
     * @param context
     *            , any class with a context
     */
    public static void abort(final Context context) {
        final Intent intent = new Intent(Intent.ACTION_SYNC, null, context,
                SyncService.class);
        // Stopping runs SyncService.onDestroy, which sets its abort flag so the request in
        // progress reports no error or finished result.
        context.stopService(intent);
    }
}
