/*
 * Registered courses with a timestamp and a message, where the course list is null until assigned.
 */
package se.hj.jumobile.io.model.data;

import java.io.Serializable;
import java.util.ArrayList;

public class RegistrationsCollection implements Serializable {
    private static final long serialVersionUID = 1L;
    public long timestamp;
    public MessageData message;
    public ArrayList<RegisteredCourseData> courses;
}
