/*
 * One grade with its count and percentage, both zero by default.
 */
package se.hj.jumobile.io.model.data;

import java.io.Serializable;

public class GradeDistributionData implements Serializable {
    private static final long serialVersionUID = 1L;
	public String grade = "";
	public int number = 0;
	public int percent = 0;
}
