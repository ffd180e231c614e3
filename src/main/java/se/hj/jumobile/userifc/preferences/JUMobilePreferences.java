/*
 * Shows the app's preference screen from an XML resource and reacts to changes of two settings,
 * language and institution colours. onCreate records each setting's value at that point. onResume
 * registers this activity as the preference change listener and onPause unregisters it, so changes
 * are handled only while the screen is in front. A language change away from the recorded value
 * applies the locale, shows a notice and deletes user data through the database helper. A colour
 * setting that differs from the recorded value shows a notice whose wording depends on the current
 * user's institution.
 */
package se.hj.jumobile.userifc.preferences;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

import se.hj.jumobile.R;
import se.hj.jumobile.io.provider.JUMobileDatabaseHelper;
import se.hj.jumobile.util.LanguageHelper;
import se.hj.jumobile.util.PrefsHelper;

/**
 * Main preferences activity
 * 
 */
public class JUMobilePreferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ActionBar actionBar;
	/**
	 * Static and written only in onCreate, so later changes are compared with the value at
	 * creation. For example, switching the language from A to B and back to A shows a dialog only
	 * for the first change.
	 */
	static String previousLanguage;
	static boolean previousInstColorSetting;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(false);

		try
		{
			this.addPreferencesFromResource(R.xml.jumobile_preferences);
			final SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();

			// An unset language reads as "", so the first chosen language always differs from it.
			previousLanguage = prefs.getString(getString(R.string.preference_apppref_language), "");
			previousInstColorSetting = prefs.getBoolean(getString(R.string.preference_apppref_extra_enable_institution_colors), false);
		}
		catch (final Exception e)
		{
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		try
		{
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
		catch (final Exception e)
		{
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		try
		{
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}
		catch (final Exception e)
		{
		}
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
	{
		// The key is compared with the resource key ignoring case, and each branch reads the new
		// value from the preferences passed in.
		if (key.equalsIgnoreCase(getString(R.string.preference_apppref_language)))
		{
			// language was changed
			if (!sharedPreferences.getString(getString(R.string.preference_apppref_language), "").equalsIgnoreCase(previousLanguage))
			{
				// show notification that the application will need to restart for changes to take effect
				LanguageHelper.setLocale(this);

				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.dialog_language_change_title))
						.setMessage(getString(R.string.dialog_language_change_message)).setPositiveButton("OK", null);
				final AlertDialog dialog = builder.create();
				dialog.show();

				// The dialog does not block, so user data is deleted right after it appears, not
				// after the user presses OK.
				JUMobileDatabaseHelper.deleteUserData(getApplicationContext());
			}
		}
		else if (key.equalsIgnoreCase(getString(R.string.preference_apppref_extra_enable_institution_colors)))
		{
			// show restart notification
			final boolean newColorSetting = sharedPreferences.getBoolean(getString(R.string.preference_apppref_extra_enable_institution_colors), false);
			if (newColorSetting != previousInstColorSetting)
			{
				final String message;
				// The first message is used only when colours are being enabled and the user's
				// institution is "". Disabling colours, or enabling them with an institution set,
				// uses the restart message.
				if (newColorSetting && PrefsHelper.getCurrentUser(getApplicationContext()).institution.equals(""))
				{
					message = getString(R.string.dialog_color_change_message);
				}
				else
				{
					message = getString(R.string.dialog_color_change_restart_message);
				}
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.dialog_color_change_title)).setMessage(message).setPositiveButton("OK", null);
				final AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}
}
