/*
 * Schedule view for one institution and one day, with neighbouring days, selectable days, rooms,
 * user access and the user's bookings. Gson maps "bolag" and "userbooking" onto the renamed
 * fields. The helpers look up days by display text, rooms by name, and the access record for the
 * current institution. Each helper iterates a list that defaults to null.
 */
package se.hj.jumobile.io.model.data;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class BookingScheduleData implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public String allowUnlimitedClientUpdate = "";
	@SerializedName("bolag")
	public String institution = "";
	public String bolagDisplayText = "";
	public String followingAvailable = "";
	public String previousAvailable = "";
	public BookingDay day = null;
	public BookingDay previousDay = null;
	public BookingDay followingDay = null;
	public ArrayList<BookingDay> selectableDays = null;
	public Boolean inEnglish;
	public ArrayList<BookingData> rooms = null;
	public BookingUserAccessData userAccess = null;
	@SerializedName("userbooking")
	public ArrayList<BookingData> userBooking = null;
	public MessageData message = null;
	
	/**
	 * Finds the position of day in selectableDays by comparing display text. If nothing matches,
	 * it returns 0, so the first day is selected.
	 */
	public int getCurrentDayIndex() {
		for (int i = 0; i < selectableDays.size(); i++) {
			if (day.text.equals(selectableDays.get(i).text)) 
				return i;
		}
		
		return 0;
	}
	
	public ArrayList<String> getSelectableDaysText(Context context) {
		ArrayList<String> list = new ArrayList<String>();
		
		// Entries with null or empty text are skipped, so list positions can differ from positions
		// in selectableDays.
		for (BookingDay bd : selectableDays) {
			//to show only non-empty items
			if (bd.text == null  || bd.text.length() == 0){
				//skip
				continue;
			}
				
			list.add(bd.text);	// Need a separate list object for the adapter
		}
		return list;
	}
	
	/**
	 * Searches rooms, not userBooking. Returns the first entry whose room name matches exactly, or
	 * null if none does.
	 */
	public BookingData getUserBookingByRoom(String room) {
		for (BookingData bookingData : rooms) {
			if (bookingData.room.equals(room))
				return bookingData;
		}
		
		return null;
	}
	
	/**
	 * Turns a display text back into its date value. Returns "" when no day has that text.
	 */
	public String getDateFromDateText(String dateText) {
		for (BookingDay bookingDay : selectableDays) {
			if (bookingDay.text.equals(dateText)) 
				return bookingDay.date;
		}
		
		return "";
	}
	
	public BookingAccessInstitutionData getCurrentAccessInstitution() {
		
		for (BookingAccessInstitutionData item : userAccess.accessInstitution) {
			// Compares case-insensitively, so "abc" matches "ABC". Returns null when the user has
			// no access record for the current institution.
			if (item.bolag.equalsIgnoreCase(institution)) {
				return item;
			}
		}
		
		return null;
	}
	
}
