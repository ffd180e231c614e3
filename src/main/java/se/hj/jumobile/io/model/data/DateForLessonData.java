/*
 * Groups the lessons of one date with a display string and a count. ScheduleCollection keeps a
 * list of these and flattens them for display.
 */
package se.hj.jumobile.io.model.data;

import java.io.Serializable;
import java.util.ArrayList;

public class DateForLessonData implements Serializable {
    private static final long serialVersionUID = 1L;
    private String date = "";
    private String toDisplay = "";
    private int count = 0;
    /**
     * Both constructors create this list, so it is never null, and getLessons hands out this same
     * list, so callers can change it.
     */
    private final ArrayList<LessonData> lessons;

    /* Constructors */
    public DateForLessonData() {
        lessons = new ArrayList<>();
    }

    public DateForLessonData(final String date, final String toDisplay, final int count) {
        lessons = new ArrayList<>();

        this.date = date;
        this.toDisplay = toDisplay;
        this.count = count;
    }
    /* Constructors ended */

    public void addLesson(final LessonData lesson) {
        // count is a separately stored value, and adding a lesson does not change it.
        lessons.add(lesson);
    }

    public int getCount() {
        return count;
    }

    public String getDate() {
        return date;
    }

    public ArrayList<LessonData> getLessons() {
        return lessons;
    }

    public String getToDisplay() {
        return toDisplay;
    }

    public void setCount(final int count) {
        this.count = count;
    }

    public void setDate(final String date) {
        this.date = date;
    }

    public void setToDisplay(final String toDisplay) {
        this.toDisplay = toDisplay;
    }
}
