/*
 * Loads past meetings as a cursor, each joined with the attendee row of its remote participant.
 * The constructor fixes the status and priority filters and takes the start of today as the
 * cutoff. createQuery turns these into one SQL string, which getQuery builds on first use and then
 * reuses for every load. loadCursor runs that string through the shared UserDatabaseHelper, and
 * the observer methods attach the loader to change notices under the "allMeetings" key.
 */
package com.meldavo.nativenetworking.meeting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.text.TextUtils;

import com.meldavo.database.MEGCursorLoader;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.DateTimeUtils;

import java.util.LinkedList;
import java.util.List;

public class PastMeetingLoader extends MEGCursorLoader {

    private String query;
    /**
     * Set once in the constructor and never null, because String.valueOf always returns a string.
     * So every built query has a WHERE clause and an end-date condition.
     */
    private String currentTimeEpochSeconds;
    private String[] meetingStatuses;
    private String priorityFilter;

    public PastMeetingLoader(Context context, String[] meetingStatuses, String priorityFilter){
        super(context);
        this.meetingStatuses = meetingStatuses;
        // start of the day today
        this.currentTimeEpochSeconds = String.valueOf(DateTimeUtils.getStartOfDay(System.currentTimeMillis()));
        this.priorityFilter = priorityFilter;
    }

    @Override
    protected void registerObserver(ContentObserver observer) {
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver("allMeetings", observer);
    }

    @SuppressLint("Recycle")
    @Override
    public Cursor loadCursor() {
        return UserDatabaseHelper.getInstance(getContext()).rawQuery(getQuery());
    }

    @Override
    protected void unregisterObserver(ContentObserver observer) {
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver("allMeetings", observer);
    }

    /**
     * The query is cached after the first build, so a loader kept past midnight still uses the
     * cutoff taken at construction.
     */
    private String getQuery() {
        if (TextUtils.isEmpty(query)) {
            query = createQuery();
        }
        return query;
    }

    public String createQuery() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        query.append("MEETING").append(".* ,");
        query.append("MEETING").append(".UUID as _id ,");

        for (String attendeeColumn : getAttendeeColumns()) {
            query.append("ATTENDEES").append(".").append(attendeeColumn).append(" ,");
        }

        // Drops the comma left by the last attendee column, which leaves a space before FROM.
        if (query.length() > 0) {
            query.deleteCharAt(query.length() - 1);
        }

        query.append("FROM ");
        query.append("MEETING");
        // An inner join, so a meeting whose REMOTE_ATTENDEE_UUID matches no ATTENDEES row is left
        // out of the result.
        query.append(" JOIN ");
        query.append("ATTENDEES");
        query.append(" ON ");
        query.append("ATTENDEES").append(".").append("UUID");
        query.append("=");
        query.append("REMOTE_ATTENDEE_UUID");

        // A priority filter counts only when it is longer than one character, and the same test is
        // repeated below, so a one-character filter adds nothing to the query.
        if(currentTimeEpochSeconds != null || ((meetingStatuses != null && meetingStatuses.length > 0) || (priorityFilter != null && priorityFilter.length() > 1))) {
            query.append(" WHERE ");
        }

        if(meetingStatuses != null && meetingStatuses.length > 0) {
            if (currentTimeEpochSeconds != null || (priorityFilter != null && priorityFilter.length() > 1)) {
                query.append("(");
            }
            query.append("STATUS")
                    .append("=")
                    .append(Meeting.statusToInt(this.meetingStatuses[0]));
            for (int i = 1; i < this.meetingStatuses.length; i++) {
                query.append(" OR ");
                query.append("STATUS")
                        .append("=")
                        .append(Meeting.statusToInt(this.meetingStatuses[i]));
            }
            // with a date filter the status group is closed below
            if (priorityFilter != null && priorityFilter.length() > 1 && currentTimeEpochSeconds == null) query.append(" )");
            if(priorityFilter != null && priorityFilter.length() > 1 && currentTimeEpochSeconds == null)  query.append(" AND ");
        }
        // The status group opened above is closed here. With two statuses and priority HIGH the
        // clause reads WHERE (STATUS=a OR STATUS=b) AND (MEETING.END_DATE<'t')  AND
        // MEETING.PRIORITY = 'HIGH'.
        if(currentTimeEpochSeconds != null) {
            if(meetingStatuses != null && meetingStatuses.length > 0) query.append(") AND ");
            query.append("(").append("MEETING.END_DATE").append("<'").append(currentTimeEpochSeconds).append("') ");
            if (priorityFilter != null && priorityFilter.length() > 1) {
                query.append(" AND ");
            }
        }
        if (priorityFilter != null && priorityFilter.length() > 1) {
            // Single quotes are doubled so the filter stays one SQL string literal.
            query.append("MEETING").append(".").append("PRIORITY")
                    .append(" = '").append(priorityFilter.replace("'", "''")).append("'");
        }
        // The newest start date comes first, and ties are broken by ascending status.
        query.append(" ORDER BY ")
                .append("START_DATE").append(" DESC ,")
                .append("STATUS").append(" ASC ,")
                .append("INITIATED_BY_REMOTE_ATTENDEE").append(" DESC");

        return query.toString();
    }

    /**
     * Returns a new list on each call, so a caller that changes it does not affect later queries.
     */
    public static List<String> getAttendeeColumns() {
        List<String> columns = new LinkedList<>();
        columns.add("FIRST_NAME");
        columns.add("LAST_NAME");
        columns.add("POSITION");
        columns.add("COMPANY");
        columns.add("FULL_NAME");
        columns.add("TITLE");
        columns.add("TABLE_IMAGE_URL");
        // Aliased so the attendee's UUID does not collide with MEETING.UUID in the selected row.
        columns.add("UUID AS ATTENDEE_UUID");
        return columns;
    }
}
