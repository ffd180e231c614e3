/*
 * One room on one day: institution (JSON key "bolag"), day, room name, chair count and its
 * bookable periods, which stay null until set.
 */
package se.hj.jumobile.io.model.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class BookingData implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	@SerializedName("bolag")
	public String institution = "";
	public BookingDay day = null;
	public String room	= "";
	public int chairs = 0;
	public ArrayList<BookablePeriodData> bookablePeriods = null;
}
