/*
 * MessageManager is a process-wide singleton that fronts MessageQueries for storing and marking
 * inbox items and for deleting them. It also turns query cursors into Inboxable lists, uuid-keyed
 * maps or home screen card slices. Each store and mark-as-read call notifies the
 * "allConversations" and "allNotifications" observers on the UI thread, so both views re-query.
 * The application context is held weakly, and the database helpers are fetched lazily from it. If
 * that context is gone before first use, the helper getters return null. The cursor converters
 * differ in row typing and in cursor handling: one rewinds, one closes, and one closes only if
 * still open.
 */
package com.meldavo.message;

import android.content.Context;
import android.database.Cursor;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoriteEntity;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.homescreen.CardSliceDataModel;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.MeglinkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageManager {

    /**
     * The volatile field plus the double-checked lock in getInstance give one instance that every
     * thread sees.
     */
    static volatile MessageManager instance;
    private UserDatabaseHelper userDbHelper;
    private MessageQueries messageQueries;
    private WeakReference<Context> weakContext;

    /**
     * Only the first caller's application context is kept; context arguments on later calls are
     * ignored.
     */
    public static MessageManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MessageManager.class) {
                if (instance == null) {
                    instance = new MessageManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private MessageManager(Context context) {
        weakContext = new WeakReference<>(context);
    }

    /**
     * Message manipulation methods
     */
    public long storeMessage(Inboxable message) {
        // Observers are notified after the write, so their re-query sees the new row. The returned
        // id comes straight from MessageQueries.
        long id = getMessageQueries().storeMessage(message);
        getUserDb().notifyObserversOnUIThread("allConversations");
        getUserDb().notifyObserversOnUIThread("allNotifications");
        return id;
    }

    /**
     * Works like storeMessage but writes through storeMessageWithReplace.
     */
    public long storeMessageWithReplace(Inboxable message) {
        long id = getMessageQueries().storeMessageWithReplace(message);
        getUserDb().notifyObserversOnUIThread("allConversations");
        getUserDb().notifyObserversOnUIThread("allNotifications");
        return id;
    }

    public void markAsRead(String messageId, int type) {
        getMessageQueries().markAsRead(messageId, type);
        getUserDb().notifyObserversOnUIThread("allConversations");
        getUserDb().notifyObserversOnUIThread("allNotifications");
    }

    public void markMessageAsRead(Message message) {
        getMessageQueries().markMessageAsRead(message);
        getUserDb().notifyObserversOnUIThread("allConversations");
        getUserDb().notifyObserversOnUIThread("allNotifications");
    }

    /**
     * Undoes Message.getDetailViewMeglink by pulling the uuid out of the link, then marks that
     * message read.
     */
    public void markMessageAsReadByMeglink(String meglink, int type) {
        String messageId = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        markAsRead(messageId, type);
    }

    /**
     * A conversation is deleted by its remote participant uuid. Any other item is deleted by its
     * own uuid, and its favorite entry is then removed on the backend. This method sends no
     * observer notification.
     */
    public void deleteMessage(Inboxable item) {
        if (item.getType() == GenericMessage.TYPE_CONVERSATION) {
            NetworkingMessage conversation = (NetworkingMessage) item;
            getMessageQueries().deleteConversation(conversation.getRemoteParticipantUuid());
        } else {
            getMessageQueries().deleteMessage(item.getUuid());

            // Also remove the message's favorite entry on the backend
            FavoriteEntity entity = new FavoriteEntity();
            // The favorite is identified by the current event uuid, the logged attendee uuid, a
            // category derived from the item type, and the item uuid as f_key.
            entity.event_uuid = EventsManager.getInstance().getCurrentEvent().getUuid();
            entity.attendee_uuid = EventsManager.getInstance().getLoggedAttendeeUuid();
            // Types other than meeting, meeting reminder and session reminder all fall into
            // "push-notifications".
            if (item.getType() == GenericMessage.TYPE_MEETING) {
                entity.category = "meeting-notifications";
            } else if (item.getType() == GenericMessage.TYPE_MEETING_REMINDER) {
                entity.category = "meeting-reminder-notifications";
            } else if (item.getType() == GenericMessage.TYPE_SESSION_REMINDER) {
                entity.category = "session-notifications";
            } else {
                entity.category = "push-notifications";
            }
            entity.f_key = item.getUuid();

            FavoritesManager.getInstance(weakContext.get()).deleteFavoriteOnBackend(entity);
        }
    }

    /**
     * Returns rows in cursor order, and an empty list for a null, closed or empty cursor. The
     * cursor is rewound afterwards rather than closed, because its loader owns it.
     */
    public List<Inboxable> messageCursorToItems(Cursor cursor) {
        List<Inboxable> items = new ArrayList<>();

        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                do {
                    int messageType = cursor.getInt(cursor.getColumnIndex("TYPE"));

                    Inboxable message;
                    // Rows whose TYPE is 2 or 1 become NetworkingMessage; all other rows become
                    // Message.
                    if (messageType == 2 || messageType == 1) {
                        message = new NetworkingMessage(cursor);
                    } else {
                        message = new Message(cursor);
                    }
                    items.add(message);
                } while (cursor.moveToNext());
            }
        }

        // Rewind the cursor, which the loader re-delivers
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToPosition(-1);
        }

        return items;
    }

    /**
     * Rows are keyed by uuid, so when uuids repeat the later row replaces the earlier one. Unlike
     * messageCursorToItems, this method closes the cursor, so the caller must not reuse it.
     */
    public HashMap<String, Inboxable> messageCursorToItemsHash(Cursor cursor) {
        HashMap<String, Inboxable> items = new HashMap<>();

        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                do {
                    int messageType = cursor.getInt(cursor.getColumnIndex("TYPE"));

                    Inboxable message;
                    if (messageType == 2 || messageType == 1) {
                        message = new NetworkingMessage(cursor);
                    } else {
                        message = new Message(cursor);
                    }
                    items.put(message.getUuid(), message);
                } while (cursor.moveToNext());
            }
        }

        // Close cursor
        if (cursor != null) {
            cursor.close();
        }

        return items;
    }

    /**
     * Every row becomes a Message whatever its TYPE, with later duplicate uuids winning. The
     * cursor is closed afterwards.
     */
    public HashMap<String, Inboxable> messageCursorToItemsHashMap(Cursor cursor) {
        HashMap<String, Inboxable> items = new HashMap<>();

        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                do {
                    int messageType = cursor.getInt(cursor.getColumnIndex("TYPE"));

                    Inboxable message = new Message(cursor);
                    items.put(message.getUuid(), message);
                } while (cursor.moveToNext());
            }
        }

        // Close cursor
        if (cursor != null) {
            cursor.close();
        }

        return items;
    }

    /**
     * Card slices come only from unread items, in cursor order. Networking rows also pass their
     * remote attendee, looked up through AttendeeQueries. Other rows pass a null attendee. The
     * cursor is closed if it is still open.
     */
    public List<CardSliceDataModel> messageCursorToCardSlices(Cursor cursor) {
        List<CardSliceDataModel> cardSlices = new ArrayList<>();

        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                do {
                    int messageType = cursor.getInt(cursor.getColumnIndex("TYPE"));

                    Attendee attendee = null;
                    Inboxable message;
                    if (messageType == 2 || messageType == 1) {
                        message = new NetworkingMessage(cursor);
                        // Look up the remote attendee in the database
                        attendee = AttendeeQueries.getInstance(weakContext.get()).getAttendee(((NetworkingMessage) message).getRemoteAttendee().getUuid());
                    } else {
                        message = new Message(cursor);
                    }

                    if (!message.isRead()) {
                        CardSliceDataModel cardSliceDataModel = CardSliceDataModel.initFromGenericMessage((GenericMessage) message, attendee);
                        cardSlices.add(cardSliceDataModel);
                    }

                } while (cursor.moveToNext());
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return cardSlices;
    }

    /**
     * Lazy loaded database helper
     */
    private UserDatabaseHelper getUserDb() {
        // The helper is cached after the first lookup that finds a live context. Until then, a
        // collected context leaves it null.
        if (userDbHelper == null && weakContext.get() != null) {
            userDbHelper = UserDatabaseHelper.getInstance(weakContext.get());
        }
        return userDbHelper;
    }

    /**
     * Uses the same lazy caching as getUserDb: a collected context before first use leaves the
     * result null.
     */
    private MessageQueries getMessageQueries() {
        if (messageQueries == null && weakContext.get() != null) {
            messageQueries = MessageQueries.getInstance(weakContext.get());
        }
        return messageQueries;
    }

}
