/*
 * One bookable period of a room: its booking id, who reserved it, a participant list, the period
 * number and a status. Participants can be added, removed, and joined into either a name string or
 * a signature string. clone gives a shallow copy.
 */
package se.hj.jumobile.io.model.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import se.hj.jumobile.util.LogUtils;

public class BookablePeriodData implements Cloneable, Serializable {
	
	private static final long serialVersionUID = 1L;

	private static final String TAG = LogUtils.makeLogTag(BookablePeriodData.class);	

	public String bokningId = "";
	public String participants = "";
	public BookingParticipantData reservedBy;
	public String reservedByUserType = "";
	/**
	 * Starts as null, so it must be set before the add, remove or join methods are called.
	 */
	public ArrayList<BookingParticipantData> participantsList = null;
	public int period = 0;
	public String status = "";
	
	public void addParticipant(BookingParticipantData participant) {
		participantsList.add(participant);
	}
	
	public void removeParticipant(BookingParticipantData participant) {
		participantsList.remove(participant);
	}
	
	@Override
	public BookablePeriodData clone() {
		BookablePeriodData clone = null;
		
		try {
			// Object.clone is shallow, so the copy shares participantsList and reservedBy with the
			// original. If cloning fails, the error is logged and null is returned.
			clone = (BookablePeriodData) super.clone();
		}
		catch (Exception e) {
			LogUtils.LOGE(TAG, "Unable to clone object", e);
		}
		
		return clone;
	}
	
	public String getParticipantsString() {
		// Each participant's toString returns its name, so two participants give "A, B". An empty
		// list gives "".
		return StringUtils.join(participantsList, ", ");
	}
	
	public String getParticipantsSignatureString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < participantsList.size(); i++) {
			// Joined with commas and no spaces, for example "ab,cd". The index check leaves out
			// the trailing comma.
			sb.append(participantsList.get(i).signature);
			if (i < (participantsList.size()-1))
				sb.append(",");
		}
				
		return sb.toString();		
	}
}
