/*
 * Serializable record of an exam sitting's date, time, registration and opening state, room, text,
 * URL and ID, all kept as strings that default to empty.
 */
package se.hj.jumobile.io.model.data;

import java.io.Serializable;

public class ExaminationTimeData implements Serializable {
    private static final long serialVersionUID = 1L;
    public String examDateName = "";
    public String examTimeName = "";
    public String examRegistered = "";
    public String examOpen = "";
    public String examOpenDate = "";
    public String examCloseDate = "";
    public String examRoom = "";
    public String examText = "";
    public String examLpwUrl = "";
    public String examTimeID = "";
}
