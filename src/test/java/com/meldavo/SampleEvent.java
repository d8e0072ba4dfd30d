package com.meldavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.MainActivity;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.editprofile.EditProfileFragment;
import com.meldavo.nativenetworking.messaging.zulip.MessagingManagerZulip;
import com.meldavo.provider.MultiEventContentProvider;
import com.meldavo.utils.FragmentUtils;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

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

    /** The sample attendee's account, shipped with the server replacement (README). */
    public static final String EMAIL = "anna.berg@example.org";
    public static final String PASSWORD = "sample-attendee";
    /** The sample organiser's (an admin's) account. */
    public static final String ORGANISER_EMAIL = "olaf.ost@eventhost.example";
    public static final String ORGANISER_PASSWORD = "sample-organiser";

    /**
     * The manifest's launcher as the user opens it, until the bundled events are extracted, then
     * signed in as the sample attendee on the login screen it shows (app-level login), with the
     * server replacement running.
     */
    public static ActivityController<EventsListActivity> firstLaunch(Application app) throws Exception {
        ActivityController<EventsListActivity> list = launch(app);
        signIn(list.get(), EMAIL, PASSWORD);
        return list;
    }

    /**
     * The manifest's launcher as the user opens it, until the bundled events are extracted; it
     * shows the login screen while nobody is signed in.
     */
    public static ActivityController<EventsListActivity> launch(Application app) throws Exception {
        StubServer.start();
        // a new process starts without the networking and chat managers (they keep the context,
        // and so the preferences and receivers, of the application that made them), a signed-in
        // attendee or an open event
        for (Class<?> manager : new Class<?>[]{NativeNetworkingManager.class, MessagingManagerZulip.class}) {
            Field instance = manager.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        EventsManager.getInstance().clearLoggedAttendee();
        EventsManager.getInstance().setCurrentEvent(null);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(EventsListActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<EventsListActivity> list = Robolectric.buildActivity(EventsListActivity.class, launcher).setup();
        await(() -> !ApplicationManager.getAppSharedPreferences(app).getBoolean("APPLICATION_LAUNCHED_FIRST_TIME", true));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return list;
    }

    /**
     * Signs in on the login screen as a user does: the e-mail button of the social login screen,
     * then the e-mail and password typed and the login button clicked; waits for the events list
     * and the signed-in attendee's profile.
     */
    public static void signIn(Activity activity, String email, String password) throws InterruptedException {
        View emailLogin = activity.findViewById(R.id.btnLoginWithEmail);
        if (emailLogin != null) {
            emailLogin.performClick();
            ShadowLooper.idleMainLooper();
        }
        ((EditText) activity.findViewById(R.id.edtTxtEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.edtTxtPassword)).setText(password);
        View login = activity.findViewById(R.id.btnLoginWithEmailAndPassword);
        assertTrue(login.isEnabled());
        login.performClick();
        await(() -> activity.findViewById(R.id.events_list) != null && EventsManager.getInstance().getLoggedAttendee() != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * From the launcher to the event's home screen, signed in on the login screen with this account:
     * a session that a test seeded is not kept, so the launcher shows the login screen.
     */
    public static MainActivity startSignedIn(Application app, String email, String password) throws Exception {
        NativeNetworkingManager.getInstance(app).setSessionToken(null);
        ActivityController<EventsListActivity> list = launch(app);
        signIn(list.get(), email, password);
        MainActivity main = start(list).get();
        acceptEula();
        return main;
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
     * Accepts the EULA, after which the loading screen runs its course; then closes the profile
     * screen that a signed-in attendee's first visit opens, unless a dialog (such as the event
     * password's) is still in front of it.
     */
    public static void acceptEula() {
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        Context context = eula.getContext();
        while (!(context instanceof FragmentActivity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        Dialog front = ShadowDialog.getLatestDialog();
        if (front == null || front == eula || !front.isShowing()) {
            closeFirstVisitProfile((FragmentActivity) context);
        }
    }

    /**
     * Closes the profile screen of the first visit as a user does, with its cancel button (and
     * "discard" when it asks to save), which leads on to the home screen.
     */
    public static void closeFirstVisitProfile(FragmentActivity main) {
        if (FragmentUtils.getLastFragmentFromStack(main) instanceof EditProfileFragment) {
            main.findViewById(R.id.cancel_button).performClick();
            AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
            if (save != null && save.isShowing()) {
                save.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        }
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

    /** A package: a tar holding the files, each a name followed by its text or bytes. */
    public static byte[] tar(Object... namesAndContents) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(out)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                Object content = namesAndContents[i + 1];
                byte[] bytes = content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry((String) namesAndContents[i]);
                entry.setSize(bytes.length);
                tar.putArchiveEntry(entry);
                tar.write(bytes);
                tar.closeArchiveEntry();
            }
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
