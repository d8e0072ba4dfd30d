/*
 * Runs meeting flows against StubServer: requesting, accepting, rating and cancelling meetings,
 * and blocking availability. The second attendee is played by switching session tokens. setUp logs
 * in through the shared favourites helper, resets the Volley queue and the Zulip chat singleton,
 * and seeds sessions, attendee records and four time slots as JSON files in the server's data
 * folder. Tests drive fragments in bare FragmentActivity hosts or in the full MainActivity. They
 * act for the other side with direct HTTP calls carrying X-Session-Token, then poll with await
 * until the local database or the server's answers show the expected state.
 */
package com.meldavo.nativenetworking.meeting;

import static com.meldavo.favorites.FavoritesJobsTest.openSampleEventLoggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.meldavo.R;
import com.meldavo.SampleEvent;
import com.meldavo.dialogs.CreateDateTimeChooserDialog;
import com.meldavo.dialogs.GridFragment;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.availability.AttendeeMeetingsAvailabilityFragment;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.detail_view.AttendeeDetailViewFragment;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.nativenetworking.database.RatingQueries;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.messaging.zulip.MessagingManagerZulip;
import com.meldavo.utils.AvailabilitiesUtils;
import com.meldavo.utils.FragmentUtils;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Meeting requests, their answers, ratings and availability against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class MeetingJobsTest {

    /**
     * Slot start times in epoch seconds. slotJson adds 1800 for the end; day and time multiply by
     * 1000 to build a Date.
     */
    private static final long FUTURE = 1894701600L; // 2030-01-15 10:00 UTC
    private static final long PAST = 1579082400L;   // 2020-01-15 10:00 UTC

    private Application context;
    /**
     * The uuids of the two attendees. Each also serves as that attendee's session token in server
     * calls and in logInAs.
     */
    private String me;
    private String other;
    /**
     * This test's base slot id; the seeded slots are slot + 1 to slot + 4.
     */
    private int slot;

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        me = UUID.randomUUID().toString();
        other = UUID.randomUUID().toString();
        context = openSampleEventLoggedIn(me, me);
        // The request queue and the chat manager keep the context of the test that made them.
        VolleyNetworkQueue.clearInstance();
        java.lang.reflect.Field chat = MessagingManagerZulip.class.getDeclaredField("instance");
        chat.setAccessible(true);
        chat.set(null, null);
        // The session file is named by other's uuid, which the calls below send as other's token.
        seed("/sessions/" + other + ".json", "{\"attendee_uuid\": \"" + other + "\"}");
        seed("/attendee_records/" + me + ".json", "{\"uuid\": \"" + me + "\", \"first_name\": \"Mia\", \"last_name\": \"Mine\", \"company\": \"Mine Ltd\"}");
        seed("/attendee_records/" + other + ".json", "{\"uuid\": \"" + other + "\", \"first_name\": \"Olga\", \"last_name\": \"Other\", \"company\": \"Other AG\"}");
        // The other attendee is stored locally too, so screens opened for other find the attendee
        // on the device.
        AttendeeQueries.getInstance(context).insertOrUpdateAttendee(Attendee.attendeeFromJSON(context,
                new JSONObject().put("uuid", other).put("first_name", "Olga").put("last_name", "Other"), null));
        // Slot ids of their own per test: a held slot is closed to everyone.
        slot = 1000 * (int) (Math.random() * 100000);
        // Two slots at FUTURE in Hall 1 and Hall 2, one half an hour later in Hall 1, and one in
        // the past in the Lounge.
        seed("/events/" + event() + "/meeting_time_slots.json", "["
                + slotJson(slot + 1, FUTURE, "Hall 1") + "," + slotJson(slot + 2, FUTURE, "Hall 2") + ","
                + slotJson(slot + 3, FUTURE + 1800, "Hall 1") + "," + slotJson(slot + 4, PAST, "Lounge") + "]");
    }

    @Test
    public void aRequestWithTimePlaceAndMessageReachesTheOtherAttendee() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MeetingsCreateRequestViewFragment screen = new MeetingsCreateRequestViewFragment(other, false);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        View dateRow = activity.findViewById(R.id.meeting_details_set_time_date);
        // The date row turns enabled once the other attendee's free times have loaded.
        await(dateRow::isEnabled);

        // Set location: a tap before a time is chosen does nothing, after one it offers the places
        View placeRow = activity.findViewById(R.id.meeting_details_set_location);
        tap(placeRow);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("locationChooser"));
        // What the time, place and message choosers hand over on Select
        screen.setDateTime(day(FUTURE), time(FUTURE));
        tap(placeRow);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("locationChooser"));
        // The location carries the slot id as text, here the Hall 2 slot at FUTURE.
        screen.setLocation(new LocationIdPair(String.valueOf(slot + 2), "Hall 2"));
        screen.setShortMessage("Coffee at the stand?");
        View send = activity.findViewById(R.id.meeting_details_send_btn);
        // tap goes through touch handling, so it only clicks if the button is enabled.
        tap(send);
        // a second tap while the request is on its way sends no second request
        assertFalse(send.isEnabled());
        // The request leaves a local meeting row with the other attendee and a message in the
        // conversation with them.
        await(() -> MeetingQueries.getInstance(context).getFirstMeetingWithAttendee(other) != null);
        String uuid = MeetingQueries.getInstance(context).getFirstMeetingWithAttendee(other).getUuid();
        await(() -> conversationContains(other, "Coffee at the stand?"));

        // The other attendee's device fetches its meetings
        logInAs(other);
        // The other side's fetch stores the same meeting, by uuid, seen from its side: initiated
        // by the remote attendee, who is me.
        send(GetAllMeetingRequest.createRequest(context, null, null, null));
        await(() -> MeetingQueries.getInstance(context).getMeetingWithUUID(uuid).isInitiatedByRemoteAttendee());
        Meeting received = MeetingQueries.getInstance(context).getMeetingWithUUID(uuid);
        assertEquals(Meeting.STATUS_PENDING, received.getStatusString());
        // The stored start date is in milliseconds, so FUTURE is multiplied by 1000.
        assertEquals(FUTURE * 1000, received.getStartDate());
        assertEquals("Hall 2", received.getLocation());
        assertEquals(me, received.getRemoteAttendeeUuid());
    }

    @Test
    public void aRequestSentJustBeforeLeavingItsScreenStillReachesTheOtherAttendee() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MeetingsCreateRequestViewFragment screen = new MeetingsCreateRequestViewFragment(other, false);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        View dateRow = activity.findViewById(R.id.meeting_details_set_time_date);
        await(dateRow::isEnabled);
        screen.setDateTime(day(FUTURE), time(FUTURE));
        screen.setLocation(new LocationIdPair(String.valueOf(slot + 2), "Hall 2"));
        screen.setShortMessage("See you there");
        tap(activity.findViewById(R.id.meeting_details_send_btn));
        // Removing the screen right after the tap must not stop the request it already started.
        activity.getSupportFragmentManager().beginTransaction().remove(screen).commitNow();

        await(() -> conversationContains(other, "See you there"));
        assertNotNull(MeetingQueries.getInstance(context).getFirstMeetingWithAttendee(other));
    }

    @Test
    public void aRequestScreenWithItsTimeChooserOpenSurvivesTurningTheDevice() throws Exception {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new MeetingsCreateRequestViewFragment(other, false)).commitNow();
        View dateRow = host.get().findViewById(R.id.meeting_details_set_time_date);
        await(dateRow::isEnabled);
        tap(dateRow);
        assertNotNull(host.get().getSupportFragmentManager().findFragmentByTag("dateTimeChooser"));

        // Recreating the host stands in for turning the device; the fragment manager restores the
        // screen from saved state.
        host.recreate();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the chooser, without the screen that opened it, closes; the screen asks for the same attendee's times again
        assertNull(host.get().getSupportFragmentManager().findFragmentByTag("dateTimeChooser"));
        View restoredDateRow = host.get().findViewById(R.id.meeting_details_set_time_date);
        await(restoredDateRow::isEnabled);
        tap(restoredDateRow);
        assertNotNull(host.get().getSupportFragmentManager().findFragmentByTag("dateTimeChooser"));
    }

    @Test
    public void aRequestScreenWithNoFreeTimesStopsLookingForThemWhenClosed() throws Exception {
        // An empty slot list replaces setUp's, so the other attendee has no free times.
        seed("/events/" + event() + "/meeting_time_slots.json", "[]");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MeetingsCreateRequestViewFragment screen = new MeetingsCreateRequestViewFragment(other, false);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        // the screen marks the time row as having none, and looks for free times once a second
        TextView dateRow = activity.findViewById(R.id.meeting_details_set_time_date);
        // Index 2 of the relative compound drawables is the end drawable, which the screen sets
        // when no times exist.
        await(() -> dateRow.getCompoundDrawablesRelative()[2] != null);

        activity.getSupportFragmentManager().beginTransaction().remove(screen).commitNow();
        // After five seconds of idling with the screen removed, a zero next-task time means
        // nothing is scheduled on the main looper any more.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(0, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
    }

    @Test
    public void theHeaderOfARequestToAnAttendeeNotOnTheDeviceYetDoesNothing() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A random uuid that no local attendee row has.
        MeetingsCreateRequestViewFragment screen = new MeetingsCreateRequestViewFragment(UUID.randomUUID().toString(), false);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        activity.findViewById(R.id.profile_header).performClick();
        // The screen is still resumed, so the header click opened nothing over it.
        assertTrue(screen.isResumed());
    }

    @Test
    public void anAcceptedRequestIsAFutureMeetingAndInMyDay() throws Exception {
        // The other attendee asks me for the Hall 1 slot at FUTURE.
        String uuid = requestAs(other, me, slot + 1);
        FragmentActivity activity = openDetails(uuid);
        View accept = activity.findViewById(R.id.meeting_details_accept_btn);
        await(() -> accept.getVisibility() == View.VISIBLE);
        accept.performClick();

        // The status number is compared as it stands.
        await(() -> MeetingQueries.getInstance(context).getMeetingWithUUID(uuid).getStatus() == 2);
        // The accepted meeting must appear exactly once in the future meetings loader and once in
        // the general meetings loader.
        assertEquals(1, count(new FutureMeetingLoader(context, new String[]{Meeting.STATUS_ACCEPTED}, null).loadCursor(), uuid));
        assertEquals(1, count(new MeetingLoader(context, null, new String[]{Meeting.STATUS_ACCEPTED}, null, null).loadCursor(), uuid));
        // Read with other's token, the server's copy must show the meeting as accepted.
        assertTrue(serverGet(other, "/meetings/" + uuid + "?event_uuid=" + event()).contains("\"accepted\""));
    }

    @Test
    public void aPastAcceptedMeetingCanBeRated() throws Exception {
        // The past Lounge slot, so once accepted the meeting lies in the past and the details
        // screen offers a rating.
        String uuid = requestAs(other, me, slot + 4);
        serverPost(me, "/meetings/" + uuid + "/accept", "{}");
        FragmentActivity activity = openDetails(uuid);
        LinearLayout rating = activity.findViewById(R.id.rate_me_container_layout);
        await(() -> rating.getVisibility() == View.VISIBLE);

        ((RatingBar) activity.findViewById(R.id.rate_me_bar)).setRating(4);
        assertEquals(80, (int) RatingQueries.getInstance(context).getRating(event(), uuid, me).getRating());
        // The rating must also reach the server, listed under the ratings category of favourites.
        await(() -> serverGet(me, "/favourites?event_id=" + event() + "&category=ratings").contains(uuid));
    }

    @Test
    public void aRequestCancelledByTheOtherLeavesThePendingListOnReturn() throws Exception {
        String uuid = requestAs(other, me, slot + 1);
        // and an older one from a third attendee, still pending
        String third = UUID.randomUUID().toString();
        seed("/sessions/" + third + ".json", "{\"attendee_uuid\": \"" + third + "\"}");
        // A second pending request to me, in the past slot, from a third attendee whose session is
        // seeded above.
        String past = requestAs(third, me, slot + 4);
        // Mia's account; the app starts without the seeded session and she signs in on the login screen
        String email = "mia-" + me.substring(0, 8) + "@attendees.example";
        // The seeded account lists the current event and uses the password typed on the login
        // screen below.
        seed("/accounts/" + me + ".json", "{\"attendee_uuid\": \"" + me + "\", \"email\": \"" + email
                + "\", \"password\": \"mia-pass\", \"events\": [\"" + event() + "\"]}");
        MainActivity main = SampleEvent.startSignedIn(context, email, "mia-pass");
        FragmentLauncher.handleMeglink(main, "", NetworkingConstants.MEETING_MEGLINK, 0, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.meeting_sliding_tabs)).getChildAt(0)).getChildAt(2).performClick();
        await(() -> pendingList(main).getCount() == 2);

        // The other attendee cancels; the user opens the request, sees it cancelled and goes back
        serverPost(other, "/meetings/" + uuid + "/cancel", "{}");
        ListView pending = pendingList(main);
        // The first row is expected to be the newly cancelled request, whose opening updates its
        // local status.
        pending.performItemClick(pending.getAdapter().getView(0, null, pending), 0, 0);
        await(() -> Meeting.STATUS_CANCELLED.equals(MeetingQueries.getInstance(context).getMeetingWithUUID(uuid).getStatusString()));
        main.onBackPressed();
        // Back on the list, which may be rebuilt, only one pending row may remain.
        await(() -> pendingList(main) != null && pendingList(main).getCount() == 1);
        ListView left = pendingList(main);
        Cursor row = (Cursor) left.getAdapter().getItem(0);
        // The row left is the third attendee's request.
        assertEquals(past, row.getString(row.getColumnIndex("UUID")));
    }

    @Test
    public void theMeetingsRowOfTheMenuOpensTheMeetingsUnderTheirName() throws Exception {
        MainActivity main = SampleEvent.startSignedIn(context, SampleEvent.EMAIL, SampleEvent.PASSWORD);
        BaseFragment menu = (BaseFragment) main.getSupportFragmentManager().findFragmentById(R.id.left_drawer);
        ExpandableListView rows = menu.getView().findViewById(R.id.menu_list);
        // the second row of the networking section: meetings
        rows.performItemClick(null, rows.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertTrue(FragmentUtils.getLastFragmentFromStack(main) instanceof MeetingsTabFragment);
        assertEquals("Meetings", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void theMeetingButtonOfAnAttendeeOpensTheRequestWhoseCancelLeavesIt() throws Exception {
        MainActivity main = SampleEvent.startSignedIn(context, SampleEvent.EMAIL, SampleEvent.PASSWORD);
        FragmentLauncher.handleMeglink(main, "", "meglink://attendees/" + other, 0, null);
        // The attendee detail screen loads asynchronously, so the test waits for its third button
        // to exist.
        await(() -> main.findViewById(R.id.third_button) != null);
        main.findViewById(R.id.third_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Button cancel = main.findViewById(R.id.meeting_details_cancel_btn);
        // The request screen opened from the attendee offers Cancel, which must lead back to the
        // attendee's detail screen.
        assertEquals("Cancel", cancel.getText().toString());
        cancel.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(FragmentUtils.getLastFragmentFromStack(main) instanceof AttendeeDetailViewFragment);
    }

    /** The list of the meetings tab's page in view. */
    private static ListView pendingList(MainActivity main) {
        // Returns the list of the tab page whose user-visible hint is set and whose view exists.
        // Returns null when there is no such page, which the caller at 714 allows for.
        for (Fragment page : FragmentUtils.getLastFragmentFromStack(main).getChildFragmentManager().getFragments()) {
            if (page.getUserVisibleHint() && page.getView() != null) {
                return page.getView().findViewById(R.id.listViewMeetings);
            }
        }
        return null;
    }

    @Test
    public void blockedTimesAreNotChoosable() throws Exception {
        // Only two slots, both in Hall 1: one at FUTURE and one half an hour later.
        seed("/events/" + event() + "/meeting_time_slots.json", "[" + slotJson(slot + 1, FUTURE, "Hall 1") + ","
                + slotJson(slot + 3, FUTURE + 1800, "Hall 1") + "]");
        // The other attendee blocks the later time on the availability screen
        logInAs(other);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, AttendeeMeetingsAvailabilityFragment.newInstance(false, null)).commitNow();
        View save = activity.findViewById(R.id.availability_save_btn);
        await(save::isEnabled);
        GridView day = activity.findViewById(R.id.gridView);
        // Cell 1 of the day grid is the later time; clicking it marks that time as blocked before
        // saving.
        day.getAdapter().getView(1, null, day).performClick();
        save.performClick();
        // The saved availability on the server must include the blocked time, in seconds.
        await(() -> serverGet(other, "/events/" + event() + "/availability").contains(String.valueOf(FUTURE + 1800)));

        // Requesting a meeting with them offers only the earlier time
        logInAs(me);
        // Logged in as me again, fetch the other attendee's free times.
        MeetingsAvailabilitiesRequest slots = MeetingsAvailabilitiesRequest.createRequest(context, other, null, null);
        send(slots);
        await(() -> slots.getAvailabilitiesContainer().getAvailabilities().containsKey(day(FUTURE)));
        String mine = serverGet(me, "/events/" + event() + "/availability");
        // The chooser combines the other attendee's free times with my own availability, parsed
        // from the server's answer.
        CreateDateTimeChooserDialog chooser = new CreateDateTimeChooserDialog(null, slots.getAvailabilitiesContainer(),
                AvailabilitiesUtils.parseFetchedAttendeeAvailableTimes(context, mine), null, null,
                AttendeeQueries.getInstance(context).getAttendee(other));
        FragmentActivity dialogs = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        dialogs.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chooser).commitNow();
        await(() -> !chooser.getChildFragmentManager().getFragments().isEmpty());
        Fragment page = chooser.getChildFragmentManager().getFragments().get(0);
        // The first day's times, ascending: the free one, then the blocked one
        ((GridFragment) page).onItemClick(null, null, 1, 1);
        assertNull(chooser.getSelectedDateTimeLocationObject().time);
        ((GridFragment) page).onItemClick(null, null, 0, 0);
        assertEquals(time(FUTURE), chooser.getSelectedDateTimeLocationObject().time);
    }

    // ---------------------------------------------------------------------------------------------

    /** A meeting the one attendee asks the other for, in that slot; returns its uuid. */
    private String requestAs(String from, String to, int slotId) throws Exception {
        // Posted with the requester's uuid as token; the answer's meeting object carries the new
        // uuid.
        String answer = serverPost(from, "/meetings", "{\"event_uuid\": \"" + event() + "\", \"invitee_uuid\": \"" + to
                + "\", \"time_slot_id\": " + slotId + ", \"priority\": \"high\"}");
        return new JSONObject(answer).getJSONObject("meeting").getString("uuid");
    }

    private FragmentActivity openDetails(String uuid) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MeetingDetailViewFragment details = new MeetingDetailViewFragment();
        // The uuid goes into the fragment's parameters before it is added, so it is there when the
        // screen starts.
        details.getParameters().putString(MeetingDetailViewFragment.KEY_MEETING_UUID, uuid);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commitNow();
        return activity;
    }

    private void logInAs(String attendee) throws Exception {
        // Any attendee other than me is given other's token.
        NativeNetworkingManager.getInstance(context).setSessionToken(attendee.equals(me) ? me : other);
        JSONObject json = new JSONObject().put("uuid", attendee).put("first_name", "A").put("last_name", "B");
        // The logged attendee gets placeholder names; only the uuid matters to these tests.
        EventsManager.getInstance().setLoggedAttendee(Attendee.attendeeFromJSON(context, json, null), json);
    }

    private void send(Request<?> request) {
        VolleyNetworkQueue.getInstance(context).sendJSONRequest(request);
    }

    private boolean conversationContains(String attendee, String text) {
        // Scans every message of the conversation with that attendee in the current event and ORs
        // the matches; the cursor is closed before returning.
        Cursor rows = MessageQueries.getInstance(context).getConversationsCursor(attendee, event());
        boolean found = false;
        while (rows.moveToNext()) {
            found |= rows.getString(rows.getColumnIndex("TEXT")).contains(text);
        }
        rows.close();
        return found;
    }

    /**
     * Counts the rows whose UUID column equals the given uuid, then closes the cursor.
     */
    private static int count(Cursor rows, String uuid) {
        int found = 0;
        while (rows.moveToNext()) {
            found += uuid.equals(rows.getString(rows.getColumnIndex("UUID"))) ? 1 : 0;
        }
        rows.close();
        return found;
    }

    private String event() {
        return EventsManager.getInstance().getCurrentEvent().getUuid();
    }

    /**
     * Each slot lasts 1800 seconds; the place goes into location_en.
     */
    private static String slotJson(int id, long start, String place) {
        return "{\"id\": " + id + ", \"start_time\": " + start + ", \"end_time\": " + (start + 1800) + ", \"location_en\": \"" + place + "\"}";
    }

    /**
     * Formatted in the JVM's default time zone, like time below.
     */
    private static String day(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(seconds * 1000));
    }

    private static String time(long seconds) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(seconds * 1000));
    }

    /**
     * The per-network API prefix that both seeding and direct calls put before their paths.
     */
    private String api() {
        return "/v1/networks/" + NativeNetworkingManager.getInstance(context).getApiKey();
    }

    private void seed(String path, String json) throws Exception {
        // The file sits under the server's data folder at the same path an API call would use.
        File file = StubServer.start().dataFile(api() + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private String serverGet(String token, String path) throws Exception {
        return call("GET", token, path, null);
    }

    private String serverPost(String token, String path, String body) throws Exception {
        return call("POST", token, path, body);
    }

    private String call(String method, String token, String path, String body) throws Exception {
        // The full URL is the app's API host, then the network prefix, then the path.
        HttpURLConnection connection = (HttpURLConnection) new URL(NativeNetworkingManager.getInstance(context).getApiHost() + api() + path).openConnection();
        connection.setRequestMethod(method);
        // The server identifies the caller by this header, which here is an attendee uuid with a
        // seeded session.
        connection.setRequestProperty("X-Session-Token", token);
        // A body is written only for calls that have one; GET passes null.
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // HttpURLConnection's getInputStream throws on an error status, so a refused call fails
        // the test instead of returning text.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void tap(View view) {
        // A down and an up at (1, 1) inside the view go through onTouchEvent, so unlike
        // performClick a disabled view does not click. The second of idling then runs what the
        // click posted.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long giveUp = System.currentTimeMillis() + 20000;
        // Checks the condition, then waits about 50 ms and idles 100 ms of main looper time before
        // checking again; it fails with "timed out" once 20 seconds have passed.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < giveUp);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }
}
