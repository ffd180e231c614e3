/*
 * Contact details for a staff member: name, photo, signature, mail, phone numbers, room and web,
 * each empty by default.
 */
package se.hj.jumobile.io.model.data;

import java.io.Serializable;

public class StaffDescriptionData implements Serializable {
    private static final long serialVersionUID = 1L;
	public String name = "";
	public String photo = "";

	public String signature = "";
	public String mail = ""; // Mail address
	public String phone = "";
	public String mobile = "";
	public String room = "";
	public String web = "";
}
