/*
 * Static wrappers that pass each call on to the matching android.util.Log level, turning the
 * message into a string first, so callers can pass null. makeLogTag gives the tag callers pass in.
 */
package se.hj.jumobile.util;

import android.util.Log;

/**
 * Static logging helpers over android.util.Log. A null message is logged as "null" instead of
 * making Log throw.
 */
public class LogUtils {

    /**
     * This class is only a holder for static methods. The constructor throws, so neither this
     * class nor a subclass can be instantiated.
     */
    protected LogUtils() {
        // Throwing here also stops a subclass, whose constructor must call this one.
        throw new UnsupportedOperationException();
    }

    /**
     * The tag is the full class name, so classes in the same package get different tags.
     */
    public static String makeLogTag(Class<?> cls) {
        // Example: SelectionBuilder.class gives "se.hj.jumobile.util.SelectionBuilder".
        return cls.getName();
    }

    public static void LOGE(final String tag, String message) {
        // String.valueOf(null) is "null", so the log line is never empty.
        Log.e(tag, String.valueOf(message));
    }

    /**
     * The throwable's own text is the message, since Log prints no stack trace for some causes.
     */
    public static void LOGE(final String tag, Throwable cause) {
        // String.valueOf(cause) uses the throwable's toString, class name and message, and the
        // trace is passed as well.
        Log.e(tag, String.valueOf(cause), cause);
    }

    public static void LOGE(final String tag, String message, Throwable cause) {
        Log.e(tag, String.valueOf(message), cause);
    }

    public static void LOGW(final String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void LOGW(final String tag, String message, Throwable cause) {
        Log.w(tag, String.valueOf(message), cause);
    }

    public static void LOGI(final String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }
}
