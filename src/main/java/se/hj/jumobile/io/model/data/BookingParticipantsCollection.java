/*
 * Serializable container that pairs a list of participants with an accompanying message.
 */
package se.hj.jumobile.io.model.data;

import java.io.Serializable;
import java.util.ArrayList;

public class BookingParticipantsCollection implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public ArrayList<BookingParticipantData> participants;
	public MessageData message;
}
