package com.meldavo.nativenetworking;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Manager that provide current and new network state.
 * <p/>
 * Broadcast that provides previous and current network state.
 * {@link NetworkStateManager#BROADCAST_PARAM_PREVIOUS_NETWORK_STATE} and
 * {@link NetworkStateManager#BROADCAST_PARAM_CURRENT_NETWORK_STATE} values.
 */
public class NetworkStateManager {
    /**
     * Unknown holds only until the first updateNetworkState call.
     */
    public enum NetworkState {
        Unknown,

        Online,

        Offline
    }

    /**
     * Broadcast that is sent when current network state changed. Contains old and new network state.
     */
    public final static String BROADCAST_NETWORK_STATE_CHANGED = "BROADCAST_NETWORK_STATE_CHANGED";
    /**
     * Broadcast that is sent when the wifi connection state changed.
     */
    public final static String BROADCAST_NETWORK_WIFI_STATE_CHANGED = "BROADCAST_NETWORK_WIFI_STATE_CHANGED";

    /**
     * Broadcast parameter PREVIOUS network state.
     */
    public final static String BROADCAST_PARAM_PREVIOUS_NETWORK_STATE = "BROADCAST_PARAM_PREVIOUS_NETWORK_STATE";
    /**
     * Broadcast parameter CURRENT network state.
     */
    public final static String BROADCAST_PARAM_CURRENT_NETWORK_STATE = "BROADCAST_PARAM_CURRENT_NETWORK_STATE";

    /**
     * Created lazily by getInstance. Package-visible, so classes in this package can replace it.
     */
    static NetworkStateManager sharedInstance;

    private NetworkState currentNetworkState = NetworkState.Unknown;
    private NetworkState previousNetworkState = NetworkState.Unknown;
    private boolean isWifiConnected;

    /**
     * Returns shared manager instance to get or set network states.
     */
    public static NetworkStateManager getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new NetworkStateManager();
        }
        return sharedInstance;
    }

    /**
     * Method used to update current network state and send broadcast
     * {@link NetworkStateManager#BROADCAST_NETWORK_STATE_CHANGED} if network
     * state changed.
     *
     * @return Returns updated NetworkState for the current network state.
     */
    public NetworkState updateNetworkState(Intent intent, Context context) {
        // The old value is saved first so the change check below compares against it.
        previousNetworkState = currentNetworkState;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Only a CONNECTED active network counts as online. Connecting or no active network yields
        // Offline.
        if ((ni != null) && (ni.getState() == NetworkInfo.State.CONNECTED)) {
            currentNetworkState = NetworkState.Online;
        } else {
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
            if (noConnectivity) {
                currentNetworkState = NetworkState.Offline;
            } else {
                currentNetworkState = NetworkState.Offline;
            }
        }

        // A broadcast is sent only when the state changes. The first update always differs from
        // Unknown, so it always broadcasts.
        if (currentNetworkState != previousNetworkState) {
            Intent intentNetworkStateChanged = new Intent(BROADCAST_NETWORK_STATE_CHANGED);
            intentNetworkStateChanged.putExtra(BROADCAST_PARAM_PREVIOUS_NETWORK_STATE, previousNetworkState);
            intentNetworkStateChanged.putExtra(BROADCAST_PARAM_CURRENT_NETWORK_STATE, currentNetworkState);
            context.sendBroadcast(intentNetworkStateChanged);
        }

        // The Wi-Fi flag starts false, so the first update on a connected Wi-Fi broadcasts. When
        // getNetworkInfo returns null, the flag is left as is. This broadcast carries no extras.
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if((info != null) && (isWifiConnected != info.isConnected())) {
            isWifiConnected = info.isConnected();
            Intent intentNetworkStateChanged = new Intent(BROADCAST_NETWORK_WIFI_STATE_CHANGED);
            context.sendBroadcast(intentNetworkStateChanged);
        }

        return currentNetworkState;
    }

    /**
     * Returns current network state.
     *
     * @return Returns current connection state.
     */
    public NetworkState getCurrentNetworkState() {
        return currentNetworkState;
    }

    /**
     * Returns previous network state.
     *
     * @return Returns previous connection state.
     */
    public NetworkState getPreviousNetworkState() {
        return previousNetworkState;
    }

    /**
     * Returns true if the active network is connected.
     *
     * @return Returns boolean status for the active network connection.
     */
    public boolean isConnectedToNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return ((info != null) && (info.getState() == NetworkInfo.State.CONNECTED));
    }

    /**
     * Returns boolean true if Wifi connection.
     */
    public boolean isConnectedToWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return ((info != null) && (info.isConnected()));
    }

}
