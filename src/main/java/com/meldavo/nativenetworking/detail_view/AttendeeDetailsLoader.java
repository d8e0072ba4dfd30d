package com.meldavo.nativenetworking.detail_view;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.meldavo.database.MEGCursorLoader;
import com.meldavo.user_database.UserDatabaseHelper;

/**
 * Loads the ATTENDEES row of one attendee. It reloads when that attendee is stored again (the
 * details request notifies under the attendee's uuid) and when the attendee list changes
 * ("allAttendees", e.g. new matching scores).
 */
public class AttendeeDetailsLoader extends MEGCursorLoader {

    private final String uuid;

    public AttendeeDetailsLoader(Context context, String uuid) {
        super(context);
        this.uuid = uuid;
    }

    @Override
    public Cursor loadCursor() {
        return UserDatabaseHelper.getInstance(getContext().getApplicationContext())
                .query(null, "UUID = ?", new String[]{String.valueOf(uuid)}, null);
    }

    @Override
    protected void registerObserver(ContentObserver observer) {
        UserDatabaseHelper db = UserDatabaseHelper.getInstance(getContext());
        db.registerContentObserver(String.valueOf(uuid), observer);
        db.registerContentObserver("allAttendees", observer);
    }

    @Override
    protected void unregisterObserver(ContentObserver observer) {
        UserDatabaseHelper db = UserDatabaseHelper.getInstance(getContext());
        db.unregisterContentObserver(String.valueOf(uuid), observer);
        db.unregisterContentObserver("allAttendees", observer);
    }
}
