/*
 * Reads and writes the MEETING table through the shared UserDatabaseHelper, mostly with raw SQL.
 * Each row is turned into a Meeting with Meeting.fromCursor, and each of these methods closes its
 * own cursor before returning, except getAllExpiredMeetingsCursor, which hands its cursor to the
 * caller. Accepted meetings are joined with ATTENDEES so the remote attendee's columns come back
 * in the same row. Marking a meeting read also updates its messages in MESSAGES and notifies
 * observers of conversations, notifications and that meeting.
 */
package com.meldavo.nativenetworking.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.nativenetworking.meeting.MeetingLoader;
import com.meldavo.user_database.UserDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class MeetingQueries {

    private static MeetingQueries instance;
    private UserDatabaseHelper userDb;

    public MeetingQueries(Context context) {
        userDb = UserDatabaseHelper.getInstance(context);
    }

    /**
     * Creates one shared instance on the first call; later calls return it and ignore their
     * context argument.
     */
    public static MeetingQueries getInstance(Context context) {
        if (instance == null) {
            synchronized (MeetingQueries.class) {
                if (instance == null) {
                    instance = new MeetingQueries(context);
                }
            }
        }
        return instance;
    }

    public boolean insertMeetingRequest(ContentValues contentValues) {
        SQLiteDatabase db = userDb.getWritableDatabase();
        // CONFLICT_REPLACE drops any existing row that clashes on a unique key before inserting;
        // insertWithOnConflict returns -1 on failure, so true means the row was written.
        long insertRow =  db.insertWithOnConflict("MEETING",
                null,
                contentValues,
                SQLiteDatabase.CONFLICT_REPLACE );
        return (insertRow >= 0);
    }

    /**
     * START_DATE is compared with the current time in epoch milliseconds, written as a quoted
     * literal; the caller owns the returned cursor and must close it.
     */
    public Cursor getAllExpiredMeetingsCursor() {
        long time = System.currentTimeMillis();
        String expiredMeetingsQuery = "SELECT * " +
                "FROM MEETING" +
                " WHERE START_DATE < '" + String.valueOf(time) + "'";
        return userDb.rawQuery(expiredMeetingsQuery);
    }

    /**
     * Returns null when the helper yields no cursor, unlike getAllAcceptedMeetings, which returns
     * an empty list.
     */
    public List<Meeting> getAllAcceptedAndPendingMeetings() {
        String query = "SELECT * FROM MEETING" +
                " WHERE STATUS =  1" +
                " OR STATUS =  2";
        Cursor meetingsCursor = userDb.rawQuery(query);
        if (meetingsCursor == null) {
            return null;
        }

        List<Meeting> meetings = new ArrayList<>();
        while (meetingsCursor.moveToNext()) {
            meetings.add(Meeting.fromCursor(meetingsCursor));
        }
        meetingsCursor.close();
        return meetings;
    }

    public List<Meeting> getAllAcceptedMeetings(Context context) {

        Cursor meetingsCursor = userDb.rawQuery(createAcceptedMeetingsQuery());

        if (meetingsCursor == null) {
            return new ArrayList<>();
        }

        List<Meeting> meetings = new ArrayList<>();
        while (meetingsCursor.moveToNext()) {
            meetings.add(Meeting.fromCursor(meetingsCursor));
        }
        meetingsCursor.close();

        return meetings;
    }

    /**
     * The result has the form SELECT MEETING.*, MEETING.UUID as _id, ATTENDEES.<column>, ... FROM
     * MEETING JOIN ATTENDEES ... WHERE STATUS=<accepted>. The inner join drops meetings whose
     * remote attendee has no ATTENDEES row. Rows are sorted by start date, then status, with
     * meetings initiated by the remote attendee first.
     */
    public static String createAcceptedMeetingsQuery() {

        String[] statuses = {"accepted"};

        StringBuilder selectAttendeeColumns = new StringBuilder();
        selectAttendeeColumns.append("SELECT ");
        selectAttendeeColumns.append("MEETING");
        selectAttendeeColumns.append(".* ,");
        selectAttendeeColumns.append("MEETING");
        // The _id alias gives the result the _id column that Android cursor adapters expect.
        selectAttendeeColumns.append(".UUID as _id ,");
        for (String column : MeetingLoader.getAttendeeColumns()) {
            selectAttendeeColumns.append("ATTENDEES");
            selectAttendeeColumns.append(".");
            selectAttendeeColumns.append(column);
            selectAttendeeColumns.append(" ,");
        }
        // Drop the trailing comma
        if (selectAttendeeColumns.length() > 0) {
            // Each attendee column ends with " ,", so removing the last character leaves a
            // trailing space before FROM; for example "ATTENDEES.A ," becomes "ATTENDEES.A FROM".
            // The length check always passes, since "SELECT " is already in the builder.
            selectAttendeeColumns.deleteCharAt(selectAttendeeColumns.length() - 1);
        }
        String query = selectAttendeeColumns.append( "FROM " )
                .append("MEETING")
                .append(" JOIN ")
                .append("ATTENDEES")
                .append(" ON ")
                .append("ATTENDEES")
                .append(".")
                .append("UUID")
                .append("=")
                .append("REMOTE_ATTENDEE_UUID")
                .append(" WHERE ")
                .append("STATUS")
                .append("=")
                .append(Meeting.statusToInt(statuses[0]))
                .append(" ORDER BY ")
                .append("START_DATE")
                .append(" ASC ,")
                .append("STATUS")
                .append(" ASC ,")
                .append("INITIATED_BY_REMOTE_ATTENDEE")
                .append(" DESC")
        .toString();

        return query;
    }

    public Meeting getMeetingWithUUID(String meetingUUID) {
        String query = "SELECT * " +
                "FROM MEETING" +
                " WHERE UUID=" + DatabaseUtils.sqlEscapeString(String.valueOf(meetingUUID));
        Cursor meetingCursor = userDb.rawQuery(query);

        if (meetingCursor != null && meetingCursor.moveToFirst()) {
            Meeting meeting = Meeting.fromCursor(meetingCursor);
            meetingCursor.close();
            return meeting;
        }
        if (meetingCursor != null) {
            meetingCursor.close();
        }
        return null;
    }

    /**
     * Returns the highest-ranked meeting with the attendee: status 2 first, then 1, 3, 4 and any
     * other. For example, with one meeting at status 1 and one at status 2, the status 2 meeting
     * is returned.
     */
    public Meeting getFirstMeetingWithAttendee(String attendeeUuid) {
        String query = "SELECT * " +
                "FROM MEETING" +
                " WHERE REMOTE_ATTENDEE_UUID=" + DatabaseUtils.sqlEscapeString(String.valueOf(attendeeUuid)) + " " +
                "ORDER By " +
                "case" +
                " when STATUS = 1 then 2" +
                " when STATUS = 2 then 1" +
                " when STATUS = 3 then 3" +
                " when STATUS = 4 then 4" +
                " else 5" +
                " end ASC";
        Cursor meetingCursor = userDb.rawQuery(query);
        if (meetingCursor != null && meetingCursor.moveToFirst()) {
            Meeting meeting = Meeting.fromCursor(meetingCursor);
            meetingCursor.close();
            return meeting;
        }
        if (meetingCursor != null) {
            meetingCursor.close();
        }
        return null;
    }

    public void markMeetingAsRead(final String meetingUUID) {
        SQLiteDatabase db = userDb.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("READ", 1);

        // The same UUID is matched against MESSAGES.MEETING_UUID and MEETING.UUID, so the meeting
        // and all of its messages are marked read together.
        String[] whereArgs = new String[]{String.valueOf(meetingUUID)};

        db.update("MESSAGES", values, "MEETING_UUID=?", whereArgs);
        db.update("MEETING", values, "UUID=?", whereArgs);
        userDb.notifyObserversOnUIThread("allConversations");
        userDb.notifyObserversOnUIThread("allNotifications");
        // Observers keyed by the meeting UUID itself are notified, as well as the two list keys.
        userDb.notifyObserversOnUIThread(meetingUUID);

    }

    /**
     * Removes every meeting row without notifying any observer.
     */
    public void deleteAllMeetings() {
        String query = "DELETE FROM MEETING";
        SQLiteDatabase db = userDb.getWritableDatabase();
        db.execSQL(query);
    }

}
