/*
 * Filters each message against a global level, puts the subsystem tags in front, and writes it
 * through android.util.Log and, while enabled, appends it to a file. The level and the file switch
 * are volatile statics set from configuration and read on every call; every public entry point
 * funnels into the one private log method.
 */
package co.ralbevio.mobile.push.sdk.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;

/**
 * The SDK's log: every line goes to android.util.Log under the given tag, with the subsystem tags
 * in front of the message, and also to a file while logging to file is on. Called from every
 * thread.
 */
public class Logger {
    public static final String TAG = "MCE";
    private static final String LOG_FILE_NAME = "mce-sdk.log";

    public enum LogEvent {
        MCE_SEND_EVENTS,
        DEVICE_BOOT_COMPLETE
    }

    /**
     * Starts at the lowest priority, so everything is logged until configuration raises the level.
     */
    private static volatile int logLevel = Log.VERBOSE;
    private static volatile boolean logToFile;

    /**
     * Takes a level name from the configuration (verbose, debug, info, warn, error, none); null or
     * an unknown name keeps the current level.
     */
    public static void setLogLevel(String level) {
        if (level == null) {
            return;
        }
        // Lowercasing lets "WARN" and "Warn" match as well.
        switch (level.toLowerCase()) {
            case "verbose": logLevel = Log.VERBOSE; break;
            case "debug": logLevel = Log.DEBUG; break;
            case "info": logLevel = Log.INFO; break;
            case "warn": logLevel = Log.WARN; break;
            case "error": logLevel = Log.ERROR; break;
            // One above the highest priority, so no call passes the check in log.
            case "none": logLevel = Log.ASSERT + 1; break;
            default: break;
        }
    }

    public static void setLogToFile(boolean enabled) {
        logToFile = enabled;
    }

    public static void v(String tag, String msg, String... tags) {
        log(Log.VERBOSE, tag, msg, null, tags);
    }

    public static void d(String tag, String msg, String... tags) {
        log(Log.DEBUG, tag, msg, null, tags);
    }

    public static void d(String tag, String msg, Throwable t, String... tags) {
        log(Log.DEBUG, tag, msg, t, tags);
    }

    public static void i(String tag, String msg, String... tags) {
        log(Log.INFO, tag, msg, null, tags);
    }

    public static void w(String tag, String msg, String... tags) {
        log(Log.WARN, tag, msg, null, tags);
    }

    public static void e(String tag, String msg, String... tags) {
        log(Log.ERROR, tag, msg, null, tags);
    }

    public static void e(String tag, String msg, Throwable t, String... tags) {
        log(Log.ERROR, tag, msg, t, tags);
    }

    public static void event(LogEvent event, String detail, String... tags) {
        log(Log.INFO, TAG, "Event " + event + ": " + detail, null, tags);
    }

    public static void jobLog(String jobId, int systemJobId, String stage, Object detail) {
        // Job lines always carry the subsystem tag Task and go out under TAG rather than a
        // caller's tag.
        log(Log.DEBUG, TAG, "Job " + jobId + " (" + systemJobId + ") " + stage + ": " + detail, null, "Task");
    }

    public static void writeToProfile(String key, String value) {
        log(Log.INFO, TAG, "Profile " + key + " = " + value, null);
    }

    private static void log(int priority, String tag, String msg, Throwable t, String... tags) {
        // Priorities rise from verbose to error, so with level warn a debug call returns here and
        // neither logcat nor the file sees it.
        if (priority < logLevel) {
            return;
        }
        // Example: tags "Push" and "Token" with msg "sent" give "[Push, Token] sent"; with no tags
        // the message stands alone.
        String line = tags.length > 0 ? Arrays.toString(tags) + " " + msg : msg;
        if (t != null) {
            // The stack trace is joined into the line itself, so the file copy carries it too.
            line = line + '\n' + Log.getStackTraceString(t);
        }
        Log.println(priority, tag, line);
        if (logToFile) {
            writeToFile(tag, line);
        }
    }

    /**
     * The file lies in the process's temporary folder, which Android sets to the app's cache.
     */
    private static synchronized void writeToFile(String tag, String line) {
        // Synchronized so lines from different threads do not interleave in the file; the file is
        // opened in append mode and closed again for every line.
        File file = new File(System.getProperty("java.io.tmpdir"), LOG_FILE_NAME);
        try (PrintWriter writer = new PrintWriter(new FileWriter(file, true))) {
            writer.println(new Date() + " " + tag + ": " + line);
        } catch (IOException e) {
            // A write failure is only reported to logcat and never reaches the caller.
            Log.e(TAG, "Failed to write the log file", e);
        }
    }
}
