/*
 * Keeps one XMPP connection for the logged-in attendee and sends stored networking messages and
 * meeting updates over it. It also turns incoming stanzas back into stored messages, attendee rows
 * and meeting notifications. Connection attempts run on a background thread started by
 * connectToMessagingServer and retry every five seconds through a main-thread Handler; a
 * successful login clears cached chats and starts the pending-message sender. Outgoing messages
 * are first stored unsent; sendPendingConversationBlocking later reads them, wraps each in custom
 * extension elements and marks it sent once the chat accepts the stanza. Incoming chat messages,
 * meeting stanzas and archive results all end in processMessage, which reads the same extensions
 * and branches on the meeting element.
 */
package com.meldavo.nativenetworking.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.meldavo.ApplicationManager;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoriteEntity;
import com.meldavo.favorites.PostFavoriteTask;
import com.meldavo.message.GenericMessage;
import com.meldavo.message.MessageManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.NotificationsWorker;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.time.EntityTimeManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Acts as its own connection, chat, message and stanza listener, so every callback from the Smack
 * connection comes back into this one object and shares its fields.
 */
public class NNMessagingManager implements ConnectionListener, ChatManagerListener, ChatMessageListener,
        StanzaListener, ExceptionCallback {

    /**
     * Every custom element this class writes is created in this namespace, and on receipt it is
     * looked up here first, with the default client namespace as the fallback.
     */
    private static String MEG_XMPP_EXTENSIONS_NAMESPACE = "http://meg-xmpp-extensions";

    /**
     * Root element names of the extensions attached to each outgoing stanza; the receiver attendee
     * is written as recipient_attendee.
     */
    private static String MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_MEETING = "meeting";
    private static String MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_MESSAGE_INFO = "message_info";
    private static String MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_SENDER_ATTENDEE = "sender_attendee";
    private static String MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_RECEIVER_ATTENDEE = "recipient_attendee";

    /**
     * Child element names inside those extensions; the sender writes times and dates as whole
     * seconds, and the reader multiplies them back to milliseconds.
     */
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_UUID = "uuid";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_TITLE = "title";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_TAGS = "tags";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_FIRST_NAME = "first_name";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_COMPANY = "company";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_FULL_NAME = "full_name";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_LAST_NAME = "last_name";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_POSITION = "position";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_URL = "url";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_STATUS = "status";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_LABEL = "label";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_LOCATION = "location";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_INVITEE_UUID = "invitee_uuid";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_START_TIME = "start_time";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_END_TIME = "end_time";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_INITIATOR_UUID = "initiator_uuid";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_DATE_SENT = "date_sent";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_EVENT_ID = "event_id";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_TABLE_IMAGE_URL = "table_image_url";

    /**
     * Process-wide singleton; destroy() sets it back to null so the next getInstance builds a
     * fresh manager.
     */
    private static NNMessagingManager instance;

    private Context context;
    /**
     * Host and port are read once at construction, so a later change in EventsManager only takes
     * effect for a new instance.
     */
    private String xmppServerHost;
    private int xmppServerPort;

    /**
     * Created once by the connect task and reused across reconnects; it is set back to null only
     * after a failed connect or login.
     */
    private AbstractXMPPConnection connection;
    /**
     * True while a connect task thread is running; it stops a second attempt from starting and
     * makes disconnect() wait until the attempt finishes.
     */
    private boolean isConnectingToXMPPServer;
    /**
     * True while the pending-message sender thread runs, so sendPendingConversationsAsync starts
     * at most one sender at a time.
     */
    private boolean isSendingPendingConversations;

    /**
     * Chats keyed by the remote jabber id without host; every access is synchronized on the map
     * itself, and it is cleared after each successful login.
     */
    private HashMap<String, Chat> chatMap;

    /**
     * Listeners are called on the main thread by notifyConnected, notifyDisconnected and destroy;
     * a HashSet ignores duplicate registrations.
     */
    private Set<OnXMPPConnectionListener> xmppConnectionListenerSet;

    /**
     * Bound to the main looper, so retries, listener callbacks and the disconnect poll all run on
     * the UI thread.
     */
    private Handler mHandler;

    public NNMessagingManager(Context context) {
        // Only the application context is kept, so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.xmppServerHost = EventsManager.getInstance().getNetworkXmppHost();
        this.xmppServerPort = EventsManager.getInstance().getNetworkXmppPort();

        chatMap = new HashMap<String, Chat>();
        xmppConnectionListenerSet = new HashSet<OnXMPPConnectionListener>();
        mHandler = new Handler(Looper.getMainLooper());
        // The session-token receiver stays registered until destroy() unregisters it.
        context.registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_SESSION_TOKEN_INVALID"));
    }

    public static NNMessagingManager getInstance(Context context) {
        // Double-checked creation: the unsynchronized check skips the lock on the common path, and
        // the second check inside the lock stops two threads from each building an instance.
        if (instance == null) {
            synchronized (NNMessagingManager.class) {
                if (instance == null) {
                    instance = new NNMessagingManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public boolean isConnectedAndAuthenticated() {
        boolean connectedAndAuthenticated = false;
        // Connection state calls are wrapped so that any exception counts as not connected, and
        // callers only ever see a boolean.
        try {
            connectedAndAuthenticated = connection != null && connection.isConnected() && connection.isAuthenticated();
        } catch (Exception ex) {
        }
        return connectedAndAuthenticated;
    }

    public interface OnXMPPConnectionListener {
        void onXMPPConnected();

        void onXMPPDisconnected(Exception ex);
    }

    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    /**
     * Does nothing without a logged attendee, without a current event, without network, while an
     * attempt is already running, or when the connection is already up and authenticated.
     * Otherwise it starts the connect-and-login task on a new thread with the attendee's jabber id
     * and the session token as password.
     */
    private void connectToMessagingServer() {
        final Attendee attendee = EventsManager.getInstance().getLoggedAttendee();
        if (attendee == null) {
            return;
        }
        // Checked once without the lock for speed and again inside it, so two callers racing past
        // the first check still start only one task.
        if (!isConnectingToXMPPServer && EventsManager.getInstance().getCurrentEvent() != null && (connection == null || !connection.isConnected() || !connection.isAuthenticated())) {
            synchronized (NNMessagingManager.this) {
                if (!isConnectingToXMPPServer && (connection == null || !connection.isConnected() || !connection.isAuthenticated())) {
                    if (NetworkStateManager.getInstance().isConnectedToNetwork(context)) {
                        // Set before the thread starts and cleared in onPostExecute. Every started
                        // attempt therefore releases the flag, whether it succeeded or failed.
                        isConnectingToXMPPServer = true;
                        final ConnectAndLoginToXMPPServerTask requestService = new ConnectAndLoginToXMPPServerTask(attendee.getJabberId(), NativeNetworkingManager
                                .getInstance(context).getSessionToken());
                        Thread thread = new Thread(requestService);
                        thread.start();
                    }
                }
            }
        }

    }

    /**
     * Connects, logs in and fetches archived messages, all on the calling background thread, then
     * hands the outcome to onPostExecute on that same thread.
     */
    private class ConnectAndLoginToXMPPServerTask implements Runnable {
        String jabberId;
        String password;
        boolean connectionSucceeded;
        boolean loginSucceeded;

        private ConnectAndLoginToXMPPServerTask(String jabberId, String password) {
            this.jabberId = jabberId;
            this.password = password;
        }

        @Override
        public void run() {
            try {
                final SharedPreferences mSharedPreferences = ApplicationManager.getAppSharedPreferences(context);
                // The resource id is kept in shared preferences, so the client logs in with the
                // same resource every time; it is generated only the first time or when the stored
                // value is empty.
                String resourceId = mSharedPreferences.getString("XMPPResourceId", null);
                if (TextUtils.isEmpty(resourceId)) {
                    resourceId = UUID.randomUUID().toString();
                    mSharedPreferences.edit().putString("XMPPResourceId", resourceId).apply();
                }

                // The connection object is built only once. Later attempts reuse it and only
                // reconnect or log in again, which keeps the listeners added here registered
                // exactly once.
                if (connection == null) {
                    final String domain = EventsManager.getInstance().getNetworkXmppHost();
                    // TLS is required, compression is on, the service name comes from the xmpp
                    // host given by EventsManager, and the connect timeout is 10 000 ms.
                    XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                            .setUsernameAndPassword(jabberId, password).setServiceName(JidCreate.domainBareFrom(domain).toString())
                            .setHost(xmppServerHost).setPort(xmppServerPort).setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                            .setCompressionEnabled(true).setDebuggerEnabled(true).setConnectTimeout(10 * 1000).setResource(resourceId)
                            .build();
                    XMPPTCPConnection tempConnection = new XMPPTCPConnection(config);
                    tempConnection.setPacketReplyTimeout(10 * 1000);
                    tempConnection.addConnectionListener(NNMessagingManager.this);
                    tempConnection.addAsyncStanzaListener(NNMessagingManager.this, null);
                    // The field is assigned only after configuration and listener setup, so other
                    // threads never see a half-built connection.
                    connection = tempConnection;

                    // The archive result provider must be in place before the archive query is
                    // sent in getOldMessages, or forwarded results would not be unwrapped.
                    addExtensionProviders();
                }

                if (!connection.isConnected()) {
                    connection.connect();
                }

                if (!connection.isAuthenticated()) {
                    connection.login(jabberId, password, resourceId);
                }

                // A failure while fetching old messages is logged and does not fail the login.
                try {
                    getOldMessages();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                ChatManager chatManager = ChatManager.getInstanceFor(connection);
                // Removing before adding keeps the chat listener registered once on the same
                // ChatManager across repeated logins.
                chatManager.removeChatListener(instance);
                chatManager.addChatListener(instance);

                connectionSucceeded = true;
                loginSucceeded = true;

            } catch (Exception e) {
                // Any failure disconnects the connection and drops it. The next attempt then
                // builds a new connection instead of reusing a broken one.
                System.out.println("********** XMPP: Connection or authentication failed! **********");
                e.printStackTrace();
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
            onPostExecute();
        }

        /**
         * Runs on the connect thread, not the main thread. After a good login it clears cached
         * chats so they are created again on the live connection, then pushes queued messages;
         * otherwise it schedules another attempt in 5 s. The busy flag is cleared last so no
         * second attempt can start while this one still runs.
         */
        protected void onPostExecute() {
            if (isConnectedAndAuthenticated()) {
                synchronized (chatMap) {
                    chatMap.clear();
                }
                // send pending messages
                sendPendingConversationsAsync();
            } else {
                // reattempt after delay
                mHandler.postDelayed(connectToMessagingServerRunnable, 5 * 1000);
            }
            NNMessagingManager.this.isConnectingToXMPPServer = false;
        }

        /**
         * Maps the archive's result element to its first child element. A Forwarded element then
         * appears directly on the message, which is where processPacket looks for it.
         */
        private void addExtensionProviders() {
            ProviderManager.addExtensionProvider("result", "urn:xmpp:mam:tmp", new EmbeddedExtensionProvider<ExtensionElement>() {
                @Override
                protected ExtensionElement createReturnExtension(String currentElement, String currentNamespace,
                                                                 Map<String, String> attributeMap, List<? extends ExtensionElement> contentList){
                    return contentList.get(0);
                }
            });
        }

    }

    /**
     * Clears the busy flag once the sender has finished or thrown a jabber-id format error. A new
     * call to sendPendingConversationsAsync can then start another pass.
     */
    private final Runnable sendPendingConversationsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                sendPendingConversationBlocking();
            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }
            isSendingPendingConversations = false;
        }
    };

    public void connectToMessagingServerDelayed() {
        // A retry 5 000 ms from now; an earlier queued retry is not removed here, but the runnable
        // drops any others when it runs.
        mHandler.postDelayed(connectToMessagingServerRunnable, 5 * 1000);
    }

    public void connectToMessagingServerImmediate() {
        // Removing queued retries first means the immediate attempt replaces any pending delayed
        // ones instead of adding to them.
        mHandler.removeCallbacks(connectToMessagingServerRunnable);
        mHandler.post(connectToMessagingServerRunnable);
    }

    private Runnable connectToMessagingServerRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any other queued copies of itself, so several scheduled retries collapse into
            // a single attempt.
            mHandler.removeCallbacks(this);
            connectToMessagingServer();
        }
    };

    /**
     * With destroy true it first releases the receiver and the singleton. It always cancels queued
     * retries. A live connection is closed at once. While a connect attempt is still running, it
     * polls every 100 ms until that attempt ends and then tries again. When neither is true it
     * does nothing.
     */
    public void disconnect(final boolean destroy) {
        if (destroy) {
            destroy();
        }
        mHandler.removeCallbacks(connectToMessagingServerRunnable);
        if (isConnectedAndAuthenticated()) {
            connection.disconnect();
        } else {
            if (isConnectingToXMPPServer) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        disconnect(destroy);
                    }
                }, 100);
            }
        }
    }

    private void destroy() {
        // The receiver field is nulled after unregistering, so a second destroy does not
        // unregister twice.
        if (broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        // Runs on the main thread after queued callbacks. Listeners get a disconnect with a null
        // exception before the singleton and the listener set are cleared.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (xmppConnectionListenerSet != null) {
                    for (OnXMPPConnectionListener listener : xmppConnectionListenerSet) {
                        listener.onXMPPDisconnected(null);
                    }
                }
                instance = null;
                xmppConnectionListenerSet.clear();
            }
        });
    }

    /**
     * Stores an outgoing, unread-free meeting message built from the meeting's uuid, status and
     * remote attendee, marked unsent, then wakes the pending sender, which sends it later. It
     * needs a current event, because the event uuid is read from it without a null check.
     */
    public void sendMeetingViaXMPP(Context context, Meeting meeting, final String body) {
        if (meeting == null) {
            return;
        }
        Date date = new Date(System.currentTimeMillis());

        NetworkingMessage message = new NetworkingMessage();
        if (body != null) {
            message.setText(body);
        }
        message.setRemoteParticipantUuid(meeting.getRemoteAttendeeUuid());
        message.setDateTime(date);

        message.setIncoming(false);
        message.setSent(false);
        message.setRead(true);
        message.setEventUuid(EventsManager.getInstance().getCurrentEvent().getUuid());
        message.setMeetingUuid(meeting.getUuid());
        message.setMeetingStatus(meeting.getStatus());
        message.setType(GenericMessage.TYPE_MEETING);
        MessageManager.getInstance(context).storeMessage(message);

        // send message to server
        sendPendingConversationsAsync();
    }

    /**
     * Builds a chat-type stanza whose id is the stored message uuid and whose from and to are full
     * jabber ids. It adds message info, sender and receiver extensions and hands it to the chat.
     * It returns false when not logged in or when building or sending throws, and true once the
     * chat accepted the stanza.
     */
    public boolean sendConversation(Chat chat, Attendee loggedAttendee, Attendee attendee, NetworkingMessage message) {
        if (isConnectedAndAuthenticated()) {
            try {

                Message msg = new Message();

                msg.setStanzaId(message.getUuid());
                msg.setType(Message.Type.chat);
                msg.setFrom(JidCreate.from(getFullJabberId(loggedAttendee.getJabberId())).toString());
                msg.setTo(JidCreate.from(getFullJabberId(message.getRemoteParticipantUuid())).toString());

                msg.setBody(message.getText());

                // The event id sent here comes from the current event's identifier, while
                // sendMeeting sends the message's own event uuid.
                msg.addExtension(createMessageInfoPacketExtension(message.getDate(), EventsManager.getInstance().getCurrentEvent().getIdentifier()));
                msg.addExtension(createSenderAttendeePacketExtension(loggedAttendee));
                msg.addExtension(createReceiverAttendeePacketExtension(attendee));

                chat.sendMessage(msg);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Same shape as the conversation sender, but sent as a headline stanza with an extra meeting
     * extension.
     */
    public boolean sendMeeting(Chat chat, Attendee loggedAttendee, Attendee attendee, Meeting meeting, NetworkingMessage message) {

        // connectToMessagingServer only starts a background attempt, so the check below sees
        // whatever state the connection has at this moment.
        if (!isConnectedAndAuthenticated()) {
            connectToMessagingServer();
        }
        boolean sendMsgFail = false;

        if (isConnectedAndAuthenticated()) {
            try {

                Message msg = new Message();

                msg.setStanzaId(message.getUuid());
                msg.setType(Message.Type.headline);
                msg.setFrom(JidCreate.from(getFullJabberId(loggedAttendee.getJabberId())).toString());
                msg.setTo(JidCreate.from(getFullJabberId(message.getRemoteParticipantUuid())).toString());

                msg.setBody(message.getText());

                msg.addExtension(createMessageInfoPacketExtension(message.getDate(), message.getEventUuid()));
                msg.addExtension(createSenderAttendeePacketExtension(loggedAttendee));
                msg.addExtension(createReceiverAttendeePacketExtension(attendee));
                msg.addExtension(createMeetingPacketExtension(meeting));

                chat.sendMessage(msg);
                // Despite its name this flag holds true only after the chat accepted the stanza,
                // and the caller treats true as sent.
                sendMsgFail = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sendMsgFail;
    }

    /**
     * Marks the message as outgoing, read and unsent, stores it, then wakes the pending sender;
     * nothing is sent on the calling thread.
     */
    public void sendConversation(Context context, NetworkingMessage message) {
        message.setSent(false);
        message.setIncoming(false);
        message.setRead(true);
        message.setType(GenericMessage.TYPE_CONVERSATION);

        MessageManager.getInstance(context).storeMessage(message);

        // send message to server
        sendPendingConversationsAsync();
    }

    /**
     * Sends an archive query starting from the last stored fetch time, which is 0 on first use. It
     * then stores the server's time, or the device clock if that fails, as the start of the next
     * query. The archive results come back later through processPacket.
     */
    public void getOldMessages() {
        try {
            SharedPreferences sharedPreferences = ApplicationManager.getAppSharedPreferences(context);
            long lastFetchedTime = sharedPreferences.getLong("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME", 0);
            XEP313 sendMAM = new XEP313(lastFetchedTime);
            // The query is only sent here; the forwarded results arrive later and asynchronously,
            // and this method does not wait for them.
            connection.sendStanza(sendMAM);

            // get the server time so that we can store it
            Date currentTime = getServerTime();
            if (currentTime == null) {
                // use client time as fall back
                sharedPreferences.edit()
                        .putLong("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME", System.currentTimeMillis())
                        .apply();
                return;
            } else {
                sharedPreferences.edit()
                        .putLong("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME", currentTime.getTime())
                        .apply();
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void registerXMPPConnectionListener(OnXMPPConnectionListener onXMPPConnectionListener) {
        this.xmppConnectionListenerSet.add(onXMPPConnectionListener);
    }

    public void unRegisterXMPPConnectionListener(OnXMPPConnectionListener onXMPPConnectionListener) {
        this.xmppConnectionListenerSet.remove(onXMPPConnectionListener);
    }

    /**
     * Returns the cached chat for a jabber id. It creates one on first use against the id plus the
     * server host, with this object as the message listener. With no connection it returns null
     * and caches nothing.
     */
    public Chat getChatChannel(String jabberId) throws XmppStringprepException {
        String fullJabberId = this.getFullJabberId(jabberId);
        synchronized (chatMap) {
            // The map key is the bare id as passed in, while the chat itself targets the full id
            // built above.
            Chat chat = chatMap.get(jabberId);
            if (chat == null) {
                if (connection != null) {
                    chat = ChatManager.getInstanceFor(connection).createChat(JidCreate.from(fullJabberId).toString(), this);
                    chatMap.put(jabberId, chat);
                }
            }
            return chat;
        }
    }

    /**
     * Uses the same map and creation path as getChatChannel, so a headline and a chat for one id
     * share a single cached Chat.
     */
    public Chat getHeadlineChannel(String jabberId) throws XmppStringprepException {
        String fullJabberId = this.getFullJabberId(jabberId);
        synchronized (chatMap) {
            Chat chat = chatMap.get(jabberId);
            if (chat == null) {
                if (connection != null) {
                    chat = ChatManager.getInstanceFor(connection).createChat(JidCreate.from(fullJabberId).toString(), this);
                    chatMap.put(jabberId, chat);
                }
            }
            return chat;
        }
    }

    private ExtensionElement createMeetingInfoPacketExtension(long dateSent) {
        DefaultExtensionElement packetInfoExtension = new DefaultExtensionElement(MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_MEETING, MEG_XMPP_EXTENSIONS_NAMESPACE);
        packetInfoExtension.setValue(MEG_XMPP_EXTENSIONS_ELEMENT_DATE_SENT, String.valueOf(dateSent / 1000));

        return packetInfoExtension;
    }

    /**
     * The send time is turned from milliseconds to whole seconds by integer division; for example
     * 12 345 ms becomes "12".
     */
    private ExtensionElement createMessageInfoPacketExtension(long dateSent, String eventId) {
        DefaultExtensionElement packetInfoExtension = new DefaultExtensionElement(MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_MESSAGE_INFO,
                MEG_XMPP_EXTENSIONS_NAMESPACE);
        packetInfoExtension.setValue(MEG_XMPP_EXTENSIONS_ELEMENT_DATE_SENT, String.valueOf(dateSent / 1000));
        packetInfoExtension.setValue(MEG_XMPP_EXTENSIONS_ELEMENT_EVENT_ID, eventId);

        return packetInfoExtension;
    }

    private ExtensionElement createSenderAttendeePacketExtension(Attendee attendee) {
        DefaultExtensionElement packetInfoExtension = new DefaultExtensionElement(MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_SENDER_ATTENDEE,
                MEG_XMPP_EXTENSIONS_NAMESPACE);

        return createAttendeePacketExtension(packetInfoExtension, attendee);
    }

    private ExtensionElement createReceiverAttendeePacketExtension(Attendee attendee) {
        DefaultExtensionElement packetInfoExtension = new DefaultExtensionElement(MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_RECEIVER_ATTENDEE,
                MEG_XMPP_EXTENSIONS_NAMESPACE);

        return createAttendeePacketExtension(packetInfoExtension, attendee);
    }

    /**
     * Writes the attendee's profile fields as child elements of the given root. Empty or null
     * fields are left out, and the receiving side then reads them as null.
     */
    private static ExtensionElement createAttendeePacketExtension(DefaultExtensionElement packetInfoExtension,
                                                                  Attendee attendee) {
        addPacketInformation(packetInfoExtension, MEG_XMPP_EXTENSIONS_ELEMENT_UUID, attendee.getUuid());
        addPacketInformation(packetInfoExtension, MEG_XMPP_EXTENSIONS_ELEMENT_URL, attendee.getUrl());
        addPacketInformation(packetInfoExtension, MEG_XMPP_EXTENSIONS_ELEMENT_TITLE, attendee.getTitle());
        addPacketInformation(packetInfoExtension, MEG_XMPP_EXTENSIONS_ELEMENT_FULL_NAME, attendee.getFullName());
        addPacketInformation(packetInfoExtension, MEG_XMPP_EXTENSIONS_ELEMENT_FIRST_NAME, attendee.getFirstName());
        addPacketInformation(packetInfoExtension, MEG_XMPP_EXTENSIONS_ELEMENT_LAST_NAME, attendee.getLastName());
        addPacketInformation(packetInfoExtension, MEG_XMPP_EXTENSIONS_ELEMENT_COMPANY, attendee.getCompany());
        addPacketInformation(packetInfoExtension, MEG_XMPP_EXTENSIONS_ELEMENT_TAGS, attendee.getTags());
        addPacketInformation(packetInfoExtension, MEG_XMPP_EXTENSIONS_ELEMENT_POSITION, attendee.getPosition());
        addPacketInformation(packetInfoExtension, MEG_XMPP_EXTENSIONS_ELEMENT_TABLE_IMAGE_URL, attendee.getTableImageUrl());
        return packetInfoExtension;
    }

    private ExtensionElement createMeetingPacketExtension(Meeting meeting) {
        DefaultExtensionElement packetInfoExtension = new DefaultExtensionElement(MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_MEETING,
                MEG_XMPP_EXTENSIONS_NAMESPACE);

        return createMeetingPacketExtension(packetInfoExtension, meeting);
    }

    /**
     * Start and end times are written in whole seconds. The initiator is always the logged-in
     * attendee, and the invitee is the meeting's remote attendee.
     */
    private static ExtensionElement createMeetingPacketExtension(DefaultExtensionElement packetInfoExtension, Meeting meeting) {
        addPacketInformation(packetInfoExtension, MEG_XMPP_EXTENSIONS_ELEMENT_UUID, meeting.getUuid());
        addPacketInformation(packetInfoExtension, MEG_XMPP_EXTENSIONS_ELEMENT_END_TIME, String.valueOf(meeting.getEndDate() / 1000));
        addPacketInformation(packetInfoExtension, MEG_XMPP_EXTENSIONS_ELEMENT_START_TIME, String.valueOf(meeting.getStartDate() / 1000));
        addPacketInformation(packetInfoExtension, MEG_XMPP_EXTENSIONS_ELEMENT_INITIATOR_UUID, String.valueOf(EventsManager.getInstance()
                .getLoggedAttendee().getUuid()));
        addPacketInformation(packetInfoExtension, MEG_XMPP_EXTENSIONS_ELEMENT_INVITEE_UUID, String.valueOf(meeting.getRemoteAttendeeUuid()));
        addPacketInformation(packetInfoExtension, MEG_XMPP_EXTENSIONS_ELEMENT_STATUS, meeting.getStatusString());
        addPacketInformation(packetInfoExtension, MEG_XMPP_EXTENSIONS_ELEMENT_LOCATION, meeting.getLocation());
        return packetInfoExtension;
    }

    private static void addPacketInformation(DefaultExtensionElement packetInfoExtension, String tag, String value) {
        // Skipping empty values keeps null fields out of the element, since
        // DefaultExtensionElement stores whatever string it is given.
        if (!TextUtils.isEmpty(value)) {
            packetInfoExtension.setValue(tag, value);
        }
    }

    /**
     * Reads the send time in seconds and returns it in milliseconds by appending three zeros
     * before parsing; "12" becomes 12000. A missing or unparsable value gives 0.
     */
    private long getMessageDateSentFromMessageInfoPacketExtension(DefaultExtensionElement packetExtension) {
        long dateSent = 0;
        String strDateSent = packetExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_DATE_SENT);
        if (!TextUtils.isEmpty(strDateSent)) {
            try {
                //strDateSent is in seconds
                dateSent = Long.parseLong(strDateSent + "000");
            } catch (Exception ex) {
            }
        }
        return dateSent;
    }

    /**
     * Returns an empty string, never null, when the event id element is missing or empty.
     */
    private String getMessageEventIdFromMessageInfoPacketExtension(DefaultExtensionElement packetExtension) {
        String eventId = "";
        String strEventId = packetExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_EVENT_ID);
        if (!TextUtils.isEmpty(strEventId)) {
            eventId = strEventId;
        }
        return eventId;
    }

    /**
     * Rebuilds an Attendee from an attendee extension. Missing elements become null fields.
     */
    private Attendee createAttendeeFromAttendeePacketExtension(DefaultExtensionElement packetExtension) {
        // create attendee from the packet values
        String uuid = packetExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_UUID);
        String url = packetExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_URL);
        String title = packetExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_TITLE);
        String fullName = packetExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_FULL_NAME);
        String firstName = packetExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_FIRST_NAME);
        String lastName = packetExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_LAST_NAME);
        String company = packetExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_COMPANY);
        String position = packetExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_POSITION);
        String tableImageUrl = packetExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_TABLE_IMAGE_URL);
        String tags = packetExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_TAGS);
        packetExtension.getValue("matching_topics");
        Integer matching_score = null;
        Integer job_title = null;

        // Both numbers are parsed in one try block, so a bad or missing matching_score also leaves
        // job_title null even when JOB_TITLE is valid.
        try {
            matching_score = Integer.parseInt(packetExtension.getValue("matching_score"));
            job_title = Integer.parseInt(packetExtension.getValue("JOB_TITLE"));
        } catch (Exception ex) {
        }

        return new Attendee(uuid, title, fullName, firstName, lastName, company, position, url, tableImageUrl,
                tags, matching_score, job_title, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Appends the configured server host to a bare id; for example id "abc" with host "h" gives
     * "abc@h". It returns null when either part is null.
     */
    public String getFullJabberId(String jabberId) {
        if (xmppServerHost == null || jabberId == null) {
            return null;
        }
        return String.format("%s@%s", jabberId, xmppServerHost);
    }

    /**
     * Cuts the resource part at the first slash; for example "a@h/r" gives "a@h", and an id
     * without a slash is returned unchanged.
     */
    public static String getBareJabberId(String jabberId) {
        if (jabberId == null) {
            return null;
        }
        int indexOfSlash = jabberId.indexOf("/");
        return indexOfSlash != -1 ? jabberId.substring(0, indexOfSlash) : jabberId;
    }

    /**
     * The state is checked before posting and again on the main thread, because the connection can
     * drop in between; listeners hear "connected" only if it still holds when they run.
     */
    private void notifyConnected() {
        if (!isConnectedAndAuthenticated()) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (xmppConnectionListenerSet != null && isConnectedAndAuthenticated()) {
                    for (OnXMPPConnectionListener listener : xmppConnectionListenerSet) {
                        listener.onXMPPConnected();
                    }
                }
            }
        });
    }

    /**
     * Mirror of notifyConnected: it posts only while not connected, and checks again on the main
     * thread before telling listeners.
     */
    private void notifyDisconnected(final Exception ex) {
        if (isConnectedAndAuthenticated()) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (xmppConnectionListenerSet != null && !isConnectedAndAuthenticated()) {
                    for (OnXMPPConnectionListener listener : xmppConnectionListenerSet) {
                        listener.onXMPPDisconnected(ex);
                    }
                }
            }
        });
    }

    // ========================================================
    // ConnectionListener
    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        // Listeners hear about the connection only after authentication, not after the plain
        // socket connect.
        notifyConnected();
    }

    @Override
    public void connected(XMPPConnection connection) {
        // A working socket makes any queued retry unnecessary, so it is cancelled.
        mHandler.removeCallbacks(connectToMessagingServerRunnable);
    }

    @Override
    public void connectionClosed() {
        // A normal close cancels retries, so an explicit disconnect does not start a new attempt.
        mHandler.removeCallbacks(connectToMessagingServerRunnable);
        notifyDisconnected(null);
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        e.printStackTrace();
        // An error close schedules our own retry in 5 s, in addition to whatever the library does.
        connectToMessagingServerDelayed();
        notifyDisconnected(e);
    }

    @Override
    public void reconnectionFailed(Exception e) {
        // When the library's own reconnection fails, this class falls back to its own delayed
        // connect attempt.
        connectToMessagingServerDelayed();
    }

    @Override
    public void reconnectionSuccessful() {
        mHandler.removeCallbacks(connectToMessagingServerRunnable);
    }

    @Override
    public void reconnectingIn(int seconds) {
    }

    /**
     * Asks the server for the entity time of this connection's own user, using the library's
     * entity time support. It returns null on any failure, and getOldMessages then falls back to
     * the device clock.
     */
    public Date getServerTime() {
        EntityTimeManager manager = EntityTimeManager.getInstanceFor(connection);
        Date currentTime = null;
        try {
            currentTime = manager.getTime(this.connection.getUser()).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentTime;
    }

    // ========================================================
    // Stanza Listener
    @Override
    public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
        // Each extension is looked at on its own. A Forwarded archive result is unwrapped and
        // processed, and a message carrying a meeting element goes to processMessage with no chat.
        // A message with several matching extensions is processed once per match.
        if (packet instanceof Message) {
            Collection<ExtensionElement> extList = packet.getExtensions();
            for (ExtensionElement extensionElement : extList) {
                if (extensionElement instanceof Forwarded) { // late process of received message
                    processForwardedMessageStanza(((Forwarded) extensionElement).getForwardedPacket());
                }
                else if (extensionElement.getElementName().equals("meeting")) {
                    processMessage(null, (Message) packet);
                }
            }
        }
    }

    // ========================================================
    // Exception callback

    @Override
    public void processException(Exception exception) {
        exception.printStackTrace();
    }

    // ========================================================
    // ChatManager listener
    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
        // Locally created chats already get this listener from getChatChannel, so only chats
        // opened by the remote side are registered here.
        if (!createdLocally) {
            chat.addMessageListener(this);
        }
    }

    // ========================================================
    // ChatMessage listener
    @Override
    public void processMessage(Chat chat, Message message) {
        // Custom extensions are looked up in the app namespace when the message carries any
        // extension there, and in the default client namespace otherwise.
        String namespaceToUse = "jabber:client";
        if (message.hasExtension(MEG_XMPP_EXTENSIONS_NAMESPACE)) {
            namespaceToUse = MEG_XMPP_EXTENSIONS_NAMESPACE;
        }
        DefaultExtensionElement messageInfoExtension = (DefaultExtensionElement) message.getExtension(
                MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_MESSAGE_INFO, namespaceToUse);
        // A message is handled only if it has message info, sender and receiver extensions; a
        // message missing any of them is silently ignored.
        if (messageInfoExtension != null) {

            long dateSent = getMessageDateSentFromMessageInfoPacketExtension(messageInfoExtension);
            String eventUuid = getMessageEventIdFromMessageInfoPacketExtension(messageInfoExtension);

            DefaultExtensionElement senderAttendeeExtension = (DefaultExtensionElement) message.getExtension(
                    MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_SENDER_ATTENDEE, namespaceToUse);
            if (senderAttendeeExtension != null) {

                Attendee sender = createAttendeeFromAttendeePacketExtension(senderAttendeeExtension);

                DefaultExtensionElement receiverAttendeeExtension = (DefaultExtensionElement) message.getExtension(
                        MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_RECEIVER_ATTENDEE, namespaceToUse);

                if (receiverAttendeeExtension != null) {

                    Attendee receiver = createAttendeeFromAttendeePacketExtension(receiverAttendeeExtension);

                    // A null chat means the message came through the stanza listener, either a
                    // meeting or an archived copy. In that case both attendees are inserted so
                    // later lookups find them, and insert failures are ignored.
                    if (chat == null) {
                        try {
                            AttendeeQueries.getInstance(context).insertAttendee(sender);
                        } catch (Exception e) {
                        }
                        try {
                            AttendeeQueries.getInstance(context).insertAttendee(receiver);
                        } catch (Exception e) {
                        }
                    }

                    DefaultExtensionElement meetingExtension = (DefaultExtensionElement) message.getExtension(
                            MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_MEETING, namespaceToUse);
                    // A meeting element decides the branch; without one the message is stored as a
                    // conversation.
                    if (meetingExtension != null) {
                        processMeetingMessage(chat, eventUuid, message, dateSent, sender, receiver);
                    } else {
                        processConversationMessage(chat, eventUuid, message, dateSent, sender, receiver);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the meeting from its extension and generates a meeting notification while an event
     * is open; nothing is stored here. A missing or non-numeric start or end time throws
     * NumberFormatException out of this method.
     */
    public void processMeetingMessage(Chat chat, String eventUuid, Message message, long dateSent, Attendee sender, Attendee receiver){
        String namespaceToUse = "jabber:client";
        if (message.hasExtension(MEG_XMPP_EXTENSIONS_NAMESPACE)) {
            namespaceToUse = MEG_XMPP_EXTENSIONS_NAMESPACE;
        }

        DefaultExtensionElement meetingExtension = (DefaultExtensionElement) message.getExtension(
                MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_MEETING, namespaceToUse);
        String uuid = meetingExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_UUID);
        String endDate = meetingExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_END_TIME);
        String initiatorUuid = meetingExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_INITIATOR_UUID);
        String startDate = meetingExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_START_TIME);
        String inviteeUuid = meetingExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_INVITEE_UUID);
        String statusString = meetingExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_STATUS);
        StringBuilder locationBuilder = new StringBuilder();

        // Every element whose name contains "location" adds "SUFFIX:value ,", where SUFFIX is the
        // uppercased text after the last underscore. For example, location_room=A1 gives "ROOM:A1
        // ", and a plain "location" key gives "LOCATION:...".
        for (String elementKey : meetingExtension.getNames()) {
            if (elementKey.contains(MEG_XMPP_EXTENSIONS_ELEMENT_LOCATION)) {
                locationBuilder.append(elementKey.substring(elementKey.lastIndexOf("_") + 1).toUpperCase()).append(":").append(meetingExtension.getValue(elementKey)).append(" ,");
            }
        }
        String locationString = locationBuilder.toString();
        if (locationBuilder.length() > 0) {
            // Only the trailing comma is removed, so the result keeps a trailing space; with no
            // location elements the string stays empty.
            locationBuilder.deleteCharAt(locationBuilder.length() - 1);
            locationString = locationBuilder.toString();
        }
        // When the logged-in attendee is the invitee, the other side started the meeting, so the
        // remote attendee is the initiator; otherwise it is the invitee.
        boolean initiatedByRemoteAttendee = EventsManager.getInstance().getLoggedAttendee().getUuid().equals(inviteeUuid);

        Meeting meeting = new Meeting();
        meeting.setUuid(uuid);
        // Times arrive in whole seconds and are stored in milliseconds; for example "90" becomes
        // 90000.
        meeting.setEndDate(Long.parseLong(endDate) * 1000);
        meeting.setStartDate(Long.parseLong(startDate) * 1000);
        meeting.setInitiatedByRemoteAttendee(initiatedByRemoteAttendee);
        meeting.setRemoteAttendeeUuid(!initiatedByRemoteAttendee ? inviteeUuid : initiatorUuid);
        meeting.setStatus(Meeting.statusToInt(statusString));
        meeting.setLocation(locationString);

        if(EventsManager.getInstance().getCurrentEvent() != null) {
            NotificationsWorker.generateMeetingMessage(context, meeting);
        }
    }

    public void processConversationMessage(Chat chat, String eventUuid, Message message, long dateSent, Attendee sender, Attendee receiver){
        // An archived copy of one's own message has the logged-in attendee as sender, compared
        // case-insensitively. The receiver then takes the sender's place, so the remote
        // participant is always the other person.
        boolean isMessageOutgoing = EventsManager.getInstance().getLoggedAttendee().getUuid().equalsIgnoreCase(sender.getUuid());
        if (isMessageOutgoing) {
            sender = receiver; // use the remote participant
        }

        // A chat delivered by the library is cached under the remote uuid, so replies reuse it. An
        // entry already in the map is not replaced.
        synchronized (chatMap) {
            if (chat != null && !chatMap.containsKey(sender.getUuid())) {
                chatMap.put(sender.getUuid(), chat);
            }
        }

        // The stanza id is the message uuid chosen by the sender, so the same message received
        // twice maps to the same stored row.
        NetworkingMessage networkingMessage = new NetworkingMessage(message.getStanzaId());
        networkingMessage.setEventUuid(eventUuid);
        networkingMessage.setDateTime(new Date(dateSent));
        networkingMessage.setIncoming(!isMessageOutgoing);
        boolean messageExists = false;
        networkingMessage.setRead(false);
        networkingMessage.setRemoteParticipantUuid(sender.getUuid());
        networkingMessage.setSent(true);
        networkingMessage.setText(message.getBody());
        networkingMessage.setType(GenericMessage.TYPE_CONVERSATION);

        // check if message already exists
        Cursor cursor = MessageQueries.getInstance(context).getMessageCursor(message.getStanzaId());
        if (cursor != null) {
            messageExists = cursor.getCount() > 0;
            cursor.close();
        }

        // store the message
        long storeResult = MessageManager.getInstance(context).storeMessage(networkingMessage);

        if (storeResult > 0) { // If message is store send notification
            // send broadcast
            sendMessageNotificationBroadcast(sender, eventUuid, networkingMessage.getText());
        }

        if (!messageExists) {
            // notifyObservers
            String contentUri = sender.getUuid() + "conversation";
            UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread(contentUri);
        }
    }

    private void sendMessageNotificationBroadcast(Attendee sender, String eventId, String body) {
        // The broadcast is limited to this app's package and carries the remote uuid, the event id
        // and the text.
        Intent intent = new Intent("BROADCAST_MESSAGE_RECEIVED");
        intent.putExtra("BROADCAST_PARAM_RESULT", sender.getUuid());
        intent.putExtra("BROADCAST_SECOND_PARAM_RESULT", eventId);
        intent.putExtra("BROADCAST_THIRD_PARAM_RESULT", body);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private void sendMeetingMessageNotificationBroadcast(String meetingUuid, int status, String location) {
        Intent intent = new Intent("BROADCAST_NETWORKING_MEETING_RECEIVED");
        intent.putExtra("BROADCAST_PARAM_RESULT", meetingUuid);
        intent.putExtra("BROADCAST_SECOND_PARAM_RESULT", status);
        intent.putExtra("BROADCAST_THIRD_PARAM_RESULT", location);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    // ========================================================
    // send messages
    public void sendPendingConversationsAsync() {
        // Checked without the lock and again inside it, so two callers racing past the first check
        // still start only one sender thread; the runnable clears the flag when it ends.
        if (!isSendingPendingConversations) {
            synchronized (sendPendingConversationsRunnable) {
                if (!isSendingPendingConversations) {
                    isSendingPendingConversations = true;
                    Thread thread = new Thread(sendPendingConversationsRunnable);
                    thread.start();
                }
            }
        }
    }

    /**
     * Sends every pending message and repeats until the pending query comes back empty. It stops
     * early when the connection is not usable, after triggering a new connect attempt, or after a
     * pass in which any send failed, leaving the rest for a later pass. It blocks the calling
     * thread, so it is run on its own thread.
     */
    public void sendPendingConversationBlocking() throws XmppStringprepException {
        Attendee loggedAttendee = EventsManager.getInstance().getLoggedAttendee();
        Cursor cursor = null;
        do {
            if (!isConnectedAndAuthenticated()) {
                connectToMessagingServer();
                // try next time, now something is wrong
                if (cursor != null) {
                    cursor.close();
                }
                cursor = null;
                break;
            }
            // The first pass opens the pending query; later passes requery the same cursor, which
            // also picks up messages stored while the last pass ran.
            if (cursor != null) {
                cursor.requery();
            } else {
                cursor = MessageQueries.getInstance(context).getPendingConversations();
            }
            if (cursor != null && cursor.moveToFirst()) {
                NetworkingMessage message = new NetworkingMessage();
                boolean sendFailed = false;
                do {
                    // The connection is checked again before each row. A drop in the middle of a
                    // pass closes the cursor and starts a reconnect, and the outer loop then ends.
                    if (isConnectedAndAuthenticated()) {
                        message.initFromCursor(cursor);
                        String jabberId = message.getRemoteParticipantUuid();
                        Attendee attendee = AttendeeQueries.getInstance(context).getAttendee(jabberId);
                        try {
                            Chat chat = getChatChannel(jabberId);
                            boolean messageSent = true;
                            // Type code 2 takes the meeting path. When its meeting row is not
                            // found, messageSent stays true and the message is marked sent without
                            // any stanza being sent.
                            if (2 == message.getType()) {
                                Meeting meeting = MeetingQueries.getInstance(context).getMeetingWithUUID(message.getMeetingUuid());
                                if (meeting != null) {
                                    Chat headlineChannel = getChatChannel(jabberId);
                                    Attendee meetingAttendee = AttendeeQueries.getInstance(context).getAttendee(meeting.getRemoteAttendeeUuid());
                                    messageSent = sendMeeting(headlineChannel, EventsManager.getInstance().getLoggedAttendee(), meetingAttendee, meeting, message);

                                }
                            } else {
                                messageSent = sendConversation(chat, loggedAttendee, attendee, message);
                            }
                            // set to sent
                            if (messageSent) {
                                message.setSent(true);
                                MessageQueries.getInstance(context).updateNetworkingMessage(message);
                            } else {
                                sendFailed = true;
                            }
                        } catch (Exception e) {
                            sendFailed = true;
                        }

                    } else {
                        connectToMessagingServer();
                        cursor.close();
                        cursor = null;
                        break;
                    }
                } while (cursor.moveToNext());
                // After a pass with any failure the cursor is closed and nulled, which ends the
                // outer loop; the next call retries the failed rows.
                if (sendFailed && cursor != null) {
                    // try next time, now something is wrong
                    cursor.close();
                    cursor = null;
                }
            }
        } while (cursor != null && cursor.moveToFirst());
        // Closes the cursor when the loop ended with it still open, for example after a pass that
        // found no rows.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    // =====================XEP-0313=======================
    private void processForwardedMessageStanza(Stanza forwardedStanza) {
        // Archived results wrap the original stanza; only messages are handled, and they go
        // through processMessage with no chat, just like meeting stanzas.
        if (forwardedStanza instanceof Message) {
            processMessage(null, /*chat*/
                    (Message) forwardedStanza);
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An invalid session token closes the connection and cancels retries but keeps the
            // singleton and its listeners alive.
            if (action.equals("BROADCAST_SESSION_TOKEN_INVALID")) {
                disconnect(false);
            }
        }
    };

    /**
     * Posts a notification record to the backend, keyed by the message uuid with the text as
     * value. The category follows the message type, and any other type is filed as viewed.
     */
    public void pushNotificationToBackend(GenericMessage genericMessage) {
        FavoriteEntity favorite = new FavoriteEntity();
        favorite.event_uuid = genericMessage.getEventUuid();
        if (genericMessage.getType() == GenericMessage.TYPE_MEETING) {
            favorite.category = "meeting-notifications";
        } else if (genericMessage.getType() == GenericMessage.TYPE_SESSION_REMINDER)  {
            favorite.category = "session-notifications";
        } else if (genericMessage.getType() == GenericMessage.TYPE_MEETING_REMINDER)  {
            favorite.category = "meeting-reminder-notifications";
        } else if (genericMessage.getType() == GenericMessage.TYPE_PUSH)  {
            favorite.category = "push-notifications";
        } else {
            favorite.category = "viewed-notifications";
        }
        favorite.f_key = genericMessage.getUuid();
        favorite.f_value = genericMessage.getText();

        // The post is started asynchronously, and nothing is sent when no context is held.
        if (context != null) {
            PostFavoriteTask postFavoriteTask = new PostFavoriteTask(context.getApplicationContext(), favorite);
            postFavoriteTask.execute();
        }
    }

    /**
     * Records that a message was viewed, always under the viewed category, using the message's
     * uuid, event and text.
     */
    public void pushNotificationReadToBackend(GenericMessage genericMessage) {
        FavoriteEntity favorite = new FavoriteEntity();
        favorite.event_uuid = genericMessage.getEventUuid();
        favorite.category = "viewed-notifications";
        favorite.f_key = genericMessage.getUuid();
        favorite.f_value = genericMessage.getText();

        if (context != null) {
            PostFavoriteTask postFavoriteTask = new PostFavoriteTask(context.getApplicationContext(), favorite);
            postFavoriteTask.execute();
        }
    }


    /**
     * Same viewed record as the overload above, built from raw key, event and value strings
     * instead of a message.
     */
    public void pushNotificationReadToBackend(String f_key,String event_uuid,String f_value) {
        FavoriteEntity favorite = new FavoriteEntity();
        favorite.event_uuid = event_uuid;
        favorite.category = "viewed-notifications";
        favorite.f_key = f_key;
        favorite.f_value = f_value;

        if (context != null) {
            PostFavoriteTask postFavoriteTask = new PostFavoriteTask(context.getApplicationContext(), favorite);
            postFavoriteTask.execute();
        }
    }
}
