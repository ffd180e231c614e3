/*
 * Holds schedule settings and course settings in memory in one shared instance, created on the
 * first getInstance call, so every caller sees the same objects until they are replaced. Both
 * start as null, and each setter stores the reference it is given and always returns true.
 */
package se.hj.jumobile.io.model.handler;

import se.hj.jumobile.io.model.data.CourseSettings;
import se.hj.jumobile.io.model.data.ScheduleSettingsData;

public class ScheduleSettingsDataStore {
    
    private static ScheduleSettingsDataStore instance;

    private ScheduleSettingsData scheduleSettings = null;
    
    private CourseSettings courseSettings = null;
    
    protected ScheduleSettingsDataStore() {
    }
    
    public static ScheduleSettingsDataStore getInstance() {
        if(instance == null) {
            instance = new ScheduleSettingsDataStore();
        }
        return instance;
    }
    
    public ScheduleSettingsData getScheduleSettings() {
        return scheduleSettings;
    }
    
    public boolean setScheduleSettings(ScheduleSettingsData scheduleSettings) {
        this.scheduleSettings = scheduleSettings;
        return true;
    }
    
    public CourseSettings getCourseSettings() {
        return courseSettings;
    }
    
    public boolean setCourseSettings(CourseSettings courseSettings) {
        this.courseSettings = courseSettings;
        return true;
    }
}
