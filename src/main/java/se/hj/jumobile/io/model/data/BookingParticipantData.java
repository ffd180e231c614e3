/*
 * A booking participant: institution (JSON key "bolag"), name and signature, plus checked, added
 * and self flags. Joined lists of participants show their names through toString.
 */
package se.hj.jumobile.io.model.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BookingParticipantData implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	@SerializedName("bolag")
	public String institution = "";
	public String name = "";
	public String signature = "";
	public boolean checked = false;
	public boolean added = false;
	public boolean self = false;
  
	@Override
	public String toString() {
		// Used when joining participants into a display string
		return name;
	}
}
