package se.hj.jumobile.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import se.hj.jumobile.JUMApplication;
import se.hj.jumobile.MainActivityInterface;
import se.hj.jumobile.R;
import se.hj.jumobile.util.LogUtils;

/**
 * A set of common helper methods.
 */
public class Helper {
	private static final String TAG = LogUtils.makeLogTag(Helper.class);

	/**
	 * Constructor used to prevent instantiation.
	 * <p/>
	 * You should always use static methods.
	 */
	protected Helper() {
		// Throwing here also blocks subclasses, since their constructors must call this one.
		throw new UnsupportedOperationException();
	}

	/**
	 * Checks if a value is contained in an array. Handles null values correctly.
	 * @param values Array to search for the value.
	 * @param value The value you want to find.
	 * @return Whether or not the value was contained in the array.
	 */
	public static <T> boolean contains(final T[] values, final T value){
		boolean result = false;
		for(T entry : values) {
			// A null entry matches only a null value; otherwise equals is used. A null array
			// throws.
			if(entry == null ? value == null : value != null && entry.equals(value)){
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Converts the current date to string.
	 * @return A string value that contains the current date in a specific format.
	 */
	public static String convertCurrentDateToString(){
		String result = null;
		try{
			Calendar c = Calendar.getInstance(); 
			Date date = c.getTime();
			result = Helper.convertDateToString(date);
		}catch(Exception e) {
			LogUtils.LOGW(TAG, "Date converstion failed", e);
		}
		return result;
	}

	/**
	 * Converts a date object to a string value.
	 * @param date Date object we want to convert to string format.
	 * @return A string value that contains the given date.
	 */
	public static String convertDateToString(Date date){
		String result = null;
		try{
			if(date != null){
				SimpleDateFormat formatter = 
						new SimpleDateFormat ("EEE MMM dd HH:mm:ss.SSS zzz yyyy", Locale.US);
				result = formatter.format(date);
			}
		}catch(Exception e) {
			LogUtils.LOGW(TAG, "Date conversion failed.", e);
		}
		return result;
	}

	/**
	 * This method converts dp unit to equivalent device specific value in pixels. 
	 * 
	 * @param dp  A value in dp (Device independent pixels) unit. 
	 * @param context Context to get resources and device specific display metrics.
	 * @return  A float value to represent px equivalent to dp depending on device density.
	 */
	public static float convertDpToPixel(float dp, Context context){
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// 160 dpi is the baseline density. For example, 10 dp at 320 dpi gives 10 × 2 = 20 px.
		float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
		return px;
	}

	/**
	 * This method converts device specific pixels to density independent pixels.
	 * 
	 * @param px A value in px (pixels) unit. 
	 * @param context Context to get resources and device specific display metrics.
	 * @return  A float value to represent dp equivalent to px value.
	 */
	public static float convertPixelsToDp(float px, Context context){
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// This is the inverse of convertDpToPixel. For example, 20 px at 320 dpi gives 20 / 2 = 10
		// dp.
		float dp = px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
		return dp;
	}

	/**
	 * Checks if a file exists on local storage.
	 * @param c Context used to look up the file.
	 * @param fileName Path to the specified file.
	 * @return A file reference, if the file was found. Otherwise leave null.
	 */
	public static File fileExists(Context c, String fileName){
		try{
			// The name is resolved inside the app's private files directory. A name containing a
			// path separator throws, which is caught below and gives null.
			File f = c.getFileStreamPath(fileName);
			if(f.exists()){
				return f;
			}else{
				return null;
			}
		}catch(Exception e) {
			LogUtils.LOGW(TAG, "Could not find file", e);
			return null;
		}
	}

	/**
	 * Deletes a file, or all files contained in a directory tree.
	 * @param fileOrDirectory The file or directory to clean up.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		// Only files are deleted; directories, including the one passed in, are left in place.
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);
		else
			fileOrDirectory.delete();
	}

	/**
	 * Reads a bitmap from the asset folder.
	 * @param context
	 * @param filename The image filename.
	 * @return A bitmap object that contains the image.
	 */
	public static Bitmap getBitmapFromAssets(Context context, String filename) {

		Bitmap bitmap = null;
		AssetManager assetManager = context.getResources().getAssets();

		InputStream istr;
		try {
			istr = assetManager.open(filename);
			// Returns null if the asset cannot be opened or decoded.
			bitmap = BitmapFactory.decodeStream(istr);
			istr.close();
		} catch (IOException e) {
			LogUtils.LOGE(TAG, "Unable to decode datastream to bitmap", e);
		}

		return bitmap;
	}

	/**
	 * Creates a bitmap from a file in local storage.
	 * Returns null if the file does not exist.
	 */
	public static Bitmap getBitmapFromPath(Context c, String bitmapPath) {
		File file = Helper.fileExists(c, bitmapPath);

		Bitmap newBitmap = null;
		if(file != null){	
			newBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		return newBitmap;
	}

	/**
	 * Create a horizontal spacer.
	 * Used to set breaks between list element etc.
	 */
	public static View getSpacer(Context c) {
		View v = null;
		try{
			if(c == null) return v;
			v = new View(c);
			v.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 1));
			v.setBackgroundColor(c.getResources().getColor(R.color.BackgroundBlue));
		}catch(Exception e) {
			v = null;
		}
		return v;
	}

	/**
	 * Method to hide the keyboard.
	 * @param a The main activity.
	 * @param v Any view in the hosting activity.
	 */
	public static void hideKeyboard(Activity a, View v) {
		if(a != null && v != null) {
			InputMethodManager in = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
			in.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * An alternative way to style edit text components.
	 * Used when devices are using an api level below 11.
	 */
	public static void setEditTextApiStyles(EditText e) {
		// Only applies below API 11; newer devices keep their theme styling.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { 
			e.setTextColor(Color.BLACK);
			e.setHintTextColor(Color.GRAY);
		}
	}

	/**
	 * Method that sets the focus to an EditText
	 * @param cxt The context
	 * @param editText The EditText to put focus on
	 */
	public static void setFocus(Context cxt, View editText) {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager)cxt.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard open until it is explicitly hidden. If the keyboard is
		// already shown, toggling may close it instead.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Gets the main activity interface using a fragment.
	 * @param f The fragment.
	 * @return A MainActivityInterface object.
	 */
	public static MainActivityInterface getActivityInterface(Fragment f) {
		try {
			Activity a = f.getActivity();
			// Returns null when the fragment is detached or its host does not implement the
			// interface.
			if (a instanceof MainActivityInterface) {
				return (MainActivityInterface)a;
			}
		} catch (Exception e) {
			LogUtils.LOGE(TAG, "Unable to find the main activity interface.", e);
		}

		return null;
	}

	/**
	 * @return The apps current build version.
	 */
	public static long getApplicationBuildVersion(Context c) {
		// Stays 0 when the package information cannot be read.
		long versionNbr = 0;
		try{
			PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			versionNbr = pi.versionCode;
		}catch(PackageManager.NameNotFoundException e) {
			LogUtils.LOGW(TAG, "Unable to retrieve the package information", e);
		}
		return versionNbr;
	}
	/**
	 * Gets the current activity.
	 * @param c The current context object.
	 * @return Current activity.
	 */
	public static Activity getActivity(Context c) {
		// Can be null, since ActivityBase clears the reference on pause and destroy.
		return ((JUMApplication)c.getApplicationContext()).getCurrentActivity();
	}

	/**
	 * Gets a value from a bundle using given key.
	 * @param b The bundle object.
	 * @param key The key.
	 * @param def Default value.
	 * @return Value from the bundle or the default value if value could not be retrieved.
	 */
	public static String getStringFromBundle(Bundle b, String key, String def) {
		String temp = null;
		// A null bundle simply returns def without throwing.
		if(b != null) {
			try {
				temp = b.getString(key);
			} catch(Exception ex) {
				LogUtils.LOGW(TAG, "Exception: " + ex.getMessage());
			}
			if(temp != null) {
				def = temp;
			}
		}
		return def;
	}
}
