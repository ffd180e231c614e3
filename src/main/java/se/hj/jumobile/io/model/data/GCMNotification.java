/*
 * Plain notification record with id, validity, type, category and short and long text.
 */
package se.hj.jumobile.io.model.data;

public class GCMNotification {
	public String id = "";
	public String validTo = "";
	public int type = 0;
	public String category = "";
	public String msgShort = "";
	public String msgLong = "";
}
