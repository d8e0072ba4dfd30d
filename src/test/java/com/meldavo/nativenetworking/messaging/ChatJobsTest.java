/*
 * Runs one end-to-end chat scenario under Robolectric against a stub server. It seeds two
 * attendees' accounts and records, plus a meeting time slot, as data files. It then signs the user
 * in through the app, sends a meeting request to the other attendee and trades two messages each
 * way. Results are checked in three places: on the chat server, in the conversation list and in
 * the inbox. The chat server is called directly, authenticated as the other attendee, to read what
 * arrived and to reply. A looping await advances the app's main looper between checks, and the
 * stub server is shared by the class's tests and stopped once after them.
 */
package com.meldavo.nativenetworking.messaging;

import static com.meldavo.favorites.FavoritesJobsTest.openSampleEventLoggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.SampleEvent;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.message.InboxLoader;
import com.meldavo.message.MessageManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.communication.zulip.ZulipGetUsersAndMessagesTask;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.nativenetworking.list.PeriodicTaskRunner;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.meeting.LocationIdPair;
import com.meldavo.nativenetworking.meeting.MeetingsCreateRequestViewFragment;
import com.meldavo.nativenetworking.messaging.zulip.MessagingManagerZulip;
import com.meldavo.utils.FragmentUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Chat with another attendee through the chat server replacement (https://chat.example). */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * Seconds since the epoch: the slot runs from FUTURE to FUTURE + 1800 (half an hour), and
     * FUTURE * 1000 gives the milliseconds the date formatters need.
     */
    private static final long FUTURE = 1894701600L; // 2030-01-15 10:00 UTC

    /**
     * Runs once after every test of the class, so all of them share whatever server seed() starts
     * through StubServer.start().
     */
    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Test
    public void afterAMeetingRequestMessagesGoBothWaysWithTheInvitee() throws Exception {
        // Fresh UUIDs on each run keep the seeded files and chat accounts apart from earlier runs;
        // the user's email takes only the first 8 characters, the other attendee's the whole UUID.
        String me = UUID.randomUUID().toString();
        String other = UUID.randomUUID().toString();
        String myEmail = "mia-" + me.substring(0, 8) + "@attendees.example";
        String otherEmail = "olga-" + other + "@attendees.example";
        Application context = openSampleEventLoggedIn(me, me);
        // Sets three static fields to null by reflection (a null target is allowed because they
        // are static), and the network queue is cleared right after, so state held from an earlier
        // test in the same JVM does not carry into this one.
        for (Object[] holder : new Object[][]{{MessagingManagerZulip.class, "instance"}, {PeriodicTaskRunner.class, "_instance"},
                {ZulipGetUsersAndMessagesTask.class, "users"}}) {
            java.lang.reflect.Field field = ((Class<?>) holder[0]).getDeclaredField((String) holder[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        VolleyNetworkQueue.clearInstance();
        String event = EventsManager.getInstance().getCurrentEvent().getUuid();
        // The user's account holds the login password used by the sign-in screen, while the other
        // account holds a chat password, used only by apiKey below.
        seed("/accounts/" + me + ".json", new JSONObject().put("attendee_uuid", me).put("email", myEmail).put("password", "mia-pass")
                .put("events", new JSONArray().put(event)));
        seed("/accounts/" + other + ".json", new JSONObject().put("attendee_uuid", other).put("email", otherEmail)
                .put("chat_password", "olga-chat").put("events", new JSONArray().put(event)));
        seed("/attendee_records/" + me + ".json", new JSONObject().put("uuid", me).put("first_name", "Mia").put("last_name", "Mine"));
        seed("/attendee_records/" + other + ".json", new JSONObject().put("uuid", other).put("first_name", "Olga").put("last_name", "Other"));
        // A random multiple of 1000 between 0 and 99,999,000, so it fits in an int; for example
        // Math.random() = 0.12345 gives 12345 and then 12,345,000.
        int slot = 1000 * (int) (Math.random() * 100000);
        seed("/events/" + event + "/meeting_time_slots.json", new JSONArray().put(new JSONObject().put("id", slot)
                .put("start_time", FUTURE).put("end_time", FUTURE + 1800).put("location_en", "Hall 2")));
        // The attendees list as its sync stores it
        AttendeeQueries.getInstance(context).insertOrUpdateAttendee(Attendee.attendeeFromJSON(context,
                new JSONObject().put("uuid", other).put("first_name", "Olga").put("last_name", "Other").put("chat_user", otherEmail), null));

        // Mia signs in on the login screen, which fetches her profile with the chat credentials and
        // so logs in to the chat
        MainActivity main = SampleEvent.startSignedIn(context, myEmail, "mia-pass");
        // The chat login happens as a side effect of signing in; the meeting request and messages
        // below need that connection.
        await(() -> MessagingManagerZulip.getInstance(context).isConnectedAndAuthenticated());

        // A meeting request to Olga, with time, place and message as the choosers hand them over
        FragmentLauncher.handleMeglink(main, "", NetworkingConstants.CREATE_MEETING_MEGLINK + other, 0, null);
        // Advances the paused main looper by one second so the fragment transaction started by the
        // meglink is carried out.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MeetingsCreateRequestViewFragment request = (MeetingsCreateRequestViewFragment) FragmentUtils.getLastFragmentFromStack(main);
        View dateRow = main.findViewById(R.id.meeting_details_set_time_date);
        // Date and time are handed to the request screen only once its date row has turned
        // enabled.
        await(dateRow::isEnabled);
        // SimpleDateFormat without a time zone uses the JVM default, so both strings describe the
        // same instant in local time.
        request.setDateTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(FUTURE * 1000)),
                new SimpleDateFormat("HH:mm", Locale.US).format(new Date(FUTURE * 1000)));
        // The location id is the seeded slot id as a string, so the request points at that slot.
        request.setLocation(new LocationIdPair(String.valueOf(slot), "Hall 2"));
        request.setShortMessage("Coffee?");
        main.findViewById(R.id.meeting_details_send_btn).performClick();
        // A locally stored meeting with the other attendee is the sign that sending has gone
        // through.
        await(() -> MeetingQueries.getInstance(context).getFirstMeetingWithAttendee(other) != null);

        // The invitation reaches Olga in the chat, from Mia and naming her
        String otherAuth = "Basic " + Base64.getEncoder().encodeToString((otherEmail + ":" + apiKey(otherEmail, "olga-chat")).getBytes(StandardCharsets.UTF_8));
        // otherAuth is HTTP Basic credentials of the other attendee's email and the API key
        // fetched with the chat password.
        await(() -> received(otherAuth).contains("Coffee?"));
        // Takes the first message the server returns for the other attendee and checks that the
        // user sent it.
        JSONObject invitation = new JSONObject(received(otherAuth)).getJSONArray("messages").getJSONObject(0);
        assertEquals(myEmail, invitation.getString("sender_email"));
        // The content is passed as the assertion message, so a failure prints what actually
        // arrived.
        assertTrue(invitation.getString("content"), invitation.getString("content").trim().startsWith("Mia Mine invites you"));

        // The conversation screen, as the conversation meglink opens it: two messages each way
        FragmentLauncher.handleMeglink(main, "", NetworkingConstants.CONVERSATION_MEGLINK + other, 0, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Each text is awaited on the server before the next is typed, so the two arrive in order.
        for (String text : new String[]{"Lunch at noon?", "Or at one?"}) {
            ((EditText) main.findViewById(R.id.conversation_message_text)).setText(text);
            main.findViewById(R.id.conversation_send_button).performClick();
            await(() -> received(otherAuth).contains(text));
        }
        ListView list = main.findViewById(R.id.conversation_list);
        for (String text : new String[]{"Yes, see you there", "Noon is fine"}) {
            // Replies as the other attendee straight to the chat API; the recipient list is a JSON
            // array of emails and is URL-encoded along with the content.
            chat("POST", "/api/v1/messages?type=private&to=" + urlEncoded("[\"" + myEmail + "\"]") + "&content=" + urlEncoded(text), otherAuth);
            await(() -> shown(list).contains(text));
        }
        List<String> shown = shown(list);
        // Only the last four rows are compared, because the list can also hold earlier rows such
        // as the invitation.
        assertEquals(List.of("Lunch at noon?", "Or at one?", "Yes, see you there", "Noon is fine"), shown.subList(shown.size() - 4, shown.size()));
        // Of the last four rows, the final two must be incoming and the first two outgoing with
        // delivery status 1.
        for (int i = list.getCount() - 4; i < list.getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            boolean incoming = i >= list.getCount() - 2;
            assertEquals(incoming ? 1 : 0, row.getInt(row.getColumnIndex(NetworkingMessage.IS_INCOMING)));
            assertTrue(incoming || row.getInt(row.getColumnIndex(NetworkingMessage.DELIVERY_STATUS)) == 1);
        }
        // The inbox's first item must be this conversation, keyed to the other attendee's UUID.
        Cursor inbox = new InboxLoader(context, EventsManager.getInstance().getCurrentEvent().getIdentifier()).loadCursor();
        NetworkingMessage conversationRow = (NetworkingMessage) MessageManager.getInstance(context).messageCursorToItems(inbox).get(0);
        assertEquals(other, conversationRow.getRemoteParticipantUuid());
    }

    /** The texts of the conversation's rows, in order. */
    private static List<String> shown(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // getView is called with no view to reuse, so each row is built fresh for reading its
            // text.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.conversation_item_text)).getText().toString());
        }
        return texts;
    }

    /** The messages the chat server holds for the attendee, as JSON text. */
    private static String received(String authorization) throws Exception {
        // Starting from anchor 0 with nothing before it, this asks for up to 100 messages after
        // it.
        return chat("GET", "/api/v1/messages?anchor=0&num_before=0&num_after=100", authorization);
    }

    /** Runs the app, its clock going on (the open conversation polls every 5 s), until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Gives up after 60 seconds of wall time; each pass sleeps 50 ms so background work can
        // run, then moves the app's clock 100 ms so delayed tasks such as polling come due.
        long giveUp = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < giveUp);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Exchanges email and chat password for an API key with a form-encoded POST; only the email is
     * URL-encoded.
     */
    private static String apiKey(String email, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://chat.example/api/v1/fetch_api_key").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(("username=" + urlEncoded(email) + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("api_key");
    }

    /**
     * Sends a bodyless request and returns the response body; HttpURLConnection throws from
     * getInputStream on an error status, so a failed call fails the test.
     */
    private static String chat(String method, String path, String authorization) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://chat.example" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", authorization);
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String urlEncoded(String text) {
        return java.net.URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /**
     * Writes JSON text as a stub-server data file under the network's path built from the
     * networking API key, creating parent directories first.
     */
    private static void seed(String path, Object json) throws Exception {
        Application context = org.robolectric.RuntimeEnvironment.getApplication();
        // StubServer.start() returns the server each call here relies on, so seed() can be the
        // first use of it.
        File file = StubServer.start().dataFile("/v1/networks/" + NativeNetworkingManager.getInstance(context).getApiKey() + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
