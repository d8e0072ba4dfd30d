/*
 * Builds a raw SQL query over MEETING joined to ATTENDEES on the remote attendee UUID. It keeps
 * meetings that end after the start of the day the loader was created, optionally limited to given
 * statuses and one priority, and sorts them by start date. loadCursor runs that query through
 * UserDatabaseHelper, and the loader observes the "allMeetings" key that the meeting requests
 * notify after writing. The query string is built on first use and cached, so the filters and the
 * day cutoff stay fixed for the loader's life.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.text.TextUtils;

import com.meldavo.database.MEGCursorLoader;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.DateTimeUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Loads the meetings ending after the start of today, joined with their remote attendees and
 * optionally filtered by status and priority, as a cursor that can be put into a CursorAdapter
 */
public class FutureMeetingLoader extends MEGCursorLoader {

    /**
     * The start of the day the loader was constructed, as text; String.valueOf always yields a
     * string, so this is never null here.
     */
    private String currentTimeEpochSeconds;
    /**
     * Applied only when longer than one character; null, empty or a single character means no
     * priority filter.
     */
    private String priorityFilter ;

    private String query;
    /**
     * Status names mapped through Meeting.statusToInt; null or empty means no status filter.
     */
    private String[] meetingStatuses;

    public FutureMeetingLoader(Context context, String[] meetingStatuses, String priorityFilter) {
        super(context);
        this.meetingStatuses = meetingStatuses;
        currentTimeEpochSeconds = String.valueOf(DateTimeUtils.getStartOfDay(System.currentTimeMillis()));
        this.priorityFilter= priorityFilter;
    }

    @Override
    protected void registerObserver(ContentObserver observer) {
        // Ties reloads to the "allMeetings" key, which the meeting requests notify after storing a
        // meeting.
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver("allMeetings", observer);
    }

    @Override
    public Cursor loadCursor() {
        return UserDatabaseHelper.getInstance(getContext()).rawQuery(getQuery());
    }

    @Override
    protected void unregisterObserver(ContentObserver observer) {
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver("allMeetings", observer);
    }

    private String getQuery() {
        // Built once; fields changed afterwards do not alter the cached query.
        if (TextUtils.isEmpty(query)) {
            query = createQuery();
        }
        return query;
    }

    public String createQuery() {
        StringBuilder sb = new StringBuilder();

        // Aliasing the meeting UUID as _id gives the cursor the column a CursorAdapter requires.
        sb.append("SELECT ")
            .append("MEETING")
            .append(".* ,")
            .append("MEETING")
            .append(".UUID as _id ,");

        for (String columnName : getAttendeeColumns()) {
            sb.append("ATTENDEES")
                .append(".")
                .append(columnName)
                .append(" ,");
        }
        // drop the trailing comma of the column list
        if (sb.length() > 0) {
            // Only the comma goes, so a space is left before FROM, as in "...UUID AS ATTENDEE_UUID
            // FROM".
            sb.deleteCharAt(sb.length() - 1);
        }

        sb.append("FROM ")
            .append("MEETING")
            .append(" JOIN ")
            .append("ATTENDEES")
            .append(" ON ")
            .append("ATTENDEES")
            .append(".")
            .append("UUID")
            .append("=")
            .append("REMOTE_ATTENDEE_UUID");


        // WHERE is written once when any filter applies; since the cutoff is always set, it is
        // always present.
        if (currentTimeEpochSeconds != null ||
            (meetingStatuses != null && meetingStatuses.length > 0) ||
            (priorityFilter != null && priorityFilter.length() > 1)){
            sb.append(" WHERE ");
        }

        // With statuses mapped to 1 and 2, cutoff T and priority "high", the steps below give
        // WHERE (STATUS=1 OR STATUS=2) AND (MEETING.END_DATE>'T')  AND MEETING.PRIORITY = 'high'.
        if (meetingStatuses != null && meetingStatuses.length > 0) {
            //if there are no range params then there is no need for parenthesis - we only have one
            //part of where
            if(currentTimeEpochSeconds != null ||
                (priorityFilter != null && priorityFilter.length() > 1)){
                sb.append("(");
            }
            sb.append("STATUS")
                .append("=")
                .append(Meeting.statusToInt(meetingStatuses[0]));
            for (int i = 1; i < meetingStatuses.length; i++) {
                sb.append(" OR ")
                    .append("STATUS")
                    .append("=")
                    .append(Meeting.statusToInt(meetingStatuses[i]));
            }

            // These two branches apply only without a cutoff; with one, the time block below
            // closes the status group and adds AND.
            if(priorityFilter != null && priorityFilter.length() > 1 && currentTimeEpochSeconds == null){
                sb.append(" )");
            }
            if(priorityFilter != null && priorityFilter.length() > 1  &&
                (currentTimeEpochSeconds == null) ){
                sb.append(" AND ");
            }
        }
        if (currentTimeEpochSeconds != null) {
            if(meetingStatuses != null && meetingStatuses.length > 0) {
                sb.append(")")
                    .append(" AND ");
            }

            // The cutoff is compared as a quoted literal against END_DATE.
            sb.append("(")
                .append("MEETING.END_DATE")
                .append(">'")
                .append(currentTimeEpochSeconds)
                .append("') ");

            // AND is added only when a priority clause follows.
            if(priorityFilter != null && priorityFilter.length() > 1){
                sb.append(" AND ");
            }
        }

        if(priorityFilter != null && priorityFilter.length() > 1){
            sb.append("MEETING")
                .append(".")
                .append("PRIORITY")
                .append(" = '")
                .append(priorityFilter.replace("'", "''"))
                .append("'");
        }

        // Earliest start first; ties go by ascending status, then by higher
        // INITIATED_BY_REMOTE_ATTENDEE values first.
        sb.append(" ORDER BY ")
            .append("START_DATE")
            .append(" ASC ,")
            .append("STATUS")
            .append(" ASC ,")
            .append("INITIATED_BY_REMOTE_ATTENDEE")
            .append(" DESC");

        return sb.toString();
    }

    /**
     * Attendee columns for the select list, each qualified with ATTENDEES; the last one is aliased
     * so it does not clash with the meeting's UUID from MEETING.*.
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
        columns.add("UUID AS ATTENDEE_UUID");
        return columns;
    }

}
