/*
 * Tests PermissionsManager end to end. The app configuration package is extracted and loaded to
 * give the sample event, and a permissions document is sent with PUT to the stub server's
 * permissions URL under a session token. An update is then requested, and the test waits for its
 * finish broadcast. Before any permissions exist, every event is accessible. Afterwards, only
 * events named in the document are accessible, and a networking flag set to false for the sample
 * event turns networking off.
 */
package com.meldavo.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.meldavo.ApplicationManager;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

/** The permissions update of a logged attendee, and the access rules built on it. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsManagerTest {

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Test
    public void permissionsPublishedForTheSessionDecideTheAccess() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        EventsManager manager = EventsManager.getInstance();
        manager.setContext(context);
        manager.setAppConfigurationDirectory(new File(context.getFilesDir(), "config"));
        manager.setEventsConfigurationPackageFilePathInAssets("android_app_config.tar");
        // Each configuration step must succeed, in this order: extract the packaged tar, load its
        // dynamic configuration, then prepare events.
        assertTrue(manager.extractAppConfigurationPackage(true));
        assertTrue(manager.loadDynamicAppConfiguration());
        assertTrue(manager.prepareEvents());
        Event sample = manager.getDefaultEvent();
        // An event built only from a uuid and an identifier. It is absent from the published
        // permissions, so it is used to check exclusion.
        Event other = new Event(new JSONObject("{\"uuid\": \"other\", \"identifier\": \"other\"}"));

        PermissionsManager permissions = PermissionsManager.getInstance(context);
        // With no permissions stored yet, any event is accessible.
        assertFalse(permissions.permissionsExist());
        assertTrue(permissions.isEventAccessible(other));

        StubServer.start();
        // The same token as the X-Session-Token header on the PUT below, so the stored document
        // and the app's session match.
        ApplicationManager.getAppSharedPreferences(context).edit().putString("SHARED_PREFERENCE_KEY_SESSION_TOKEN", "token-1").commit();
        HttpURLConnection put = (HttpURLConnection) new URL(manager.getPermissionsUrl()).openConnection();
        put.setRequestMethod("PUT");
        put.setRequestProperty("X-Session-Token", "token-1");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(("{\"permissions\": {\"events\": {\"" + sample.getUuid() + "\": {\"networking\": false}}}}").getBytes(StandardCharsets.UTF_8));
        }
        // A 201 from the stub server confirms the document was stored before the update is
        // requested.
        assertEquals(201, put.getResponseCode());

        permissions.checkForPermissionsUpdates();
        // Polls for up to 20 s, sleeping 50 ms and idling the main looper on each pass so posted
        // work runs, until the finish broadcast has been seen. The broadcast list is copied before
        // it is iterated, so new broadcasts can arrive during the loop.
        long giveUp = System.currentTimeMillis() + 20000;
        boolean finished = false;
        while (!finished && System.currentTimeMillis() < giveUp) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            for (Intent intent : new ArrayList<>(shadowOf(context).getBroadcastIntents())) {
                finished |= "BROADCAST_UPDATE_PERMISSIONS_FINISHED".equals(intent.getAction());
            }
        }
        assertTrue(finished);

        assertTrue(permissions.permissionsExist());
        assertTrue(permissions.isEventAccessible(sample));
        assertFalse(permissions.isEventAccessible(other));
        // The sample event's networking flag was published as false.
        assertFalse(permissions.isNetworkingAccessibleForEvent(sample));
        // Only an event-level flag was published, so no menu permissions exist for the event.
        assertFalse(permissions.menuPermissionsExistForEvent(sample.getUuid()));
    }
}
