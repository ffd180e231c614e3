/*
 * Runs one webservice request at a time through ServiceHelper and turns its status callbacks into
 * overlay and dialog actions for a fragment. A subclass calls executeRequest, which creates a
 * fresh WebserviceResultReceiver holding the storeToResponse bundle. ServiceHelper then reports
 * back through onReceiverResult, which shows the wait overlay on STATUS_RUNNING and otherwise
 * hides it before handing off to requestFinished or requestError. The timestamp helpers let
 * subclasses decide whether cached provider data is fresh enough to skip a request. The
 * requestInProgress flag and its start time block a second request for up to one minute.
 */
package se.hj.jumobile.io.model.handler;

import static se.hj.jumobile.util.LogUtils.LOGE;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;

import se.hj.jumobile.R;
import se.hj.jumobile.io.model.data.WebserviceRequestData;
import se.hj.jumobile.io.service.ServiceHelper;
import se.hj.jumobile.io.service.SyncService;
import se.hj.jumobile.io.unbuffered.FakeBackgroundWorker;
import se.hj.jumobile.io.webservice.CommunicationHelper;
import se.hj.jumobile.io.webservice.WebserviceResultReceiver;
import se.hj.jumobile.userifc.common.AdaptiveProgressDialog;
import se.hj.jumobile.userifc.dialogs.ErrorDialogFragment;
import se.hj.jumobile.util.LogUtils;

/**
 * Base for handlers that run one webservice request through ServiceHelper, show a wait overlay
 * while it runs and show error dialogs. Subclasses serve cached provider data and implement
 * requestFinished/requestError.
 */
public abstract class DataHandlerBase implements WebserviceResultReceiver.Receiver {
					
	private static final String TAG = LogUtils.makeLogTag(DataHandlerBase.class);
	private WebserviceResultReceiver mReceiver;
    private AdaptiveProgressDialog dialog;
    private boolean isCancelled;

	/**
	 * Millisecond units that subclasses multiply for their freshness windows, e.g.
	 * 30*MINUTES_IN_MILLI is 1,800,000; even HOURS_IN_MILLI (3,600,000) is far inside int range.
	 */
	protected static final int HOURS_IN_MILLI=1000*60*60;
	protected static final int MINUTES_IN_MILLI=1000*60;
	protected static final int SECONDS_IN_MILLI=1000;

	boolean displayWaitOverlay=false;
	boolean displayErrorOverlay=false;

	/**
	 * A value of 0 turns off both the real and the fake wait overlay, even when displayWaitOverlay
	 * is true.
	 */
	private final int dialogMessageStringID;
	
	protected Context context=null;
	protected Fragment fragment=null;

	private boolean requestInProgress=false;
	private long requestStarted=0;
	
	/**
	 * The fragment must be attached here, because the context is taken from its activity once and
	 * reused later for getString and the content resolver.
	 */
	protected DataHandlerBase(Fragment fragment, boolean displayWaitOverlay, boolean displayErrorOverlay, int messageStringID) {
		this.fragment=fragment;
		this.context=fragment.getActivity();
		
		this.displayWaitOverlay=displayWaitOverlay;
		this.displayErrorOverlay=displayErrorOverlay;
		this.dialogMessageStringID=messageStringID;
	}
	
	/**
	 * Called on STATUS_RUNNING; cancelling the dialog leads into cancelRequest, and a failure to
	 * show it is logged rather than thrown.
	 */
	protected void showOverlay() {
        if (displayWaitOverlay && dialogMessageStringID != 0) {
            dialog = AdaptiveProgressDialog.create(context, fragment);
            dialog.setMessage(context.getString(dialogMessageStringID));
            dialog.setOnCancelListener(new AdaptiveProgressDialog.OnCancelListener() {
                @Override
                public void onCancel() {
                    cancelRequest();
                }
            });
            try {
                dialog.show();
            } catch (Exception e) {
                LOGE(TAG, e);
            }
        }
    }

    /**
     * Used on the cache paths: it shows the same loading message through a FakeBackgroundWorker
     * with no request, and does not touch the dialog field, so hideOverlay has no effect on it.
     */
    protected void showFakeOverlay() {
        if (displayWaitOverlay && dialogMessageStringID != 0) {
            FakeBackgroundWorker fakeOverlayWorker = new FakeBackgroundWorker(this.fragment, dialogMessageStringID, 1200, false);
            fakeOverlayWorker.execute();
        }
    }

    protected void hideOverlay() {
        if(dialog!=null && dialog.isShowing() && !isCancelled) {
            try {
                dialog.dismiss();
                dialog=null;
            }catch (Exception e) {
                LOGE(TAG, e);
            }
        }
	}
	

	/**
	 * Needs the fragment to be neither detached nor removing. Null data means nothing cached is
	 * available, so the generic unhandled message is used; any non-null data gets the CachedData
	 * message instead.
	 */
	protected void displayRequestErrorDialog(Object data) {

		if(displayErrorOverlay && fragment!=null && !fragment.isDetached() && !fragment.isRemoving() && (data==null)) {
			try {
				ErrorDialogFragment dialog=ErrorDialogFragment.newInstance(fragment.getString(R.string.dialog_alert__communication_error_title), fragment.getString(R.string.dialog_alert_error_unhandledMessage));
				dialog.show(this.fragment.getFragmentManager());
			}catch (Exception e) {
                LOGE(TAG, e);
            }
		}else if(displayErrorOverlay && fragment!=null && !fragment.isDetached() && !fragment.isRemoving()) {
			try {
				ErrorDialogFragment dialog=ErrorDialogFragment.newInstance(fragment.getString(R.string.dialog_alert__communication_error_title), fragment.getString(R.string.dialog_alert_error_unhandledMessageCachedData));
				dialog.show(this.fragment.getFragmentManager());
			}catch (Exception e) {
                LOGE(TAG, e);
            }
		}
	}
	

	/**
	 * For server-supplied error text: a null or empty message falls back to the generic dialog,
	 * and any other text is handed to CommunicationHelper.
	 */
	protected void displayRequestHandledErrorDialog(String errorMessage) {

		if(displayErrorOverlay && fragment!=null && !fragment.isDetached() && !fragment.isRemoving()) {
			if(TextUtils.isEmpty(errorMessage)) {
				try {
					ErrorDialogFragment dialog=ErrorDialogFragment.newInstance(fragment.getString(R.string.dialog_alert__communication_error_title), fragment.getString(R.string.dialog_alert_error_unhandledMessage));
					dialog.show(fragment.getFragmentManager());
				}catch (Exception e) {
                    LOGE(TAG, e);
                }
			}else {
				CommunicationHelper.displayErrorDialog(fragment, errorMessage, null);
			}
		}
	}
	
	/**
	 * The receiver is registered before the service starts, so the storeToResponse bundle is in
	 * place before any result can arrive.
	 */
	protected void executeRequest(WebserviceRequestData webRequest, int token, Bundle storeToResponse) {
        isCancelled = false;
		registerReceiver(storeToResponse);
        ServiceHelper.execute(context, mReceiver, token, webRequest);
	}
	
	/**
	 * Clears the in-progress state first, so isRequestInProgress reports false at once, then
	 * unregisters the receiver before aborting the service.
	 */
	protected void cancelRequest() {

        requestInProgress=false;
		requestStarted=0;
		unregisterReceiver();
		ServiceHelper.abort(context);
		hideOverlay();
	}
	
	/**
	 * Zero means no timestamp and is never in the window. Example: with a 30 minute window, a
	 * timestamp 10 minutes old is after windowStart (now minus 30 minutes), so true; at 31 minutes
	 * old it is false.
	 */
	protected boolean isTimestampInWindow(long timestamp, long maxWindowInMilli) {

        long windowStart = System.currentTimeMillis()-maxWindowInMilli;
		return (timestamp!=0 && timestamp>windowStart);
	}
	
	/**
	 * Compares year and day of year in the default time zone, so 23:59 yesterday is false even
	 * when it is one minute old; zero returns false.
	 */
	protected boolean isTimestampToday(long timestamp) {
		boolean isToday=false;
		if(timestamp!=0) {
			Calendar ts=Calendar.getInstance();
			ts.setTime(new Date(timestamp));
			
			Calendar today=Calendar.getInstance();
			if(ts.get(Calendar.YEAR) == today.get(Calendar.YEAR) && ts.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
				isToday=true;
			}			
		}
		return isToday;
	}

	/**
	 * Sorting ascending and reading the last row gives the largest stored value; an empty result
	 * returns 0, which isTimestampInWindow treats as outside any window.
	 */
	protected long getTimestamp(Uri contentUri, String column, String where, String[] args) {
		long timestamp=0;

		String[] projection=new String[]{column};
		String sortOrder=column + " ASC";
		Cursor cursor = context.getContentResolver().query(contentUri, projection, where, args, sortOrder); //$NON-NLS-1$
		
		if(cursor.getCount()!=0) {
			cursor.moveToLast();
			timestamp = cursor.getLong(cursor.getColumnIndex("timestamp")); //$NON-NLS-1$
		}
		cursor.close();
		
		return timestamp;
	}

	/**
	 * A request counts as running only within one minute of indicateRequestStarted; after that it
	 * is treated as stale, so a lost callback blocks new requests for at most a minute.
	 */
	protected boolean isRequestInProgress() {
		boolean withinTimeout=isTimestampInWindow(requestStarted, MINUTES_IN_MILLI);
		if(requestInProgress && withinTimeout) {
			return true;
		}
		// Stale or no request: clear the flag
		requestInProgress=false;
		return false;
	}
	
	protected void indicateRequestStarted() {
		requestInProgress=true;
		requestStarted=System.currentTimeMillis();
	}

	protected void indicateRequestStopped() {
		requestInProgress=false;
		requestStarted=0;
	}

	/**
	 * Any code other than the three known ones is handled as an error: the overlay is hidden and
	 * requestError runs.
	 */
	@Override
	public void onReceiverResult(int resultCode, Bundle resultData, Bundle storeToResponse) {
		switch (resultCode) {
	    	case SyncService.STATUS_ERROR:
	    		hideOverlay();
	    		requestError(resultData, storeToResponse);
	    		break;
	    		
	    	case SyncService.STATUS_FINISHED:
	    		hideOverlay();
	    		requestFinished(resultData, storeToResponse);
	    		break;
	    	case SyncService.STATUS_RUNNING:
	    		showOverlay();
	    		break;

	    	default:
	    		hideOverlay();
	    		requestError(resultData, storeToResponse);
	    		break;
		}
	}
		
	@Override
	public void registerReceiver(Bundle storeToResponse) {
		// new Handler() binds to the calling thread's Looper, so that thread must have one, and
		// results are posted back to it.
		mReceiver=new WebserviceResultReceiver(new Handler());
		mReceiver.setReceiver(this, storeToResponse);
	}
	
	@Override
	public void unregisterReceiver() {
		mReceiver.clearReceiver();
	}

	/**
	 * Both run after the overlay is hidden; storeToResponse is the bundle given to executeRequest
	 * and may be null.
	 */
	protected abstract void requestFinished(Bundle resultData, Bundle storeToResponse);
	protected abstract void requestError(Bundle resultData, Bundle storeToResponse);

}
