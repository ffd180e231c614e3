package se.hj.jumobile.io.webservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import se.hj.jumobile.util.LogUtils;

/**
 * Receives webservice results and passes them on to the registered receiver.
 */
public class WebserviceResultReceiver extends ResultReceiver {
    private static final String TAG = LogUtils.makeLogTag(WebserviceResultReceiver.class);

    private Receiver mReceiver;
    /**
     * Given at setReceiver and passed back with every result so the listener can match it to its
     * request. clearReceiver leaves it in place.
     */
    private Bundle storeToResponse;

    public WebserviceResultReceiver(Handler handler) {
        super(handler);
    }

    /**
     * After this, incoming results are logged and dropped.
     */
    public void clearReceiver() {
        this.mReceiver = null;
    }

    /**
     * Setup a receiver. Passed bundle is used for storing data from the request.
     * Listeners should use this bundle to fetch the associated request data.
     * @param receiver The receiver that should be notified when data is fetched.
     * @param storeToResponse The data to store. This bundle can be used when a response
     * is returned to identify the request data.
     */
    public void setReceiver(Receiver receiver, Bundle storeToResponse) {
        this.storeToResponse = storeToResponse;
        mReceiver = receiver;
    }

    /**
     * A receiver should implement the register method and pass to this receiver when
     * they have started to wait for data of some kind.
     */
    public interface Receiver {
        void registerReceiver(Bundle storeToResponse);

        void unregisterReceiver();

        void onReceiverResult(int resultCode, Bundle data, Bundle storedFromRequest);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mReceiver != null) {
            // Runs on the Handler's thread when one was given to the constructor.
            mReceiver.onReceiverResult(resultCode, resultData, this.storeToResponse);
        } else {
            LogUtils.LOGW(TAG, "No receiver registered for resultCode " + resultCode + ": " + resultData);
        }
    }
}
