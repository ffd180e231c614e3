/*
 * Holds six string settings for a course and carries them through an Android Parcel, writing and
 * reading them in one fixed order. toString joins the same six values with '#'.
 */
package se.hj.jumobile.io.model.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CourseSettingsData implements Parcelable {
	public String settingType = "";
	public String ladokCode = "";
	public String kronoxCode = "";
	public String regType = "";
	public String groupSelected = "";
	public String multiKronoxCodeSelected = "";

	public CourseSettingsData() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the parcel constructor exactly, because a Parcel stores no field
		// names and swapping two lines would shift every later value.
		dest.writeString(settingType);
		dest.writeString(ladokCode);
		dest.writeString(kronoxCode);
		dest.writeString(regType);
		dest.writeString(groupSelected);
		dest.writeString(multiKronoxCodeSelected);
	}

	public static final Parcelable.Creator<CourseSettingsData> CREATOR = new Parcelable.Creator<CourseSettingsData>() {
		@Override
		public CourseSettingsData createFromParcel(Parcel in) {
			return new CourseSettingsData(in);
		}

		@Override
		public CourseSettingsData[] newArray(int size) {
			return new CourseSettingsData[size];
		}
	};

	protected CourseSettingsData(Parcel in) {
		settingType = in.readString();
		ladokCode = in.readString();
		kronoxCode = in.readString();
		regType = in.readString();
		groupSelected = in.readString();
		multiKronoxCodeSelected = in.readString();
	}

	@Override
	public String toString() {
		// Six values joined by five '#', so settingType "A" with all others empty gives "A#####",
		// and a null field prints as "null".
		return String.format("%s#%s#%s#%s#%s#%s", settingType, ladokCode,
				kronoxCode, regType, groupSelected, multiKronoxCodeSelected);
	}
}
