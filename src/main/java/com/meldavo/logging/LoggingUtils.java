package com.meldavo.logging;

import android.app.Activity;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static logging front end used throughout the app. Debug and info lines go to logcat and to the
 * in-memory LogToBuffer. Errors and reported messages go to logcat and to the log file
 * (LogToFile), preceded by the lines buffered since the last one, which drains the buffer.
 * Analytics calls (screen views, GA events, "event|detail" analytics lines) are recorded as info
 * lines, since no analytics service is part of this build.
 */
public class LoggingUtils {

    private static final String TAG = "MEG";

    private static boolean crashHandlerInstalled;

    public static void logd(String text) {
        Log.d(TAG, String.valueOf(text));
        LogToBuffer.getInstance().log(text);
    }

    public static void logi(String text) {
        Log.i(TAG, String.valueOf(text));
        LogToBuffer.getInstance().log(text);
    }

    public static void loge(String text, Throwable throwable) {
        Log.e(TAG, String.valueOf(text), throwable);
        logToFile(withStackTrace(text, throwable));
    }

    /**
     * Reports a message, with the throwable that caused it when there is one (null is allowed).
     */
    public static void logMessage(String message, Throwable throwable) {
        Log.w(TAG, String.valueOf(message), throwable);
        logToFile(withStackTrace(message, throwable));
    }

    /**
     * The text is "event|detail", e.g. "switched_to_screen|meglink://SESSION/1"; the detail part
     * is optional.
     */
    public static void logInAnalytics(String text) {
        if (text == null) {
            return;
        }
        int separator = text.indexOf('|');
        String event = separator < 0 ? text : text.substring(0, separator);
        String detail = separator < 0 ? "" : text.substring(separator + 1);
        logi("Analytics: " + event + (detail.isEmpty() ? "" : " (" + detail + ")"));
    }

    public static void logEventInGA(String category, String action, String label) {
        logi("GA event: " + category + " / " + action + " / " + label);
    }

    public static void logViewInGA(String screenName) {
        logi("GA view: " + screenName);
    }

    /**
     * Crash reporting for the app process: an uncaught exception is written to the log file
     * (after the buffered lines), then handed on to the handler that was installed before.
     * Installed once per process.
     */
    public static synchronized void setupAirbrake(Activity activity) {
        if (crashHandlerInstalled) {
            return;
        }
        crashHandlerInstalled = true;
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                logToFile(withStackTrace("Crash in thread " + thread.getName(), throwable));
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }

    private static String withStackTrace(String text, Throwable throwable) {
        if (throwable == null) {
            return String.valueOf(text);
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return text + "\n" + writer;
    }

    private static void logToFile(String text) {
        String buffered = LogToBuffer.getInstance().getStringFromLogBuffer();
        try {
            LogToFile.getInstance().log(buffered.isEmpty() ? text : buffered + text);
        } catch (Exception e) {
            // No storage or no application yet: logcat still holds the line.
            Log.w(TAG, "Log file not available", e);
        }
    }
}
