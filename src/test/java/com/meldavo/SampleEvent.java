package com.meldavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.MainActivity;
import com.meldavo.provider.MultiEventContentProvider;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The tests' ways to the sample event: opened directly as an event launch opens it, or started from
 * the launcher as a user does; and publishing on the server replacement.
 */
public final class SampleEvent {

    private SampleEvent() {
    }

    /**
     * Extracts the bundled packages as the first launch does and makes the sample event current,
     * with the content provider reopened on its database (as FragmentUtils.launchEvent does).
     */
    public static EventsManager open(Context context) {
        File root = new File(context.getFilesDir(), "storage");
        EventsManager manager = EventsManager.getInstance();
        manager.setContext(context);
        manager.setAppConfigurationDirectory(new File(root, "config"));
        manager.setEventsContentDirectory(new File(root, "content"));
        manager.setEventsContentBundleFilePathInAssets("android_events_content.tar");
        manager.setEventsConfigurationPackageFilePathInAssets("android_app_config.tar");
        manager.extractAppConfigurationPackage(true);
        manager.loadDynamicAppConfiguration();
        manager.prepareEvents();
        manager.extractBundledEventsContentPackages();
        manager.setCurrentEvent(manager.getDefaultEvent());
        MultiEventContentProvider.closeDatabase(context);
        MultiEventContentProvider.openDatabase(context);
        return manager;
    }

    /**
     * The manifest's launcher as the user opens it, until the bundled events are extracted.
     */
    public static ActivityController<EventsListActivity> firstLaunch(Application app) throws InterruptedException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(EventsListActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<EventsListActivity> list = Robolectric.buildActivity(EventsListActivity.class, launcher).setup();
        await(() -> !ApplicationManager.getAppSharedPreferences(app).getBoolean("APPLICATION_LAUNCHED_FIRST_TIME", true));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return list;
    }

    /**
     * Taps the sample event in the list; the event screen it starts covers the list.
     */
    public static ActivityController<MainActivity> start(ActivityController<EventsListActivity> list) {
        ListView events = list.get().findViewById(R.id.events_list);
        events.performItemClick(events.getAdapter().getView(0, null, events), 0, 0);
        Intent opened = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        list.pause().stop();
        return Robolectric.buildActivity(MainActivity.class, opened).setup();
    }

    /**
     * Accepts the EULA, after which the loading screen runs its course.
     */
    public static void acceptEula() {
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    }

    /**
     * Runs the main looper until the app's worker threads have brought the condition about.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long giveUp = System.currentTimeMillis() + Duration.ofSeconds(60).toMillis();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < giveUp) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A package: a tar holding the one file. */
    public static byte[] tar(String name, String content) throws IOException {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(out)) {
            TarArchiveEntry entry = new TarArchiveEntry(name);
            entry.setSize(bytes.length);
            tar.putArchiveEntry(entry);
            tar.write(bytes);
            tar.closeArchiveEntry();
        }
        return out.toByteArray();
    }

    /** Publishes the body at the URL of the server replacement. */
    public static void put(String url, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        assertEquals(201, connection.getResponseCode());
        connection.disconnect();
    }
}
