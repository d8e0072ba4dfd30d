/*
 * Builds Session lists for the logged-in attendee's favorites from cursors produced by
 * DBQueriesProvider. The no-argument getAllFavoriteSessions asks SeatManager for the UUIDs of
 * sessions with saved seats and hands them to the list overload. That overload maps each cursor
 * row to a Session with title, moderators, location, image and start and end times.
 * getAllFavoriteSessionsFromDB instead lets the provider select favorites by attendee UUID and
 * fills each Session through Session.initFromCursor, using the projections field.
 */
package com.meldavo.nativenetworking.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.Session;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.SeatManager;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class SessionQueries {

    /**
     * Created lazily by getInstance; only the context of the first caller is kept.
     */
    private static SessionQueries instance;
    private UserDatabaseHelper userDb;
    private Context context;
    /**
     * Columns requested by getAllFavoriteSessionsFromDB; the UUID-list overload does not pass them
     * to its query.
     */
    private String[] projections = {EntityColumns.SESSION.UUID,
            EntityColumns.SESSION.START_TIME_EPOCH,
            EntityColumns.SESSION.END_TIME_EPOCH,
            EntityColumns.SESSION.TITLE,
            EntityColumns.SESSION.DESCRIPTION,
            EntityColumns.SESSION.MODERATOR_TITLES,
            EntityColumns.SESSION.LOCATION_TITLE
    };


    public SessionQueries(Context context) {
        this.userDb = UserDatabaseHelper.getInstance(context);
        this.context = context;
    }

    public static SessionQueries getInstance(Context context) {
        if (instance == null) {
            synchronized (SessionQueries.class) {
                if (instance == null)
                    instance = new SessionQueries(context);
            }
        }
        return instance;
    }

    /**
     * Returns an empty list when no seats are saved. Otherwise it returns what the overload
     * returns, which is null if the cursor could not be opened.
     */
    public List<Session> getAllFavoriteSessions () {
        SeatManager seatManager = SeatManager.getInstance(context, EventsManager.getInstance().getLoggedAttendeeUuid());
        List<String> mySavedSessionsUuids = seatManager.getAllMySavedSeatSessionUuids();

        List<Session> sessionList = new ArrayList<>();
        if(mySavedSessionsUuids != null && mySavedSessionsUuids.size() > 0) {
            sessionList = getAllFavoriteSessions(mySavedSessionsUuids);
        }
        return sessionList;
    }

    /**
     * Returns null rather than an empty list for a null or empty UUID list or a null cursor, so
     * callers must check for null.
     */
    public List<Session> getAllFavoriteSessions (List<String> mySavedSessionsUuids) {
        List<Session> mSessions;

        if (mySavedSessionsUuids == null || mySavedSessionsUuids.size() == 0) {
            return null;
        }

        Cursor cs = DBQueriesProvider.getSessionsQuery(context, mySavedSessionsUuids).toCursor(context);
        if (null == cs) {
            return null;
        }

        mSessions = new ArrayList<Session>();
        while (cs.moveToNext()) {
            Session session = new Session(cs.getString(cs.getColumnIndex(EntityColumns.SESSION.UUID)));
            session.title = cs.getString(cs.getColumnIndex(EntityColumns.SESSION.TITLE));
            session.subtitle = cs.getString(cs.getColumnIndex(EntityColumns.SESSION.MODERATOR_TITLES));
            session.location = cs.getString(cs.getColumnIndex(EntityColumns.SESSION.LOCATION_TITLE));
            session.imageUrl = cs.getString(cs.getColumnIndex(EntityColumns.SESSION.MEG_BASIC_DETAIL_IMAGE_FULL_URL));
            String startTimeEpoch = cs.getString(cs.getColumnIndex(EntityColumns.SESSION.START_TIME_EPOCH));
            String endTimeEpoch = cs.getString(cs.getColumnIndex(EntityColumns.SESSION.END_TIME_EPOCH));
            // Times are parsed only when both epoch strings are present; otherwise startTime and
            // endTime keep the values the Session constructor leaves.
            if (!TextUtils.isEmpty(startTimeEpoch) && !TextUtils.isEmpty(endTimeEpoch)){
                session.startTime = DateTimeUtils.parseDatabaseTimeToCalendar(startTimeEpoch).getTimeInMillis();
                session.endTime = DateTimeUtils.parseDatabaseTimeToCalendar(endTimeEpoch).getTimeInMillis();
            }

            mSessions.add(session);
        }
        cs.close();

        return mSessions;
    }
    public List<Session> getAllFavoriteSessionsFromDB () {
        List<Session> mSessions;

        // A null cursor yields an empty list here, unlike the UUID-list overload, which returns
        // null.
        Cursor cs = DBQueriesProvider.getFavoriteSessionsQuery(context, projections, EventsManager.getInstance().getLoggedAttendeeUuid()).toCursor(context);
        if (null == cs) {
            return new ArrayList<>();
        }

        mSessions = new ArrayList<Session>();
        while (cs.moveToNext()) {
            Session session = Session.initFromCursor(cs);
            mSessions.add(session);
        }
        cs.close();

        return mSessions;
    }
}
