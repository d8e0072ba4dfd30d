/*
 * Drives the EventsManager singleton through the first-launch steps in @Before, then checks
 * bundled extraction, the current event's configuration, and updates published on the server
 * replacement. @Before starts the stub server, deletes whatever was published for the sample
 * network, and sets the directories and asset paths before extracting the app configuration,
 * loading it, preparing the events and computing their content status, in that order. Tests
 * publish tar packages with SampleEvent.put and wait for the broadcasts Robolectric records. The
 * plain Application in @Config means the app's own application class does not run its startup
 * here.
 */
package com.meldavo.eventsmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;

import com.meldavo.SampleEvent;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.utils.FileUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubserver.StubServer;

/**
 * The first launch as BaseActivity and EventsListActivity run it, the current event's
 * configuration, and updates published on the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventsManagerTest {

    /**
     * Base URL of the sample network on the stub server's default port; every package URL below is
     * built under it.
     */
    private static final String NETWORK = "http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/v1/networks/sample-network";

    private Application context;
    private EventsManager manager;

    @Before
    public void firstLaunch() throws IOException {
        // nothing published yet
        FileUtils.deleteRecursive(StubServer.start().dataFile("/v1/networks/sample-network"));
        context = RuntimeEnvironment.getApplication();
        File root = new File(context.getFilesDir(), "storage");
        // The manager is a singleton, so every setting is applied again in each test;
        // setCurrentEvent(null) clears the event a previous test chose.
        manager = EventsManager.getInstance();
        manager.setContext(context);
        manager.setAppConfigurationDirectory(new File(root, "config"));
        manager.setEventsContentDirectory(new File(root, "content"));
        manager.setEventsContentBundleFilePathInAssets("android_events_content.tar");
        manager.setEventsConfigurationPackageFilePathInAssets("android_app_config.tar");
        manager.setCurrentEvent(null);

        // Each step reads what the one before it wrote: the extracted configuration package is
        // loaded, the events are prepared from it, then their content status is set.
        assertTrue(manager.extractAppConfigurationPackage(true));
        assertTrue(manager.loadDynamicAppConfiguration());
        assertTrue(manager.prepareEvents());
        manager.updateEventsContentStatusFlag();
    }

    @AfterClass
    public static void stopServer() {
        // Stops the stub server once, after every test of the class has run.
        StubServer.stop();
    }

    @Test
    public void firstLaunchExtractsTheBundledContentAndListsTheSampleEvent() {
        List<Event> events = manager.getEvents();
        assertEquals(1, events.size());
        Event event = events.get(0);
        assertEquals("sample_expo", event.getIdentifier());
        assertEquals(event, manager.getDefaultEvent());
        // Before extraction the sample event's content is not on the device; extraction changes
        // that and sends the STARTED broadcast first and FINISHED last.
        assertEquals(Event.EventContentStatus.ContentNotOnDevice, event.getContentStatus());

        manager.extractBundledEventsContentPackages();

        assertEquals(Event.EventContentStatus.ContentOnDevice, event.getContentStatus());
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        assertEquals("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_STARTED", sent.get(0).getAction());
        assertEquals("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FINISHED", sent.get(sent.size() - 1).getAction());
        // The filter matches the sample event for "expo" and returns an empty list for text that
        // matches nothing.
        assertEquals(1, manager.filterEvents("expo").size());
        assertEquals(0, manager.filterEvents("no such event").size());
    }

    @Test
    public void theCurrentEventsPackagesReachTheProvider() {
        manager.extractBundledEventsContentPackages();
        assertEquals(Color.parseColor("#0074c8"), CurrentEventConfigurationProvider.getEventPrimaryColor());
        // With no current event the primary color already comes from the app configuration, while
        // the display name is still empty.
        assertEquals("", CurrentEventConfigurationProvider.getEventDisplayName());

        // Setting the current event loads its packages, and the provider's values below change
        // from that call on.
        manager.setCurrentEvent(manager.getDefaultEvent());

        assertEquals("Sample Expo 2027", CurrentEventConfigurationProvider.getEventDisplayName());
        assertArrayEquals(new String[]{"image", "title", "contact_details", "description"},
                CurrentEventConfigurationProvider.getDetailScreensMoreTabs());
        assertTrue(CurrentEventConfigurationProvider.isEulaEnabled());
        assertTrue(new File(CurrentEventConfigurationProvider.getEulaFilePath()).exists());
        assertEquals(2, CurrentEventConfigurationProvider.getTitleBarAdsList().size());
        assertNotNull(CurrentEventConfigurationProvider.getTitleBarAdsList().get(0).getAdFile());
        assertNotNull(CurrentEventConfigurationProvider.getBottomBannerAdsImage());
        // no loading-screen package: its defaults
        assertFalse(CurrentEventConfigurationProvider.isLoadingScreenEnabled());
    }

    @Test
    public void anEventPackagePublishedOnTheServerIsFoundDownloadedAndInstalled() throws Exception {
        manager.extractBundledEventsContentPackages();
        Event event = manager.getDefaultEvent();
        manager.setCurrentEvent(event);
        // Packages are published as packages/<package name>/<version>.tar; version 2 is newer than
        // the installed version 1 checked further down.
        String packages = NETWORK + "/events/" + event.getUuid() + "/packages";
        SampleEvent.put(packages + "/android_general/2.tar", SampleEvent.tar("package.json", "{\"version\": 2, \"config\": {\"display_name\": \"Updated Expo\"}}"));
        SampleEvent.put(packages + "/android_data/2.tar", SampleEvent.tar("package.json", "{\"version\": 2, \"config\": {}, \"files\": [\"database.sqlite\"]}"));

        // The check must finish, signalled by the CHECKED broadcast, before the download starts.
        event.checkForContentUpdates(context, true);
        awaitBroadcast("BROADCAST_EVENT_UPDATE_CHECKED");
        event.checkForAndDownloadUpdates(context, true, false);
        Intent finished = awaitBroadcast("BROADCAST_EVENT_UPDATE_FINISHED");

        assertEquals("Updated Expo", CurrentEventConfigurationProvider.getEventDisplayName());
        // The general package is installed at once, whereas the data package is only downloaded
        // and waits to be applied.
        assertTrue(sent("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED", "android_general"));
        // the current event's database waits for the screen holding it
        assertTrue(sent("BROADCAST_EVENT_PACKAGE_UPDATE_READY_TO_INSTALL", null));
        PackageManager packageManager = PackageManager.getInstance();
        assertEquals(1, packageManager.getInstalledVersion(event.getIdentifier(), "android_data"));
        // Applying moves android_data from version 1 to 2, and deleting the temporary files
        // removes its update directory.
        assertTrue(event.applyDownloadedUpdateForPackage("android_data"));
        event.deleteTmpAndUpdatePackageFiles("android_data");
        assertEquals(2, packageManager.getInstalledVersion(event.getIdentifier(), "android_data"));
        assertFalse(packageManager.getSubpackageUpdateDirectory(event.getIdentifier(), "android_data").exists());
        assertNotNull(finished);

        // nothing newer now
        shadowOf(context).clearBroadcastIntents();
        // The same server content is now installed, so the check reports no updates.
        event.checkForContentUpdates(context, true);
        awaitBroadcast("BROADCAST_EVENT_NO_UPDATES");
    }

    @Test
    public void anUpdateWithAPackageThatDoesNotUnpackInstallsNothing() throws Exception {
        manager.extractBundledEventsContentPackages();
        Event event = manager.getDefaultEvent();
        String packages = NETWORK + "/events/" + event.getUuid() + "/packages";
        // One valid package at version 7 next to one that is not a tar; the test expects an error,
        // nothing installed and the EULA package still at version 1.
        SampleEvent.put(packages + "/android_eula_screen/7.tar", SampleEvent.tar("package.json", "{\"version\": 7, \"config\": {\"enabled\": false}}"));
        SampleEvent.put(packages + "/android_titlebar_ads/7.tar", "not a tar".getBytes(StandardCharsets.UTF_8));

        event.checkForAndDownloadUpdates(context, true, true);
        // Polls with sent instead of awaitBroadcast, because awaitBroadcast fails on the very
        // _ERROR broadcast this test waits for; it also gives up after 20 seconds.
        long giveUp = System.currentTimeMillis() + 20000;
        while (!sent("BROADCAST_EVENT_UPDATE_ERROR", null) && System.currentTimeMillis() < giveUp) {
            Thread.sleep(50);
        }

        assertTrue(sent("BROADCAST_EVENT_UPDATE_ERROR", null));
        assertFalse(sent("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED", null));
        assertEquals(1, PackageManager.getInstance().getInstalledVersion(event.getIdentifier(), "android_eula_screen"));
        assertEquals(Event.EventContentStatus.ContentOnDevice, event.getContentStatus());
    }

    @Test
    public void anAppConfigurationPublishedOnTheServerIsDownloadedAndInstalled() throws Exception {
        // Copies the installed configuration with its version raised from 1 to 2 and its primary
        // color changed; the replace depends on the exact spacing in "\"version\": 1".
        String configuration = new String(java.nio.file.Files.readAllBytes(
                new File(manager.getAppConfigurationDirectory(), "app_configuration.json").toPath()), StandardCharsets.UTF_8)
                .replace("\"version\": 1", "\"version\": 2").replace("#0074c8", "#aa0000");
        SampleEvent.put(NETWORK + "/app_configuration/2.tar", SampleEvent.tar("app_configuration.json", configuration));

        manager.checkAndDownloadAppConfigurationUpdates(true, false);
        Intent finished = awaitBroadcast("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED");
        // The FINISHED broadcast only reports that an update exists; extracting and loading it are
        // separate calls, after which the new color applies.
        assertTrue(finished.getBooleanExtra("BROADCAST_PARAM_ACTION_UPDATE_EXISTS", false));
        assertTrue(manager.extractAppConfigurationPackage(false));
        assertTrue(manager.loadDynamicAppConfiguration());
        assertEquals(Color.parseColor("#aa0000"), manager.getPrimaryColor());

        shadowOf(context).clearBroadcastIntents();
        manager.checkAndDownloadAppConfigurationUpdates(true, false);
        // The fallback value is true, so a broadcast without the extra would fail this check
        // instead of passing it.
        assertFalse(awaitBroadcast("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED")
                .getBooleanExtra("BROADCAST_PARAM_ACTION_UPDATE_EXISTS", true));
    }

    private boolean sent(String action, String packageName) {
        // Iterates a copy, since update work may add broadcasts while the loop runs.
        for (Intent intent : new ArrayList<>(shadowOf(context).getBroadcastIntents())) {
            // A null package name matches any broadcast with the action.
            if (action.equals(intent.getAction()) && (packageName == null || packageName.equals(intent.getStringExtra("BROADCAST_PARAM_PACKAGE_NAME")))) {
                return true;
            }
        }
        return false;
    }

    private Intent awaitBroadcast(String action) throws InterruptedException {
        long giveUp = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < giveUp) {
            // Runs main-thread work posted since the last pass, so broadcasts sent from it are
            // recorded before the scan.
            ShadowLooper.idleMainLooper();
            for (Intent intent : new ArrayList<>(shadowOf(context).getBroadcastIntents())) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
                // Fails at once on any _ERROR or _FAILED broadcast that comes before the awaited
                // one in the recorded list; one recorded after the match is not seen.
                assertFalse(intent.getAction(), intent.getAction().endsWith("_ERROR") || intent.getAction().endsWith("_FAILED"));
            }
            Thread.sleep(50);
        }
        // No matching broadcast within 20 seconds fails the test, naming the missing action.
        throw new AssertionError("no " + action);
    }
}
