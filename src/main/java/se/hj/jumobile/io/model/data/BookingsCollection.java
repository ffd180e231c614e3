/*
 * Serializable container of bookings with a timestamp and an accompanying message.
 */
package se.hj.jumobile.io.model.data;

import java.io.Serializable;
import java.util.ArrayList;

public class BookingsCollection implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public long timestamp;
	public ArrayList<BookingData> bookings;
	public MessageData message;
}
