/*
 * Stores and reads app state in two SharedPreferences stores: a private file named by
 * PREFERENCE_FILE_NAME for user and sync state, and the default shared preferences for app
 * settings. Most typed getters and setters turn a string resource id into the key, open the store
 * on every call, catch any exception, log it, and return the default or false. getCurrentUser
 * caches the stored user in a static field on first use, setCurrentUser replaces that cache, and
 * deleteAllPreferences resets it. The reset makes the next getCurrentUser read the store again.
 */
package se.hj.jumobile.util;

import static se.hj.jumobile.util.LogUtils.LOGW;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import se.hj.jumobile.R;
import se.hj.jumobile.io.model.data.UserData;

/**
 * Static-only helper. The two store families never share keys, so a value written with a
 * setAppPrefs method cannot be read back through the plain getters, and the reverse holds too.
 */
public class PrefsHelper {
	private static final String TAG = LogUtils.makeLogTag(PrefsHelper.class);

	/**
	 * Name of the private store. Only this store is cleared by deleteAllPreferences; the default
	 * store keeps its values.
	 */
	private static final String PREFERENCE_FILE_NAME = "local_store";
	/**
	 * Process-wide cache of the user. Null means not loaded yet. It is shared by every caller
	 * without synchronisation and is changed only by getCurrentUser, setCurrentUser and
	 * deleteAllPreferences.
	 */
	private static UserData currentUser = null;

	/**
	 * Throws so that no instance is made. A subclass constructor must call this one, so
	 * subclassing cannot produce an instance either.
	 */
	protected PrefsHelper() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Reads the store only when the cache is null. Later calls return the same object, so a caller
	 * that changes its fields changes what every other caller sees.
	 */
	public static UserData getCurrentUser(Context context) {
		if (currentUser == null) {
			// If any read throws, the exception is logged. The object built so far stays cached
			// and is returned, so later calls do not retry the load.
			try {
				currentUser = new UserData();

				SharedPreferences settings = context.getSharedPreferences(
						PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);

				// Keys that are missing read as "" for all text fields. For example, right after
				// deleteAllPreferences this call returns a user whose userId is "".
				currentUser.userId = settings.getString(context
						.getString(R.string.preference_user_userId), "");
				currentUser.firstName = settings.getString(context
						.getString(R.string.preference_user_firstName), "");
				currentUser.lastName = settings.getString(context
						.getString(R.string.preference_user_lastName), "");
				currentUser.civicNumber = settings.getString(context
						.getString(R.string.preference_user_civicNumber), "");
				currentUser.userType = settings.getString(context
						.getString(R.string.preference_user_userType), "");
				currentUser.institution = settings.getString(context
						.getString(R.string.preference_user_institution), "");
				// Unlike the other fields, a missing validationId reads as null.
				// getUserValidationId reads the same key but returns "" instead.
				currentUser.validationId = settings.getString(context
						.getString(R.string.preference_user_validationId), null);
			} catch (Exception ex) {
				LOGW(TAG, "Preference error.", ex);
			}
		}
		return currentUser;
	}

	/**
	 * Merges into the stored user rather than replacing it. An empty field is skipped, so the
	 * value already stored under that key is kept and cannot be cleared here. A null validationId
	 * counts as empty; any other null field throws before commit, so nothing is written, the cache
	 * is unchanged and false is returned.
	 */
	public static boolean setCurrentUser(Context context,
			UserData currentUser) {
		boolean result = false;

		SharedPreferences settings = context.getSharedPreferences(
				PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		try {
			// TextUtils.isEmpty treats null like "", so a null validationId is skipped here rather
			// than throwing. The equals checks below throw on null.
			if (!TextUtils.isEmpty(currentUser.validationId)) {
				editor.putString(context.getString(
						R.string.preference_user_validationId),
						currentUser.validationId);
			}

			if (!currentUser.userId.equals("")) {
				editor.putString(context.getString(
						R.string.preference_user_userId), currentUser.userId);
			}

			if (!currentUser.civicNumber.equals("")) {
				editor.putString(context.getString(
						R.string.preference_user_civicNumber),
						currentUser.civicNumber);
			}

			if (!currentUser.firstName.equals("")) {
				editor.putString(context.getString(
						R.string.preference_user_firstName),
						currentUser.firstName);
			}

			if (!currentUser.lastName.equals("")) {
				editor.putString(context.getString(
						R.string.preference_user_lastName),
						currentUser.lastName);
			}

			if (!currentUser.userType.equals("")) {
				editor.putString(context.getString(
						R.string.preference_user_userType),
						currentUser.userType);
			}

			if (!currentUser.institution.equals("")) {
				editor.putString(context.getString(
						R.string.preference_user_institution),
						currentUser.institution);
			}

			// The boolean returned by commit is not checked. True is returned whenever no
			// exception was thrown, even if the write did not reach disk.
			editor.commit();

			// This key goes to the default store with a raw key and is written even when userId is
			// "". For example, a call with userId "" keeps the old userId in local_store but
			// stores "" under last_user_id. Because it lives in the default store, it is kept
			// after deleteAllPreferences.
			setAppPrefsString(context, "last_user_id", currentUser.userId);

			// The cache becomes the caller's object, not a merged copy. If the stored firstName is
			// "a" and the argument has "", the store keeps "a" while getCurrentUser returns ""
			// until the cache is reset.
			PrefsHelper.currentUser = currentUser;

			result = true;
		} catch (Exception ex) {
			LOGW(TAG, "Preference error.", ex);
		}

		return result;
	}

	public static String getUserLanguage(Context context) {
		return getString(context, R.string.preference_user_language, "");
	}

	public static boolean setUserLanguage(Context context, String language) {
		return setString(context, R.string.preference_user_language, language);
	}

	public static String getScheduleManualSettings(Context context) {
		return getString(context, R.string.preference_schedule_manualSettings,
				"");
	}

	public static boolean setScheduleManualSettings(Context context,
			String manualScheduleSettings) {
		return setString(context, R.string.preference_schedule_manualSettings,
				manualScheduleSettings);
	}

	public static String getUserId(Context context) {
		return getString(context, R.string.preference_user_userId, "");
	}

	public static boolean setUserId(Context context, String userId) {
		return setString(context, R.string.preference_user_userId, userId);
	}

	/**
	 * Defaults to "", so a missing id reads as "" here and as null through getCurrentUser.
	 */
	public static String getUserValidationId(Context context) {
		return getString(context, R.string.preference_user_validationId, "");
	}

	public static boolean setUserValidationId(Context context,
			String validationId) {
		return setString(context, R.string.preference_user_validationId,
				validationId);
	}

	/**
	 * A missing flag reads as true, so before any setter has run, or after deleteAllPreferences, a
	 * schedule update is requested. The other force-update getters below use the same default.
	 */
	public static boolean getScheduleForceUpdate(Context context) {
		return getBoolean(context, R.string.preference_schedule_force_update,
				true);
	}

	public static boolean setScheduleForceUpdate(Context context,
			boolean forcedScheduleUpdate) {
		return setBoolean(context,
				R.string.preference_schedule_force_update,
				forcedScheduleUpdate);
	}

	public static boolean setBookingsForceUpdate(Context context,
			boolean forcedBookingsUpdate) {
		return setBoolean(context,
				R.string.preference_bookings_force_update,
				forcedBookingsUpdate);
	}

	public static boolean getBookingsForceUpdate(Context context) {
		return getBoolean(context, R.string.preference_bookings_force_update,
				true);
	}

	public static boolean setBookingScheduleForceUpdate(Context context,
			boolean forcedBookingScheduleUpdate) {
		return setBoolean(context,
				R.string.preference_bookingschedule_force_update,
				forcedBookingScheduleUpdate);
	}

	public static boolean getBookingScheduleForceUpdate(Context context) {
		return getBoolean(context,
				R.string.preference_bookingschedule_force_update, true);
	}

	public static boolean setCoursesForceUpdate(Context context,
			boolean forcedCoursesUpdate) {
		return setBoolean(context, R.string.preference_courses_force_update,
				forcedCoursesUpdate);
	}

	public static boolean getCoursesForceUpdate(Context context) {
		return getBoolean(context, R.string.preference_courses_force_update,
				true);
	}

	public static boolean setNewsForceUpdate(Context context,
			boolean forcedNewsUpdate) {
		return setBoolean(context, R.string.preference_news_force_update,
				forcedNewsUpdate);
	}

	public static boolean getNewsForceUpdate(Context context) {
		return getBoolean(context, R.string.preference_news_force_update, true);
	}

	/**
	 * Stored as a long under its own key. getLastNewsCheck returns 0 until this has been called
	 * once.
	 */
	public static boolean setLastNewsCheck(Context context, long lastNewsCheck) {
		return setLong(context, R.string.preference_last_news_check,
				lastNewsCheck);
	}

	public static long getLastNewsCheck(Context context) {
		return getLong(context, R.string.preference_last_news_check, 0);
	}

	public static boolean setScheduleSettingsForceUpdateFromNetwork(
			Context context, boolean forcedUpdateFromNetwork) {
		return setBoolean(context,
				R.string.preference_schedule_settings_force_update_network,
				forcedUpdateFromNetwork);
	}

	public static boolean getScheduleSettingsForceUpdateFromNetwork(
			Context context) {
		return getBoolean(context,
				R.string.preference_schedule_settings_force_update_network,
				true);
	}

	public static boolean setScheduleSettingsForceUpdateView(Context context,
			boolean forcedUpdateView) {
		return setBoolean(context,
				R.string.preference_schedule_settings_force_update_view,
				forcedUpdateView);
	}

	public static boolean getScheduleSettingsForceUpdateView(Context context) {
		return getBoolean(context,
				R.string.preference_schedule_settings_force_update_view, true);
	}

	/**
	 * Unlike the force-update flags, a missing value here reads as false.
	 */
	public static boolean getScheduleSettingsOpenedOnMessage(Context context) {
		return getBoolean(context,
				R.string.preference_schedule_settings_opened_on_message, false);
	}

	public static boolean setScheduleSettingsOpenedOnMessage(Context context,
			boolean settingsOpened) {
		return setBoolean(context,
				R.string.preference_schedule_settings_opened_on_message,
				settingsOpened);
	}

	/**
	 * The date is kept as whatever string the caller passes. No format is checked or parsed here.
	 */
	public static boolean setLastApplicationStop(Context context, String date) {
		return setString(context, R.string.preference_application_last_stop,
				date);
	}

	public static String getLastApplicationStop(Context context) {
		return getString(context, R.string.preference_application_last_stop, "");
	}

	public static String getBookingScheduleDate(Context context) {
		return getString(context, R.string.preference_bookingschedule_date, "");
	}

	public static boolean setBookingScheduleDate(Context context,
			String currentDate) {
		return setString(context, R.string.preference_bookingschedule_date,
				currentDate);
	}

	public static String getBookingScheduleInstitution(Context context) {
		return getString(context,
				R.string.preference_bookingschedule_institution, "");
	}

	public static boolean setBookingScheduleInstitution(Context context,
			String currentInstitution) {
		return setString(context,
				R.string.preference_bookingschedule_institution,
				currentInstitution);
	}

	public static String getNotificationsRegId(Context context) {
		return getString(context, R.string.preference_notifications_regid, "");
	}

	public static boolean setNotificationsRegId(Context context,
			String notificationsRegId) {
		return setString(context, R.string.preference_notifications_regid,
				notificationsRegId);
	}

	/**
	 * A stored app version is expected to be zero or more, so -1 means none has been stored. Note
	 * the setter is named setNotificationsAppVersions, with a final s.
	 */
	public static int getNotificationsAppVersion(Context context) {
		return getInt(context, R.string.preference_notifications_appversion, -1);
	}

	public static Boolean setNotificationsAppVersions(Context context,
			int notificationsAppVersion) {
		return setInt(context, R.string.preference_notifications_appversion,
				notificationsAppVersion);
	}

	public static long getNotificationsRegistration(Context context) {
		return getLong(context,
				R.string.preference_notifications_registration, 0);
	}

	/**
	 * Returns a boxed Boolean from setLong. It is never null here, because setLong starts from
	 * false and sets true only after commit.
	 */
	public static Boolean setNotificationsRegistration(Context context,
			long notificationsRegistration) {
		return setLong(context,
				R.string.preference_notifications_registration,
				notificationsRegistration);
	}

	/**
	 * Kept in the default store, not local_store, so deleteAllPreferences does not turn test mode
	 * off.
	 */
	public static Boolean getApplicationInTestMode(Context context) {
		return getAppPrefsBoolean(context,
				R.string.preference_application_in_test_mode, false);
	}

	public static Boolean setApplicationInTestMode(Context context,
			Boolean applicationInTestMode) {
		return setAppPrefsBoolean(context,
				R.string.preference_application_in_test_mode,
				applicationInTestMode);
	}

	/**
	 * Package-private base of the String getters for local_store. A key stored with another type
	 * makes SharedPreferences.getString throw ClassCastException, which is caught, so the caller
	 * gets defaultValue. An unknown resource id is handled the same way.
	 */
	static String getString(Context context, int keyResource,
			String defaultValue) {
		String result = defaultValue;

		try {
			SharedPreferences settings = context.getSharedPreferences(
					PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
			result = settings.getString(context.getString(keyResource),
					defaultValue);
		} catch (Exception ex) {
			LOGW(TAG, "Preference error.", ex);
		}

		return result;
	}

	/**
	 * Writes one key and commits on the calling thread. As in setCurrentUser, the result of commit
	 * is ignored, so true means only that no exception was thrown.
	 */
	public static boolean setString(Context context, int keyResource,
			String value) {
		boolean result = false;

		try {
			SharedPreferences settings = context.getSharedPreferences(
					PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(context.getString(keyResource), value);
			editor.commit();
			result = true;
		} catch (Exception ex) {
			LOGW(TAG, "Preference error.", ex);
		}

		return result;
	}

	/**
	 * Falls back to defaultValue both when the key is missing and when reading fails. Callers
	 * therefore cannot tell a stored value equal to the default from an absent one.
	 */
	public static boolean getBoolean(Context context, int keyResource,
			boolean defaultValue) {
		boolean result = defaultValue;

		try {
			SharedPreferences settings = context.getSharedPreferences(
					PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
			result = settings.getBoolean(context.getString(keyResource),
					defaultValue);
		} catch (Exception ex) {
			LOGW(TAG, "Preference error.", ex);
		}

		return result;
	}

	public static boolean setBoolean(Context context, int keyResource,
			boolean value) {
		boolean result = false;

		try {
			SharedPreferences settings = context.getSharedPreferences(
					PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(context.getString(keyResource), value);
			editor.commit();
			result = true;
		} catch (Exception ex) {
			LOGW(TAG, "Preference error.", ex);
		}

		return result;
	}

	/**
	 * Reads an int, so a key written with setLong under the same resource throws
	 * ClassCastException here and yields defaultValue.
	 */
	public static int getInt(Context context, int keyResource, int defaultValue) {
		int result = defaultValue;

		try {
			SharedPreferences settings = context.getSharedPreferences(
					PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
			result = settings.getInt(context.getString(keyResource),
					defaultValue);
		} catch (Exception ex) {
			LOGW(TAG, "Preference error.", ex);
		}

		return result;
	}

	/**
	 * Same flow as setString. The Boolean is created from false and set to true only after commit
	 * returns.
	 */
	public static Boolean setInt(Context context, int keyResource, int value) {
		Boolean result = false;

		try {
			SharedPreferences settings = context.getSharedPreferences(
					PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(context.getString(keyResource), value);
			editor.commit();
			result = true;
		} catch (Exception ex) {
			LOGW(TAG, "Preference error.", ex);
		}

		return result;
	}

	/**
	 * Reads a long from local_store. A value written with setInt under the same key would make
	 * getLong throw, and this method would then return defaultValue.
	 */
	public static long getLong(Context context, int keyResource, long defaultValue) {
		long result = defaultValue;

		try {
			SharedPreferences settings = context.getSharedPreferences(
					PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
			result = settings.getLong(context.getString(keyResource),
					defaultValue);
		} catch (Exception ex) {
			LOGW(TAG, "Preference error.", ex);
		}

		return result;
	}

	public static Boolean setLong(Context context, int keyResource, long value) {
		Boolean result = false;

		try {
			SharedPreferences settings = context.getSharedPreferences(
					PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(context.getString(keyResource), value);
			editor.commit();
			result = true;
		} catch (Exception ex) {
			LOGW(TAG, "Preference error.", ex);
		}

		return result;
	}

	/**
	 * Clears every key in local_store, then nulls the cache so the next getCurrentUser reloads
	 * from an empty file. The default store, including last_user_id, test mode and the setAppPrefs
	 * values, is left as it was. If clear or commit throws, the cache is not reset and false is
	 * returned.
	 */
	public static boolean deleteAllPreferences(Context context) {
		boolean result = false;

		try {
			SharedPreferences settings = context.getSharedPreferences(
					PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
			settings.edit().clear().commit();

			currentUser = null;

			result = true;
		} catch (Exception ex) {
			LOGW(TAG, "Preference error.", ex);
		}

		return result;
	}

	/**
	 * Defaults to false, so password confirmation is off until setAppPrefsForceConfirmPassword
	 * stores true.
	 */
	public static boolean getAppPrefsForceConfirmPassword(Context context) {
		return getAppPrefsBoolean(context,
				R.string.preference_apppref_force_confirm_password, false);
	}

	public static boolean setAppPrefsForceConfirmPassword(Context context,
			boolean forceConfirmPassword) {
		return setAppPrefsBoolean(context,
				R.string.preference_apppref_force_confirm_password,
				forceConfirmPassword);
	}

	/**
	 * These notification settings default to true and have no setter in this class, so they stay
	 * on unless something else writes the same keys to the default store.
	 */
	public static boolean getAppPrefsNotificationsSoundOn(Context context) {
		return getAppPrefsBoolean(context,
				R.string.preference_apppref_gcm_sound_on, true);
	}

	public static boolean getAppPrefsNotificationsVibrateOn(Context context) {
		return getAppPrefsBoolean(context,
				R.string.preference_apppref_gcm_vibrate_on, true);
	}

	public static boolean getAppPrefsNotificationsDisplayFullOnLaunch(
			Context context) {
		return getAppPrefsBoolean(context,
				R.string.preference_apppref_gcm_full_notification, true);
	}

	public static boolean getAppPrefsEnableInstitutionColors(Context context) {
		return getAppPrefsBoolean(context, R.string.preference_apppref_extra_enable_institution_colors, false);
	}

	public static boolean getAppPrefsUseBlackBackground(Context context) {
		return getAppPrefsBoolean(context, R.string.preference_apppref_extra_use_black_background, false);
	}

	/**
	 * Reads a key separate from getUserLanguage, which uses local_store. The two language values
	 * can therefore differ.
	 */
	public static String getAppPrefsUserLanguage(Context context) {
		return getAppPrefsString(context, R.string.preference_apppref_language,
				"");
	}

	public static boolean setAppPrefsUserLanguage(Context context,
			String language) {
		return setAppPrefsString(context,
				R.string.preference_apppref_language, language);
	}

	/**
	 * Default-store version of getBoolean, with the same rule: a missing key, a type mismatch or
	 * an unknown resource all yield defaultValue.
	 */
	public static boolean getAppPrefsBoolean(Context context, int keyResource,
			boolean defaultValue) {
		boolean result = defaultValue;

		try {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);

			result = settings.getBoolean(context.getString(keyResource),
					defaultValue);
		} catch (Exception ex) {
			LOGW(TAG, "Preference error.", ex);
		}

		return result;
	}

	/**
	 * Reads a long from the default store. Any read failure is logged and defaultValue is
	 * returned.
	 */
	public static long getAppPrefsLong(Context context, int keyResource,
			long defaultValue) {
		long result = defaultValue;

		try {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);

			result = settings.getLong(context.getString(keyResource),
					defaultValue);
		} catch (Exception ex) {
			LOGW(TAG, "Preference error.", ex);
		}

		return result;
	}

	/**
	 * Package-private overload that takes a resource id. The public overload below takes the key
	 * string directly.
	 */
	static String getAppPrefsString(Context context, int keyResource,
			String defaultValue) {
		String result = defaultValue;

		try {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);

			result = settings.getString(context.getString(keyResource),
					defaultValue);
		} catch (Exception ex) {
			LOGW(TAG, "Preference error.", ex);
		}

		return result;
	}

	/**
	 * Uses key exactly as given, with no resource lookup. It is the overload that matches the raw
	 * last_user_id key written by setCurrentUser.
	 */
	public static String getAppPrefsString(Context context, String key,
			String defaultValue) {
		String result = defaultValue;

		try {
			result = PreferenceManager.getDefaultSharedPreferences(context)
					.getString(key, defaultValue);
		} catch (Exception ex) {
			LOGW(TAG, "Preference error.", ex);
		}

		return result;
	}

	/**
	 * Default-store version of setBoolean. It commits synchronously and ignores commit's result.
	 */
	public static boolean setAppPrefsBoolean(Context context, int keyResource,
			boolean value) {
		boolean result = false;

		try {
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(context).edit();

			editor.putBoolean(context.getString(keyResource), value);
			editor.commit();
			result = true;
		} catch (Exception ex) {
			LOGW(TAG, "Preference error.", ex);
		}

		return result;
	}

	/**
	 * Writes a long to the default store, the counterpart of getAppPrefsLong.
	 */
	public static boolean setAppPrefsLong(Context context, int keyResource,
			long value) {
		boolean result = false;

		try {
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(context).edit();

			editor.putLong(context.getString(keyResource), value);
			editor.commit();
			result = true;
		} catch (Exception ex) {
			LOGW(TAG, "Preference error.", ex);
		}

		return result;
	}

	/**
	 * Resolves keyResource through context.getString before writing. An unknown id throws, which
	 * is logged, and false is returned.
	 */
	public static boolean setAppPrefsString(Context context, int keyResource,
			String value) {
		boolean result = false;

		try {
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(context).edit();

			editor.putString(context.getString(keyResource), value);
			editor.commit();
			result = true;
		} catch (Exception ex) {
			LOGW(TAG, "Preference error.", ex);
		}

		return result;
	}

	/**
	 * Raw-key setter used by setCurrentUser. The key is not checked, so any string, including "",
	 * becomes a key in the default store.
	 */
	public static boolean setAppPrefsString(Context context, String key,
			String value) {
		boolean result = false;

		try {
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(context).edit();

			editor.putString(key, value);
			editor.commit();
			result = true;
		} catch (Exception ex) {
			LOGW(TAG, "Preference error.", ex);
		}

		return result;
	}
}
