/*
 * User profile record in which a non-empty validationId marks the user as logged in. Gson maps
 * manualSettings to the JSON key "manuelSettings".
 */
package se.hj.jumobile.io.model.data;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import se.hj.jumobile.util.PrefsHelper;

public class UserData implements Serializable {
    private static final long serialVersionUID = 1L;
	public String civicNumber = "";
	public String userId = "";
	public String firstName = "";
	public String lastName = "";
	public String userType = "";
	public String institution = "";
	public String language = "";
	public String validationId = "";
	@SerializedName("manuelSettings")
	public String manualSettings = "";

	public UserData() {

	}

	public String getFullName() {
		// Always inserts one space, so two empty names give " ".
		return firstName + " " + lastName;
	}

	public boolean isLoggedIn() {
		return validationId != null && !TextUtils.isEmpty(validationId);
	}

	public boolean isPasswordValid(final Context context) {
		// Without a validationId this returns false, and otherwise it returns what
		// PrefsHelper.getAppPrefsForceConfirmPassword reports.
		if (validationId != null && !TextUtils.isEmpty(validationId)) {
			return PrefsHelper.getAppPrefsForceConfirmPassword(context);
		} else {
			return false;
		}
	}
}
