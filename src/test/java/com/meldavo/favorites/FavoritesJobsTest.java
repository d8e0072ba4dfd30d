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

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.ApplicationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.SampleEvent;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.message.GenericMessage;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.nativenetworking.meeting.Meeting;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Favourites, notes, My Day and session reminders of the sample event, with the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesJobsTest {

    static final String ME = "fa7e0001-0000-4000-8000-0000000000aa";
    static final String KEYNOTE = "5e550001-0000-4000-8000-000000000001";

    private Application context;
    private String eventUuid;

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void openSampleEventLoggedIn() throws Exception {
        context = openSampleEventLoggedIn(ME, "favourites-session");
        eventUuid = EventsManager.getInstance().getCurrentEvent().getUuid();
    }

    @Test
    public void aMarkedItemIsOnTheServerAndInMyEventUntilUnmarked() throws Exception {
        FavoriteEntity favorite = new FavoriteEntity();
        favorite.event_uuid = eventUuid;
        favorite.attendee_uuid = ME;
        favorite.category = "sessions";
        favorite.f_key = KEYNOTE;
        favorite.f_value = DatabaseEntityAliases.SESSION.name();
        FavoritesManager.getInstance(context).addItemToFavorites(DatabaseEntityAliases.SESSION, favorite);

        await(() -> serverGet("/favourites?event_id=" + eventUuid + "&attendee_id=" + ME + "&category=sessions").contains(KEYNOTE));
        assertEquals(1, myEventSessions());

        FavoritesManager.getInstance(context).removeItemFromFavorites(DatabaseEntityAliases.SESSION, KEYNOTE, ME);
        await(() -> serverGet("/favourites?event_id=" + eventUuid + "&attendee_id=" + ME + "&category=sessions").equals("[]"));
        assertEquals(0, myEventSessions());
    }

    @Test
    public void aNoteIsWrittenEditedAndDeletedAndStaysDeletedAfterTheSync() throws Exception {
        NotesManager notes = NotesManager.getInstance(context);
        notes.addNoteForItem(DatabaseEntityAliases.SESSION, KEYNOTE, null, "Bring a laptop");
        await(() -> serverGet("/favourites?event_id=" + eventUuid + "&category=notes").contains("Bring a laptop"));
        notes.addNoteForItem(DatabaseEntityAliases.SESSION, KEYNOTE, null, "Bring a charger");
        await(() -> serverGet("/favourites?event_id=" + eventUuid + "&category=notes").contains("Bring a charger"));
        assertEquals("Bring a charger", notes.getNoteBodyForItem(DatabaseEntityAliases.SESSION, KEYNOTE));

        notes.removeNoteForItem(DatabaseEntityAliases.SESSION, KEYNOTE);
        await(() -> !serverGet("/favourites?event_id=" + eventUuid + "&category=notes").contains("Bring"));
        FavoritesManager.getInstance(context).fetchAllMyFavorites(context, eventUuid, ME);
        await(() -> hasBroadcast("BROADCAST_GET_FAVORITES_FINISHED"));
        assertFalse(notes.objectHasNote(DatabaseEntityAliases.SESSION, KEYNOTE));
    }

    @Test
    public void myDayShowsAPlannedSeatAndAnAcceptedMeeting() throws Exception {
        SeatManager.getInstance(context, ME).toggleSavedSeat(KEYNOTE);
        await(() -> serverGet("/favourites?event_id=" + eventUuid + "&category=planned_session").contains(KEYNOTE));
        String other = "fa7e0001-0000-4000-8000-0000000000bb";
        AttendeeQueries.getInstance(context).insertOrUpdateAttendee(Attendee.attendeeFromJSON(context,
                new JSONObject().put("uuid", other).put("first_name", "Olga").put("last_name", "Other"), null));
        ContentValues meeting = new ContentValues();
        meeting.put("UUID", "meeting-1");
        meeting.put("START_DATE", 1809946800000L);
        meeting.put("END_DATE", 1809948600000L);
        meeting.put("STATUS", Meeting.statusToInt(Meeting.STATUS_ACCEPTED));
        meeting.put("REMOTE_ATTENDEE_UUID", other);
        meeting.put("LOCATION", "Lounge");
        assertTrue(MeetingQueries.getInstance(context).insertMeetingRequest(meeting));

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, MyDayListFragment.newInstance(new String[]{"accepted", "pending"})).commitNow();
        RecyclerView list = activity.findViewById(R.id.my_day_recycler_view);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        MyDayAdapter adapter = (MyDayAdapter) list.getAdapter();
        assertEquals(KEYNOTE, adapter.getItemAtPosition(0).getUuid());
        assertEquals("meeting-1", adapter.getItemAtPosition(1).getUuid());
    }

    @Test
    public void aSessionReminderFires() throws Exception {
        SessionReminderManager.getInstance(context).createSessionReminders(KEYNOTE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(1809932400000L - 15 * 60 * 1000, alarm.triggerAtTime);

        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();

        Cursor row = MessageQueries.getInstance(context).getMessageCursor(KEYNOTE);
        assertEquals(GenericMessage.TYPE_SESSION_REMINDER, row.getInt(row.getColumnIndex("TYPE")));
        row.close();
        assertTrue(hasBroadcast("sessionReminderMessageReceived"));
        assertEquals(KEYNOTE, MultiEventsApplication.getInstance().sessionReminderUuid);
        assertEquals(1, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    // ---------------------------------------------------------------------------------------------

    /** The rows of the My Event sessions page, whose list query FavoritesFragmentFactory builds. */
    private int myEventSessions() {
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
        resetSingletons();
        Application context = RuntimeEnvironment.getApplication();
        EventsManager manager = SampleEvent.open(context);

        StubServer server = StubServer.start();
        File session = server.dataFile("/v1/networks/" + NativeNetworkingManager.getInstance(context).getApiKey() + "/sessions/" + token + ".json");
        session.getParentFile().mkdirs();
        Files.write(session.toPath(), ("{\"attendee_uuid\": \"" + attendee + "\"}").getBytes(StandardCharsets.UTF_8));
        NativeNetworkingManager.getInstance(context).setSessionToken(token);
        ApplicationManager.getAppSharedPreferences(context).edit().putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", true).apply();
        JSONObject me = new JSONObject().put("uuid", attendee).put("first_name", "Fay").put("last_name", "Vourite");
        manager.setLoggedAttendee(Attendee.attendeeFromJSON(context, me, null), me);
        return context;
    }

    /** Test isolation: the managers that keep a context and state start anew with each test's application. */
    public static void resetSingletons() throws Exception {
        for (Class<?> holder : new Class<?>[]{FavoritesManager.class, NotesManager.class, SeatManager.class,
                SessionReminderManager.class, com.meldavo.message.MessageManager.class, NativeNetworkingManager.class,
                com.meldavo.user_database.UserDatabaseHelper.class, MessageQueries.class, MeetingQueries.class,
                AttendeeQueries.class, com.meldavo.nativenetworking.database.SessionQueries.class}) {
            for (String name : new String[]{"sInstance", "instance"}) {
                try {
                    java.lang.reflect.Field field = holder.getDeclaredField(name);
                    field.setAccessible(true);
                    field.set(null, null);
                } catch (NoSuchFieldException absent) {
                    // the other name
                }
            }
        }
    }

    private String serverGet(String path) throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL(NativeNetworkingManager.getInstance(context).getApiHost()
                + "/v1/networks/" + NativeNetworkingManager.getInstance(context).getApiKey() + path).openConnection();
        get.setRequestProperty("X-Session-Token", "favourites-session");
        try (InputStream in = get.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private boolean hasBroadcast(String action) {
        for (Intent intent : new ArrayList<>(shadowOf(context).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        long giveUp = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < giveUp);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
