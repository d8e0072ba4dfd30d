/*
 * Robolectric tests of the favourites, notes, saved seats, My Day list and session reminders of
 * the sample event, checked against the favourites endpoint of the StubServer and the local
 * database. Before each test, resetSingletons drops the cached managers and
 * openSampleEventLoggedIn opens the event as ME under a session token the server knows. Each test
 * then acts through a manager or a screen and polls with await, which idles the main looper
 * between checks, until serverGet or a local query shows the expected state. The server keeps its
 * data across the tests of the class, so assertions are written to hold whether or not an earlier
 * test left a favourite or seat behind.
 */
package com.meldavo.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.ApplicationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.SampleEvent;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.detailview.TabsViewFragment;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.message.GenericMessage;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.login.LoginScreenManager;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.NotificationsWorker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Favourites, notes, My Day and session reminders of the sample event, with the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesJobsTest {

    /**
     * The signed-in attendee. It is the attendee_id filter in server queries, the file name of the
     * account and attendee records written in startFromTheLauncher, and the owner set by
     * keynoteFavorite.
     */
    static final String ME = "fa7e0001-0000-4000-8000-0000000000aa";
    /**
     * Credentials written into ME's account record on the server and typed into the e-mail sign-in
     * screen; startFromTheLauncher signs in with them.
     */
    static final String MY_EMAIL = "fay@example.org";
    static final String MY_PASSWORD = "fayspass";
    /**
     * Sample-event entity uuids. The tests find KEYNOTE, CALM and PART_2 on screen by their
     * session titles, NORDLICHT as a noted exhibitor and BEN_OKAFOR as a starred speaker.
     */
    static final String KEYNOTE = "5e550001-0000-4000-8000-000000000001";
    static final String CALM = "5e550001-0000-4000-8000-000000000003";
    static final String PART_2 = "5e550001-0000-4000-8000-000000000006";
    static final String NORDLICHT = "b0070001-0000-4000-8000-000000000001";
    static final String BEN_OKAFOR = "9e500001-0000-4000-8000-000000000002";

    private Application context;
    private String eventUuid;

    /**
     * Stopped once after the whole class, because StubServer.start is called again inside several
     * helpers and tests rely on its data lasting between calls.
     */
    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void openSampleEventLoggedIn() throws Exception {
        // The token must equal the X-Session-Token header that serverGet sends, or the server
        // would not recognise the queries as ME's session.
        context = openSampleEventLoggedIn(ME, "favourites-session");
        // Read only after the event is opened, since the current event is set by SampleEvent.open
        // inside the helper.
        eventUuid = EventsManager.getInstance().getCurrentEvent().getUuid();
    }

    /**
     * A favourite pushed to the server shows under category sessions for ME, and the My Event
     * sessions page counts it; after removal, the server answers with the empty JSON array "[]"
     * and the page counts zero rows.
     */
    @Test
    public void aMarkedItemIsOnTheServerAndInMyEventUntilUnmarked() throws Exception {
        FavoriteEntity favorite = keynoteFavorite();
        FavoritesManager.getInstance(context).addItemToFavorites(DatabaseEntityAliases.SESSION, favorite);

        // Polled rather than asserted, because the push to the server completes asynchronously
        // after addItemToFavorites returns.
        await(() -> serverGet("/favourites?event_id=" + eventUuid + "&attendee_id=" + ME + "&category=sessions").contains(KEYNOTE));
        assertEquals(1, myEventSessions());

        FavoritesManager.getInstance(context).removeItemFromFavorites(DatabaseEntityAliases.SESSION, KEYNOTE, ME);
        await(() -> serverGet("/favourites?event_id=" + eventUuid + "&attendee_id=" + ME + "&category=sessions").equals("[]"));
        assertEquals(0, myEventSessions());
    }

    /**
     * The second addNoteForItem on the same item replaces the body rather than adding a second
     * note. After deletion, a full fetch from the server must not bring the note back, which shows
     * the delete reached the server before the fetch.
     */
    @Test
    public void aNoteIsWrittenEditedAndDeletedAndStaysDeletedAfterTheSync() throws Exception {
        NotesManager notes = NotesManager.getInstance(context);
        notes.addNoteForItem(DatabaseEntityAliases.SESSION, KEYNOTE, null, "Bring a laptop");
        await(() -> serverGet("/favourites?event_id=" + eventUuid + "&category=notes").contains("Bring a laptop"));
        notes.addNoteForItem(DatabaseEntityAliases.SESSION, KEYNOTE, null, "Bring a charger");
        await(() -> serverGet("/favourites?event_id=" + eventUuid + "&category=notes").contains("Bring a charger"));
        assertEquals("Bring a charger", notes.getNoteBodyForItem(DatabaseEntityAliases.SESSION, KEYNOTE));

        notes.removeNoteForItem(DatabaseEntityAliases.SESSION, KEYNOTE);
        // Matching "Bring" covers both the first and the edited body, so neither may remain.
        await(() -> !serverGet("/favourites?event_id=" + eventUuid + "&category=notes").contains("Bring"));
        FavoritesManager.getInstance(context).fetchAllMyFavorites(context, eventUuid, ME);
        // The fetch reports completion by broadcast; objectHasNote is only checked once that
        // broadcast is recorded.
        await(() -> hasBroadcast("BROADCAST_GET_FAVORITES_FINISHED"));
        assertFalse(notes.objectHasNote(DatabaseEntityAliases.SESSION, KEYNOTE));
    }

    /**
     * A saved seat and an accepted meeting both appear in My Day, the seat first. The keynote
     * starts at 1809932400000 (see the reminder test), 14,400,000 ms before the meeting's
     * 1809946800000, which matches the expected order.
     */
    @Test
    public void myDayShowsAPlannedSeatAndAnAcceptedMeeting() throws Exception {
        SeatManager.getInstance(context, ME).toggleSavedSeat(KEYNOTE);
        await(() -> serverGet("/favourites?event_id=" + eventUuid + "&category=planned_session").contains(KEYNOTE));
        String other = "fa7e0001-0000-4000-8000-0000000000bb";
        // The meeting's remote attendee is stored locally first, so the meeting row can resolve
        // its other party.
        AttendeeQueries.getInstance(context).insertOrUpdateAttendee(Attendee.attendeeFromJSON(context,
                new JSONObject().put("uuid", other).put("first_name", "Olga").put("last_name", "Other"), null));
        ContentValues meeting = new ContentValues();
        meeting.put("UUID", "meeting-1");
        // A 30-minute meeting: 1809948600000 - 1809946800000 = 1,800,000 ms.
        meeting.put("START_DATE", 1809946800000L);
        meeting.put("END_DATE", 1809948600000L);
        meeting.put("STATUS", Meeting.statusToInt(Meeting.STATUS_ACCEPTED));
        meeting.put("REMOTE_ATTENDEE_UUID", other);
        meeting.put("LOCATION", "Lounge");
        assertTrue(MeetingQueries.getInstance(context).insertMeetingRequest(meeting));

        // commitNow attaches the fragment synchronously, so its recycler view can be looked up on
        // the next line.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, MyDayListFragment.newInstance(new String[]{"accepted", "pending"})).commitNow();
        RecyclerView list = activity.findViewById(R.id.my_day_recycler_view);
        // The adapter is set and filled asynchronously; two items means both the seat and the
        // meeting were loaded.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        MyDayAdapter adapter = (MyDayAdapter) list.getAdapter();
        assertEquals(KEYNOTE, adapter.getItemAtPosition(0).getUuid());
        assertEquals("meeting-1", adapter.getItemAtPosition(1).getUuid());
    }

    /**
     * Creating reminders for the keynote schedules one alarm 15 minutes before its start:
     * 1809932400000 - 900,000 = 1809931500000. Firing it must store a session-reminder message,
     * broadcast it, record the session on the application and post one notification.
     */
    @Test
    public void aSessionReminderFires() throws Exception {
        SessionReminderManager.getInstance(context).createSessionReminders(KEYNOTE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(1809932400000L - 15 * 60 * 1000, alarm.triggerAtTime);

        alarms.fireAlarm(alarm);
        // Lets the work posted by the fired alarm run before the results are read.
        ShadowLooper.idleMainLooper();

        Cursor row = MessageQueries.getInstance(context).getMessageCursor(KEYNOTE);
        assertEquals(GenericMessage.TYPE_SESSION_REMINDER, row.getInt(row.getColumnIndex("TYPE")));
        row.close();
        assertTrue(hasBroadcast("sessionReminderMessageReceived"));
        assertEquals(KEYNOTE, MultiEventsApplication.getInstance().sessionReminderUuid);
        assertEquals(1, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    /**
     * The note saved beforehand is shown on the session screen; the seat button toggles its server
     * state, editing the note turns the button into Save, and saving an empty text deletes the
     * note locally and on the server.
     */
    @Test
    public void theSessionScreenSavesASeatAndANoteEditedAndClearedAsShown() throws Exception {
        NotesManager.getInstance(context).addNoteForItem(DatabaseEntityAliases.SESSION, KEYNOTE, null, "Bring a laptop");
        await(() -> serverGet("/favourites?event_id=" + eventUuid + "&category=notes").contains("Bring a laptop"));
        MainActivity main = startFromTheLauncher(MY_EMAIL, MY_PASSWORD);
        // Opens the keynote's detail screen through the same deep-link handler the app uses.
        FragmentLauncher.handleMeglink(main, "", "meglink://SESSION/" + KEYNOTE, 0, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View seat = FragmentUtils.getLastFragmentFromStack(main).getView().findViewById(R.id.saveYourSeat);
        assertEquals(View.VISIBLE, seat.getVisibility());
        // a toggle: the server holds the seat from another test of this class or not
        boolean saved = serverGet("/favourites?event_id=" + eventUuid + "&category=planned_session").contains(KEYNOTE);
        seat.performClick();
        // Passes on either direction of the toggle, as long as the server's answer differs from
        // before the click.
        await(() -> serverGet("/favourites?event_id=" + eventUuid + "&category=planned_session").contains(KEYNOTE) != saved);
        // the note is the session screen's last section: scrolled to, as the user does
        ExpandableListView sections = FragmentUtils.getLastFragmentFromStack(main).getView().findViewById(R.id.detail_view_list);
        // The list only builds views for visible rows, so selecting the last row makes the note
        // section exist before its views are searched.
        sections.setSelection(sections.getCount() - 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Later lookups search inside the list, where the note row's views live.
        View screen = sections;

        ((EditText) screen.findViewById(R.id.note_text)).setText("Bring a laptop and a charger");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The label is read after idling, once the text change has had time to update the button.
        assertEquals("Save", ((TextView) screen.findViewById(R.id.save_button)).getText().toString());
        screen.findViewById(R.id.save_button).performClick();
        await(() -> serverGet("/favourites?event_id=" + eventUuid + "&category=notes").contains("Bring a laptop and a charger"));

        ((EditText) screen.findViewById(R.id.note_text)).setText("");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        screen.findViewById(R.id.save_button).performClick();
        await(() -> !serverGet("/favourites?event_id=" + eventUuid + "&category=notes").contains("Bring"));
        // the emptied note is gone at once, not kept as an empty one
        assertFalse(NotesManager.getInstance(main).objectHasNote(DatabaseEntityAliases.SESSION, KEYNOTE));
    }

    /**
     * Sets up five items: a noted keynote favourite, a noted exhibitor that is not a favourite, an
     * unnoted PART_2 favourite, and a noted favourite attendee and speaker. Checks the notes list
     * and its export, then the favourites list and its export, then the menu's delete-all.
     */
    @Test
    public void theNotesListShowsAndExportsTheNotedItemsAndTheFavouritesListExportsAndDeletesAll() throws Exception {
        FavoritesManager.getInstance(context).addItemToFavorites(DatabaseEntityAliases.SESSION, keynoteFavorite());
        NotesManager.getInstance(context).addNoteForItem(DatabaseEntityAliases.SESSION, KEYNOTE, null, "Front row");
        // a note on an exhibitor, and a favourite session without a note
        NotesManager.getInstance(context).addNoteForItem(DatabaseEntityAliases.BOOTH, NORDLICHT, null, "Ask for a demo");
        // Copies the template so event and attendee stay filled, and changes only the key.
        FavoriteEntity part2 = keynoteFavorite();
        part2.f_key = PART_2;
        FavoritesManager.getInstance(context).addItemToFavorites(DatabaseEntityAliases.SESSION, part2);
        // an attendee starred as her detail screen stars one (the sample network's Anna Berg)
        FavoriteEntity anna = keynoteFavorite();
        anna.category = "delegates";
        anna.f_key = "5a3e0001-0000-4000-8000-000000000001";
        anna.f_value = DatabaseEntityAliases.ATTENDEES.name();
        FavoritesManager.getInstance(context).addItemToFavorites(DatabaseEntityAliases.ATTENDEES, anna);
        NotesManager.getInstance(context).addNoteForItem(DatabaseEntityAliases.ATTENDEES, anna.f_key, null, "Call back");
        // a speaker starred and noted
        FavoriteEntity ben = keynoteFavorite();
        ben.category = "person";
        ben.f_key = BEN_OKAFOR;
        ben.f_value = DatabaseEntityAliases.PERSON.name();
        FavoritesManager.getInstance(context).addItemToFavorites(DatabaseEntityAliases.PERSON, ben);
        NotesManager.getInstance(context).addNoteForItem(DatabaseEntityAliases.PERSON, BEN_OKAFOR, null, "Payments");
        await(() -> {
            String held = serverGet("/favourites?event_id=" + eventUuid + "&attendee_id=" + ME);
            // Waits for every item on the server before launching, since the launch syncs from the
            // server and would otherwise miss some.
            return held.contains("Front row") && held.contains("Ask for a demo") && held.contains(PART_2) && held.contains(anna.f_key) && held.contains("Call back")
                    && held.contains("Payments");
        });
        MainActivity main = startFromTheLauncher(MY_EMAIL, MY_PASSWORD);
        // the launch's attendee sync has brought her
        await(() -> AttendeeQueries.getInstance(main).getAttendee(anna.f_key) != null);
        FragmentLauncher.handleMeglink(main, "", "meglink://notesOnly/collection", 0, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(FragmentUtils.getLastFragmentFromStack(main) instanceof FavoritesTabViewFragment);
        // a tab for each entity with notes (exhibitors, sessions, speakers, attendees once), whose pages list the noted items
        assertEquals(4, ((ViewGroup) main.findViewById(R.id.tabsLayout)).getChildCount());
        View pages = main.findViewById(R.id.tabsViewPager);
        assertEquals(1, shown(pages, "Nordlicht Labs"));
        assertEquals(1, shown(pages, "Opening Keynote"));
        // PART_2 is a favourite without a note, so the notes-only list leaves it out.
        assertEquals(0, shown(pages, "Part 2: Testing"));
        String notes = exported(main);
        assertTrue(notes, notes.contains("Nordlicht Labs") && notes.contains("Ask for a demo") && !notes.contains("Part 2")
                && notes.contains("Anna Berg\n  Call back"));
        // the speakers and exhibitors pages keep their items after the sessions page, sorted by date
        showsOnTab(main, "Sessions", "Opening Keynote");
        showsOnTab(main, "Speakers", "Ben Okafor");
        showsOnTab(main, "Exhibitors", "Nordlicht Labs");

        FragmentLauncher.handleMeglink(main, "", "meglink://favoritesOnly/collection", 0, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(FragmentUtils.getLastFragmentFromStack(main) instanceof FavoritesTabViewFragment);
        // the attendees tab, once, whose page lists the starred attendee
        assertEquals(1, shown(main.findViewById(R.id.tabsLayout), "Attendees"));
        await(() -> shown(main.findViewById(R.id.tabsViewPager), "Anna Berg") > 0);
        // the sessions tab, whose page lists each favourite once
        ArrayList<View> sessionsTab = new ArrayList<>();
        main.findViewById(R.id.tabsLayout).findViewsWithText(sessionsTab, "Sessions", View.FIND_VIEWS_WITH_TEXT);
        sessionsTab.get(0).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TabsViewFragment favouritesList = (TabsViewFragment) FragmentUtils.getLastFragmentFromStack(main);
        // The page fragment of the tab currently selected.
        ListView sessionsPage = favouritesList.getCachedFragment(favouritesList.getPageSelected()).getView().findViewById(android.R.id.list);
        int rows = 0;
        // Rows are built with getView for every position, including those off screen, so a
        // duplicate anywhere in the list would raise the count above one.
        for (int i = 0; i < sessionsPage.getAdapter().getCount(); i++) {
            rows += shown(sessionsPage.getAdapter().getView(i, null, sessionsPage), "Part 2: Testing");
        }
        assertEquals(1, rows);
        showsOnTab(main, "Speakers", "Ben Okafor");
        String favourites = exported(main);
        assertTrue(favourites, favourites.contains("Opening Keynote") && favourites.contains("Part 2: Testing") && favourites.contains("Anna Berg"));

        // The delete-all menu item asks for confirmation; the positive button confirms it, after
        // which the server's sessions list and the My Event page must both be empty.
        assertTrue(shadowOf(main).clickMenuItem(R.id.deleteMyPlan));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> serverGet("/favourites?event_id=" + eventUuid + "&attendee_id=" + ME + "&category=sessions").equals("[]"));
        assertEquals(0, myEventSessions());
    }

    /**
     * With the keynote a favourite and its start brought within the worker's lead time, three
     * worker runs must send exactly one reminder broadcast.
     */
    @Test
    public void theReminderWorkerRemindsOnceOfAFavouriteSessionAboutToStart() throws Exception {
        FavoritesManager.getInstance(context).addItemToFavorites(DatabaseEntityAliases.SESSION, keynoteFavorite());
        startFromTheLauncher(MY_EMAIL, MY_PASSWORD);
        // the worker reads the wall clock: its lead time is stretched to bring the keynote's start near
        long leadTime = NotificationsWorker.beforeTimeMillis;
        // With lead = start - now + 600,000, now + lead equals the keynote's start plus 10
        // minutes.
        NotificationsWorker.beforeTimeMillis = 1809932400000L - System.currentTimeMillis() + 10 * 60 * 1000;
        // The field is static, so it is restored in finally to keep other tests from running with
        // the stretched lead time.
        try {
            // three runs of the worker, a minute apart on the main looper's clock
            for (int minute = 0; minute < 3; minute++) {
                // Advances the main looper's clock by a minute, then the real 500 ms sleep gives
                // background work time to finish before a second idle delivers its results.
                ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
                Thread.sleep(500);
                ShadowLooper.idleMainLooper();
            }
        } finally {
            NotificationsWorker.beforeTimeMillis = leadTime;
        }
        assertEquals(1, broadcasts("BROADCAST_NETWORKING_SESSION_REMINDER_RECEIVED"));
    }

    /**
     * Favourites held only on the server are loaded when ME signs in inside a running event.
     * Starring a session afterwards syncs the plan without deleting the server's exhibitor
     * favourite or saved seat.
     */
    @Test
    public void aSignInInsideTheRunningEventLoadsTheFavouritesThatAListStarThenKeeps() throws Exception {
        // the attendee's exhibitor and speaker favourites (as their screens star them) and a seat
        // saved in a session are on the server; the event is opened with the sample attendee signed in
        String booth = "b0070001-0000-4000-8000-000000000002";
        FavoriteEntity held = keynoteFavorite();
        held.category = "booth";
        held.f_key = booth;
        FavoritesManager.getInstance(context).pushFavoriteToBackend(held);
        FavoriteEntity speaker = keynoteFavorite();
        speaker.category = "person";
        speaker.f_key = BEN_OKAFOR;
        FavoritesManager.getInstance(context).pushFavoriteToBackend(speaker);
        SeatManager.getInstance(context, ME).toggleSavedSeat(CALM);
        // All three are awaited, since the two pushes and the seat toggle complete independently.
        await(() -> serverGet("/favourites?event_id=" + eventUuid + "&attendee_id=" + ME).contains(BEN_OKAFOR)
                && serverGet("/favourites?event_id=" + eventUuid + "&attendee_id=" + ME).contains(booth)
                && serverGet("/favourites?event_id=" + eventUuid + "&category=planned_session").contains(CALM));
        // Launches signed in with the sample account, not ME, so the later sign-in switches
        // attendee inside the running event.
        MainActivity main = startFromTheLauncher(SampleEvent.EMAIL, SampleEvent.PASSWORD);

        LoginScreenManager.getInstance(main).openLoginScreen(main, "meglink://sessions/collection");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the sign-in screen offers the social services first; its e-mail button opens the e-mail sign-in
        FragmentUtils.getLastFragmentFromStack(main).getView().findViewById(R.id.btnLoginWithEmail).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View login = FragmentUtils.getLastFragmentFromStack(main).getView();
        ((EditText) login.findViewById(R.id.edtTxtEmail)).setText(MY_EMAIL);
        ((EditText) login.findViewById(R.id.edtTxtPassword)).setText(MY_PASSWORD);
        login.findViewById(R.id.btnLoginWithEmailAndPassword).performClick();
        // Polls until the event manager's logged attendee becomes ME, after the asynchronous
        // sign-in.
        await(() -> ME.equals(EventsManager.getInstance().getLoggedAttendeeUuid()));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // her favourites have come from the server
        await(() -> FavoritesManager.getInstance(main).itemIsInFavorites(DatabaseEntityAliases.BOOTH, booth, ME));
        assertTrue(FavoritesManager.getInstance(main).itemIsInFavorites(DatabaseEntityAliases.PERSON, BEN_OKAFOR, ME));

        // a star on the sessions list, on the session whose seat is saved, marks it and syncs the plan
        FragmentLauncher.handleMeglink(main, "", "meglink://sessions/collection", 0, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView sessions = FragmentUtils.getLastFragmentFromStack(main).getView().findViewById(android.R.id.list);
        View[] calm = new View[1];
        // The one-element array lets the lambda hand back the row it found; rowShowing scrolls the
        // list as it searches.
        await(() -> (calm[0] = rowShowing(sessions, "Designing Calm Interfaces")) != null);
        // The label shows the saved seat on CALM was loaded at sign-in.
        assertEquals("Seat saved", ((TextView) calm[0].findViewById(R.id.saveYourSeat)).getText().toString());
        calm[0].findViewById(R.id.favoriteLayout).performClick();
        await(() -> serverGet("/favourites?event_id=" + eventUuid + "&attendee_id=" + ME + "&category=sessions").contains(CALM));
        // A fixed wait of 40 rounds of 50 ms rather than await, because the check is that nothing
        // disappears, which no condition can signal early.
        for (int i = 0; i < 40; i++) {
            // the plan's sync answers on the main looper, then deletes what the app does not hold
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(serverGet("/favourites?event_id=" + eventUuid + "&attendee_id=" + ME).contains(booth));
        assertTrue(serverGet("/favourites?event_id=" + eventUuid + "&category=planned_session").contains(CALM));
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * The sample event started from the launcher, signed in on its login screen with the account
     * given (the test's attendee, ME, has hers on the server replacement too).
     */
    private MainActivity startFromTheLauncher(String email, String password) throws Exception {
        // Writes ME's account and attendee record under the network's path before launching;
        // mkdirs is needed because Files.write does not create parent directories. The account
        // lists the current event, and any of the tests' credentials can then sign in.
        StubServer server = StubServer.start();
        String network = "/v1/networks/" + NativeNetworkingManager.getInstance(context).getApiKey();
        server.dataFile(network + "/accounts").mkdirs();
        Files.write(server.dataFile(network + "/accounts/" + ME + ".json").toPath(), new JSONObject().put("attendee_uuid", ME)
                .put("email", MY_EMAIL).put("password", MY_PASSWORD).put("events", new JSONArray().put(eventUuid)).toString().getBytes(StandardCharsets.UTF_8));
        server.dataFile(network + "/attendee_records").mkdirs();
        Files.write(server.dataFile(network + "/attendee_records/" + ME + ".json").toPath(), new JSONObject().put("uuid", ME)
                .put("first_name", "Fay").put("last_name", "Vourite").put("email", MY_EMAIL).toString().getBytes(StandardCharsets.UTF_8));
        return SampleEvent.startSignedIn(context, email, password);
    }

    /** The list row that shows the text, the list scrolled down to it, or null while none does. */
    private static View rowShowing(ListView list, String text) {
        // Selects each position in turn and idles so the list lays out rows around it, then checks
        // only the children currently attached. It returns the first match, and null once every
        // position has been tried.
        for (int position = 0; position < list.getCount(); position++) {
            list.setSelection(position);
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shown(list.getChildAt(i), text) > 0) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** The tab with that label tapped, its page shows the text. */
    private static void showsOnTab(MainActivity main, String tab, String text) throws Exception {
        // Taps the first view whose text matches the tab label, then waits until the selected
        // page's view shows the text, since pages load asynchronously.
        ArrayList<View> tabs = new ArrayList<>();
        main.findViewById(R.id.tabsLayout).findViewsWithText(tabs, tab, View.FIND_VIEWS_WITH_TEXT);
        tabs.get(0).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TabsViewFragment list = (TabsViewFragment) FragmentUtils.getLastFragmentFromStack(main);
        await(() -> shown(list.getCachedFragment(list.getPageSelected()).getView(), text) > 0);
    }

    /** How many views inside this one show the text. */
    private static int shown(View view, String text) {
        // findViewsWithText matches case-insensitively on text that contains the search string and
        // includes the view itself, so the count covers partial matches too.
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.size();
    }

    /** The text that the screen's Export menu item shares. */
    private static String exported(MainActivity main) throws Exception {
        // Each getNextStartedActivity call removes an intent from the queue, so intents other than
        // the chooser are passed over while polling. The shared text is the EXTRA_TEXT of the
        // intent wrapped in the chooser.
        assertTrue(shadowOf(main).clickMenuItem(R.id.share));
        Intent[] chooser = new Intent[1];
        await(() -> {
            chooser[0] = shadowOf(main).getNextStartedActivity();
            return chooser[0] != null && Intent.ACTION_CHOOSER.equals(chooser[0].getAction());
        });
        return ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * A favourite of the keynote by ME in the current event; tests copy it and override category,
     * f_key and f_value for other kinds of items.
     */
    private FavoriteEntity keynoteFavorite() {
        FavoriteEntity favorite = new FavoriteEntity();
        favorite.event_uuid = eventUuid;
        favorite.attendee_uuid = ME;
        favorite.category = "sessions";
        favorite.f_key = KEYNOTE;
        favorite.f_value = DatabaseEntityAliases.SESSION.name();
        return favorite;
    }


    /** The rows of the My Event sessions page, whose list query FavoritesFragmentFactory builds. */
    private int myEventSessions() {
        // Builds the same query the My Event sessions page uses, so the count is the number of
        // rows that page would list; the cursor is closed before returning.
        String query = FavoritesFragmentFactory.getFavoritesListQuery(context, DatabaseEntityAliases.SESSION);
        Cursor rows = DBQueriesProvider.getQueryForEntity(context, DatabaseEntityAliases.SESSION, null, query, null).toCursor(context);
        int count = rows.getCount();
        rows.close();
        return count;
    }

    /**
     * Opens the sample event (extracted from the bundled assets) with the attendee logged in, in a
     * session the server replacement knows; the favourites singletons start empty.
     */
    public static Application openSampleEventLoggedIn(String attendee, String token) throws Exception {
        // Runs first, so managers created while opening the event bind to this test's application
        // instead of a previous one.
        resetSingletons();
        Application context = RuntimeEnvironment.getApplication();
        EventsManager manager = SampleEvent.open(context);

        StubServer server = StubServer.start();
        // The session file maps the token to the attendee on the server; mkdirs is needed because
        // Files.write needs the directory to exist.
        File session = server.dataFile("/v1/networks/" + NativeNetworkingManager.getInstance(context).getApiKey() + "/sessions/" + token + ".json");
        session.getParentFile().mkdirs();
        Files.write(session.toPath(), ("{\"attendee_uuid\": \"" + attendee + "\"}").getBytes(StandardCharsets.UTF_8));
        NativeNetworkingManager.getInstance(context).setSessionToken(token);
        // Marks login as done in the app's preferences, alongside the token and the logged
        // attendee set below.
        ApplicationManager.getAppSharedPreferences(context).edit().putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", true).apply();
        JSONObject me = new JSONObject().put("uuid", attendee).put("first_name", "Fay").put("last_name", "Vourite");
        manager.setLoggedAttendee(Attendee.attendeeFromJSON(context, me, null), me);
        return context;
    }

    /** Test isolation: the managers that keep a context and state start anew with each test's application. */
    public static void resetSingletons() throws Exception {
        // Each class keeps its singleton in a static field named sInstance or instance. Both names
        // are tried and a missing one is ignored, so a class with neither is left unchanged.
        for (Class<?> holder : new Class<?>[]{FavoritesManager.class, NotesManager.class, SeatManager.class,
                SessionReminderManager.class, com.meldavo.message.MessageManager.class, NativeNetworkingManager.class,
                com.meldavo.user_database.UserDatabaseHelper.class, MessageQueries.class, MeetingQueries.class,
                AttendeeQueries.class, com.meldavo.nativenetworking.database.SessionQueries.class,
                com.meldavo.nativenetworking.list.AttendeesSyncManager.class, com.meldavo.nativenetworking.database.AttendeeSectionQueries.class}) {
            for (String name : new String[]{"sInstance", "instance"}) {
                try {
                    java.lang.reflect.Field field = holder.getDeclaredField(name);
                    field.setAccessible(true);
                    // Setting the static field to null makes the next getInstance build a fresh
                    // manager.
                    field.set(null, null);
                } catch (NoSuchFieldException absent) {
                    // the other name
                }
            }
        }
        // nor a banner left on screen by an earlier test, whose hiding went with that test's main looper
        com.meldavo.notifications.Crouton.cancelAllCroutons();
    }

    private String serverGet(String path) throws Exception {
        // Queries the same host and network the app uses, with the test's session token. A 4xx or
        // 5xx status makes getInputStream throw, and that exception fails the test instead of
        // being retried by await.
        HttpURLConnection get = (HttpURLConnection) new URL(NativeNetworkingManager.getInstance(context).getApiHost()
                + "/v1/networks/" + NativeNetworkingManager.getInstance(context).getApiKey() + path).openConnection();
        get.setRequestProperty("X-Session-Token", "favourites-session");
        try (InputStream in = get.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private int broadcasts(String action) {
        int count = 0;
        // Iterates a copy of the recorded broadcasts and counts the ones with the given action.
        for (Intent intent : new ArrayList<>(shadowOf(context).getBroadcastIntents())) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    private boolean hasBroadcast(String action) {
        // True as soon as one recorded broadcast has the action.
        for (Intent intent : new ArrayList<>(shadowOf(context).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the condition at once, then every 50 ms, idling the main looper each round so posted
     * callbacks can change the state; it fails with "timed out" once 60,000 ms have passed.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long giveUp = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < giveUp);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
