/*
 * Checks that NetworkStateManager.updateNetworkState returns the state it reads from the shadowed
 * ConnectivityManager. A BROADCAST_NETWORK_STATE_CHANGED intent must be sent only when that state
 * differs from the previous call's, carrying the previous and current states as extras.
 */
package com.meldavo.nativenetworking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/** Chat reconnects on the Offline to Online broadcast that NetworkStateManager sends on a change. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkStateManagerTest {

    @Test
    public void broadcastsOnlyWhenTheStateChanges() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A fresh manager, so its remembered state comes only from the calls below.
        NetworkStateManager manager = new NetworkStateManager();

        // No active network is reported as Offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(NetworkStateManager.NetworkState.Offline, manager.updateNetworkState(new Intent(), context));
        // A connected mobile network is reported as Online.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(NetworkStateManager.NetworkState.Online, manager.updateNetworkState(new Intent(), context));
        // A third call with the state still Online must add no broadcast.
        manager.updateNetworkState(new Intent(), context);

        List<Intent> sent = shadowOf((Application) context).getBroadcastIntents();
        List<Intent> changes = sent.stream()
                .filter(i -> NetworkStateManager.BROADCAST_NETWORK_STATE_CHANGED.equals(i.getAction())).toList();
        // Only two of the three calls may broadcast: the first call and the Offline to Online
        // change.
        assertEquals(2, changes.size());
        // The second broadcast belongs to the Offline to Online change, so its extras must name
        // those two states.
        Intent last = changes.get(1);
        assertEquals(NetworkStateManager.NetworkState.Offline,
                last.getSerializableExtra(NetworkStateManager.BROADCAST_PARAM_PREVIOUS_NETWORK_STATE));
        assertEquals(NetworkStateManager.NetworkState.Online,
                last.getSerializableExtra(NetworkStateManager.BROADCAST_PARAM_CURRENT_NETWORK_STATE));
    }
}
