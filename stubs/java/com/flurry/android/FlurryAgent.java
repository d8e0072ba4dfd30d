// Plain stand-in for Flurry's com.flurry.android.FlurryAgent (an analytics service, not rebuilt).
// The served com.flurry.android:analytics (12.x-13.x) no longer has onStartSession(Context, String)
// or onEvent(String). This keeps the session state and sends nothing.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {
    private static int openSessions;
    private static String userId;

    public static synchronized void onStartSession(Context context, String apiKey) {
        openSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
        }
    }

    public static void onEvent(String eventId) {
    }

    public static void setUserId(String id) {
        userId = id;
    }
}
