/*
 * Supplies the notifications cursor for one event. loadCursor queries MessageQueries for the event
 * id given at construction. The observer overrides attach to and detach from UserDatabaseHelper
 * under the "allNotifications" key, so the loader hears about changes to those rows.
 */
package com.meldavo.notifications;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.meldavo.database.MEGCursorLoader;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.user_database.UserDatabaseHelper;

public class NotificationsLoader extends MEGCursorLoader {

    private final String eventId;

    public NotificationsLoader(Context context, String eventId) {
        super(context);
        this.eventId = eventId;
    }

    @Override
    public Cursor loadCursor() {
        return MessageQueries.getInstance(getContext()).getNotificationsMessagesCursor(eventId);
    }

    @Override
    protected void registerObserver(ContentObserver contentObserver) {
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver("allNotifications", contentObserver);
    }

    @Override
    protected void unregisterObserver(ContentObserver contentObserver) {
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver("allNotifications", contentObserver);
    }
}
