package com.meldavo.widget;

import android.util.Log;

/**
 * Stopwatch for timing the map navigation steps: start() records the time, and the print methods
 * log the time elapsed since then with a message.
 */
public class TimeWatch {

    private static final String TAG = "TimeWatch";

    private final long startNanos;

    private TimeWatch() {
        startNanos = System.nanoTime();
    }

    public static TimeWatch start() {
        return new TimeWatch();
    }

    public long elapsedMillis() {
        return (System.nanoTime() - startNanos) / 1000000L;
    }

    /** Logs the elapsed time in seconds, e.g. "Finish Initialize Nodes: 1.250 s". */
    public void printTime(String message) {
        Log.d(TAG, message + ": " + String.format(java.util.Locale.US, "%.3f s", elapsedMillis() / 1000f));
    }

    /** Logs the elapsed time in milliseconds. */
    public void printMillis(String message) {
        Log.d(TAG, message + ": " + elapsedMillis() + " ms");
    }
}
