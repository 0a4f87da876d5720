/*
 * Thin wrappers over android.util.Log that write only when DEBUG is true; as set here, every call
 * returns without logging. The overloads taking nombre append it to the tag, so tag "Sync" with
 * nombre "Main" logs under "SyncMain".
 */
package vigilant.com.auxlib.utils;

import android.util.Log;

public final class LogUtils {

    // Indicates whether we will print out the log.
    private static final boolean DEBUG = false;

    /**
     * Private, so the class is used only through its static methods.
     */
    private LogUtils() {
    }

    public static void v(String tag, String message) {
        if (DEBUG) {
            Log.v(tag, message);
        }
    }
    public static void v(String tag, String message,String nombre) {
        if (DEBUG) {
            Log.v(tag+nombre, message);
        }
    }

    public static void d(String tag, String message) {
        if (DEBUG) {
            Log.d(tag, message);
        }
    }
    public static void d(String tag, String message, String nombre) {
        if (DEBUG) {
            Log.d(tag+nombre, message);
        }
    }

    public static void e(String tag, String message) {
        if (DEBUG) {
            Log.e(tag, message);
        }
    }
    /**
     * This is the only overload that forwards an exception, so only here does a stack trace reach
     * the log.
     */
    public static void e(String tag, String message, String nombre,Exception ex) {
        if (DEBUG) {
            Log.e(tag+nombre, message,ex);
        }
    }

    public static void i(String tag, String message) {
        if (DEBUG) {
            Log.i(tag, message);
        }
    }
    public static void i(String tag, String message, String nombre) {
        if (DEBUG) {
            Log.i(tag+nombre, message);
        }
    }

    public static void w(String tag, String message) {
        if (DEBUG) {
            Log.w(tag, message);
        }
    }

    public static void w(String tag, String message, String nombre) {
        if (DEBUG) {
            Log.w(tag+nombre, message);
        }
    }
}
