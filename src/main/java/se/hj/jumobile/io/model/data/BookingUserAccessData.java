/*
 * The user's booking access: institution records under JSON key "accessBolag", the date in view,
 * and the user as a participant.
 */
package se.hj.jumobile.io.model.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class BookingUserAccessData implements Serializable {
	
	private static final long serialVersionUID = 1L;

	@SerializedName("accessBolag")
	public ArrayList<BookingAccessInstitutionData> accessInstitution = null;
	public String currDateInView;
	public BookingParticipantData user = null;
}
