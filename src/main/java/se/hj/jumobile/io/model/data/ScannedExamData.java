/*
 * Id, date and name of a scanned exam, each empty by default.
 */
package se.hj.jumobile.io.model.data;

import java.io.Serializable;

public class ScannedExamData implements Serializable {
    private static final long serialVersionUID = 1L;
	public String scannedExamId = "";
	public String date = "";
	public String name = "";
}
