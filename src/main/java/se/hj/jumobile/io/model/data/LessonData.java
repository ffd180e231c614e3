/*
 * Serializable record of one scheduled lesson, with string fields that default to empty and a UUID
 * id.
 */
package se.hj.jumobile.io.model.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.UUID;

public class LessonData implements Serializable {
    private static final long serialVersionUID = 1L;
    public String time = "";
    public String date = "";
    public String code = "";
    public String name = "";
    public String moment = "";
    public String room = "";
    public String group = "";
    public String program = "";
    public String teacher = "";
    /**
     * Gson reads and writes institution under the JSON key "bolag".
     */
    @SerializedName("bolag")
    public String institution = "";
    public String changed = "";
    public String deleted = "";
    public String toDisplay = "";
    /**
     * Has no initializer, so it is null until assigned, and ScheduleCollection.getLesson matches
     * lessons on it.
     */
    public UUID id;
}
