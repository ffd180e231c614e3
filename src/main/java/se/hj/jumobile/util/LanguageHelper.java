/*
 * Chooses the app's UI language, either Swedish or English, keeps the language stored on the
 * server in step with it, and applies it to this process's resources. setLocale takes the language
 * from the in-app preference, or from the system locale when that preference is empty. It calls
 * setLanguageOnServer when that language differs from the stored server value, then updates the
 * default Locale and the resource configuration. getLocaleInServerFormat reads that configuration
 * back as a server code.
 */
package se.hj.jumobile.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

import se.hj.jumobile.io.model.data.UserData;
import se.hj.jumobile.io.unbuffered.LanguageSetRequestExecutor;

public class LanguageHelper {

    /**
     * The lint suppression covers the toLowerCase() calls made without an explicit Locale; they
     * lowercase only language codes and preference strings.
     */
    @SuppressLint("DefaultLocale")
    public static void setLocale(Context context) {

        Locale systemLanguageLocale = context.getResources().getConfiguration().locale;

        String userLocaleOnServerFromPrefs = PrefsHelper.getUserLanguage(context);
        String newLanguageLocale = "";

        String appPrefLocale = PrefsHelper.getAppPrefsUserLanguage(context);
        if (TextUtils.isEmpty(appPrefLocale)) {

            // Only the first letter decides. A system language of "sv" gives "sv" and "de" or "en"
            // gives "en", while any other code starting with s also gives "sv".
            if(systemLanguageLocale.getLanguage().toLowerCase().startsWith("s")) {
                newLanguageLocale = "sv";
            } else {
                newLanguageLocale = "en";
            }

            // The server value is compared with the new language by first letter only, ignoring
            // case. A stored "SWE" therefore matches "sv" and no request is sent, while a stored
            // "SWE" against "en" sends one. charAt(0) on the stored value is reached only after
            // this emptiness check.
            if (TextUtils.isEmpty(userLocaleOnServerFromPrefs)) {
                // Server has no locale stored, so send system locale to server
                setLanguageOnServer(context, newLanguageLocale);

            } else {
               // Only update the server when the stored language differs
                if (Character.toLowerCase(newLanguageLocale.charAt(0)) !=
                        Character.toLowerCase(userLocaleOnServerFromPrefs.charAt(0))) {
                    setLanguageOnServer(context, newLanguageLocale);
                }
            }

        } else {

            // This comparison is exact and case-sensitive, unlike the first-letter check above, so
            // any spelling difference between the preference and the stored server value sends a
            // request. Both branches map the preference to "sv" or "en" by its first letter.
            if (!appPrefLocale.equals(userLocaleOnServerFromPrefs)) {

                if(appPrefLocale.toLowerCase().startsWith("s")) {
                    newLanguageLocale = "sv";
                } else {
                    newLanguageLocale = "en";
                }

                // Application preference differs from the server, send new locale to server
                setLanguageOnServer(context, newLanguageLocale);

            } else {

                if(appPrefLocale.toLowerCase().startsWith("s")) {
                    newLanguageLocale = "sv";
                } else {
                    newLanguageLocale = "en";
                }
            }
        }

        // Compare language of newly acquired locale and current locale, before applying any changes.
        if (!systemLanguageLocale.getLanguage().toLowerCase().equals(newLanguageLocale)) {

            // Setting the new locale here
            Locale updatedLocale = new Locale(newLanguageLocale);
            // This is reached only when the system language differs from the chosen one, for
            // example system "de" with chosen "en". Locale.setDefault changes the process-wide
            // default used in formatting, and updateConfiguration makes resources from this
            // Context resolve in the new language.
            Locale.setDefault(updatedLocale);

            // Updating the system resources with the new locale
            Configuration systemResourcesConfiguration = new Configuration();
            systemResourcesConfiguration.locale = updatedLocale;
            context.getResources().updateConfiguration(systemResourcesConfiguration,
                    context.getResources().getDisplayMetrics());
        }
    }

    private static void setLanguageOnServer(Context context, String language) {

        UserData user = PrefsHelper.getCurrentUser(context);
        // Nothing is sent or queued while logged out. The server takes "SWE" for any language
        // starting with s and "ENG" otherwise.
        if (user.isLoggedIn()) {

            // Send language string to server
            LanguageSetRequestExecutor languageSetExecutor = null;
            if(language.toLowerCase().startsWith("s")) {
                languageSetExecutor = new LanguageSetRequestExecutor(context, "SWE");
            } else {
                languageSetExecutor = new LanguageSetRequestExecutor(context, "ENG");
            }
            languageSetExecutor.execute();
        }
    }

    /**
     * This reads the current resource configuration, so after setLocale has updated it the result
     * follows the chosen language ("sv" gives "SWE", anything else "ENG") rather than the device
     * setting.
     */
    public static String getLocaleInServerFormat(Context context) {

        Locale systemLanguageLocale = context.getResources().getConfiguration().locale;

        if(systemLanguageLocale.getLanguage().toLowerCase().startsWith("s")) {
            return "SWE";
        } else {
            return "ENG";
        }
    }
}
