package se.hj.jumobile.io.unbuffered;

import android.support.v4.app.Fragment;

import se.hj.jumobile.util.LogUtils;

/**
 * Class that simulates a background process so a fake one doesn't need to be
 * created at each location just for demonstration.
 */
public class FakeBackgroundWorker extends FragmentBackgroundWorker {
	private static final String TAG = LogUtils.makeLogTag(FakeBackgroundWorker.class);
    private final int sleepTimeMs;

    /**
     * 
     * @param fragment the parent fragment
     * @param dialogStringId the id of the string to use in the progress dialog
     * @param sleepTimeMs how long to sleep in the fake background process
     * @param handleError true if a connection error shall abort the work and be displayed
     */
    public FakeBackgroundWorker(Fragment fragment, int dialogStringId, int sleepTimeMs, boolean handleError ) {
    	// Never pops the back stack when the dialog is cancelled.
    	super(fragment, dialogStringId, false, handleError);
    	this.sleepTimeMs = sleepTimeMs;
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {
        // Set in onPreExecute only when handleError is true and no network exists. In that case it
        // returns false without sleeping.
        if( mConnectionError ) {
            return false;
        }
        try {
        	// An interrupt, for example cancel(true) from the dialog, ends the sleep early. The
        	// result is still true.
        	Thread.sleep(sleepTimeMs);
        } catch( InterruptedException e ) {
        	LogUtils.LOGW(TAG, "Task was interrupted.", e);
        }
		return true;
	}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }
}
