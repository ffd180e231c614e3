package se.hj.jumobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import se.hj.jumobile.util.PrefsHelper;

//Helper class for displaying changes on update.
public class UpdateHandler {

	/**
	 * Displays a message with information about an update if the version has changed.
	 * @param context
	 */
	public static void displayInformationIfUpdated(Context context) {
		if(context != null) {
			// The stored value defaults to 0 when nothing has been saved, so a fresh install shows
			// the message unless the build code itself is 0.
			long lastUpdate = PrefsHelper.getAppPrefsLong(context, R.string.preference_app_last_update_message_version, 0);
			long build = 0;
			try {
				build = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				//If exception, we cant proceed, so let's just exit method.
				return;
			}
			//Don't display anything if we have already shown the update message.
			if(build == lastUpdate) {
				return;
			}

			InputStream inputStream = null;

			try {
				// getIdentifier returns 0 when there is no raw resource named "changes", and
				// openRawResource then throws NotFoundException, so no dialog is shown.
				inputStream = context.getResources()
						.openRawResource(context.getResources()
								.getIdentifier("changes",
										"raw", context.getPackageName()));
			} catch(Resources.NotFoundException nfe) {
				return;
			}
			String message = convertStreamToString(inputStream);
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog
			.setTitle(context.getString(R.string.dialog_application_updated_title))
			.setMessage(message)
			.setPositiveButton("OK", null);
			final AlertDialog dialog = alertDialog.create();
			dialog.show();
			//Save version number if we have showed the message.
			if(dialog.isShowing()) {
				PrefsHelper.setAppPrefsLong(context, R.string.preference_app_last_update_message_version, build);
			}
		}
	}

	/**
	 * Converts an input stream into a string value.
	 * @return A string value.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Every line gets a trailing newline, including the last. If a read fails, the
				// lines read so far are still returned.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
