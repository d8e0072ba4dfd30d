/*
 * Holds one session's identifier, title, subtitle, start and end times, location and image URL.
 * initFromCursor fills it from a database cursor row, and the string getters format the stored
 * times with the pattern that DateTimeUtils picks for the given Context. imageUrl is declared but
 * not filled by initFromCursor.
 */
package com.meldavo.database;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;

import com.meldavo.database.generated.EntityColumns;
import com.meldavo.utils.DateTimeUtils;

public class Session {

    public String uuid;
    public String title;
    public String subtitle;
    public long startTime;
    public long endTime;
    public String location;
    public String imageUrl;

    public Session(String uuid) {
        this.uuid = uuid;
    }

    /**
     * The pattern is looked up once for each end of the range, and the two formatted times are
     * joined with " - " into one string such as start, space, dash, space, end.
     */
    public String getTimeString(Context context) {
        return DateFormat.format(DateTimeUtils.getSessionTimePattern(context), startTime) + " - " + DateFormat.format(DateTimeUtils.getSessionTimePattern(context), endTime);
    }

    public String getStartTimeString(Context context) {
        return String.valueOf(DateFormat.format(DateTimeUtils.getSessionTimePattern(context), startTime));
    }

    public String getEndTimeString(Context context) {
        return String.valueOf(DateFormat.format(DateTimeUtils.getSessionTimePattern(context), endTime));
    }

    /**
     * Reads the cursor's current row without moving it, so the caller must position the cursor
     * first and close it afterwards. subtitle is taken from the description column and location
     * from the location title column, while imageUrl stays null.
     */
    public static Session initFromCursor(Cursor cursor) {
        Session session = new Session(cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.UUID)));
        session.title = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.TITLE));
        session.subtitle = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.DESCRIPTION));
        session.startTime = cursor.getLong(cursor.getColumnIndex(EntityColumns.SESSION.START_TIME_EPOCH));
        session.endTime = cursor.getLong(cursor.getColumnIndex(EntityColumns.SESSION.END_TIME_EPOCH));
        session.location = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.LOCATION_TITLE));

        return session;
    }
}
