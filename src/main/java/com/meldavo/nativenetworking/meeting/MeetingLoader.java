/*
 * Builds and runs the SQL query behind a meeting list or a single meeting's view, joining each
 * meeting row to its remote attendee's columns. The constructor fixes the filters. createQuery
 * turns them into one SELECT with an optional join condition, optional WHERE clauses and a fixed
 * ordering. getQuery caches that string so every reload through loadCursor reuses it. Observers
 * are registered under the "allMeetings" key and, when a meeting UUID is given, also under that
 * UUID, and unregistering mirrors this.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.meldavo.database.MEGCursorLoader;
import com.meldavo.user_database.UserDatabaseHelper;

import java.util.LinkedList;
import java.util.List;

public class MeetingLoader extends MEGCursorLoader {

    /**
     * Empty or null means all meetings; otherwise the query is limited to this meeting and the
     * observer is also registered under this UUID.
     */
    private String meetingUuid;
    /**
     * Status names, each turned into an integer by Meeting.statusToInt and joined with OR; null or
     * an empty array adds no status condition.
     */
    private String[] meetingStatuses;
    /**
     * Compared against MEETING.END_DATE so only meetings ending after it are kept; null adds no
     * time condition.
     */
    private String currentTimeEpochSeconds;
    /**
     * Only applied when longer than one character, so null, empty and one-character values all add
     * no priority condition.
     */
    private String priorityFilter;
    /**
     * Built on first use and then kept for the loader's lifetime, which holds because the filters
     * are only set in the constructor.
     */
    private String query;

    public MeetingLoader(Context context, String meetingUuid, String[] meetingStatuses, String currentTime, String priority) {
        super(context);
        this.meetingUuid = meetingUuid;
        this.meetingStatuses = meetingStatuses;
        this.currentTimeEpochSeconds = currentTime;
        this.priorityFilter = priority;
    }

    @Override
    protected void registerObserver(ContentObserver observer) {
        if (!TextUtils.isEmpty(meetingUuid)) {
            UserDatabaseHelper.getInstance(getContext()).registerContentObserver(meetingUuid, observer);
        }
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver("allMeetings", observer);
    }

    @Override
    public Cursor loadCursor() {
        return UserDatabaseHelper.getInstance(getContext()).rawQuery(getQuery());
    }

    /**
     * Removes the observer under the same keys registerObserver used, so both registrations are
     * undone.
     */
    @Override
    protected void unregisterObserver(ContentObserver observer) {
        if (!TextUtils.isEmpty(meetingUuid)) {
            UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver(meetingUuid, observer);
        }
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver("allMeetings", observer);
    }

    private String getQuery() {
        if(TextUtils.isEmpty(query)) {
            query = createQuery();
        }
        return query;
    }

    /**
     * Worked example: with statuses A and B, a time of "100" and no priority, the text after the
     * join reads " WHERE (STATUS=a OR STATUS=b) AND (MEETING.END_DATE>'100') ", followed by the
     * ORDER BY, where a and b are the statusToInt results. The parentheses around the OR chain
     * make the later AND conditions apply to every status.
     */
    public String createQuery() {
        StringBuilder result = new StringBuilder();
        result.append("SELECT ");
        result.append("MEETING");
        result.append(".* ,");
        result.append("MEETING");
        // CursorAdapter needs a column named _id, so the meeting UUID is aliased to it.
        result.append(".").append("UUID").append(" as ").append("_id").append(" ,");

        for (String item : getAttendeeColumns()) {
            result.append("ATTENDEES");
            result.append(".");
            result.append(item);
            result.append(" ,");
        }
        // Drops the comma after the last attendee column; the space before that comma stays and
        // separates the column list from FROM.
        if(result.length() > 0) {
            result.deleteCharAt(result.length() - 1);
        }

        result.append("FROM ");
        result.append("MEETING");
        result.append(" JOIN ");
        result.append("ATTENDEES");
        result.append(" ON ");
        result.append("ATTENDEES");
        result.append(".");
        result.append("UUID");
        result.append("=");
        result.append("REMOTE_ATTENDEE_UUID");
        
        // The meeting UUID condition is appended to the JOIN ... ON clause rather than to WHERE,
        // so it does not take part in the WHERE assembly below.
        if (!TextUtils.isEmpty(meetingUuid)) {
            result.append(" AND ");
            result.append("MEETING");
            result.append(".");
            result.append("UUID");
            result.append("=");
            result.append(DatabaseUtils.sqlEscapeString(meetingUuid));
        }
        // WHERE is written only when at least one of the three blocks below will append a
        // condition, using the same tests those blocks use.
        if (currentTimeEpochSeconds != null || (meetingStatuses != null && meetingStatuses.length > 0) || (priorityFilter != null && priorityFilter.length() > 1)) {
            result.append(" WHERE ");
        }

        if (meetingStatuses != null && meetingStatuses.length > 0) {
            // The OR chain is wrapped in a parenthesis only when another condition will be ANDed
            // after it; either the priority check below or the time block closes it.
            if (currentTimeEpochSeconds != null || (priorityFilter != null && priorityFilter.length() > 1)) {
                result.append("(");
            }

            result.append("STATUS");
            result.append("=");
            result.append(Meeting.statusToInt(this.meetingStatuses[0]));

            for (int i = 1; i < meetingStatuses.length; i++) {
                result.append(" OR ");
                result.append("STATUS");
                result.append("=");
                result.append(Meeting.statusToInt(this.meetingStatuses[i]));
            }

            // Without a time filter, the priority condition follows directly, so the group is
            // closed here; with a time filter, the time block closes it by writing ") AND (".
            if (priorityFilter != null && priorityFilter.length() > 1 && currentTimeEpochSeconds == null) {
                result.append(" )");
            }
            if (priorityFilter != null && priorityFilter.length() > 1 && currentTimeEpochSeconds == null) {
                result.append(" AND ");
            }
        }

        if (currentTimeEpochSeconds != null) {
            result.append(meetingStatuses != null && meetingStatuses.length > 0 ? ") AND (" : "(");
            result.append("MEETING");
            result.append(".");
            result.append("END_DATE");
            result.append(">");
            // sqlEscapeString wraps the value in single quotes and doubles any quote inside it.
            result.append(DatabaseUtils.sqlEscapeString(currentTimeEpochSeconds));
            result.append(") ");
            if (priorityFilter != null && priorityFilter.length() > 1) {
                result.append(" AND ");
            }
        }
        if (priorityFilter != null && priorityFilter.length() > 1) {
            result.append("MEETING");
            result.append(".");
            result.append("PRIORITY");
            result.append(" = ");
            result.append(DatabaseUtils.sqlEscapeString(priorityFilter));
        }

        // Rows are ordered by start date, then status, then with higher
        // INITIATED_BY_REMOTE_ATTENDEE values first; MeetingsAdapter's day headers depend on the
        // start-date order.
        result.append(" ORDER BY ")
              .append("START_DATE").append(" ASC ,")
              .append("STATUS").append(" ASC ,")
              .append("INITIATED_BY_REMOTE_ATTENDEE").append(" DESC");

        return result.toString();
    }

    /**
     * Attendee columns appended to the SELECT. The attendee UUID is aliased to ATTENDEE_UUID so it
     * does not clash with the meeting's UUID column in the result. A new list is built on each
     * call.
     */
    public static List<String> getAttendeeColumns() {
        List<String> result = new LinkedList<>();
        result.add("FIRST_NAME");
        result.add("LAST_NAME");
        result.add("POSITION");
        result.add("COMPANY");
        result.add("FULL_NAME");
        result.add("TITLE");
        result.add("TABLE_IMAGE_URL");
        result.add("UUID" + " AS " + "ATTENDEE_UUID");
        return result;
    }
}
