/*
 * Synchronizes private chat for one event in the background. The task may download the member
 * list, then downloads private messages from a stored anchor, converts each one into a
 * NetworkingMessage and hands it to the messaging manager, and finally broadcasts the outcome.
 * performRequest fills usersResponse and messagesResponse, handleResponse reads them and sets
 * result, and the post-execute callback publishes result, so the three steps depend on running in
 * that order. The user map and the EmojiCompat instance are static and shared by every instance of
 * the task, and the message anchor is kept in shared preferences between runs.
 */
package com.meldavo.nativenetworking.communication.zulip;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.emoji.bundled.BundledEmojiCompatConfig;
import androidx.emoji.text.EmojiCompat;

import com.artifex.mupdf.AsyncTask;
import com.emojione.tools.Client;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.meldavo.ApplicationManager;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.UsersQueries;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.nativenetworking.messaging.zulip.MessagingManagerZulip;
import com.meldavo.nativenetworking.messaging.zulip.ZulipMessage;
import com.meldavo.nativenetworking.messaging.zulip.ZulipUser;
import com.meldavo.service.HttpsNetworkManager;
import com.meldavo.utils.ZulipUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZulipGetUsersAndMessagesTask extends AsyncTask<Void, Void, Void> {

    /**
     * Created by the first doInBackground in the process and reused by every later task;
     * getInboxableMessage only uses it once its load state is succeeded.
     */
    private static EmojiCompat emojiInstabce;
    private static Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /**
     * Keyed by user id as a string. It outlives a single task, so runs that skip the users request
     * can still resolve senders and recipients.
     */
    private static Map<String, ZulipUser> users;

    private WeakReference<Context> context;
    private String email;
    private String apiKey;
    private String eventId;
    private SharedPreferences sharedPrefs;
    /**
     * Stays null when the five-minute throttle skips the users request; handleResponse then falls
     * back to cached users.
     */
    private HttpResponse usersResponse = null;
    private HttpResponse messagesResponse = null;
    /**
     * Undefined until a request or parse step sets RequestFailed or Succeeded; it is sent as the
     * broadcast extra.
     */
    private NetworkingConstants.EmailAndPasswordResult result = NetworkingConstants.EmailAndPasswordResult.Undefined;
    /**
     * Message position to resume from. It is read from preferences at construction and sent as the
     * anchor query parameter.
     */
    private long anchor;
    private Client client;

    long usersFetched;

    public ZulipGetUsersAndMessagesTask(Context context, String email, String apiKey, String eventId) {
        this.context = new WeakReference<>(context);
        this.email = email;
        this.apiKey = apiKey;
        this.eventId = eventId;

        sharedPrefs = ApplicationManager.getAppSharedPreferences(context);
        // The emoji client is set to convert ASCII emoticons and shortcodes with greedy matching
        // before message text is stored.
        client = new Client(context);
        client.setAscii(true);
        client.setShortcodes(true);
        client.setGreedyMatch(true);
        client.setRiskyMatchAscii(true);

        // With no stored value the anchor is 0.
        anchor = sharedPrefs.getLong("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME", 0);
        usersFetched = sharedPrefs.getLong("SHARED_PREFERENCE_USERS_FETCHED", 0);
    }

    @Override
    protected Void doInBackground(Void... params) {

        // Only the first task to run initializes EmojiCompat; later tasks reuse the static
        // instance.
        if (emojiInstabce == null) {
            emojiInstabce = EmojiCompat.init(new BundledEmojiCompatConfig(context.get()));
        }

        signUpOrLoginWithEmailAndPassword();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // No broadcast is sent if the context has been collected.
        if (context.get() != null) {
            sendBroadcast();
        }
    }

    private void signUpOrLoginWithEmailAndPassword() {
        // handleResponse runs only when no request threw. performRequest also returns true without
        // requesting when the context is gone, and handleResponse then fails on the null
        // messagesResponse.
        if (performRequest()) {
            handleResponse();
        }
    }

    private boolean performRequest() {
        if (context.get() != null) {
            HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit

            String host = ZulipUtils.getHost();
            String loginPassword = this.email + ":" + this.apiKey;
            // Basic authentication uses email:apiKey. Base64.DEFAULT ends its output with a
            // newline, which is stripped below before the header is set.
            String encodedLoginPassword = Base64.encodeToString(loginPassword.getBytes(), Base64.DEFAULT);

            String baseUrl = String.format("%s/api/v1/users", host);
            long lastAttendeeFetchTime = sharedPrefs.getLong("SHARED_PREFERENCE_LAST_ATTENDEE_FETCH_TIME", 0);
            // Members are requested at most once per five minutes: with a last fetch at 1,000,000
            // ms, the request is skipped until the clock passes 1,300,000 ms.
            if (lastAttendeeFetchTime + TimeUnit.MINUTES.toMillis(5) < System.currentTimeMillis()) {
                try {
                    HttpGet post = new HttpGet(baseUrl);
                    StringEntity se = new StringEntity("", HTTP.UTF_8);
                    se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                    post.setHeader("Authorization", "Basic " + encodedLoginPassword.replace("\n", ""));
                    usersResponse = client.execute(post);
                } catch (Exception ex) {
                    result = NetworkingConstants.EmailAndPasswordResult.RequestFailed;
                    return false;
                }
            }

            // Requests private messages at the stored anchor, with num_before=0 and num_after=1000
            // in the query.
            baseUrl = String.format("%s/api/v1/messages?anchor=%s&num_before=0&num_after=1000&type=private", host, anchor);
            try {
                HttpGet post = new HttpGet(baseUrl);
                StringEntity se = new StringEntity("", HTTP.UTF_8);
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                post.setHeader("Authorization", "Basic " +  encodedLoginPassword.replace("\n", ""));
                messagesResponse = client.execute(post);
            } catch (Exception ex) {
                result = NetworkingConstants.EmailAndPasswordResult.RequestFailed;
                return false;
            }
        }
        return true;
    }

    private void handleResponse() {
        try {
            // Without a messages response nothing can be synced, even if the users request
            // succeeded.
            if (messagesResponse == null) {
                result = NetworkingConstants.EmailAndPasswordResult.RequestFailed;
                return;
            }

            JSONObject usersJSON = NetworkingUtils.getJSONObjectFromResponseBody(usersResponse);
            JSONObject messagesJSON = NetworkingUtils.getJSONObjectFromResponseBody(messagesResponse);

            if (context.get() != null) {

                // Fetch remote users
                if (usersResponse != null) {
                    // Attendees are keyed by chat user email, so convertArrayToHashMap can attach
                    // each member's attendee uuid.
                    Map<String, Attendee> attendees = AttendeeQueries.getInstance(context.get()).getAllAttendeesMapByChatUser();
                    JSONArray usersArray = usersJSON.getJSONArray("members");
                    ZulipUser[] usersArrayLocal = GSON.fromJson(usersArray.toString(), ZulipUser[].class);
                    // The fresh map replaces the static cache, and every member is then written to
                    // the users table with replace.
                    users = convertArrayToHashMap(usersArrayLocal, attendees);
                    for (ZulipUser user : users.values()) {
                        UsersQueries.getInstance(context.get()).storeUserWithReplace(user);
                    }
                    sharedPrefs.edit().putLong("SHARED_PREFERENCE_USERS_FETCHED", System.currentTimeMillis()).apply();
                } else if (users == null) {
                    // When the users request was skipped and no cache exists yet, users with an
                    // attendee uuid are loaded from the database instead.
                    users = UsersQueries.getInstance(context.get()).getAllUserContainingAttendeeUuid();
                }

                // Fetch messages
                JSONArray messagesArray = messagesJSON.getJSONArray("messages");
                // Starts from the stored anchor, so an empty message list writes back the same
                // value.
                long currentAnchor = anchor;

                for (int i = 0; i < messagesArray.length(); i++) {
                    try {
                        JSONObject jsonObject = messagesArray.getJSONObject(i);
                        ZulipMessage message = GSON.fromJson(jsonObject.toString(), ZulipMessage.class);

                        // A sender or recipient id that is not in the map returns null, which
                        // leaves that uuid null.
                        ZulipUser sender = users.get(message.getSenderId());
                        ZulipUser recipient = users.get(message.getRecipientId(context.get()));

                        String senderUuid = sender != null ? sender.getUuid() : null;
                        String remoteParticipantUuid = recipient != null ? recipient.getUuid() : null;
                        NetworkingMessage convertedMessage = getInboxableMessage(message, senderUuid, remoteParticipantUuid);

                        // Messages whose sender or recipient has no attendee uuid are converted
                        // but not passed on.
                        if (senderUuid != null && remoteParticipantUuid != null)  {
                            MessagingManagerZulip.getInstance(context.get()).processConversationMessage(eventId, convertedMessage, Long.parseLong(message.timestamp, 10), senderUuid, remoteParticipantUuid);
                        }

                        // The new anchor is the larger of the stored anchor and this message's id.
                        currentAnchor = NumberUtils.max(new long[] { anchor, message.id });
                    } catch(Exception e) {
                        // Any failure in one message, such as a timestamp that is not a number,
                        // marks the run failed and stops the loop. Messages already processed stay
                        // processed.
                        result = NetworkingConstants.EmailAndPasswordResult.RequestFailed;
                        break;
                    }
                }

                // The anchor is saved even when the loop stopped on a failed message.
                sharedPrefs.edit().putLong("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME", currentAnchor).apply();
                if (result != NetworkingConstants.EmailAndPasswordResult.RequestFailed) {
                    result = NetworkingConstants.EmailAndPasswordResult.Succeeded;
                }
            } else {
                // A collected context fails the run without touching preferences.
                result = NetworkingConstants.EmailAndPasswordResult.RequestFailed;
            }
        } catch (Exception e) {
            // Parse errors in either response body end here as RequestFailed.
            result = NetworkingConstants.EmailAndPasswordResult.RequestFailed;
        }
    }

    public Map<String, ZulipUser> convertArrayToHashMap(ZulipUser[] array, Map<String, Attendee> attendees) {
        Map<String, ZulipUser> map = new HashMap<>();
        for (ZulipUser user : array) {
            if (attendees != null) {
                Attendee attendee = attendees.get(user.email);
                if (attendee != null) {
                    user.setUuid(attendee.getUuid());
                }
            }
            map.put(user.getUser_id(), user);
        }
        return map;
    }

    private NetworkingMessage getInboxableMessage(ZulipMessage message, String senderUuid, String recipientUuid) {
        String eventUuid = eventId;
        String loggedInAttendeeUuid = EventsManager.getInstance().getLoggedAttendeeUuid();
        // Direction is decided by a case-insensitive uuid comparison; a null senderUuid never
        // matches, so such messages count as incoming.
        boolean sentByMe = loggedInAttendeeUuid.equalsIgnoreCase(senderUuid);
        NetworkingMessage inboxableMessage = new NetworkingMessage(message.id + "");
        inboxableMessage.setEventUuid(eventUuid);
        inboxableMessage.setIncoming(!sentByMe);
        // For an outgoing message the other party is the recipient, otherwise it is the sender.
        // For example, with logged-in uuid A, sender A and recipient B, the remote uuid is B and
        // incoming is false.
        inboxableMessage.setRemoteParticipantUuid(sentByMe ? recipientUuid : senderUuid);
        inboxableMessage.setSent(true);
        inboxableMessage.setIncoming(!sentByMe);
        // The EmojiCompat pass runs first once its font has loaded, then shortname conversion.
        String content = emojiInstabce.getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED ? emojiInstabce.process(message.content).toString() : message.content.toString();
        inboxableMessage.setText(client.shortnameToUnicode(content));
        // The date comes from the server timestamp parsed as a base-10 long, and the message id
        // becomes the NetworkingMessage id.
        inboxableMessage.setDate(Long.parseLong(message.timestamp));
        return inboxableMessage;
    }

    private void sendBroadcast() {
        // Listeners read the EmailAndPasswordResult from the BROADCAST_PARAM_RESULT extra.
        final Intent broadcast = new Intent("BROADCAST_CHAT_GET_MESSAGES_FINISHED");
        broadcast.putExtra("BROADCAST_PARAM_RESULT", result);
        context.get().sendBroadcast(broadcast);
    }
}
