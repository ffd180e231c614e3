package se.hj.jumobile.io.unbuffered;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import se.hj.jumobile.io.webservice.CommunicationHelper;
import se.hj.jumobile.io.webservice.HTTPClient;
import se.hj.jumobile.userifc.common.AdaptiveProgressDialog;
import se.hj.jumobile.util.LogUtils;

/**
 * The class {@code FragmentBackgroundWorker} is a class that will do a async task in
 * the background while showing a default progress dialog. By default, the
 * operation will display a Internet Connection error if no connection was
 * available but this can be disabled in the call to the constructor.
 */
public class FragmentBackgroundWorker extends AsyncTask<Void, String, Boolean> implements DataReadyCallbackRegistration {
    private static final String TAG = LogUtils.makeLogTag(FragmentBackgroundWorker.class);

    protected Context mContext;
    protected Fragment mFragment;
    protected HTTPClient mHttpClient;
    private int mDialogMessageStringID;
    /**
     * Set to this instance in onPreExecute so the dialog's cancel listener can cancel the task.
     */
    private AsyncTask<Void, String, Boolean> task = null;
    private AdaptiveProgressDialog mDialog;
    protected boolean mHandleError = false;
    protected boolean mConnectionError = false;
    private boolean mPopBackStackOnCancel = false;

	protected DataReadyListener mCallbackObj = null;
	protected String mCallbackToken;

    /**
     * Constructor for {@code FragmentBackgroundWorker}
     * 
     * @param fragment the parent fragment
     */
    public FragmentBackgroundWorker(Fragment fragment) {
        this.mFragment = fragment;
        // The activity is captured once, at construction. It is used for the HTTP client and later
        // context work.
        this.mContext = mFragment.getActivity();
        
        mHttpClient = new HTTPClient(mContext);
    }

    /**
     * Constructor for {@code FragmentBackgroundWorker}
     * 
     * @param fragment the parent fragment
     * @param dialogMessageStringID the id of the string to show in the progress dialog, 0 for no dialog
     * @param popBackStackOnCancel true if the back stack shall be popped when the dialog is cancelled
     * @param handleError true if a connection error shall abort the work and be displayed
     */
    public FragmentBackgroundWorker(Fragment fragment, 
    		int dialogMessageStringID, 
    		boolean popBackStackOnCancel,
    		boolean handleError) {
        this.mFragment = fragment;
        this.mContext = mFragment.getActivity();
        this.mDialogMessageStringID = dialogMessageStringID;
    	this.mPopBackStackOnCancel = popBackStackOnCancel;
		this.mHandleError = handleError;
        
        mHttpClient = new HTTPClient(mContext);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The base class does no work and reports failure; subclasses supply the real work.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
		try {
			// Dismiss failures, for example after the activity is gone, are logged and not thrown.
			if (mDialog != null && mDialog.isShowing() && !isCancelled()) {
				mDialog.dismiss();
			}
		} catch (Exception e) {
			LogUtils.LOGE(TAG, "Unable to remove dialog.", e);
		}
    }

    @Override
    protected void onPreExecute() {
        task = this;
        // Without a fragment or activity, neither the network check nor the dialog runs. The
        // background work still executes.
        if (mFragment != null && mFragment.getActivity() !=null ) {
			// The network check runs only when handleError is set. mConnectionError tells
			// subclasses to skip their work.
			if (mHandleError && 
				mHttpClient!=null && 
				!mHttpClient.isNetworkAvailable()) {
				mConnectionError = true;
				LogUtils.LOGW(TAG,
						"Network is not available, aborting background execution and displaying error dialog");
				CommunicationHelper.displayConnectionErrorDialog(mFragment);
			} else {
	            // create a progress dialog used with the background operation
				if (mDialogMessageStringID!=0) {
		            // A string id of 0 means no progress dialog.
		            mDialog = AdaptiveProgressDialog.create(mFragment.getActivity(), mFragment);
		            mDialog.setMessage(mFragment.getString(mDialogMessageStringID));
		            mDialog.setOnCancelListener(new AdaptiveProgressDialog.OnCancelListener() {
						
						@Override
						public void onCancel() {
							// cancel(true) also interrupts the background thread. Afterwards the
							// back stack may be popped.
							task.cancel(true);
							if (mPopBackStackOnCancel) {
								try {
									mFragment.getFragmentManager().popBackStackImmediate();
								} catch( Exception e ) {
									LogUtils.LOGE(TAG, "Unable to handle cancellation.", e );
								}
							}
						}
					});
		            mDialog.show(); 
				}

				super.onPreExecute();
			}
        }
    }
	
	@Override
	public void registerDataReadyCallback(String token, DataReadyListener callbackObject) {
		// Only one callback is held; registering again replaces the earlier token and listener.
		mCallbackToken = token;
		mCallbackObj = callbackObject;
	}
	@Override
	public void unregisterDataReadyCallback() {
		mCallbackToken = null;
		mCallbackObj = null;
	}
}
