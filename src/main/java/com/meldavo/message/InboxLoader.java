package com.meldavo.message;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.meldavo.database.MEGCursorLoader;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.user_database.UserDatabaseHelper;

/**
 * Cursor loader for the inbox (conversations, meetings and other messages) of one event, given by
 * its identifier; the MESSAGES rows carry the event's uuid. It reloads whenever the
 * "allConversations" observer key reports a change.
 */
public class InboxLoader extends MEGCursorLoader {

    private final String eventIdentifier;

    public InboxLoader(Context context, String eventIdentifier) {
        super(context);
        this.eventIdentifier = eventIdentifier;
    }

    @Override
    public Cursor loadCursor() {
        Event event = EventsManager.getInstance().getEventWithIdentifier(eventIdentifier);
        return MessageQueries.getInstance(getContext()).getInboxMessagesCursor(event != null ? event.getUuid() : null);
    }

    @Override
    protected void registerObserver(ContentObserver contentObserver) {
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver("allConversations", contentObserver);
    }

    @Override
    protected void unregisterObserver(ContentObserver contentObserver) {
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver("allConversations", contentObserver);
    }
}
