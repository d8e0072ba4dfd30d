/*
 * Keeps one process-wide chat manager that tracks whether a chat API key is known, logs in, pulls
 * message history and sends queued conversation messages to the Zulip REST API. A broadcast
 * receiver drives its state: key-available and sync-finished broadcasts mark it connected and
 * start the periodic runner, a get-messages-finished broadcast frees the history fetch slot, and
 * an invalid session token disconnects it. Outgoing messages are stored first, then a background
 * thread drains pending rows over HTTP and fetches each sent message back by its queue id.
 * Received conversation messages are stored, broadcast and pushed to observers through
 * processConversationMessage. Smack listener callbacks schedule or cancel delayed logins.
 */
package com.meldavo.nativenetworking.messaging.zulip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoriteEntity;
import com.meldavo.favorites.PostFavoriteTask;
import com.meldavo.message.GenericMessage;
import com.meldavo.message.MessageManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.communication.zulip.ZulipGetMessageTask;
import com.meldavo.nativenetworking.communication.zulip.ZulipGetUsersAndMessagesTask;
import com.meldavo.nativenetworking.communication.zulip.ZulipLoginTask;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.nativenetworking.list.PeriodicTaskRunner;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.service.HttpsNetworkManager;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.ZulipUtils;

import io.taliox.zulip.ZulipRestExecutor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.forward.packet.Forwarded;

public class MessagingManagerZulip implements ConnectionListener, ChatManagerListener, ChatMessageListener, StanzaListener, ExceptionCallback {
    /**
     * Built lazily by getInstance and cleared by disconnect, so the next getInstance call builds a
     * fresh manager that registers its receiver again.
     */
    private static MessagingManagerZulip instance;
    /**
     * Application context taken in the constructor; used for every database, task and broadcast
     * call.
     */
    private Context context;
    /**
     * Main-looper handler, so the posted login runnable runs on the UI thread.
     */
    private Handler mHandler;
    private ZulipRestExecutor connection;
    /**
     * Serves as the connected flag: set true once a chat API key is known (by broadcast or
     * isConnected) and false on disconnect; the sender thread stops when it is false.
     */
    private boolean isConnectingToXMPPServer;
    /**
     * True while a sender thread runs; set under the runnable's lock in
     * sendPendingConversationsAsync and cleared by the runnable when its blocking send returns.
     */
    private boolean isSendingPendingConversations;
    /**
     * The history task in flight, or null; getOldMessages starts a new one only when null, and the
     * get-messages-finished broadcast resets it.
     */
    private ZulipGetUsersAndMessagesTask runningMessagesTask;
    private final Runnable sendPendingConversationsRunnable = new Runnable() {
        @Override
        public void run() {
            sendPendingConversationBlocking();
            // Cleared only after the blocking send returns, so a request that arrives mid-run is
            // dropped rather than starting a second thread.
            isSendingPendingConversations = false;
        }
    };

    /**
     * Login attempt posted to the main handler; skipped while the connected flag is set.
     */
    private Runnable connectToMessagingServerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isConnectingToXMPPServer) {
                // Drops other queued copies, e.g. two delayed posts from back-to-back connection
                // errors, so only this login runs.
                mHandler.removeCallbacks(this);
                new ZulipLoginTask(context, ZulipUtils.getUser(context), ZulipUtils.getPassword(context)).execute();
            }
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An invalid session token tears the manager down fully, including this receiver.
            if (intent.getAction().equals("BROADCAST_SESSION_TOKEN_INVALID")) {
                disconnect(true);
            }

            if (intent.getAction().equals("BROADCAST_CHAT_API_KEY_AVAILABLE")) {
                // A chat key means the manager counts as connected; the periodic runner starts
                // here only if the sync-finished preference is already set, otherwise the
                // sync-finished branch below starts it.
                isConnectingToXMPPServer = true;
                if (EventsManager.getEventSharedPreferences(context).getBoolean("SHARED_PREFERENCE_BROADCAST_SYNC_FINISHED", false)) {
                    PeriodicTaskRunner.getInstance(context).start(false);
                }
            }
            // Covers the other order, where sync finishes after the key arrives; the runner starts
            // only when the networking manager holds an API key.
            if (intent.getAction().equals("BROADCAST_SYNC_FINISHED") && NativeNetworkingManager.getInstance(context).getApiKey() != null) {
                PeriodicTaskRunner.getInstance(context).start(false);
            }

            if (intent.getAction().equals("BROADCAST_CHAT_GET_MESSAGES_FINISHED")) {
                // Frees the slot so getOldMessages can start another history task.
                runningMessagesTask = null;
            }
        }
    };

    public MessagingManagerZulip(Context context) {
        this.context=context.getApplicationContext();
        mHandler = new Handler(Looper.getMainLooper());

        // One receiver object serves all four actions, so destroy needs a single unregister call.
        context.registerReceiver(broadcastReceiver , new IntentFilter("BROADCAST_SESSION_TOKEN_INVALID"));
        context.registerReceiver(broadcastReceiver , new IntentFilter("BROADCAST_CHAT_API_KEY_AVAILABLE"));
        context.registerReceiver(broadcastReceiver , new IntentFilter("BROADCAST_SYNC_FINISHED"));
        context.registerReceiver(broadcastReceiver , new IntentFilter("BROADCAST_CHAT_GET_MESSAGES_FINISHED"));
    }

    public static MessagingManagerZulip getInstance(Context context) {
        if (instance == null) {
            // Checked again under the class lock so concurrent first calls build one manager.
            synchronized (MessagingManagerZulip.class) {
                if (instance == null) {
                    instance = new MessagingManagerZulip(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    /*
 *	Communication Methods
 */
    public boolean isConnectedAndAuthenticated() {
        // Returns the connected flag only; no server round trip is made.
        try {
            return isConnectingToXMPPServer;
        }catch (Exception e) {
            return false;
        }
    }

    public boolean isConnected() {
        // Once the flag is true this check is skipped, so it stays true until disconnect even if
        // the key later becomes null.
        if (!isConnectingToXMPPServer) {
            isConnectingToXMPPServer = NativeNetworkingManager.getInstance(context).getChatApiKey() != null;
        }

        return isConnectingToXMPPServer;
    }

    private void fetchAllMessages() {
        // Loads history for the current event through getOldMessages, subject to its single-task
        // guard.
        getOldMessages(EventsManager.getInstance().getCurrentEvent().getUuid());
    }

    public void connectToMessagingServerDelayed() {
        // Each call queues another copy after 5 seconds; the runnable removes the rest when one
        // runs.
        mHandler.postDelayed(connectToMessagingServerRunnable, 5000);
    }

    public void connectToMessagingServerImmediate() {
        // Cancels any delayed attempt so one login is queued to run right away.
        mHandler.removeCallbacks(connectToMessagingServerRunnable);
        mHandler.post(connectToMessagingServerRunnable);
    }


    public void disconnect(boolean destroyReceivers) {
        // With true the receiver is unregistered as well.
        if(destroyReceivers) {
            destroy();
        }

        mHandler.removeCallbacks(connectToMessagingServerRunnable);

        connection=null;
        // Clearing the singleton makes the next getInstance build a new manager.
        instance=null;
        isConnectingToXMPPServer = false;

        // Stops the periodic runner that the key-available and sync-finished broadcasts started.
        PeriodicTaskRunner.getInstance(context).stop();
    }

    private void destroy() {
        // The null check makes a second call harmless; unregistering a receiver that is no longer
        // registered would throw IllegalArgumentException.
        if(broadcastReceiver!=null) {
            context.unregisterReceiver(broadcastReceiver);
            broadcastReceiver=null;
        }
    }


    public void sendConversation(final Context context, final NetworkingMessage message) {
        // Marks the message outgoing, unsent, already read and a conversation, stores it, then
        // starts the sender thread to drain pending rows.
        message.setSent(false);
        message.setIncoming(false);
        message.setRead(true);
        message.setType(GenericMessage.TYPE_CONVERSATION);

        MessageManager.getInstance(context).storeMessage(message);
        sendPendingConversationsAsync();
    }

    public void getOldMessages(String eventUuid) {
        try {
            // Needs a chat API key and no task in flight; otherwise the call is ignored, so
            // repeated calls during a fetch start nothing.
            if(NativeNetworkingManager.getInstance(context).getChatApiKey()!=null){
                if (runningMessagesTask == null) {
                    runningMessagesTask = new ZulipGetUsersAndMessagesTask(context, ZulipUtils.getUser(context),NativeNetworkingManager.getInstance(context).getChatApiKey(), eventUuid);
                    runningMessagesTask.execute();
                }
            }
        }
        catch (Exception e) {
            // Failures are only logged.
            e.printStackTrace();
        }
    }

    /*
     *	Connection Listener
     */
    @Override
    public void authenticated(XMPPConnection xmppConnection, boolean resumed) {
        notifyConnected();
    }

    @Override
    public void connected(XMPPConnection xmppConnection) {
        // A live connection makes any queued delayed login unnecessary.
        mHandler.removeCallbacks(connectToMessagingServerRunnable);
    }

    @Override
    public void connectionClosed() {
        mHandler.removeCallbacks(connectToMessagingServerRunnable);
        // A normal close cancels pending logins, while an error close schedules one.
        notifyDisconnected(null);
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        e.printStackTrace();
        // Retries login 5 seconds after an error close.
        connectToMessagingServerDelayed();
        notifyDisconnected(e);
    }

    @Override
    public void reconnectingIn(int seconds) {
    }

    @Override
    public void reconnectionFailed(Exception e) {
        connectToMessagingServerDelayed();
    }

    @Override
    public void reconnectionSuccessful() {
        mHandler.removeCallbacks(connectToMessagingServerRunnable);

    }

    public Date getServerTime() {
        // Uses the device clock; no server time is fetched.
        return new Date();
    }

    /*
     *	Packet Listener, Message Listener, Exception Callback
     */
    @Override
    public void processPacket(final Stanza packet) throws SmackException.NotConnectedException {
        if (packet instanceof Message) {
            // A Forwarded extension is unwrapped and only a Message inside it is processed; one
            // named meeting passes the whole stanza to processMessage with no chat.
            for(ExtensionElement e: packet.getExtensions()) {
                if(e instanceof Forwarded) {
                    Forwarded f = (Forwarded)e;
                    processForwardedMessageStanza(f.getForwardedPacket());
                } else if(e.getElementName().equals("meeting")) {
                    processMessage(null, (Message)packet);
                }
            }

        }
    }

    @Override
    public void processException(Exception e) {
        e.printStackTrace();
    }

    /*
         *	ChatManagerListener
         */
    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
        // Only chats started by the other side get this listener attached.
        if (!createdLocally) {
            chat.addMessageListener(this);
        }
    }

    public void processConversationMessage(String eventUuid, NetworkingMessage currentMessage, long timestamp, String from, String to) {
        String otherParticipantUUID;
        // A case-insensitive match of from against the logged attendee's uuid means the message is
        // outgoing and the other party is to; otherwise it came from from. E.g. logged A, from a,
        // to B gives outgoing with other party B.
        boolean isNotLoggedAttendee = !EventsManager.getInstance().getLoggedAttendee().getUuid().equalsIgnoreCase(from);
        if (!isNotLoggedAttendee) {
            otherParticipantUUID = to;
        } else {
            otherParticipantUUID = from;
        }

        // Keeps the source uuid, which is also the key used for the duplicate lookup below.
        NetworkingMessage message = new NetworkingMessage(currentMessage.getUuid());
        message.setEventUuid(eventUuid);
        // Timestamp is in seconds; e.g. 90 becomes 90000 ms.
        message.setDateTime(new Date(timestamp * 1000));
        message.setIncoming(isNotLoggedAttendee);
        message.setRead(false);
        message.setRemoteParticipantUuid(otherParticipantUUID);
        message.setSent(true);
        message.setText(currentMessage.getText());
        message.setType(GenericMessage.TYPE_CONVERSATION);
        boolean hasMessageBeenReceivedBefore = false;
        // The lookup must run before storeMessage; afterwards the row would always be found.
        Cursor messageCursor = MessageQueries.getInstance(context).getMessageCursor(currentMessage.getUuid());
        if (messageCursor != null) {
            hasMessageBeenReceivedBefore = messageCursor.getCount() > 0;
            messageCursor.close();
        }

        // A positive result from storeMessage is taken as a new row and triggers the received
        // broadcast.
        boolean isNewMessage = MessageManager.getInstance(context).storeMessage(message) > 0;

        if (isNewMessage) {
            sendMessageNotificationBroadcast(otherParticipantUUID, eventUuid, message.getText());
        }

        // Only first-seen messages refresh observers, keyed by participant plus the word
        // conversation; e.g. participant p1 gives key p1conversation.
        if (!hasMessageBeenReceivedBefore) {
            String refreshKey = otherParticipantUUID + "conversation";
            UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread(refreshKey);
        }
    }

    private void sendMessageNotificationBroadcast(String otherParticipant, String eventUuid, String messageText) {
        // Extras carry participant, event uuid and text; setPackage keeps the broadcast inside
        // this app.
        Intent intent = new Intent("BROADCAST_MESSAGE_RECEIVED");
        intent.putExtra("BROADCAST_PARAM_RESULT", otherParticipant);
        intent.putExtra("BROADCAST_SECOND_PARAM_RESULT", eventUuid);
        intent.putExtra("BROADCAST_THIRD_PARAM_RESULT", messageText);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }


    public void sendPendingConversationsAsync() {
        // Checked before and after taking the lock so the already-running case skips locking,
        // while two racing callers still start only one thread.
        if (!isSendingPendingConversations) {
            synchronized (sendPendingConversationsRunnable) {
                if (!isSendingPendingConversations) {
                    isSendingPendingConversations = true;
                    (new Thread(sendPendingConversationsRunnable)).start();
                }
            }
        }
    }

    /**
     * Sends every pending row over HTTP. After each pass the cursor is re-queried and the pass
     * repeats while pending rows remain and the last pass sent at least one of them or new rows
     * were queued during it.
     * Stops as soon as the manager no longer counts as connected.
     */
    public void sendPendingConversationBlocking() {
        Cursor pendingConversationCursor = null;
        conversation:
        do {
            if (isConnectedAndAuthenticated()) {
                // The first pass queries; later passes requery the same cursor to pick up rows
                // changed since the last pass.
                if (pendingConversationCursor != null)
                    pendingConversationCursor.requery();
                else
                    pendingConversationCursor = MessageQueries.getInstance(context.getApplicationContext()).getPendingConversations();

                if (pendingConversationCursor != null && pendingConversationCursor.moveToFirst()) {
                    // One message object is reused and refilled from each row.
                    NetworkingMessage pendingMessage = new NetworkingMessage();
                    // Row count at the start of the pass, compared after a pass with no sends to
                    // spot rows queued meanwhile.
                    int pendingInPass = pendingConversationCursor.getCount();
                    boolean sentInPass = false;
                    message:
                    do {
                        if (isConnectedAndAuthenticated()) {
                            pendingMessage.initFromCursor(pendingConversationCursor);
                            try {
                                // Without a chat key the row is skipped with no request and no
                                // pause.
                                if(NativeNetworkingManager.getInstance(context.getApplicationContext()).getChatApiKey()!=null) {
                                    HttpResponse response = sendMessage(pendingMessage);
                                    // Only HTTP 200 counts as sent; a null response, from a
                                    // missing recipient id or an I/O error, is a failure.
                                    if (response != null && response.getStatusLine().getStatusCode() == 200) {
                                        // Fetches the sent message back using the local uuid as
                                        // queue id, then marks the row sent.
                                        fetchMessageAfterSendSuccess(pendingMessage.getUuid());
                                        pendingMessage.setSent(true);
                                        MessageQueries.getInstance(context.getApplicationContext()).updateNetworkingMessage(pendingMessage);
                                        sentInPass = true;
                                    } else {
                                        // On failure the row stays unsent and is retried on a
                                        // later pass or send request, after this short pause.
                                        Thread.sleep(100l);
                                    }
                                }
                            } catch (Exception e) {
                                // Per-row errors are logged and the pass moves on to the next row.
                                e.printStackTrace();
                            }
                            if (!pendingConversationCursor.moveToNext())
                                break message;
                        } else {
                            // Losing the connection ends both loops; the cursor is closed after
                            // the outer loop.
                            break conversation;
                        }
                    } while (true);
                    // A send request made during this pass found this thread running and was
                    // dropped, so rows queued meanwhile keep the loop going.
                    if (!sentInPass) {
                        pendingConversationCursor.requery();
                        // E.g. 3 rows pending and none sent: a requery showing 4 starts another
                        // pass, one showing 3 or fewer ends it.
                        if (pendingConversationCursor.getCount() <= pendingInPass)
                            break conversation;
                    }
                }
            } else {
                // Disconnected before a pass: close now and stop.
                if (pendingConversationCursor != null)
                    pendingConversationCursor.close();
                break;
            }
        } while (pendingConversationCursor != null && pendingConversationCursor.moveToFirst());

        // The isClosed check avoids a second close after the disconnected branch.
        if (pendingConversationCursor != null && !pendingConversationCursor.isClosed()) {
            pendingConversationCursor.close();
        }
    }

    private void fetchMessageAfterSendSuccess(String queueId) {
        // Uses the current event's uuid and the same queue id that sendMessage put in the URL.
        String eventUuid = EventsManager.getInstance().getCurrentEvent().getUuid();
        new ZulipGetMessageTask(context, ZulipUtils.getUser(context), NativeNetworkingManager.getInstance(context).getChatApiKey(), eventUuid, queueId).execute();
    }

    private HttpResponse sendMessage(NetworkingMessage pendingMessage) {
        HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();
        // Only the connect timeout is set, to 10 seconds.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
        HttpResponse response = null;
        String host = ZulipUtils.getHost();

        // Basic auth from user:chatKey; Base64.DEFAULT inserts newlines, which are stripped when
        // the header is set.
        String encode = Base64.encodeToString((ZulipUtils.getUser(context) + ":" + NativeNetworkingManager.getInstance(context).getChatApiKey()).getBytes(), Base64.DEFAULT);
        ZulipMessage message = ZulipMessage.getZulipMessage(pendingMessage, context);
        // No matching chat user means no request and a null response, which the sender treats as
        // failure.
        if (message.recipient_id != null) {
            String url = null;
            try {
                // All fields go in the query string and only content is URL-encoded; e.g.
                // recipient 42 gives to=[42].
                url = String.format("%s/api/v1/messages?type=private&to=[%s]&content=%s&queue_id=%s", host, message.recipient_id, URLEncoder.encode(message.content, "UTF-8"), pendingMessage.getUuid());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                HttpPost httppost = new HttpPost(url);
                // The body is empty though typed as JSON.
                StringEntity submitEntity = new StringEntity("", "UTF-8");
                submitEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
                httppost.setHeader("Authorization", "Basic " + encode.replace("\n", ""));
                httppost.setEntity(submitEntity);

                // Network errors are logged and leave response null.
                response = httpClient.execute(httppost);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    private void processForwardedMessageStanza(Stanza stanza) {
        if (stanza instanceof Message) {
            processMessage(null, (Message) stanza);
        }
    }

    public void pushNotificationToBackend(GenericMessage notificationMessage) {
        FavoriteEntity pushNotification = new FavoriteEntity();
        pushNotification.event_uuid = notificationMessage.getEventUuid();
        // Meeting, session reminder, meeting reminder and push types get their own categories; any
        // other type is filed as viewed.
        if (notificationMessage.getType() == GenericMessage.TYPE_MEETING)
            pushNotification.category = "meeting-notifications";
        else if (notificationMessage.getType() == GenericMessage.TYPE_SESSION_REMINDER)
            pushNotification.category = "session-notifications";
        else if (notificationMessage.getType() == GenericMessage.TYPE_MEETING_REMINDER)
            pushNotification.category = "meeting-reminder-notifications";
        else if (notificationMessage.getType() == GenericMessage.TYPE_PUSH)
            pushNotification.category = "push-notifications";
        else pushNotification.category = "viewed-notifications";
        // Key is the message uuid and value its text, the same shape used for read marks below.
        pushNotification.f_key = notificationMessage.getUuid();
        pushNotification.f_value = notificationMessage.getText();

        // Posting needs a context; without one the entity is dropped.
        if (context != null)
            new PostFavoriteTask(context.getApplicationContext(), pushNotification).execute();
    }

    public void pushNotificationReadToBackend(GenericMessage notificationMessage) {
        FavoriteEntity pushNotification = new FavoriteEntity();
        pushNotification.event_uuid = notificationMessage.getEventUuid();
        // Always the viewed category, whatever the message type.
        pushNotification.category = "viewed-notifications";
        pushNotification.f_key = notificationMessage.getUuid();
        pushNotification.f_value = notificationMessage.getText();

        if (context != null)
            new PostFavoriteTask(context.getApplicationContext(), pushNotification).execute();
    }


    /*
     * Notification Listener
     */
    private void notifyConnected() {
    }

    private void notifyDisconnected(Exception e) {
    }

    /**
     * Called by Smack for remotely created chats and by processPacket with a null chat.
     */
    @Override
    public void processMessage(Chat chat, Message message) {
    }
}
