package se.hj.jumobile.io.unbuffered;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import se.hj.jumobile.R;
import se.hj.jumobile.io.webservice.CommunicationHelper;
import se.hj.jumobile.userifc.common.BigImageFragment;
import se.hj.jumobile.userifc.common.TeacherFragment;
import se.hj.jumobile.util.LogUtils;
import se.hj.jumobile.util.PrefsHelper;

/**
 * Downloads the pass photo for a signature and stores it as a local file.
 */
public class DownloadPhotoPersonalTask extends AsyncTask<Void, String, Boolean> {
	private static final String TAG = LogUtils.makeLogTag(DownloadPhotoPersonalTask.class);
	
	private final Fragment fragment;
	private ProgressDialog dialog;
	private final String signature;
	private final String size;
	private final boolean bShowProgressDialog;
	private String imagePath;

	/**
	 * Constructor
	 * 
	 * @param fragment the parent fragment
	 * @param signature the unique identifier of the person to lookup
	 * @param size the size of the pass photo to download
	 * @param showDialog true if a progress dialog shall be shown while downloading the image
	 */
	public DownloadPhotoPersonalTask( Fragment fragment, final String signature, final String size, final boolean showDialog){
		this.fragment = fragment;
		this.signature = signature;
		this.size = size;
		this.bShowProgressDialog = showDialog;
	}
    
    /**
     * Gets the url (from the resources) for the configured server. 
     * In case context is null, the default url for the production server is used.
     * 
     * @param context the context to use while getting the string from the resources
     * @return url for the configured server
     */
    private String getServerUrl(Context context) {
    	String retVal;
    	if( context ==null ) {
    		retVal = "https://mobile-server.example/";
    	} else {
    		if( PrefsHelper.getApplicationInTestMode(context) ) {
    			retVal = context.getString(R.string.rest_testServerUrl);
    		} else {
    			retVal = context.getString(R.string.rest_serverUrl);
    		}
    		if( TextUtils.isEmpty(retVal) ) {
    			retVal = "https://mobile-server.example/";
    		}
    	}
    	return retVal;
    }	

    @Override
    protected Boolean doInBackground(final Void... params) {
	    HttpURLConnection conn = null;
	    try {
	    	// Same layout as the civic-number request, but keyed by signature. It reuses the
	    	// photoPassage height key for the size.
	    	final URL url = new URL(String.format("%s%s?%s=%s&%s=%s", getServerUrl(fragment.getActivity()),
	    			fragment.getString(R.string.rest_photoPersonal),
	    			fragment.getString(R.string.rest_keyword_signature), signature,
	    			fragment.getString(R.string.rest_keyword_photoPassage_height), size));
	    	conn = (HttpURLConnection)url.openConnection();
	    	conn.setDoInput(true);
			// 60-second connect and read timeouts; exceeding either throws into the catch.
			conn.setReadTimeout(60000);
			conn.setConnectTimeout(60000);
	    	conn.connect();
	    	final InputStream is = conn.getInputStream();

			final Bitmap bmImg = BitmapFactory.decodeStream(is);
			is.close();
			// The name is signature and size joined by an underscore, e.g. "<signature>_200.png".
			// TeacherFragment receives this path; BigImageFragment is only notified.
			imagePath = String.format("%s_%s.png", signature, size);
			// MODE_PRIVATE replaces any earlier file with the same signature and size.
			final FileOutputStream fos = fragment.getActivity().openFileOutput(imagePath, Context.MODE_PRIVATE);
			bmImg.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
			
	    	return true;
    	} catch (final Exception e) {
			LogUtils.LOGE(TAG, "Communication error.", e);
			CommunicationHelper.displayTimeoutErrorDialog(fragment);
    	} finally {
			// The connection is handed back on every path.
			if( conn != null ) {
				conn.disconnect();
			}
    	}
    	return false;
    }
	
	@Override
    protected void onPostExecute(final Boolean result) {
    	super.onPostExecute(result);
    	// The dialog is created in onPreExecute only when the flag is set. Checking the flag first
    	// keeps it from being touched when it was never created.
    	if (bShowProgressDialog && dialog.isShowing()) {
    		dialog.dismiss();
    	}
    	if (result) {
			// Only these two fragment types react to a successful download. Any other fragment
			// gets no notice.
			if( fragment instanceof TeacherFragment ) {
				((TeacherFragment)fragment).photoDownloaded(imagePath);
			} else if( fragment instanceof BigImageFragment ) {
				((BigImageFragment)fragment).showDownloadedImage();
			}
    	}
    }
    
    @Override
    protected void onPreExecute() {
    	super.onPreExecute();
    	// The network check only warns; the download is still attempted.
    	if( !CommunicationHelper.isNetworkAvailable(fragment.getActivity())) {
    		CommunicationHelper.displayConnectionErrorDialog(fragment);
    	}
    	
    	if (bShowProgressDialog) {
    		// The dialog is indeterminate because this task never publishes progress.
    		dialog = new ProgressDialog(fragment.getActivity());
    		dialog.setMessage(fragment.getString(R.string.dialog_loading_bigImage));
    		dialog.setIndeterminate(true);
    		dialog.show();
    	}
    }

}
