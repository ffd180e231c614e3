/*
 * Schedule made of per-date groups, each holding its lessons, plus a timestamp, current semester
 * and message. Callers add groups in order, look up a lesson by date and id, or take a flat list
 * that interleaves each date with its lessons.
 */
package se.hj.jumobile.io.model.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

public class ScheduleCollection implements Serializable {
    private static final long serialVersionUID = 1L;
    private long timestamp = 0;
    private String currentSemester;
    private MessageData message;
    private final ArrayList<DateForLessonData> dateForLessons;

    /* Constructors */
    public ScheduleCollection() {
        dateForLessons = new ArrayList<>();
    }
    /* Constructors ended */

    public void addDateForLesson(final DateForLessonData dateForLesson) {
        dateForLessons.add(dateForLesson);
    }

    public String getCurrentSemester() {
        return currentSemester;
    }

    /**
     * position must be 0 to getDateForLessonCount() - 1, or ArrayList throws
     * IndexOutOfBoundsException.
     */
    public DateForLessonData getDateForLesson(final int position) {
        return dateForLessons.get(position);
    }

    public int getDateForLessonCount() {
        return dateForLessons != null ? dateForLessons.size() : 0;
    }

    public LessonData getLesson(final String lessonDate, final UUID lessonId) {
        // Only days whose date equals lessonDate exactly are searched for the id, and null comes
        // back when nothing matches.
        for (final DateForLessonData lessonsPerDay : dateForLessons) {
            if (!lessonsPerDay.getDate().equals(lessonDate)) {
                continue;
            }

            for (final LessonData singleLesson : lessonsPerDay.getLessons()) {
                if (singleLesson.id.equals(lessonId)) {
                    return singleLesson;
                }
            }
        }

        return null;
    }

    public MessageData getMessage() {
        return message;
    }

    public ArrayList<Object> getSchedule() {
        final ArrayList<Object> schedule = new ArrayList<>();

        // Each date group is followed by its own lessons, so two days with 2 and 1 lessons give
        // [day1, l1, l2, day2, l3], and callers tell entries apart by type.
        for (final DateForLessonData dateForLesson : dateForLessons) {
            schedule.add(dateForLesson);

            for (final LessonData lesson : dateForLesson.getLessons()) {
                schedule.add(lesson);
            }
        }

        return schedule;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setCurrentSemester(final String currentSemester) {
        this.currentSemester = currentSemester;
    }

    /**
     * Status and title of the new message stay empty.
     */
    public void setMessage(final String text, final String type) {
        this.message = new MessageData(text, type);
    }

    public void setMessage(final MessageData message) {
        this.message = message;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }
}
