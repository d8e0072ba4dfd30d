/*
 * Gives access to the MESSAGES table: storing Inboxable items, marking them read, counting unread
 * rows and building cursors for conversations, the inbox and notifications. Read-state changes
 * notify the helper's observers on the UI thread and, while the context is still alive, send the
 * BROADCAST_NETWORKING_MESSAGE_READ broadcast. markMessageAsRead also pushes the read state
 * through the Zulip messaging manager. Inbox and notification queries join ATTENDEES and MEETING,
 * so each row carries the remote attendee's and the meeting's details.
 */
package com.meldavo.nativenetworking.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.meldavo.eventsmanager.Event;
import com.meldavo.message.GenericMessage;
import com.meldavo.message.Inboxable;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.nativenetworking.messaging.zulip.MessagingManagerZulip;
import com.meldavo.user_database.UserDatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MessageQueries {

    /**
     * Set only inside getInstance, before the instance is published, and held weakly so the
     * context can still be collected; each use checks get() for null.
     */
    private WeakReference<Context> context;
	private static volatile MessageQueries instance;
    
    private UserDatabaseHelper userDb;

    public MessageQueries(Context context) {
        userDb = UserDatabaseHelper.getInstance(context);
    }

    /**
     * The instance is fully built, including its context reference, before it is assigned to the
     * volatile field, so other threads never see it half set up.
     */
    public static MessageQueries getInstance(Context context) {
        if (instance == null) {
            synchronized (MessageQueries.class) {
                if (instance == null) {
                    MessageQueries created = new MessageQueries(context);
                    created.context = new WeakReference<>(context);
                    instance = created;
                }
            }
        }
        return instance;
    }

    public long storeMessage(Inboxable message) {
        SQLiteDatabase db = userDb.getWritableDatabase();
        // CONFLICT_IGNORE leaves an existing row untouched; the call returns the new row ID, or -1
        // when the insert is ignored or fails.
        return db.insertWithOnConflict("MESSAGES", null, message.toContentValues(), SQLiteDatabase.CONFLICT_IGNORE);
    }

	public long storeMessageWithReplace(Inboxable message) {
		SQLiteDatabase db = userDb.getWritableDatabase();
		// Same as storeMessage, but a clashing row is replaced with this message's values.
		return db.insertWithOnConflict("MESSAGES", null, message.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
	}

    public void markAsRead(String messageUuid, int type) {
        ContentValues values = new ContentValues();
        values.put("READ", 1);

        SQLiteDatabase db = userDb.getWritableDatabase();
        // The message must match both UUID and type; for example a UUID stored with TYPE 1 is not
        // changed by a call with type 3.
        String selection = "UUID=? AND TYPE=" + type;
        long rowsAffected = db.update("MESSAGES", values, selection, new String[]{String.valueOf(messageUuid)});

        // Observers and the broadcast fire only when a row actually changed.
        if (rowsAffected > 0) {
            userDb.notifyObserversOnUIThread("allNotifications");
	        if (context.get() != null) {
				Intent readMessageIntent = new Intent("BROADCAST_NETWORKING_MESSAGE_READ");
		        context.get().sendBroadcast(readMessageIntent);
	        }
        }
    }

    /**
     * Skips the database when the message object already reports being read. The backend push and
     * the broadcast happen only when a row changed and the context is still available.
     */
    public void markMessageAsRead(GenericMessage message) {
        if (!message.isRead()) {
            ContentValues values = new ContentValues();
            values.put("READ", 1);

            SQLiteDatabase db = userDb.getWritableDatabase();
            String selection = "UUID=?";
            long rowsAffected = db.updateWithOnConflict("MESSAGES", values, selection, new String[]{String.valueOf(message.getUuid())}, SQLiteDatabase.CONFLICT_IGNORE );

            if (rowsAffected > 0) {
                userDb.notifyObserversOnUIThread("allNotifications");
                if (context.get() != null) {
                    MessagingManagerZulip.getInstance(context.get()).pushNotificationReadToBackend(message);
                    Intent readMessageIntent = new Intent("BROADCAST_NETWORKING_MESSAGE_READ");
                    context.get().sendBroadcast(readMessageIntent);
                }
            }
        }
    }

    public void markAllConversationsAsRead(String attendeeUuid) {
        SQLiteDatabase database = userDb.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("READ", 1);

        // Marks every message with this participant read, whatever its type or event, and notifies
        // observers even when no row changed.
        database.update("MESSAGES", values, "REMOTE_PARTICIPANT_UUID=?", new String[]{String.valueOf(attendeeUuid)} );
        userDb.notifyObserversOnUIThread("allConversations");
        userDb.notifyObserversOnUIThread("allNotifications");
        userDb.notifyObserversOnUIThread(attendeeUuid);
        if (context.get() != null) {
            Intent readMessageIntent = new Intent("BROADCAST_NETWORKING_MESSAGE_READ");
            context.get().sendBroadcast(readMessageIntent);
        }
    }

    public boolean updateNetworkingMessage(NetworkingMessage message) {
        SQLiteDatabase database = userDb.getWritableDatabase();
        // Writes all of the message's content values over the row with the same UUID; observers
        // are notified even when no row matched, and the result is true only if one did.
        long rows = database.update("MESSAGES", message.toContentValues(), "UUID=?", new String[]{String.valueOf(message.getUuid())});
        userDb.notifyObserversOnUIThread("allConversations");
        userDb.notifyObserversOnUIThread("allNotifications");
        userDb.notifyObserversOnUIThread(message.getRemoteParticipantUuid());
        return rows > 0;
    }

	/**
	 * @return all messages that are outgoing and pending for delivery
	 */
	public Cursor getPendingConversations() {
        // Outgoing messages still at DELIVERY_STATUS 0 that have a date, oldest first.
        String where = "WHERE IS_INCOMING=0 " +
                "AND DELIVERY_STATUS=0 " +
                "AND DATE NOT NULL " +
                " ORDER BY DATE ASC ";
		return userDb.query("MESSAGES", where);
	}

	/**
	 * Counts unread rows that are incoming or of TYPE 3, whichever way those travel. The event
	 * matches on either its UUID or its identifier, since EVENT_UUID may hold either.
	 */
	public int countUnreadMessagesAndNotifications(Event event) {
		String query = "SELECT COUNT(*) FROM MESSAGES" +
                " WHERE READ!=1" +
                " AND (IS_INCOMING=1" +
                " OR TYPE=3)" +
                " AND (EVENT_UUID='" + event.getUuid() + "'" +
                " OR EVENT_UUID='" + event.getIdentifier() + "')";
		Cursor cursor = userDb.rawQuery(query);
		// COUNT(*) always yields exactly one row, so moving to the first row and reading column 0
		// is enough.
		cursor.moveToFirst();
		int unreadCount = cursor.getInt(0);
		cursor.close();
		return unreadCount;
	}
	
	/**
	 * Counts unread incoming TYPE 1 rows; this query has no event filter, so it counts across all
	 * events.
	 */
	public int countUnreadMessages(Event event) {
		Cursor cursor = userDb.rawQuery(
                "SELECT COUNT(*) FROM MESSAGES" +
                " WHERE READ!=1" +
                " AND IS_INCOMING=1" +
                " AND TYPE==1"
        );
		cursor.moveToFirst();
		int unreadCount = cursor.getInt(0);
		cursor.close();
		return unreadCount;
	}
	
	/**
	 * Unread rows that are incoming and not TYPE 1, or of TYPE 3, in the given event; this is the
	 * first count without its incoming TYPE 1 messages.
	 */
	public int countUnreadNotifications(Event event) {
        String query = "SELECT COUNT(*) FROM MESSAGES" +
                " WHERE READ!=1" +
                " AND ((IS_INCOMING=1 AND TYPE!=1)" +
                " OR TYPE=3)" +
                " AND (EVENT_UUID='" + event.getUuid() + "'" +
                " OR EVENT_UUID='" + event.getIdentifier() + "')";
		Cursor cursor = userDb.rawQuery(query);
		cursor.moveToFirst();
		int unreadCount = cursor.getInt(0);
		cursor.close();
		return unreadCount;
	}

    /**
     * The cursor is positioned on its first row; when moveToFirst finds no row, the caller must
     * check before reading, and must close the cursor.
     */
    public Cursor getMessageCursor(String uuid) {
        String query = "SELECT * FROM MESSAGES WHERE UUID=" + DatabaseUtils.sqlEscapeString(String.valueOf(uuid));
        Cursor cursor = userDb.rawQuery(query);
        cursor.moveToFirst();
        return cursor;
    }

    public Cursor getConversationsCursor(String attendeeUuid, String eventUuid) {
        // Only TYPE 1 rows with text, oldest first, for the one participant whose escaped UUID is
        // written into the clause.
        String where = "WHERE REMOTE_PARTICIPANT_UUID=" + DatabaseUtils.sqlEscapeString(String.valueOf(attendeeUuid)) + " " +
                "AND TYPE=1 " +
                "AND TEXT NOT NULL " +
                "ORDER BY DATE";

        return userDb.query("MESSAGES", where);
    }

    public boolean deleteMessage(String uuid) {
        SQLiteDatabase db = userDb.getWritableDatabase();
        // Returns true when at least one row was removed; no observers are notified.
        int deletedRows = db.delete("MESSAGES", "UUID = ?", new String[]{String.valueOf(uuid)});

        return deletedRows > 0;
    }

    public boolean deleteConversation(String remoteParticipantUuid) {
        SQLiteDatabase db = userDb.getWritableDatabase();
        // Deletes every message exchanged with this participant, with no notification.
        int deletedRows = db.delete("MESSAGES", "REMOTE_PARTICIPANT_UUID = ?", new String[]{String.valueOf(remoteParticipantUuid)});

        return deletedRows > 0;
    }

	public Cursor getInboxMessagesCursor(String eventUuid) {
		// MESSAGES.* comes first, followed by the attendee and meeting columns qualified by their
		// tables.
		String query = inboxMessagesQuery("MESSAGES.*, " + attendeeColumns() + ", " + meetingColumns(), eventUuid);
		return userDb.rawQuery(query);
	}

	public void deleteAllMessages() {
        SQLiteDatabase sqLiteDatabase = userDb.getWritableDatabase();
        sqLiteDatabase.execSQL("DELETE FROM MESSAGES");
    }

    /**
     * Passes these MEETING columns, with the table name, to userDb.columns to build the select
     * list for the joins.
     */
    private String meetingColumns() {
        List<String> meetingColumns = new ArrayList<>();
        meetingColumns.add("END_DATE");
        meetingColumns.add("START_DATE");
        meetingColumns.add("LOCATION");
        meetingColumns.add("INITIATED_BY_REMOTE_ATTENDEE");
        return userDb.columns(meetingColumns, "MEETING");
    }

    private String attendeeColumns() {
        List<String> attendeeColumns = new ArrayList<>();
        attendeeColumns.add("UUID");
        attendeeColumns.add("FULL_NAME");
        attendeeColumns.add("FIRST_NAME");
        attendeeColumns.add("LAST_NAME");
        attendeeColumns.add("POSITION");
        attendeeColumns.add("COMPANY");
        attendeeColumns.add("TABLE_IMAGE_URL");
		attendeeColumns.add("TITLE");
        return userDb.columns(attendeeColumns, "ATTENDEES");
    }

    /**
     * The inner query keeps only TYPE 1 messages, so the CASE always groups by
     * REMOTE_PARTICIPANT_UUID, giving one row per conversation partner. The outer ORDER BY puts
     * newer dates first and, on equal dates, unread rows (READ 0) before read ones. LEFT JOIN
     * keeps messages with no attendee or meeting row, with nulls in those columns.
     */
    private String inboxMessagesQuery(String columns, String eventUuid) {
        return "SELECT * FROM (" +
                "SELECT " + columns + "\n" +
                "  FROM MESSAGES\n" +
                "  LEFT JOIN ATTENDEES ON MESSAGES.REMOTE_PARTICIPANT_UUID=ATTENDEES.UUID\n" +
				"  LEFT JOIN MEETING ON MESSAGES.MEETING_UUID=MEETING.UUID WHERE " +
	            "(MESSAGES.TYPE=1)" + "\n" +
                "  ORDER BY DATE ASC) \n" +
                " GROUP BY (CASE WHEN TYPE=1 THEN REMOTE_PARTICIPANT_UUID ELSE UUID END)\n" +
                " ORDER BY DATE DESC, READ ASC;";
    }

    public Cursor getNotificationsMessagesCursor(String eventUuid) {
        String query = notificationsMessagesQuery("MESSAGES.*, " + attendeeColumns() + ", " + meetingColumns(), eventUuid);
        return userDb.rawQuery(query);
    }

	/**
	 * Selects incoming non-TYPE 1 messages plus every TYPE 3 message, without grouping, newest
	 * first and unread before read on equal dates.
	 */
	private String notificationsMessagesQuery(String columns, String eventUuid) {
		return "SELECT * FROM (" +
                "SELECT " + columns + "\n" +
                "  FROM MESSAGES\n" +
                "  LEFT JOIN ATTENDEES ON MESSAGES.REMOTE_PARTICIPANT_UUID=ATTENDEES.UUID\n" +
				"  LEFT JOIN MEETING ON MESSAGES.MEETING_UUID=MEETING.UUID WHERE " +
	            "(MESSAGES.TYPE!=1 AND MESSAGES.IS_INCOMING=1)" +
				" OR (MESSAGES.TYPE=3)" + "\n" +
                "  ORDER BY DATE DESC) \n" +
                " ORDER BY DATE DESC, READ ASC;";
	}
}
