package se.hj.jumobile.io.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines the app's content provider contracts concerning URIs and columns
 */
public class JUMobileContract {

    /**
     * Has no members; each Contract class implements it next to its own columns interface and
     * BaseColumns, so it adds no columns.
     */
    interface JUMobileColumns {
    }

    /**
     * Android routes content URIs to the provider declared under this authority, and
     * JUMobileProvider passes it to its UriMatcher; changing it changes every CONTENT_URI below.
     */
    public static final String CONTENT_AUTHORITY = "se.hj.jumobile.data";

    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static final String PATH_SCHEDULE = "schedule";
    public static final String PATH_REGISTRATION = "registration";
    public static final String PATH_GRADE_DISTRIBUTION = "grade";
    public static final String PATH_NOTIFICATION = "notification";
    public static final String PATH_BOOKING = "booking";
    public static final String PATH_NEWS = "news";

    /**
     * Private, so the contract is never instantiated and is used only through its static members.
     */
    private JUMobileContract() {

    }
    /**
     * Column names for booking_entries; the Type notes match the CREATE TABLE in JUMobileDatabase,
     * so an insert must supply all three values.
     */
    public interface BookingColumns {
        /** Type: TEXT NOT NULL */
        public static final String MESSAGE = "message";
        /** Type: TEXT NOT NULL */
        public static final String DATA = "data";
        /** Type: INT NOT NULL */
        public static final String TIMESTAMP = "timestamp";
    }

    /**
     * Unlike the columns of the other tables, NEWS_CREATED, NEWS_IMAGE, NEWS_TITLE, NEWS_TEXT and
     * NEWS_LINK have no NOT NULL constraint in the schema.
     */
    public interface NewsColumns {
        /** Type: INT NOT NULL */
        public static final String NEWS_ID = "news_id";
        /** Type: INT  */
        public static final String NEWS_CREATED = "news_created";
        /** Type: TEXT  */
        public static final String NEWS_IMAGE = "news_image";
        /** Type: TEXT  */
        public static final String NEWS_TITLE = "news_title";
        /** Type: TEXT  */
        public static final String NEWS_TEXT = "news_text";
        /** Type: TEXT  */
        public static final String NEWS_LINK = "news_link_url";
        /** Type: INT NOT NULL */
        public static final String NEWS_READ = "read";
        /** Type: INT NOT NULL */
        public static final String DELETED = "deleted";
        /** Type: INT NOT NULL */
        public static final String TIMESTAMP = "timestamp";
    }

    /**
     * These columns carry no Type notes; in JUMobileDatabase, NOTIFICATION_ID, CATEGORY, SHORT and
     * LONG are TEXT NOT NULL, and VALID_TO, TYPE, CODE, READ and DELETED are INTEGER NOT NULL.
     */
    public interface NotificationColumns {
        public static final String NOTIFICATION_ID = "notification_id";
        public static final String NOTIFICATION_LONG = "notification_long";
        public static final String NOTIFICATION_SHORT = "notification_short";
        public static final String NOTIFICATION_TYPE = "notification_type";
        public static final String NOTIFICATION_CATEGORY = "notification_category";
        public static final String NOTIFICATION_CODE = "notification_code";
        /**
         * The stored column name is valid_to, without the notification_ prefix that the other
         * names share.
         */
        public static final String NOTIFICATION_VALID_TO = "valid_to";
        public static final String NOTIFICATION_READ = "notification_read";
        public static final String NOTIFICATION_DELETED = "notification_deleted";
        /** Type: INT NOT NULL */
        public static final String TIMESTAMP = "timestamp";
    }

    /**
     * In the schema, DISTRIBUTION_CODE and DISTRIBUTIONS are TEXT NOT NULL and NO_OF_PARTICIPANTS
     * is INTEGER NOT NULL, stored under the camel-case name numberOfParticipants.
     */
    public interface GradeDistributionColumns {
        public static final String DISTRIBUTION_CODE = "grade_distribution_code";
        public static final String NO_OF_PARTICIPANTS = "numberOfParticipants";
        public static final String DISTRIBUTIONS = "distributions";
        /** Type: INT NOT NULL */
        public static final String TIMESTAMP = "timestamp";
    }

    /**
     * Column names for registration_entries; all three are NOT NULL, so an insert must supply each
     * one.
     */
    public interface RegistrationColumns {
        /** Type: TEXT NOT NULL */
        public static final String COURSES = "courses";
        /** Type: TEXT NOT NULL */
        public static final String MESSAGE = "message";
        /** Type: INT NOT NULL */
        public static final String TIMESTAMP = "timestamp";
    }
    
    /**
     * DATE_FOR_LESSONS and CURRENT_SEMESTER have no Type note but are TEXT NOT NULL in the schema.
     */
    public interface ScheduleColumns {
        /** Type: TEXT NOT NULL */
        public static final String LESSONS = "lessons";
        public static final String DATE_FOR_LESSONS = "date_for_lessons";
        public static final String CURRENT_SEMESTER = "current_semester";
        /** Type: INT NOT NULL */
        public static final String TIMESTAMP = "timestamp";
        /** Type: TEXT NOT NULL*/
        public static final String MESSAGE = "message";
    }

    /**
     * Through BaseColumns it also exposes _ID, which DEFAULT_SORT and the provider's insert read.
     */
    public static class ContractSchedule implements JUMobileColumns, ScheduleColumns,
            BaseColumns {

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_SCHEDULE).build();

        /**
         * getType returns this item type for schedule/<id> URIs and the dir type below for the
         * whole table.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd-ju-schedule";
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd-ju-schedule";

        /**
         * A per-contract constant separate from the UriMatcher codes 100 to 601 in
         * JUMobileProvider; the other contracts use 2000 through 6000.
         */
        public static final int SCHEDULE_GET  = 1000;

        /**
         * Evaluates to "_id ASC"; because ids come from AUTOINCREMENT, this lists rows in the
         * order they were inserted.
         */
        public static final String DEFAULT_SORT = _ID + " ASC";

        public static Uri buildScheduleUri(String scheduleId) {
            return CONTENT_URI.buildUpon().appendPath(scheduleId).build();
        }

        /**
         * Reads the second path segment, so .../schedule/42 yields "42"; a URI with no id segment
         * makes get(1) throw IndexOutOfBoundsException.
         */
        public static String getScheduleId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * Follows the same layout as ContractSchedule, for the registration path and
     * registration_entries.
     */
    public static class ContractRegistration implements JUMobileColumns, RegistrationColumns,
            BaseColumns {

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_REGISTRATION).build();

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd-ju-registration";
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd-ju-registration";

        public static final int REGISTRATION_GET = 2000;

        public static final String DEFAULT_SORT = _ID + " ASC";

        public static Uri buildRegistrationUri(String registrationId) {
            return CONTENT_URI.buildUpon().appendPath(registrationId).build();
        }

        public static String getRegistrationId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * Follows the same layout, for the grade path and grade_distribution_entries.
     */
    public static class ContractGradeDistribution implements JUMobileColumns,
            GradeDistributionColumns, BaseColumns {

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_GRADE_DISTRIBUTION).build();

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd-ju-grade-distribution";
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd-ju-grade-distribution";

        public static final int GRADE_GET = 3000;

        public static final String DEFAULT_SORT = _ID + " ASC";

        public static Uri buildGradeDistributionUri(String gradeDistributionId) {
            return CONTENT_URI.buildUpon().appendPath(gradeDistributionId).build();
        }

        public static String getGradeDistributionId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * Follows the same layout, for the notification path and notification_entries.
     */
    public static class ContractNotification implements JUMobileColumns,
            NotificationColumns, BaseColumns {

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_NOTIFICATION).build();

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd-ju-notification";
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd-ju-notification";

        public static final int NOTIFICATION_GET = 4000;

        public static final String DEFAULT_SORT = _ID + " ASC";

        public static Uri buildNotificationUri(String notificationId) {
            return CONTENT_URI.buildUpon().appendPath(notificationId).build();
        }

        public static String getNotificationId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * Follows the same layout, for the booking path and booking_entries.
     */
    public static class ContractBooking implements JUMobileColumns,
            BookingColumns, BaseColumns {

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_BOOKING).build();

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd-ju-booking";
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd-ju-booking";

        public static final int BOOKINGS_GET = 5000;
        
        public static final String DEFAULT_SORT = _ID + " ASC";

        public static Uri buildBookingUri(String bookingId) {
            return CONTENT_URI.buildUpon().appendPath(bookingId).build();
        }

        public static String getBookingId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * Follows the same layout, for the news path and news_entries.
     */
    public static class ContractNews implements JUMobileColumns,
            NewsColumns, BaseColumns {

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_NEWS).build();

        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd-ju-news";
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd-ju-news";

        public static final int NEWS_GET = 6000;

        public static final String DEFAULT_SORT = _ID + " ASC";

        public static Uri buildNewsUri(String newsId) {
            return CONTENT_URI.buildUpon().appendPath(newsId).build();
        }

        public static String getNewsId(Uri uri) {
            // As in the other contracts, .../news/7 yields "7".
            return uri.getPathSegments().get(1);
        }
    }
}
