package se.hj.jumobile.io.unbuffered;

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

import se.hj.jumobile.MainActivityInterface;
import se.hj.jumobile.R;
import se.hj.jumobile.io.webservice.CommunicationHelper;
import se.hj.jumobile.util.LogUtils;
import se.hj.jumobile.util.PrefsHelper;

/**
 * Downloads the pass photo for a civic number and stores it as a local file.
 */
public class DownloadPhotoPassageTask extends AsyncTask<Void, String, Boolean> {
	
	/**
	 * Log tag built from this class, so entries from this task can be filtered apart from the
	 * personal photo task.
	 */
	private static final String TAG = LogUtils.makeLogTag(DownloadPhotoPassageTask.class);

	protected Fragment fragment;
	protected String civicNumber;
	protected String size;
	protected String imagePath;

	/**
	 * @param fragment the parent fragment
	 * @param civicNumber the civic number of the person to lookup
	 * @param size the size of the pass photo to download
	 */
	public DownloadPhotoPassageTask(Fragment fragment, String civicNumber, String size) {
		this.fragment = fragment;
		this.civicNumber = civicNumber;
		this.size = size;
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
    		// An empty server string from either resource also falls back to the default URL, so
    		// the request always has a base.
    		if( TextUtils.isEmpty(retVal) ) {
    			retVal = "https://mobile-server.example/";
    		}
    	}
    	return retVal;
    }	

	@Override
	protected Boolean doInBackground(Void... args) {
		HttpURLConnection conn = null;
		try {
			// Builds base URL + photo path + "?" + civic-number key=value + "&" + height
			// key=value. The civic number and size are inserted exactly as given.
			URL url = new URL(String.format("%s%s?%s=%s&%s=%s", getServerUrl(fragment.getActivity()), fragment.getString(R.string.rest_photoPassage), 
					fragment.getString(R.string.rest_keyword_photoPassage_civicnumber), civicNumber, 
					fragment.getString(R.string.rest_keyword_photoPassage_height), size));
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoInput(true);
			// Both timeouts are 60000 ms (60 seconds). A stalled connect or read throws and ends
			// in the catch below.
			conn.setReadTimeout(60000);
			conn.setConnectTimeout(60000);
			conn.connect();
			InputStream is = conn.getInputStream();

			Bitmap bmImg = BitmapFactory.decodeStream(is);
			is.close();
			// The file name is the civic number and size joined by an underscore. For example,
			// size "200" gives "<civicNumber>_200.png".
			imagePath = String.format("%s_%s.png", civicNumber, size);
			// The file goes in the app's private files directory, and a file with the same name is
			// replaced.
			FileOutputStream fos = fragment.getActivity().openFileOutput(imagePath, Context.MODE_PRIVATE);
			// PNG is lossless, so the quality value 90 does not change the output.
			bmImg.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
			return true;
		} catch( Exception e ) {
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
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Only a saved image triggers the reload. The hosting activity must implement
		// MainActivityInterface, or the cast throws.
		if( result ) {
			((MainActivityInterface)fragment.getActivity()).invokeSetAccountImageAction();
		}
	}
		
	@Override	
	protected void onPreExecute() {
		super.onPreExecute();
		// This only shows a dialog. The download still runs, and a failure is reported from
		// doInBackground.
		if( !CommunicationHelper.isNetworkAvailable(fragment.getActivity())) {
			LogUtils.LOGW(TAG, "Network is not available, displaying error dialog");
			CommunicationHelper.displayConnectionErrorDialog(fragment);
		}
	}
}
