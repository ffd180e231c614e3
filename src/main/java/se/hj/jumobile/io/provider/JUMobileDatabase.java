/*
 * Creates and versions the SQLite file that holds the six tables behind JUMobileProvider.
 * SQLiteOpenHelper calls onCreate when the file does not exist yet and onUpgrade when the stored
 * version is lower than DB_VERSION, so any schema change needs a higher DB_VERSION. Column names
 * come from JUMobileContract, so the provider's projections and selections refer to the same
 * names. An upgrade discards every stored row and rebuilds the schema.
 */
package se.hj.jumobile.io.provider;

import static se.hj.jumobile.util.LogUtils.LOGI;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import se.hj.jumobile.util.LogUtils;

/**
 * Helper for managing the {@link SQLiteDatabase} that stores app data
 */
public class JUMobileDatabase extends SQLiteOpenHelper {
    
    private static final String TAG = LogUtils.makeLogTag(JUMobileDatabase.class);
    
    /**
     * File name of the database in the app's private databases directory; a different name would
     * start a separate, empty database.
     */
    private static final String DB_NAME = "jumobile.db";
    
    /**
     * Raise this whenever a CREATE TABLE below changes; for example, a file stored at 1400 that is
     * opened after this becomes 1401 has all its tables dropped and recreated.
     */
    private static final int DB_VERSION = 1400;
    
    /**
     * SQL table names, which differ from the URI paths (schedule becomes schedule_entries); the
     * provider translates from one to the other.
     */
    interface Tables {
        String SCHEDULE = "schedule_entries";
        String REGISTRATION = "registration_entries";
        String GRADE_DISTRIBUTION = "grade_distribution_entries";
        String NOTIFICATION = "notification_entries";
        String BOOKING = "booking_entries";
        String NEWS = "news_entries";
    }
    
    /**
     * Nothing is opened here; the file is created or upgraded on the first getReadableDatabase or
     * getWritableDatabase call, and null selects the default cursor factory.
     */
    public JUMobileDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        LOGI(TAG, "Creating database \"" + DB_NAME + "\" version " + DB_VERSION);
        // Every table gets an AUTOINCREMENT _id, so ids are not reused after rows are deleted,
        // plus a NOT NULL timestamp; an insert that leaves out any NOT NULL column fails.
        String s = "CREATE TABLE " + Tables.SCHEDULE + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + JUMobileContract.ScheduleColumns.TIMESTAMP + " INTEGER NOT NULL,"
                + JUMobileContract.ScheduleColumns.MESSAGE     + " TEXT NOT NULL ,"
                + JUMobileContract.ScheduleColumns.DATE_FOR_LESSONS
                + " TEXT NOT NULL ,"
                + JUMobileContract.ScheduleColumns.LESSONS         + " TEXT NOT NULL ,"
                + JUMobileContract.ScheduleColumns.CURRENT_SEMESTER + " TEXT NOT NULL"
                + ")";

        db.execSQL(s);

        s = "CREATE TABLE " + Tables.REGISTRATION + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + JUMobileContract.RegistrationColumns.TIMESTAMP + " INTEGER NOT NULL,"
                + JUMobileContract.RegistrationColumns.MESSAGE     + " TEXT NOT NULL ,"
                + JUMobileContract.RegistrationColumns.COURSES         + " TEXT NOT NULL"
                + ")";

        db.execSQL(s);

        s = "CREATE TABLE " + Tables.GRADE_DISTRIBUTION + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + JUMobileContract.GradeDistributionColumns.TIMESTAMP + " INTEGER NOT NULL,"
                + JUMobileContract.GradeDistributionColumns.DISTRIBUTION_CODE
                + " TEXT NOT NULL ,"
                + JUMobileContract.GradeDistributionColumns.NO_OF_PARTICIPANTS
                + " INTEGER NOT NULL ,"
                + JUMobileContract.GradeDistributionColumns.DISTRIBUTIONS
                + " TEXT NOT NULL"
                + ")";

        db.execSQL(s);

        // The timestamp column name is taken from ScheduleColumns, which holds the same
        // "timestamp" string as NotificationColumns.TIMESTAMP.
        s = "CREATE TABLE " + Tables.NOTIFICATION + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + JUMobileContract.ScheduleColumns.TIMESTAMP + " INTEGER NOT NULL,"
                + JUMobileContract.NotificationColumns.NOTIFICATION_ID + " TEXT NOT NULL,"
                + JUMobileContract.NotificationColumns.NOTIFICATION_VALID_TO + " INTEGER NOT NULL ,"
                + JUMobileContract.NotificationColumns.NOTIFICATION_TYPE + " INTEGER NOT NULL ,"
                + JUMobileContract.NotificationColumns.NOTIFICATION_CODE + " INTEGER NOT NULL ,"
                + JUMobileContract.NotificationColumns.NOTIFICATION_CATEGORY + " TEXT NOT NULL,"
                + JUMobileContract.NotificationColumns.NOTIFICATION_SHORT + " TEXT NOT NULL,"
                + JUMobileContract.NotificationColumns.NOTIFICATION_LONG + " TEXT NOT NULL,"
                + JUMobileContract.NotificationColumns.NOTIFICATION_READ + " INTEGER NOT NULL,"
                + JUMobileContract.NotificationColumns.NOTIFICATION_DELETED + " INTEGER NOT NULL"
                + ")";
                
        db.execSQL(s);

        // Five news columns accept NULL, so a row can be stored with only timestamp, news_id, read
        // and deleted set.
        s = "CREATE TABLE " + Tables.NEWS + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + JUMobileContract.NewsColumns.TIMESTAMP + " INTEGER NOT NULL,"
                + JUMobileContract.NewsColumns.NEWS_ID + " INTEGER NOT NULL,"
                + JUMobileContract.NewsColumns.NEWS_CREATED + " INTEGER,"
                + JUMobileContract.NewsColumns.NEWS_IMAGE + " TEXT,"
                + JUMobileContract.NewsColumns.NEWS_TITLE + " TEXT,"
                + JUMobileContract.NewsColumns.NEWS_TEXT + " TEXT,"
                + JUMobileContract.NewsColumns.NEWS_LINK + " TEXT,"
                + JUMobileContract.NewsColumns.NEWS_READ + " INTEGER NOT NULL,"
                + JUMobileContract.NewsColumns.DELETED + " INTEGER NOT NULL"
                + ")";

        db.execSQL(s);

        s = "CREATE TABLE " + Tables.BOOKING + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
                + JUMobileContract.BookingColumns.TIMESTAMP + " INTEGER NOT NULL,"
                + JUMobileContract.BookingColumns.MESSAGE     + " TEXT NOT NULL ,"
                + JUMobileContract.BookingColumns.DATA         + " TEXT NOT NULL"
                + ")";

        db.execSQL(s);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion != newVersion) {
            LOGI(TAG, "Upgrading database. Existing contents will be lost. ["
                    + oldVersion + "]->[" + newVersion + "]");

            // Each table is dropped before onCreate so that CREATE TABLE does not fail on an
            // existing name; IF EXISTS keeps this working when a table is absent from the old
            // file.
            db.execSQL("DROP TABLE IF EXISTS " + Tables.SCHEDULE);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.REGISTRATION);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.GRADE_DISTRIBUTION);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.NOTIFICATION);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.BOOKING);
            db.execSQL("DROP TABLE IF EXISTS " + Tables.NEWS);
            // Recreates all six tables empty, so any cached data has to be fetched again after an
            // upgrade.
            onCreate(db);
        }
    }
}
