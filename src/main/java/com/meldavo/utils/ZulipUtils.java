/*
 * Supplies chat connection settings: the user and password stored in the app's shared preferences,
 * and a fixed host, server name and server password.
 */
package com.meldavo.utils;

import android.content.Context;

import com.meldavo.ApplicationManager;

public class ZulipUtils {

    /**
     * An unset user reads as an empty string, whereas an unset password reads as null.
     */
    public static String getUser(Context context) {
        return ApplicationManager.getAppSharedPreferences(context).getString("SHARED_PREF_CHAT_USER", "");
    }

    public static String getPassword(Context context) {
        return ApplicationManager.getAppSharedPreferences(context).getString("SHARED_PREF_CHAT_PASSWORD", null);
    }

    public static String getHost() {
        return "https://chat.example";
    }

    public static String getServerName() {
        return "s01";
    }

    public static String getServerPassword() {
        return "SERVER_PASSWORD_PLACEHOLDER";
    }
}
