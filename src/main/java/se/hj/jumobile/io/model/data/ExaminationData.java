/*
 * Serializable record of one examination with string fields that default to empty and an exam time
 * that stays null until assigned.
 */
package se.hj.jumobile.io.model.data;

import java.io.Serializable;

public class ExaminationData implements Serializable {
    private static final long serialVersionUID = 1L;
    public String credits = "";
    public String date = "";
    public String grade = "";
    public String gradeDistributionCode = "";
    public String gradeTimeStamp = "";
    public String name = "";
    public ExaminationTimeData examTime = null;
}
