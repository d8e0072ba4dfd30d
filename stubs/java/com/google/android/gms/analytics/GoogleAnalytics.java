// Plain stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics (an
// analytics service, not rebuilt; the served play-services-analytics holds no classes, and its
// -impl is not served): hands out trackers and keeps the dispatch period; sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private int localDispatchPeriod;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        localDispatchPeriod = seconds;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
