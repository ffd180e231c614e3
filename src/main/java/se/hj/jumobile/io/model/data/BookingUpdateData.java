/*
 * Carries one booking change, and mode selects add, update or delete. Gson writes institution
 * under "bolag" and bookingId under "bokningId". The other fields keep their own names.
 */
package se.hj.jumobile.io.model.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Booking update data from client to server
 * 
 */
public class BookingUpdateData implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public enum EditMode { ADD, UPDATE, DELETE };
	
	@SerializedName("bolag")
	public String institution = "";
	public String room = "";
	public String date = "";
	public String participator = "";
	public int period = 0;
	public String signature = "";
	@SerializedName("bokningId")
	public String bookingId = "";
	public String confirm = "";
	public EditMode mode;
}
