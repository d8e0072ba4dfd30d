package com.meldavo.nativenetworking.messaging;

import static com.meldavo.favorites.FavoritesJobsTest.await;
import static com.meldavo.favorites.FavoritesJobsTest.openSampleEventLoggedIn;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.message.InboxLoader;
import com.meldavo.message.MessageManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.communication.FetchLoggedAttendeeDetailsFromServerTask;
import com.meldavo.nativenetworking.communication.zulip.ZulipGetUsersAndMessagesTask;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.list.PeriodicTaskRunner;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.messaging.conversation.ConversationFragment;
import com.meldavo.nativenetworking.messaging.zulip.MessagingManagerZulip;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Chat with another attendee through the chat server replacement (https://chat.example). */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Test
    public void aTypedMessageReachesTheOtherAttendeeAndPollingBringsTheReply() throws Exception {
        String me = UUID.randomUUID().toString();
        String other = UUID.randomUUID().toString();
        String myEmail = "mia-" + me + "@attendees.example";
        String otherEmail = "olga-" + other + "@attendees.example";
        Application context = openSampleEventLoggedIn(me, me);
        for (Object[] holder : new Object[][]{{MessagingManagerZulip.class, "instance"}, {PeriodicTaskRunner.class, "_instance"},
                {ZulipGetUsersAndMessagesTask.class, "users"}}) {
            java.lang.reflect.Field field = ((Class<?>) holder[0]).getDeclaredField((String) holder[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        VolleyNetworkQueue.clearInstance();
        String event = EventsManager.getInstance().getCurrentEvent().getUuid();
        seed("/accounts/" + me + ".json", new JSONObject().put("attendee_uuid", me).put("email", myEmail).put("events", new JSONArray().put(event)));
        seed("/accounts/" + other + ".json", new JSONObject().put("attendee_uuid", other).put("email", otherEmail)
                .put("chat_password", "olga-chat").put("events", new JSONArray().put(event)));
        seed("/attendee_records/" + me + ".json", new JSONObject().put("uuid", me).put("first_name", "Mia").put("last_name", "Mine"));
        seed("/attendee_records/" + other + ".json", new JSONObject().put("uuid", other).put("first_name", "Olga").put("last_name", "Other"));
        AttendeeQueries.getInstance(context).insertOrUpdateAttendee(Attendee.attendeeFromJSON(context,
                new JSONObject().put("uuid", other).put("first_name", "Olga").put("last_name", "Other").put("chat_user", otherEmail), null));

        // Signing in fetches the own profile with the chat credentials, which logs in to the chat
        new FetchLoggedAttendeeDetailsFromServerTask(EventsManager.getInstance().getLoggedAttendee(), context, false).execute();
        await(() -> MessagingManagerZulip.getInstance(context).isConnectedAndAuthenticated());

        // The conversation screen, as the conversation meglink opens it
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ConversationFragment conversation = new ConversationFragment();
        conversation.setRemoteParticipant(AttendeeQueries.getInstance(context).retrieveAttendeeWithDetails(other));
        Bundle arguments = new Bundle();
        arguments.putString(NetworkingMessage.REMOTE_PARTICIPANT_UUID, other);
        conversation.setArguments(arguments);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, conversation).commitNow();
        ((EditText) activity.findViewById(R.id.conversation_message_text)).setText("Lunch at noon?");
        activity.findViewById(R.id.conversation_send_button).performClick();
        // The open conversation polls every 5 s; the first poll brings the chat users the message goes to
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        // It reaches the other attendee's conversation at the chat server
        String otherAuth = "Basic " + Base64.getEncoder().encodeToString((otherEmail + ":" + apiKey(otherEmail, "olga-chat")).getBytes(StandardCharsets.UTF_8));
        await(() -> chat("GET", "/api/v1/messages?anchor=0&num_before=0&num_after=100", otherAuth).contains("Lunch at noon?"));
        JSONObject received = new JSONObject(chat("GET", "/api/v1/messages?anchor=0&num_before=0&num_after=100", otherAuth)).getJSONArray("messages").getJSONObject(0);
        assertEquals(myEmail, received.getString("sender_email"));
        ListView list = activity.findViewById(R.id.conversation_list);
        await(() -> list.getCount() == 1 && isSentAndOwn(list));

        // The reply comes with the next poll, into the open conversation and the inbox
        chat("POST", "/api/v1/messages?type=private&to=" + urlEncoded("[\"" + myEmail + "\"]") + "&content=" + urlEncoded("Yes, see you there"), otherAuth);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        await(() -> list.getCount() == 2);
        TextView reply = list.getAdapter().getView(1, null, list).findViewById(R.id.conversation_item_text);
        assertEquals("Yes, see you there", reply.getText().toString());
        Cursor row = (Cursor) list.getAdapter().getItem(1);
        assertEquals(1, row.getInt(row.getColumnIndex(NetworkingMessage.IS_INCOMING)));
        Cursor inbox = new InboxLoader(context, EventsManager.getInstance().getCurrentEvent().getIdentifier()).loadCursor();
        NetworkingMessage conversationRow = (NetworkingMessage) MessageManager.getInstance(context).messageCursorToItems(inbox).get(0);
        assertEquals(other, conversationRow.getRemoteParticipantUuid());
    }

    /** The own message in the list: sent, and not incoming. */
    private static boolean isSentAndOwn(ListView list) {
        Cursor row = (Cursor) list.getAdapter().getItem(0);
        return row.getInt(row.getColumnIndex(NetworkingMessage.DELIVERY_STATUS)) == 1
                && row.getInt(row.getColumnIndex(NetworkingMessage.IS_INCOMING)) == 0;
    }

    private static String apiKey(String email, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://chat.example/api/v1/fetch_api_key").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(("username=" + urlEncoded(email) + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("api_key");
    }

    private static String chat(String method, String path, String authorization) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://chat.example" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", authorization);
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String urlEncoded(String text) {
        return java.net.URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static void seed(String path, JSONObject json) throws Exception {
        Application context = org.robolectric.RuntimeEnvironment.getApplication();
        File file = StubServer.start().dataFile("/v1/networks/" + NativeNetworkingManager.getInstance(context).getApiKey() + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
