/*
 * Runs the launcher flows against the real Application and a fresh stub server per test: the
 * events list at first launch, opening the sample event through its password and EULA, the side
 * menu, deep links, favourites, switching events and app configurations published on the server.
 * Each test starts from a new server and a cleared EventsManager singleton, and after each the
 * Volley queue instance is dropped so answers in flight reach no later test. Content is published
 * with SampleEvent.put at URLs under NETWORK. awaitStartupAnswers waits until the event screen's
 * startup requests have settled, judged from broadcasts and log lines the app leaves in
 * Robolectric's shadows.
 */
package com.meldavo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.ApplicationManager;
import com.meldavo.R;
import com.meldavo.SampleEvent;
import com.meldavo.dialogs.AuthenticationDialog;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.homescreen.HomeScreenFragment;
import com.meldavo.map.navigation.MapNavigationManager;
import com.meldavo.map.navigation.favorites.MapFavoritesNavigationManager;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.utils.FileUtils;
import com.meldavo.utils.FragmentUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

/**
 * Jobs 1 to 7 from the launcher, with the real Application and the server replacement: first
 * launch, opening an event, the side menu, switching events and updates from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {

    /**
     * Base URL of the network on the stub server; event packages and app configurations are
     * published under it.
     */
    private static final String NETWORK = "http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/v1/networks/sample-network";
    /**
     * Uuid of the sample event, used to build the URL of its content packages.
     */
    private static final String SAMPLE_EVENT_UUID = "3f6b1c2e-8d4a-4e21-9a57-0c1d2e3f4a5b";

    private Application app;

    @Before
    public void nothingPublished() throws IOException {
        // a new server: nothing published, the shipped accounts only
        StubServer.stop();
        // Stopping before starting drops whatever an earlier test published.
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // the singleton outlives each test's Application: no event open, nobody logged in
        EventsManager.getInstance().setCurrentEvent(null);
        EventsManager.getInstance().clearLoggedAttendee();
    }

    /** As the process ends: the requests still out answer nobody (one's broadcast, coming into the next test's start, met no application). */
    @After
    public void nothingAnswersLater() {
        // The next test's requests then go through a new queue.
        VolleyNetworkQueue.clearInstance();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Test
    public void firstLaunchListsTheSampleEvent() throws Exception {
        // With nothing published on the server, only the shipped event is listed.
        ActivityController<EventsListActivity> list = SampleEvent.firstLaunch(app);

        ListView events = list.get().findViewById(R.id.events_list);
        assertEquals(1, events.getAdapter().getCount());
        TextView title = events.getAdapter().getView(0, null, events).findViewById(R.id.txtVwTitle);
        assertEquals("Sample Expo 2027", title.getText().toString());
    }

    @Test
    public void openingTheEventRunsTheStartupSequenceIntoTheHomeScreen() throws Exception {
        // the event password comes as a content package published for the event
        SampleEvent.put(NETWORK + "/events/" + SAMPLE_EVENT_UUID + "/packages/android_event_password/1.tar",
                SampleEvent.tar("package.json", "{\"version\": 1, \"config\": {\"enabled\": true, \"value\": \"expo\", \"case_sensitive\": false}}"));
        ActivityController<MainActivity> main = SampleEvent.start(SampleEvent.firstLaunch(app));
        // The event update must finish before the dialogs are handled, so the password package is
        // on the device when the password is checked.
        SampleEvent.await(() -> sent("BROADCAST_EVENT_UPDATE_FINISHED"));
        SampleEvent.acceptEula();

        AuthenticationDialog password = (AuthenticationDialog) ShadowDialog.getLatestDialog();
        // Entered in upper case while the package's value is "expo" with case_sensitive false, so
        // verification passes only if case is ignored.
        password.setPassword("EXPO");
        password.findViewById(R.id.btnAuthenticationDialogVerify).performClick();
        idle(1);
        // After the password, the first visit opens a profile screen that is closed before the top
        // screen is checked.
        SampleEvent.closeFirstVisitProfile(main.get());

        assertTrue(EventsManager.getEventSharedPreferences(app).getBoolean("eulaAccepted", false));
        // The password is stored as typed, upper case included.
        assertEquals("EXPO", EventsManager.getEventSharedPreferences(app).getString("startupAuthenticate", null));
        BaseFragment screen = FragmentUtils.getLastFragmentFromStack(main.get());
        assertTrue(screen instanceof HomeScreenFragment);
        RecyclerView cards = screen.getView().findViewById(R.id.home_screen_recycler_view);
        // wall, meetings, agenda, messages and the sponsors of the sample's title-bar ads
        assertTrue(cards.getAdapter().getItemCount() >= 5);
        // the start's answers come within this test, not into the next one's start
        awaitStartupAnswers();
    }

    @Test
    public void aMenuRowOpensItsScreenThroughTheFragmentLauncher() throws Exception {
        ActivityController<MainActivity> main = openSampleEvent(SampleEvent.firstLaunch(app));

        BaseFragment menu = (BaseFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.left_drawer);
        ExpandableListView rows = menu.getView().findViewById(R.id.menu_list);
        // The menu has three sections; rows are addressed by section and child index.
        assertEquals(3, rows.getExpandableListAdapter().getGroupCount());
        // the second row of the first section: sessions
        rows.performItemClick(null, rows.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
        idle(1);

        // The top fragment's meglink shows the menu row went through FragmentLauncher.
        assertEquals("meglink://sessions/collection", FragmentUtils.getLastFragmentFromStack(main.get()).getFragmentMegLink());
    }

    @Test
    public void aBoothStarredAfterTheEventScreenWasLeftOnceJoinsTheFavouritesTour() throws Exception {
        // Both map managers are singletons that keep state across tests, so they are reset before
        // the event opens.
        MapNavigationManager.getInstance(app).resetManager();
        MapFavoritesNavigationManager.getInstance(app).resetManager();
        ActivityController<EventsListActivity> list = SampleEvent.firstLaunch(app);
        ActivityController<MainActivity> left = openSampleEvent(list);
        // The graph is awaited so the first visit's background build has finished before that
        // screen is destroyed.
        SampleEvent.await(() -> MapNavigationManager.getInstance(app).isEventGraphCreated());
        // back to the events list, and the event opened again
        left.pause().stop().destroy();
        list.restart().resume();
        // the EULA was accepted on the first visit: the event opens without it
        ActivityController<MainActivity> main = SampleEvent.start(list);
        awaitStartupAnswers();

        // The booths list is opened by meglink on the second visit, after the screen was left
        // once.
        FragmentLauncher.handleMeglink(main.get(), "", "meglink://booths/collection", 0, null);
        idle(1);
        ListView booths = FragmentUtils.getLastFragmentFromStack(main.get()).getView().findViewById(android.R.id.list);
        SampleEvent.await(() -> booths.getAdapter() != null && booths.getAdapter().getCount() == 6);
        // Rows are matched by title, so their order is not relied on; the star is the favourite
        // indicator in the row.
        for (int i = 0; i < booths.getAdapter().getCount(); i++) {
            View row = booths.getAdapter().getView(i, null, booths);
            if ("Nordlicht Labs".equals(((TextView) row.findViewById(R.id.rowTitle)).getText().toString())) {
                row.findViewById(R.id.my_favorit_indicator).performClick();
            }
        }

        // its booths A10 and B20
        SampleEvent.await(() -> MapFavoritesNavigationManager.getInstance(app).getFavoritesBoothLocationUuidList().size() == 2);
    }

    @Test
    public void aDeepLinkToTheLauncherEndsOnItsScreen() throws Exception {
        ActivityController<EventsListActivity> list = SampleEvent.firstLaunch(app);
        // newIntent hands the deep link to the list, which starts MainActivity; that started
        // intent is taken from the shadow and built into a running activity.
        list.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("meglink://sessions/collection")));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
        // A first visit still shows the EULA, even when entered by a deep link.
        SampleEvent.acceptEula();
        awaitStartupAnswers();

        List<String> stack = backStack(main);
        // The collection link is stored with the event's identifier in its path.
        assertEquals("meglink://events/sample_expo/sessions/collection", stack.get(stack.size() - 1));
        // Home may or may not sit beneath, but never twice.
        assertTrue(stack.toString(), Collections.frequency(stack, "meglink://home_screen/collection") <= 1);
    }

    @Test
    public void aDeepLinkAfterTheFirstVisitEndsOnItsScreenAboveHome() throws Exception {
        ActivityController<EventsListActivity> list = SampleEvent.firstLaunch(app);
        // The first visit is completed and its screen destroyed, then the list resumes as when the
        // user comes back.
        openSampleEvent(list).pause().stop().destroy();
        list.restart().resume();
        // the attendee has not done the matching survey: the event opens on the survey screen
        list.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("meglink://speakers/collection")));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
        awaitStartupAnswers();

        List<String> stack = backStack(main);
        assertEquals("meglink://events/sample_expo/speakers/collection", stack.get(stack.size() - 1));
        // On a later visit Home sits once, directly below the deep-linked screen.
        assertEquals("meglink://home_screen/collection", stack.get(stack.size() - 2));
        assertEquals(1, Collections.frequency(stack, "meglink://home_screen/collection"));
    }

    @Test
    public void anAppConfigurationPublishedWhileTheEventIsOpenIsInstalledOnceAndTheEventStaysOpen() throws Exception {
        ActivityController<MainActivity> main = openSampleEvent(SampleEvent.firstLaunch(app));
        publishAppConfigurationWithASecondEvent();
        // the user comes back to the app
        main.pause().resume();

        // The second event appearing shows the configuration published after opening was fetched
        // and installed on resume.
        SampleEvent.await(() -> EventsManager.getInstance().getEventWithIdentifier("other_expo") != null);
        awaitStartupAnswers();
        // Installing the configuration must neither close the event screen nor reset the
        // first-launch flag to true.
        assertFalse(main.get().isFinishing());
        assertFalse(ApplicationManager.getAppSharedPreferences(app).getBoolean("APPLICATION_LAUNCHED_FIRST_TIME", true));
    }

    @Test
    public void aMeglinkOfAnotherEventSwitchesEvents() throws Exception {
        publishAppConfigurationWithASecondEvent();
        ActivityController<EventsListActivity> list = SampleEvent.firstLaunch(app);
        // Both events listed means the published configuration is installed before the sample
        // event is opened.
        SampleEvent.await(() -> eventsListed(list) == 2);
        ActivityController<MainActivity> main = openSampleEvent(list);

        String meglink = "meglink://events/other_expo/sessions/collection";
        FragmentLauncher.handleMeglink(main.get(), "", meglink, 0, null);
        idle(1);
        // A meglink of another event asks for confirmation; the positive button accepts the
        // switch.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        Intent toList = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(EventsListActivity.class.getName(), toList.getComponent().getClassName());
        // Robolectric does not start activities, so the intent back to the events list is
        // delivered to the list's controller by hand.
        list.newIntent(toList);
        idle(1);

        Intent toEvent = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toEvent.getComponent().getClassName());
        // The list starts the event screen again with the original meglink in an extra, and the
        // current event is already the other one.
        assertEquals(meglink, toEvent.getStringExtra("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK"));
        assertEquals("other_expo", EventsManager.getInstance().getCurrentEvent().getIdentifier());
    }

    @Test
    public void anAppConfigurationPublishedOnTheServerIsInstalledAtFirstLaunch() throws Exception {
        publishAppConfigurationWithASecondEvent();
        ActivityController<EventsListActivity> list = SampleEvent.firstLaunch(app);

        SampleEvent.await(() -> eventsListed(list) == 2);
        // The title comes from the event entry added to the published configuration.
        assertEquals("Other Expo 2027", EventsManager.getInstance().getEventWithIdentifier("other_expo").getListItemTitleText());
    }

    /**
     * Starts the event from the list, accepts the EULA and waits for startup answers, so callers
     * begin with no startup request outstanding.
     */
    private ActivityController<MainActivity> openSampleEvent(ActivityController<EventsListActivity> list) throws InterruptedException {
        ActivityController<MainActivity> main = SampleEvent.start(list);
        SampleEvent.acceptEula();
        awaitStartupAnswers();
        return main;
    }

    /**
     * The event screen's startup requests have been answered: the matching-survey request that
     * it sends with nobody logged in (none published), whose answer may open Home, and the
     * app-configuration checks, whose threads would otherwise outlive the test and be answered in
     * the next one.
     */
    private void awaitStartupAnswers() throws InterruptedException {
        // Two conditions hold together: the matching-survey request has answered, seen as a logged
        // attendee or the error line it logs; and every app-configuration check started has ended.
        // For example 2 started with 1 finished and 1 failed passes, while 2 started with 1
        // finished keeps waiting.
        SampleEvent.await(() -> (EventsManager.getInstance().getLoggedAttendee() != null
                || ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("Response json ERROR fetchMatchingAvailableProfile")))
                && count("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_STARTED") == count("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED")
                + count("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED"));
        // One more second of looper time delivers what those answers posted.
        idle(1);
    }

    /**
     * Names of all back-stack entries, bottom first, which are the meglinks the screens were
     * opened with.
     */
    private static List<String> backStack(ActivityController<MainActivity> main) {
        FragmentManager screens = main.get().getSupportFragmentManager();
        List<String> stack = new ArrayList<>();
        for (int i = 0; i < screens.getBackStackEntryCount(); i++) {
            stack.add(screens.getBackStackEntryAt(i).getName());
        }
        return stack;
    }

    private int eventsListed(ActivityController<EventsListActivity> list) {
        ListView events = list.get().findViewById(R.id.events_list);
        // Zero while the list has no adapter, so it can be polled before the list is filled.
        return events.getAdapter() == null ? 0 : events.getAdapter().getCount();
    }

    private void publishAppConfigurationWithASecondEvent() throws IOException {
        // Reads the bundled configuration, sets its first version field to 1000 whatever spacing
        // it has, and prepends a second event to the events array; the array replacement needs the
        // exact text "\"events\": [" or no event is added.
        String configuration = new String(Files.readAllBytes(new File("src/main/bundled/android_app_config/app_configuration.json").toPath()), StandardCharsets.UTF_8)
                .replaceFirst("\"version\": *\\d+", "\"version\": 1000")
                .replace("\"events\": [", "\"events\": [{\"uuid\": \"9a8b7c6d-1e2f-4a3b-8c4d-5e6f7a8b9c0d\", \"identifier\": \"other_expo\","
                        + " \"title\": \"Other Expo 2027\", \"location\": \"Hall 2\", \"start_date\": \"2027-09-01\","
                        + " \"end_date\": \"2027-09-02\", \"timezone\": \"Europe/Berlin\"},");
        // Published as 1000.tar, the same version as in the file's own version field.
        SampleEvent.put(NETWORK + "/app_configuration/1000.tar", SampleEvent.tar("app_configuration.json", configuration));
    }

    private long count(String action) {
        // The shadow's broadcast list is copied first, so broadcasts sent from background threads
        // during the count do not change the list being streamed.
        return new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().filter(intent -> action.equals(intent.getAction())).count();
    }

    private boolean sent(String action) {
        // Same copy as in count; the loop returns on the first matching action.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static void idle(int seconds) {
        // Runs the main looper's tasks that fall due within the given seconds of virtual time.
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
    }
}
