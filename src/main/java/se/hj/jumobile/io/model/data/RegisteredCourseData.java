/*
 * Serializable record of one registered course: string details that default to empty, plus lists
 * of examinations and scanned exams.
 */
package se.hj.jumobile.io.model.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Represents a single registered course.
 */
public class RegisteredCourseData implements Serializable {
    private static final long serialVersionUID = 1L;
	public String code = "";
	public String credits = "";
	public String grade = "";
	public String date = "";
	public String gradeDistributionCode = "";
	public String gradeTimestamp = "";
	public String name = "";
	public String program = "";
	public String semester = "";
	public String startSemester = "";
	public String gradeDate = "";

	/**
	 * Neither list has an initializer, so both stay null until assigned.
	 */
	public ArrayList<ExaminationData> examinations;
	public ArrayList<ScannedExamData> scannedExam;
}
