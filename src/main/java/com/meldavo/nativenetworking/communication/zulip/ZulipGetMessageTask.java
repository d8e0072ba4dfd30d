/*
 * Fetches private chat messages from a Zulip server, stores them through the messaging layer,
 * advances a stored anchor and broadcasts the result. The constructor reads the anchor from shared
 * preferences. doInBackground performs a GET for the messages after that anchor and then
 * handleResponse parses each one into a NetworkingMessage and passes it to MessagingManagerZulip.
 * After the loop, the new anchor is written back so that the next task continues from there.
 * onPostExecute broadcasts result; result is RequestFailed on any request, parsing or per-message
 * error.
 */
package com.meldavo.nativenetworking.communication.zulip;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.emoji.text.EmojiCompat;

import com.artifex.mupdf.AsyncTask;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.meldavo.ApplicationManager;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NetworkingConstants.EmailAndPasswordResult;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.nativenetworking.database.UsersQueries;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.nativenetworking.messaging.zulip.MessagingManagerZulip;
import com.meldavo.nativenetworking.messaging.zulip.ZulipMessage;
import com.meldavo.nativenetworking.messaging.zulip.ZulipUser;
import com.meldavo.service.HttpsNetworkManager;
import com.meldavo.utils.ZulipUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZulipGetMessageTask extends AsyncTask<Void, Void, Void> {

    private static Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private WeakReference<Context> context;
    private HttpResponse messagesResponse = null;
    private EmailAndPasswordResult result = EmailAndPasswordResult.Undefined;
    private String email, apiKey, eventId;
    /**
     * The message id from which fetching starts; it is 0 when nothing is stored yet.
     */
    private long anchor;
    private String messageUuid;
    private SharedPreferences sharedPrefs;
    long usersFetched;

    /**
     * The anchor is read here, not at run time, so two tasks created before either one finishes
     * start from the same anchor.
     */
    public ZulipGetMessageTask(Context _context, String email, String apiKey, String eventUuid, String messageUuid) {
        this.context = new WeakReference<Context>(_context);
        this.email = email;
        this.apiKey = apiKey;
        this.eventId = eventUuid;

        this.sharedPrefs = ApplicationManager.getAppSharedPreferences(_context);
        this.messageUuid = messageUuid;

        this.anchor = sharedPrefs.getLong("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME", 0);
        this.usersFetched = sharedPrefs.getLong("SHARED_PREFERENCE_USERS_FETCHED", 0);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Parsing runs only when performRequest returned true.
        signUpOrLoginWithEmailAndPassword();

        return null;
    }

    @Override
    protected void onPostExecute(Void s) {
        super.onPostExecute(s);

        if (context.get() != null) {
            sendBroadcast();
        }
    }

    private void signUpOrLoginWithEmailAndPassword() {
        if (performRequest()) {
            handleResponse();
        }
    }

    /**
     * This works the same way as the other tasks: it is false only on an exception, and with no
     * context it returns true while messagesResponse stays null.
     */
    private boolean performRequest() {
        if (context.get() != null) {
            HttpClient client = HttpsNetworkManager.getDefaultHttpClient();

            HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Connection Timeout
            String apiHost = ZulipUtils.getHost();
            // Base64.DEFAULT wraps long output and ends it with a newline, and the replace below
            // removes these so the header stays on one line.
            String auth = Base64.encodeToString(
                    (email + ":" + apiKey).getBytes(), Base64.DEFAULT);
            // Asks for up to 10 private messages after the anchor and none before it.
            String url = String.format("%s/api/v1/messages?anchor=%s&num_before=0&num_after=10&type=private", apiHost, anchor);
            try {
                HttpGet get = new HttpGet(url);
                StringEntity se = new StringEntity("", "UTF-8");
                se.setContentType(new BasicHeader("Content-Type", "application/json"));
                get.setHeader("Authorization", "Basic " + auth.replace("\n", ""));
                messagesResponse = client.execute(get);
            } catch (Exception e) {
                result = EmailAndPasswordResult.RequestFailed;
                return false;
            }
        }
        return true;
    }

    private void handleResponse() {
        try {
            if (messagesResponse == null) {
                result = EmailAndPasswordResult.RequestFailed;
                return;
            }

            JSONObject responseJsonObject = NetworkingUtils.getJSONObjectFromResponseBody(this.messagesResponse);
            if (context.get() != null) {
                // Loaded once per fetch. A Zulip id missing from this map leaves that side's uuid
                // null.
                Map<String, ZulipUser> uuidZulipUserMap = UsersQueries.getInstance(context.get()).getAllUserContainingAttendeeUuid();
                JSONArray jsonArray = responseJsonObject.getJSONArray("messages");
                long tempAnchor = anchor;
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A failed message stops the loop, so the anchor stays before it and the next
                    // fetch retries it.
                    try {
                        String jsonObjectString = jsonArray.getJSONObject(i).toString();
                        ZulipMessage zulipMessage = GSON.fromJson(jsonObjectString, ZulipMessage.class);
                        ZulipUser senderAttendeeUuid = uuidZulipUserMap.get(zulipMessage.getSenderId());
                        ZulipUser receiverAttendeeUuid = uuidZulipUserMap.get(zulipMessage.getRecipientId(context.get()));
                        String fromUuid = null;
                        String toUuid = null;
                        if (senderAttendeeUuid != null) {
                            fromUuid = senderAttendeeUuid.getUuid();
                        }
                        if (receiverAttendeeUuid != null) {
                            toUuid = receiverAttendeeUuid.getUuid();
                        }
                        NetworkingMessage networkingMessage = getInboxableMessage(zulipMessage, fromUuid, toUuid);
                        // Deletes the message stored under the messageUuid given to the
                        // constructor, and does so on each pass of the loop.
                        MessageQueries.getInstance(context.get()).deleteMessage(messageUuid);

                        // A message with an unknown sender or recipient is skipped, but it still
                        // moves the anchor forward.
                        if (fromUuid != null && toUuid != null) {
                            MessagingManagerZulip.getInstance(context.get())
                                    .processConversationMessage(eventId, networkingMessage, Long.parseLong(zulipMessage.timestamp, 10), fromUuid, toUuid);
                        }
                        // Each message sets tempAnchor to max(anchor, its id). With anchor 100 and
                        // ids 101, 102 and 105, it ends at 105; if 102 fails, it stays at 101.
                        tempAnchor = NumberUtils.max(anchor, zulipMessage.id);
                    } catch (Exception e) {
                        result = EmailAndPasswordResult.RequestFailed;
                        break;
                    }
                }
                // The stored anchor becomes the start point of the next fetch; it goes no further
                // than the last message processed without error.
                sharedPrefs.edit().putLong("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME", tempAnchor).apply();
                // Keeps a RequestFailed set in the loop; otherwise the result is Succeeded,
                // including when the list is empty.
                if (result != EmailAndPasswordResult.RequestFailed) {
                    result = EmailAndPasswordResult.Succeeded;
                }
            } else {
                result = EmailAndPasswordResult.RequestFailed;
            }
        } catch (Exception e) {
            result = EmailAndPasswordResult.RequestFailed;
        }
    }

    private NetworkingMessage getInboxableMessage(ZulipMessage message, String from, String to) {
        // The comparison ignores case, and a null sender gives false, so the message counts as
        // incoming.
        boolean localFromInitiator = EventsManager.getInstance().getLoggedAttendeeUuid().equalsIgnoreCase(from);
        NetworkingMessage networkingMessage = new NetworkingMessage(message.id + "");
        networkingMessage.setEventUuid(eventId);
        networkingMessage.setIncoming(!localFromInitiator);
        // If the logged user A writes to B, the message is outgoing with remote B; if B writes to
        // A, it is incoming with remote B.
        networkingMessage.setRemoteParticipantUuid(localFromInitiator ? to : from);
        networkingMessage.setSent(true);
        // EmojiCompat must already be initialized here, or this throws. Its pass runs only once its
        // font has loaded.
        EmojiCompat emojiCompat = EmojiCompat.get();
        networkingMessage.setText(emojiCompat.getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED ? emojiCompat.process(message.content).toString() : message.content);
        return networkingMessage;
    }

    /**
     * Called only from onPostExecute after get() returned a live context.
     */
    private void sendBroadcast() {
        Intent intent = new Intent("BROADCAST_CHAT_GET_MESSAGES_FINISHED");
        intent.putExtra("BROADCAST_PARAM_RESULT", result);
        context.get().sendBroadcast(intent);
    }
}
