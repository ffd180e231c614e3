/*
 * Clears stored user data by deleting every row of the six provider tables through the
 * ContentResolver, so JUMobileProvider runs each delete and notifies observers of each table URI.
 * The class is used only through its static method.
 */
package se.hj.jumobile.io.provider;

import static se.hj.jumobile.util.LogUtils.LOGE;

import android.content.ContentResolver;
import android.content.Context;
import android.database.SQLException;

import se.hj.jumobile.io.provider.JUMobileContract.ContractBooking;
import se.hj.jumobile.io.provider.JUMobileContract.ContractGradeDistribution;
import se.hj.jumobile.io.provider.JUMobileContract.ContractNews;
import se.hj.jumobile.io.provider.JUMobileContract.ContractNotification;
import se.hj.jumobile.io.provider.JUMobileContract.ContractRegistration;
import se.hj.jumobile.io.provider.JUMobileContract.ContractSchedule;
import se.hj.jumobile.util.LogUtils;

/**
 * Utility class for performing database operations
 */
public class JUMobileDatabaseHelper {

    private static final String TAG = LogUtils.makeLogTag(JUMobileDatabaseHelper.class);

    /**
     * Throws, so the class cannot be instantiated, not even by a subclass calling super.
     */
    protected JUMobileDatabaseHelper() {
        throw new UnsupportedOperationException();
    }

    /**
     * Delete all user specific data from database  
     */
    public static void deleteUserData(Context context) {
        // Each table is deleted in its own try block, so an SQLException on one is logged and the
        // remaining tables are still cleared; other exceptions are not caught and end the
        // sequence.
        ContentResolver resolver = context.getContentResolver();

        try {
            // A null selection and null arguments place no condition on the delete, so the call
            // targets every row of the table.
            resolver.delete(ContractSchedule.CONTENT_URI,
                    null, null);
        } catch (SQLException e) {
            LOGE(TAG, "SQL delete error.", e);
        }

        try {
            resolver.delete(ContractRegistration.CONTENT_URI,
                    null, null);
        } catch (SQLException e) {
            LOGE(TAG, "SQL delete error.", e);
        }

        try {
            resolver.delete(ContractGradeDistribution.CONTENT_URI,
                    null, null);
        } catch (SQLException e) {
            LOGE(TAG, "SQL delete error.", e);
        }

        try {
            resolver.delete(ContractBooking.CONTENT_URI,
                    null, null);
        } catch (SQLException e) {
            LOGE(TAG, "SQL delete error.", e);
        }

        try {
            resolver.delete(ContractNotification.CONTENT_URI,
                    null, null);
        } catch (SQLException e) {
            LOGE(TAG, "SQL delete error.", e);
        }

        try {
            resolver.delete(ContractNews.CONTENT_URI,
                    null, null);
        } catch (SQLException e) {
            LOGE(TAG, "SQL delete error.", e);
        }
    }
}
