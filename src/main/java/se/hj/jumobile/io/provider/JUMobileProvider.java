/*
 * Serves the app's six data sets to ContentResolver callers from the SQLite database in
 * JUMobileDatabase. A static UriMatcher turns each URI into a code, and the code selects the
 * table. query and delete go through a SelectionBuilder, while insert and update call
 * SQLiteDatabase directly. Every write notifies observers of the request URI, and query registers
 * its cursor on that URI so that loaders reload after changes. applyBatch runs a list of
 * operations against this provider, giving each its own transaction.
 */
package se.hj.jumobile.io.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

import se.hj.jumobile.io.provider.JUMobileContract.ContractBooking;
import se.hj.jumobile.io.provider.JUMobileContract.ContractGradeDistribution;
import se.hj.jumobile.io.provider.JUMobileContract.ContractNews;
import se.hj.jumobile.io.provider.JUMobileContract.ContractNotification;
import se.hj.jumobile.io.provider.JUMobileContract.ContractRegistration;
import se.hj.jumobile.io.provider.JUMobileContract.ContractSchedule;
import se.hj.jumobile.io.provider.JUMobileDatabase.Tables;
import se.hj.jumobile.util.SelectionBuilder;

public class JUMobileProvider extends ContentProvider {

    /**
     * Created in onCreate and shared by every call; the file itself opens on the first query or
     * write.
     */
    private JUMobileDatabase mDatabase;
    
    /**
     * Codes returned by sUriMatcher; each table has a code for the whole table and a code one
     * higher for URIs that add an id segment.
     */
    public final static int SCHEDULE = 100;
    public final static int SCHEDULE_ID = 101;

    public final static int REGISTRATIONS = 200;
    public final static int REGISTRATIONS_ID = 201;

    public final static int GRADE_DISTRIBUTIONS = 300;
    public final static int GRADE_DISTRIBUTIONS_ID = 301;

    public final static int NOTIFICATIONS = 400;
    public final static int NOTIFICATIONS_ID = 401;

    public final static int BOOKINGS = 500;
    public final static int BOOKINGS_ID = 501;

    public final static int NEWS = 600;
    public final static int NEWS_ID = 601;

    /**
     * Built once when the class loads and used by all match calls.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();
    
    private static UriMatcher buildUriMatcher(){
        // NO_MATCH as the root code makes an unregistered URI match -1, which falls to the default
        // branches and throws.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = JUMobileContract.CONTENT_AUTHORITY;
        
        // SCHEDULE
        matcher.addURI(authority, JUMobileContract.PATH_SCHEDULE, SCHEDULE);
        matcher.addURI(authority, JUMobileContract.PATH_SCHEDULE + "/*", SCHEDULE_ID);

        // REGISTRATION
        matcher.addURI(authority, JUMobileContract.PATH_REGISTRATION, REGISTRATIONS);
        matcher.addURI(authority, JUMobileContract.PATH_REGISTRATION + "/*", REGISTRATIONS_ID);

        // GRADE DISTRIBUTION
        matcher.addURI(authority, JUMobileContract.PATH_GRADE_DISTRIBUTION, GRADE_DISTRIBUTIONS);
        matcher.addURI(authority, JUMobileContract.PATH_GRADE_DISTRIBUTION + "/*", GRADE_DISTRIBUTIONS_ID);

        // NOTIFICATION
        matcher.addURI(authority, JUMobileContract.PATH_NOTIFICATION, NOTIFICATIONS);
        matcher.addURI(authority, JUMobileContract.PATH_NOTIFICATION + "/*", NOTIFICATIONS_ID);

        //BOOKING
        matcher.addURI(authority, JUMobileContract.PATH_BOOKING, BOOKINGS);
        matcher.addURI(authority, JUMobileContract.PATH_BOOKING + "/*", BOOKINGS_ID);

        //NEWS
        matcher.addURI(authority, JUMobileContract.PATH_NEWS, NEWS);
        matcher.addURI(authority, JUMobileContract.PATH_NEWS + "/*", NEWS_ID);

        return matcher;
    }
    
    @Override
    public boolean onCreate() {
        final Context context = getContext();
        mDatabase = new JUMobileDatabase(context);
        // Returns true without opening the file, because the helper defers creation and upgrades
        // to the first database access.
        return true;
    }
    
    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(uri);
        switch(match){
        case SCHEDULE:
            return ContractSchedule.CONTENT_TYPE;
        case SCHEDULE_ID:
            return ContractSchedule.CONTENT_ITEM_TYPE;
        case REGISTRATIONS:
            return ContractRegistration.CONTENT_TYPE;
        case REGISTRATIONS_ID:
            return ContractRegistration.CONTENT_ITEM_TYPE;
        case GRADE_DISTRIBUTIONS:
            return ContractGradeDistribution.CONTENT_TYPE;
        case GRADE_DISTRIBUTIONS_ID:
            return ContractGradeDistribution.CONTENT_ITEM_TYPE;
        case NOTIFICATIONS:
            return ContractNotification.CONTENT_TYPE;
        case NOTIFICATIONS_ID:
            return ContractNotification.CONTENT_ITEM_TYPE;
        case BOOKINGS:
            return ContractBooking.CONTENT_TYPE;
        case BOOKINGS_ID:
            return ContractBooking.CONTENT_ITEM_TYPE;
        case NEWS:
            return ContractNews.CONTENT_TYPE;
        case NEWS_ID:
            return ContractNews.CONTENT_ITEM_TYPE;
        default:
            throw new UnsupportedOperationException("Unknown uri: "+uri);
        }
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        final SQLiteDatabase db = mDatabase.getReadableDatabase();
        final int match = sUriMatcher.match(uri);
        // Only the six table codes have a branch in buildExpandedSelection, so a single-row URI
        // such as news/7 makes it throw IllegalArgumentException.
        final SelectionBuilder builder = buildExpandedSelection(uri, match);
        // The caller's selection, arguments, projection and sortOrder are passed through
        // unchanged.
        Cursor c = builder.where(selection, selectionArgs).query(db, projection, sortOrder);
        // Ties the cursor to the request URI so that notifyChange calls on that URI from insert,
        // update and delete reach it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mDatabase.getWritableDatabase();
        // Accepts only the six table URIs; any other URI throws UnsupportedOperationException
        // before anything is deleted.
        final SelectionBuilder builder = buildSimpleSelection(uri);
        int retVal = builder.where(selection, selectionArgs).delete(db);
        // The notification goes out even when no row matched, so observers reload regardless of
        // the returned count.
        getContext().getContentResolver().notifyChange(uri, null);
        return retVal;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = mDatabase.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        // Only table URIs are accepted; single-row URIs reach the default branch and throw.
        switch (match) {
        case SCHEDULE: {
            // insertOrThrow raises SQLException instead of returning -1, for example when a NOT
            // NULL column is missing, so notifyChange runs only after a row has been written.
            db.insertOrThrow(Tables.SCHEDULE, null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            // The returned URI uses the _ID the caller put in values, not the row id that
            // insertOrThrow returns.
            return ContractSchedule.buildScheduleUri(values.getAsString(JUMobileContract.ContractSchedule._ID));
        }
        case REGISTRATIONS: {
            db.insertOrThrow(Tables.REGISTRATION, null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return ContractRegistration.buildRegistrationUri(values.getAsString(JUMobileContract.ContractRegistration._ID));
        }
        case GRADE_DISTRIBUTIONS: {
            db.insertOrThrow(Tables.GRADE_DISTRIBUTION, null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return ContractGradeDistribution.buildGradeDistributionUri(values.getAsString(JUMobileContract.ContractGradeDistribution._ID));
        }
        case NOTIFICATIONS: {
            db.insertOrThrow(Tables.NOTIFICATION, null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return ContractNotification.buildNotificationUri(values.getAsString(JUMobileContract.ContractNotification._ID));
        }
        case BOOKINGS: {
            db.insertOrThrow(Tables.BOOKING, null, values);
            getContext().getContentResolver().notifyChange(uri, null);

            return ContractBooking.buildBookingUri(values.getAsString(JUMobileContract.ContractBooking._ID));
        }
        case NEWS: {
            db.insertOrThrow(Tables.NEWS, null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return ContractNews.buildNewsUri(values.getAsString(JUMobileContract.ContractNews._ID));
        }
        default:
            throw new UnsupportedOperationException("Unknown uri: "+uri);
        }
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mDatabase.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        switch (match) {
        case SCHEDULE: {
            // Applies the caller's selection directly, without SelectionBuilder; CONFLICT_ROLLBACK
            // makes SQLite roll back the current transaction if the update breaks a constraint.
            final int count = db.updateWithOnConflict(Tables.SCHEDULE, values, selection, selectionArgs, SQLiteDatabase.CONFLICT_ROLLBACK);
            // Notifies even when count is 0, as the other branches do.
            getContext().getContentResolver().notifyChange(uri, null);
            
            return count;
        }
        case REGISTRATIONS: {
            final int count = db.updateWithOnConflict(Tables.REGISTRATION, values, selection, selectionArgs, SQLiteDatabase.CONFLICT_ROLLBACK);
            getContext().getContentResolver().notifyChange(uri, null);
            
            return count;

        }
        case GRADE_DISTRIBUTIONS: {
            final int count = db.updateWithOnConflict(Tables.GRADE_DISTRIBUTION, values, selection, selectionArgs, SQLiteDatabase.CONFLICT_ROLLBACK);
            getContext().getContentResolver().notifyChange(uri, null);

            return count;
        }
        case NOTIFICATIONS: {
            final int count = db.updateWithOnConflict(Tables.NOTIFICATION, values, selection, selectionArgs, SQLiteDatabase.CONFLICT_ROLLBACK);
            getContext().getContentResolver().notifyChange(uri, null);

            return count;
        }
        case BOOKINGS: {
            final int count = db.updateWithOnConflict(Tables.BOOKING, values, selection, selectionArgs, SQLiteDatabase.CONFLICT_ROLLBACK);
            getContext().getContentResolver().notifyChange(uri, null);

            return count;
        }
        case NEWS: {
            final int count = db.updateWithOnConflict(Tables.NEWS, values, selection, selectionArgs, SQLiteDatabase.CONFLICT_ROLLBACK);
            getContext().getContentResolver().notifyChange(uri, null);

            return count;
        }
        default:
            throw new UnsupportedOperationException("Unknown uri: "+uri);
        }
    }
    
    /**
     * Uses the code already matched in query and maps each table code to its table name; it throws
     * IllegalArgumentException, whereas buildSimpleSelection throws UnsupportedOperationException.
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, int match){
        final SelectionBuilder builder = new SelectionBuilder();
        switch (match) {
        case SCHEDULE: {
            return builder.table(Tables.SCHEDULE);
        }
        case REGISTRATIONS: {
            return builder.table(Tables.REGISTRATION);
        }
        case GRADE_DISTRIBUTIONS: {
            return builder.table(Tables.GRADE_DISTRIBUTION);
        }
        case NOTIFICATIONS: {
            return builder.table(Tables.NOTIFICATION);
        }
        case BOOKINGS: {
            return builder.table(Tables.BOOKING);
        }
        case NEWS: {
        	return builder.table(Tables.NEWS);
        }
        default:
        	throw new IllegalArgumentException("Unknown URI: "+uri+" match="+match);
        }
    }
    
    /**
     * Matches the URI itself, for delete, and maps the same six table codes.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri){
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        switch(match){
        case SCHEDULE: {
            return builder.table(Tables.SCHEDULE);
        }
        case REGISTRATIONS: {
            return builder.table(Tables.REGISTRATION);
        }
        case GRADE_DISTRIBUTIONS: {
            return builder.table(Tables.GRADE_DISTRIBUTION);
        }
        case NOTIFICATIONS: {
            return builder.table(Tables.NOTIFICATION);
        }
        case BOOKINGS: {
            return builder.table(Tables.BOOKING);
        }
        case NEWS: {
            return builder.table(Tables.NEWS);
        }
        default:
            throw new UnsupportedOperationException("Unknown uri: "+uri);
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {

        // A null list is rejected up front rather than failing later on operations.size().
        if(operations == null){
            throw new OperationApplicationException("Operations had a null value while trying" +
                    " to apply them in batch.");
        }

        final SQLiteDatabase db = mDatabase.getWritableDatabase();
        int numOperations = operations.size();
        final ContentProviderResult[] results = new ContentProviderResult[numOperations];
        // Each operation gets its own transaction, so if operation i throws, only that one is
        // rolled back, earlier ones stay committed and the loop stops; for example, with three
        // operations and a failure in the second, the first is kept and the third never runs.
        for (int i = 0; i < numOperations; i++) {
            db.beginTransaction();
            try {
                // Passing the shared results array with index i lets an operation resolve
                // back-references to results of earlier operations in the same batch.
                results[i] = operations.get(i).apply(this, results, i);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // An empty list yields a zero-length array without touching the database.
        return results;
    }
}
