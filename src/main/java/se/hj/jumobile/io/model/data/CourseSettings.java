/*
 * Keeps the manual course settings that are stored as a single preferences string. Entries are
 * separated by ';' and their fields by '#'. The constructor parses the string into a list. The
 * get, set, add and delete methods edit that list, and the changing ones rebuild the string
 * through updateSettingsString. Nothing is stored until saveSettingsToSharedPreferences is called.
 * As a Parcelable, it writes a null marker, then the list, then the string, and reads them back in
 * the same order.
 */
package se.hj.jumobile.io.model.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import se.hj.jumobile.util.PrefsHelper;

public class CourseSettings implements Parcelable {
	
	private final ArrayList<CourseSettingsData> courseSettingsList;
	/**
	 * Reflects the list only after updateSettingsString has run. The set and delete methods call
	 * it when they find a match.
	 */
	private String settingsString = "";
	
	public CourseSettings(final Context context) {
		super();
		
		courseSettingsList = new ArrayList<CourseSettingsData>();
		settingsString = PrefsHelper.getScheduleManualSettings(context);
		
		// An empty stored string leaves the list empty.
		if (settingsString.length() > 0) {
			String[] settings = settingsString.split(";");
			for (String str : settings) {
				// split drops trailing empty strings, so "Edit#L1#K1#R##" yields only 4 parts.
				// Fields with no part keep the CourseSettingsData defaults.
				String[] arr =  str.split("#");
				
				CourseSettingsData obj = new CourseSettingsData();
				
				if (arr.length > 0) {
					obj.settingType = TextUtils.isEmpty(arr[0]) ? "" : arr[0];
				}
				
				if (arr.length > 1) {
					obj.ladokCode = TextUtils.isEmpty(arr[1]) ? "" : arr[1];
                }
				
				if (arr.length > 2) {
					obj.kronoxCode = TextUtils.isEmpty(arr[2]) ? "" : arr[2];
                }
				
				if (arr.length > 3) {
					obj.regType = TextUtils.isEmpty(arr[3]) ? "" : arr[3];
                }
				
				if (arr.length > 4) {
					obj.groupSelected = TextUtils.isEmpty(arr[4]) ? "" : arr[4];
                }
				
				if (arr.length > 5) {
					obj.multiKronoxCodeSelected = TextUtils.isEmpty(arr[5]) ? "" : arr[5];
                }
				
				courseSettingsList.add(obj);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	protected CourseSettings(Parcel in) {
		// The marker byte must match writeToParcel: 0x01 means a list follows, anything else
		// restores null.
		if (in.readByte() == 0x01) {
			courseSettingsList = new ArrayList<CourseSettingsData>();
			in.readList(courseSettingsList, CourseSettingsData.class.getClassLoader());
		} 
		else {
			courseSettingsList = null;
		}
		
		// The string is read after the list, in the same order writeToParcel wrote them.
		settingsString = in.readString();
	}
	
	public CourseSettingsData getSingleCourseSettings(CourseInformation courseInformation) {

        for (CourseSettingsData csd : courseSettingsList) {
            // && binds tighter than ||, so an entry matches on a non-empty kronox code or on a
            // non-empty ladok code, compared case-insensitively. The first match wins.
            if (!TextUtils.isEmpty(csd.kronoxCode) && csd.kronoxCode.equalsIgnoreCase(courseInformation.kronoxCode) ||
                    !TextUtils.isEmpty(csd.ladokCode) && csd.ladokCode.equalsIgnoreCase(courseInformation.ladokcode))
                return csd;
        }

        return null;
	}
	
	public void setSingleCourseSettings(CourseInformation ci, String selectedGroups, String selectedKronox, boolean groupsUpdated) {
		
		CourseSettingsData obj = getSingleCourseSettings(ci);
		if (obj != null) {
			// The entry keeps its new selections if groups were updated or either selection is
			// non-empty. Otherwise it is removed unless its type is "Add". For example, an "Edit"
			// entry with groupsUpdated false and two empty selections is dropped.
			if (groupsUpdated || selectedGroups.length() > 0 || selectedKronox.length() > 0) {
				obj.groupSelected = selectedGroups;
				obj.multiKronoxCodeSelected = selectedKronox;
			}
			else if (!obj.settingType.equalsIgnoreCase("Add")) {
				courseSettingsList.remove(obj);
			}
			
			// The string is rebuilt whenever a match exists. If no course matches, nothing
			// changes.
			updateSettingsString();
		}
	}
	
	public void addSingleCourseSettings(CourseInformation ci, String settingsType, String selectedGroups, String selectedKronox) {
		
		CourseSettingsData courseSettingsData = new CourseSettingsData();
		courseSettingsData.kronoxCode = ci.kronoxCode;
		courseSettingsData.ladokCode = ci.ladokcode;
		courseSettingsData.settingType = settingsType;
		courseSettingsData.regType = ci.regType;
		// The entry is appended first, and the set call then fills its selections. Because lookup
		// returns the first match, an earlier entry with the same codes would be updated instead
		// of this one.
		courseSettingsList.add(courseSettingsData);
		
		// With groupsUpdated false and both selections empty, an "Add" entry stays, while any
		// other type is removed at once.
		setSingleCourseSettings(ci, selectedGroups, selectedKronox, false);	// false = groups not updated
	}
	
	public void deleteSingleCourseSettings(CourseInformation ci) {
		
		CourseSettingsData obj = getSingleCourseSettings(ci);
		if (obj != null) {
			courseSettingsList.remove(obj);
			updateSettingsString();
		}
	}
	
	public String getSettingsString() {
		return settingsString;
	}
	
	public void saveSettingsToSharedPreferences(final Context context) {
		// Stores the current settingsString, so any list edits must already have rebuilt it.
		PrefsHelper.setScheduleManualSettings(context, settingsString);
	}
	
	public void updateSettingsString() {
		// Each entry's text comes from CourseSettingsData's toString, and entries are joined with
		// ';'.
		settingsString = StringUtils.join(courseSettingsList, ";");
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null list is written as marker 0x00 so the parcel constructor restores it as null.
		if (courseSettingsList == null) {
			dest.writeByte((byte) (0x00));
		}
		else {
			dest.writeByte((byte) (0x01));
			dest.writeList(courseSettingsList);
		}
		
		dest.writeString(settingsString);
	}
	
	@SuppressWarnings("unused")
	public static final Parcelable.Creator<CourseSettings> CREATOR = new Parcelable.Creator<CourseSettings>() {
        @Override
        public CourseSettings createFromParcel(Parcel in) {
            return new CourseSettings(in);
        }

        @Override
        public CourseSettings[] newArray(int size) {
            return new CourseSettings[size];
        }
	};
}
