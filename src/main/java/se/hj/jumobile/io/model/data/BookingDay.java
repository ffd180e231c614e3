/*
 * A selectable day: a date value paired with its display text, both given to the constructor.
 */
package se.hj.jumobile.io.model.data;

import java.io.Serializable;

public class BookingDay implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public String date = "";
	public String text = "";
	
	public BookingDay(String date, String text) {
		this.date = date;
		this.text = text;
	}
}
