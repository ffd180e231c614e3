/*
 * Serializable description of one course: Gson-mapped codes, location, registration type, group
 * and code selections, and manual-setting flags. getManualSetting writes the selections as one
 * '#'-separated entry in the field order that CourseSettings parses.
 */
package se.hj.jumobile.io.model.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.UUID;

public class CourseInformation implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public UUID id;
	public String name = "";
	public String kronoxCode = "";
	public String ladokcode = "";
	public String location = "";
	public String regType = "";
	public String matchErr = "";
	public String group = "";
	public String groupSelected = "";
	public String multiKronoxCode = "";
	public String multiKronoxCodeSelected = "";
	public String manuallyAdded = "";
	@SerializedName("manuelSettings")
    public String manualSettings = "";

	// Builds a '#'-separated setting entry for this course
	public String getManualSetting() {
		// The entry starts with "Add" only when manuallyAdded is exactly "YES", otherwise with
		// "Edit". For example, "YES", L1, K1, R, G and an empty multi code give "Add#L1#K1#R#G#".
		// A null field is written as "null".
		StringBuilder setting = new StringBuilder();
		if ("YES".equals(manuallyAdded)) {
			setting.append("Add");
		}
		else {
			setting.append("Edit");
		}
		setting.append(String.format("#%s", ladokcode));
		setting.append(String.format("#%s", kronoxCode));
		setting.append(String.format("#%s", regType));
		setting.append(String.format("#%s", groupSelected));
		setting.append(String.format("#%s", multiKronoxCodeSelected));
		return setting.toString();
	}
}
