/*
 * Gives Context-only handlers freshness checks against a stored timestamp and a receiver lifecycle
 * for web-service calls. Subclasses read the newest timestamp with getTimestamp and judge it with
 * isTimestampInWindow and isTimestampToday. They then call executeRequest, which builds a fresh
 * receiver bound to this handler before handing it to ServiceHelper; the result code comes back
 * through onReceiverResult.
 */
package se.hj.jumobile.io.model.handler;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import java.util.Calendar;
import java.util.Date;

import se.hj.jumobile.io.model.data.WebserviceRequestData;
import se.hj.jumobile.io.service.ServiceHelper;
import se.hj.jumobile.io.service.SyncService;
import se.hj.jumobile.io.webservice.WebserviceResultReceiver;

/**
 * Base for handlers that have only a Context. It sends requests through ServiceHelper and routes
 * result codes to requestFinished or requestError.
 */
public abstract class WidgetDataHandlerBase implements WebserviceResultReceiver.Receiver {

    /**
     * Replaced by every registerReceiver call, so only the receiver of the latest request is held.
     */
    private WebserviceResultReceiver mReceiver;

    protected Context context = null;

    /**
     * Millisecond values: 1,000 per second, 60,000 per minute and 3,600,000 per hour.
     */
    protected static final int SECONDS_IN_MILLI = 1000;

    protected static final int MINUTES_IN_MILLI = SECONDS_IN_MILLI * 60;

    protected static final int HOURS_IN_MILLI = MINUTES_IN_MILLI * 60;

    protected WidgetDataHandlerBase(Context context) {
        this.context = context;
    }

    protected void executeRequest(WebserviceRequestData webRequest, int token,
            Bundle storeToResponse) {
        // Registration comes first so that mReceiver exists when it is passed to the service.
        registerReceiver(storeToResponse);
        ServiceHelper.execute(context, mReceiver, token, webRequest);
    }

    protected boolean isTimestampInWindow(long timestamp, long millis) {
        // A zero timestamp means no stored data and is never in the window. Example: now is
        // 1,000,000 and the window is 600,000; 500,000 is above 400,000, so true, while 300,000 is
        // false.
        return (timestamp != 0 && (timestamp > System.currentTimeMillis() - millis));
    }

    /**
     * Compares the day-of-year field of the stored time with the current one; a zero timestamp
     * gives false.
     */
    protected boolean isTimestampToday(long timestamp) {
        boolean result = false;
        if (timestamp != 0) {
            Calendar ts = Calendar.getInstance();
            ts.setTime(new Date(timestamp));
            Calendar now = Calendar.getInstance();
            if (ts.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Queries with only timestampColumn projected and returns the last row's value, or 0 when
     * there are no rows; callers pass "timestamp", the column name the read uses.
     */
    protected long getTimestamp(Uri contentUri, String timestampColumn, String selection,
            String[] selectionArgs) {
        long timestamp = 0;
        Cursor cursor = context.getContentResolver().query(contentUri, new String[] {
            timestampColumn
        }, selection, selectionArgs, null);
        if (cursor.getCount() != 0) {
            cursor.moveToLast();
            timestamp = cursor.getLong(cursor
                    .getColumnIndex("timestamp"));
        }
        cursor.close();

        return timestamp;
    }

    @Override
    public void onReceiverResult(int resultCode, Bundle resultData, Bundle storeToResponse) {
        // Running is ignored, finished goes to requestFinished, and an error or any unknown code
        // goes to requestError.
        switch (resultCode) {
        case SyncService.STATUS_RUNNING:
            break;
        case SyncService.STATUS_FINISHED:
            requestFinished(resultData, storeToResponse);
            break;
        case SyncService.STATUS_ERROR:
            requestError(resultData, storeToResponse);
            break;
        default:
            requestError(resultData, storeToResponse);
            break;
        }
    }

    protected abstract void requestError(Bundle resultData, Bundle storeToResponse);

    protected abstract void requestFinished(Bundle resultData, Bundle storeToResponse);

    @Override
    public void registerReceiver(Bundle storeToResponse) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, and results are delivered on that thread.
        mReceiver = new WebserviceResultReceiver(new Handler());
        mReceiver.setReceiver(this, storeToResponse);
    }

    @Override
    public void unregisterReceiver() {
        // mReceiver is assigned only in registerReceiver, so this expects a prior registerReceiver
        // or executeRequest call.
        mReceiver.clearReceiver();
    }

}
