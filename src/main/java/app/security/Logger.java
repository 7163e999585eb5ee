/*
 * Static logging wrapper whose every method writes to Android Log only while the public enabled
 * flag is set; the flag starts false because the two literals compared differ.
 */
package app.security;

import android.util.Log;

public class Logger {

    public static boolean enabled = "false".toLowerCase().equals("true");

    static String tag = "";

    public static void debug(String logMsg) {
        if (enabled) {
            Log.d(tag, logMsg);
        }
    }

    public static void debugFormat(String format, Object... args) {
        if (enabled) {
            debug(String.format(format, args));
        }
    }

    public static void logException(Exception e) {
        if (enabled) {
            e.printStackTrace();
            Log.e(tag, "exception", e);
        }
    }

    public static void logWithCaller(String errorMessage) {
        if (enabled) {
            // Index 1 of a fresh stack trace is the method that called logWithCaller.
            StackTraceElement elem = new Throwable().getStackTrace()[1];
            Log.e(tag, errorMessage);
            Log.e(tag, "" + elem.toString());
        }
    }
}
