/*
 * Runs the first-launch unpacking against the bundled asset tars under a scratch storage root. It
 * then reads texts with no event open and again with the sample event current, checking which
 * source answers each key.
 */
package com.meldavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.database.Topic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Texts by key after the first launch has unpacked the bundled app configuration and event
 * content: the current event's i18n package first, then the app configuration, else the key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalizationManagerTest {

    @Test
    public void aTextMissingInTheEventFallsBackToTheAppConfigurationAndThenToItsKey() {
        Application context = RuntimeEnvironment.getApplication();
        // Mounted external storage, so getExternalFilesDir yields a directory for the unpacked
        // packages.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = new File(context.getExternalFilesDir(null), context.getPackageName());
        EventsManager manager = EventsManager.getInstance();
        manager.setContext(context);
        manager.setAppConfigurationDirectory(new File(root, "config"));
        manager.setEventsContentDirectory(new File(root, "content"));
        manager.setEventsContentBundleFilePathInAssets("android_events_content.tar");
        manager.setEventsConfigurationPackageFilePathInAssets("android_app_config.tar");
        // No current event during unpacking, so the first lookups see only the app configuration.
        manager.setCurrentEvent(null);
        // Configuration unpacking, loading and event preparation must each succeed, in this order,
        // before any lookup.
        assertTrue(manager.extractAppConfigurationPackage(true));
        assertTrue(manager.loadDynamicAppConfiguration());
        assertTrue(manager.prepareEvents());
        manager.extractBundledEventsContentPackages();
        ApplicationManager.getInstance(context);

        // No event open yet: the app configuration's texts, and the key for one it lacks.
        assertEquals("Events not prepared", LocalizationManager.getString("extraction_error_title"));
        // A topic's priority text goes through the same lookup; with no text for it anywhere yet,
        // its key comes back.
        assertEquals("low", new Topic("design", 10).getPriorityString());

        manager.setCurrentEvent(manager.getEventWithIdentifier("sample_expo"));
        // The event's i18n package has a text for that priority key.
        assertEquals("Low", new Topic("design", 10).getPriorityString());
        // The event lacks this key, so the app configuration still answers.
        assertEquals("Events not prepared", LocalizationManager.getString("extraction_error_title"));
        assertEquals("no_such_text", LocalizationManager.getString("no_such_text"));
    }
}
