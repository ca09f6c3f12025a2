/*
 * Every public method picks a level and hands off to log(), which checks shallLog first. The
 * supplier is called only after that check, so a message that is not logged costs nothing more
 * than the check itself.
 */
package ru.ralvitor.shared.utility;

import android.util.Log;

import java.util.function.Supplier;

/**
 * Logging through {@link android.util.Log}. Messages are given as suppliers, so a message that is
 * not logged is never built.
 */
public final class Logger {
    /**
     * Log.isLoggable is always asked about this one tag, whatever tag the caller passes, so the
     * caller's tag only labels the output. By default only INFO and above pass, so v and d print
     * nothing until this tag's level is lowered.
     */
    private static final String LOGGABLE_TAG = "Ralvitor";

    private Logger() {
    }

    public static boolean shallLog(int level) {
        return Log.isLoggable(LOGGABLE_TAG, level);
    }

    public static void v(String tag, Supplier<String> message) {
        log(Log.VERBOSE, tag, null, message);
    }

    public static void d(String tag, Supplier<String> message) {
        log(Log.DEBUG, tag, null, message);
    }

    public static void i(String tag, Supplier<String> message) {
        log(Log.INFO, tag, null, message);
    }

    public static void i(String tag, Throwable throwable, Supplier<String> message) {
        log(Log.INFO, tag, throwable, message);
    }

    public static void w(String tag, Supplier<String> message) {
        log(Log.WARN, tag, null, message);
    }

    public static void w(String tag, Throwable throwable, Supplier<String> message) {
        log(Log.WARN, tag, throwable, message);
    }

    public static void e(String tag, Supplier<String> message) {
        log(Log.ERROR, tag, null, message);
    }

    private static void log(int level, String tag, Throwable throwable, Supplier<String> message) {
        if (!shallLog(level)) {
            return;
        }
        String text = message.get();
        if (throwable != null) {
            // The stack trace goes after a newline, so the message stays on the first line.
            text += '\n' + Log.getStackTraceString(throwable);
        }
        Log.println(level, tag, text);
    }
}
