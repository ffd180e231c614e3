/*
 * Grade distribution for a code: participant count, timestamp and a list of per-grade entries that
 * is null until assigned.
 */
package se.hj.jumobile.io.model.data;

import java.io.Serializable;
import java.util.ArrayList;

public class GradeDistributionsData implements Serializable {
    private static final long serialVersionUID = 1L;
	public long numberOfParticipants = 0;
	public ArrayList<GradeDistributionData> distributions;
	public String distributionCode = "";
	public long timestamp = 0;
}
