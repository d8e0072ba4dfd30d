/*
 * Loads attendee rows off the main thread for a list, ordered by a chosen sort, and reloads when
 * the "allAttendees" or "allFavorites" database channels signal a change. The constructor
 * registers one force-load observer on both channels and onReset unregisters it, so each loader
 * must be reset to stop receiving notifications. The last delivered cursor is kept in mCursor:
 * deliverResult swaps it in and closes the previous one, and onStartLoading redelivers it before
 * deciding whether to reload. The two enums map stored integer codes back to constants.
 */
package com.meldavo.nativenetworking.list;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.user_database.UserDatabaseHelper;

import java.util.HashMap;
import java.util.Map;

public class AllMyLeadsContentCursorLoader extends AsyncTaskLoader<Cursor> {

    /**
     * The Loader base class supplies this observer, whose change callback triggers a reload; one
     * instance serves both registered channels.
     */
    private final Loader<Cursor>.ForceLoadContentObserver mObserver = new Loader.ForceLoadContentObserver();

    /**
     * Cursor currently held by the loader, owned here and closed when replaced, cancelled or
     * reset.
     */
    private Cursor mCursor;
    private String query;
    private SortType sortType;

    public AllMyLeadsContentCursorLoader(Context context, String query, SortType sortType) {
        super(context);
        this.query = query;
        this.sortType = sortType;
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver("allAttendees", mObserver);
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver("allFavorites", mObserver);
    }

    @Override
    public Cursor loadInBackground() {
        // Maps the sort choice to a column name; ALPHABETICAL passes null and leaves ordering to
        // getAllAttendees.
        String orderByClause = null;
        switch (this.sortType) {
            case ALPHABETICAL:
                orderByClause = null;
                break;
            case MATCHING:
                orderByClause = "MATCHING_SCORE";
                break;
            case COMPANY:
                orderByClause = "COMPANY";
                break;
            case JOB_TITLE:
                orderByClause = "JOB_TITLE";
                break;
        }

        Cursor cursor = AttendeeQueries.getInstance(this.getContext().getApplicationContext()).getAllAttendees(this.query, orderByClause);

        // Fill the cursor window here, on the background thread
        if (cursor != null) {
            cursor.getCount();
        }

        return cursor;
    }

    void registerContentObserver(Cursor cursor, ContentObserver observer) {
        cursor.registerContentObserver(mObserver);
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            // An async query came in while the loader is stopped
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        // The old cursor is kept until after delivery so the consumer switches to the new one
        // before the old is closed; the identity check avoids closing a cursor that is being
        // redelivered, as onStartLoading does with mCursor.
        Cursor oldCursor = mCursor;
        mCursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        // The cached result is redelivered at once so a restarted client sees data immediately; a
        // reload follows only if a change arrived while stopped or nothing has been loaded yet.
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        // Results of cancelled loads never reach deliverResult, so they are released here.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // Releases the held cursor and detaches the observer from both channels, mirroring the
        // constructor, so no later change notification starts a load.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver("allAttendees", mObserver);
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver("allFavorites", mObserver);

    }

    /**
     * Sort modes with fixed integer codes; valueOf(int) looks a code up in map and returns null
     * for an unknown one, e.g. valueOf(2) gives COMPANY and valueOf(7) gives null.
     */
    public enum SortType {
        ALPHABETICAL(0),
        MATCHING(1),
        COMPANY(2),
        JOB_TITLE(3);

        private int value;
        /**
         * Filled once in the static block after all constants exist; a duplicate code would
         * overwrite the earlier entry.
         */
        private static Map<Integer, SortType> map = new HashMap<Integer, SortType>();

        static {
            for (SortType sortType : SortType.values()) {
                map.put(sortType.value, sortType);
            }
        }

        SortType(int value) {
            this.value = value;
        }

        public static SortType valueOf(int sortType) {
            return map.get(sortType);
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Uses the same integer-code lookup for check-in state filters; the query in this loader does
     * not use it.
     */
    public enum CheckedInFilter {
        ALL(0),
        CHECKED_IN(1),
        NOT_CHECKED_IN(2),
        CHECKED_OUT(3);

        private int value;

        private static Map<Integer, CheckedInFilter> map = new HashMap<Integer, CheckedInFilter>();

        static {
            for (CheckedInFilter checkedInFilter : CheckedInFilter.values()) {
                map.put(checkedInFilter.value, checkedInFilter);
            }
        }

        CheckedInFilter(int value) {
            this.value = value;
        }

        public static CheckedInFilter valueOf(int checkedInFilter) {
            return map.get(checkedInFilter);
        }

        public int getValue() {
            return value;
        }
    }

}
