package com.meldavo.utils;

import android.content.Context;

import com.meldavo.nativenetworking.NetworkStateManager;

public class NetworkUtils {

    /**
     * True when the active network is connected.
     */
    public static boolean isInternetActivated(Context context) {
        return context != null && NetworkStateManager.getInstance().isConnectedToNetwork(context);
    }
}
