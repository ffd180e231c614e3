/*
 * Serializable record of one institution's booking allowance, with the quota flags held as
 * strings.
 */
package se.hj.jumobile.io.model.data;

import java.io.Serializable;

public class BookingAccessInstitutionData implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public String bolag = "";
	public String haveBookingsLeft = "";
	public String haveBookingsLeftForCurrDateInView = "";
}
