/*
 * Loads the attendee list cursor off the UI thread for one search query and one sort type, and
 * reloads it when the attendee or favorites data changes. The constructor registers a single
 * ForceLoadContentObserver with UserDatabaseHelper under two keys, and onReset removes it from
 * both. loadInBackground turns the SortType into a column name and asks AttendeeQueries for the
 * cursor. deliverResult keeps the newest cursor in mCursor and closes the one it replaces.
 * onStartLoading hands back the cached cursor and starts a new load only when content changed
 * while stopped or nothing is cached yet.
 */
package com.meldavo.nativenetworking.list;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.user_database.UserDatabaseHelper;

import java.util.HashMap;
import java.util.Map;

public class AllAttendeeContentCursorLoader  extends AsyncTaskLoader<Cursor> {

    /**
     * The loader's built-in observer calls onContentChanged, which forces a reload while started
     * or sets a flag that onStartLoading reads.
     */
    final private ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    private String query;
    private SortType sortType;
    /**
     * Last cursor handed to deliverResult; the loader owns it and closes it when it is replaced or
     * on reset.
     */
    private Cursor mCursor;

    public enum CheckedInFilter {
        ALL(0),
        CHECKED_IN(1),
        NOT_CHECKED_IN(2),
        CHECKED_OUT(3);

        private static Map<Integer, CheckedInFilter> map = new HashMap<>();

        static {
            for (CheckedInFilter cif : CheckedInFilter.values()) {
                map.put(cif.value, cif);
            }
        }

        private int value;

        CheckedInFilter(int value){
            this.value = value;
        }

        /**
         * Looks up by numeric id rather than by name; an id with no constant, such as 4, returns
         * null.
         */
        public static CheckedInFilter valueOf(int filterId) {
            return map.get(filterId);
        }

        public int getValue() {
            return value;
        }
    }

    public enum SortType {
        ALPHABETICAL(0),
        MATCHING(1),
        COMPANY(2),
        COMPANY_SIZE(3),
        JOB_TITLE(4);

        private static Map<Integer, SortType> map = new HashMap<>();

        static {
            for (SortType sortType : SortType.values()) {
                map.put(sortType.value, sortType);
            }
        }

        private int value;

        SortType(int value){
            this.value = value;
        }

        /**
         * Numeric lookup built from the static map; an unknown value such as 5 returns null.
         */
        public static SortType valueOf(int sortTypeValue) {
            return map.get(sortTypeValue);
        }

        public int getValue() {
            return value;
        }
    }

    public AllAttendeeContentCursorLoader(Context context, String query, SortType sortType)
    {
        super(context);
        this.query = query;
        this.sortType = sortType;
        // The same observer is registered under both keys, so a change to either data set triggers
        // one reload.
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver("allAttendees", mObserver);
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver("allFavorites", mObserver);
    }

    @Override
    public Cursor loadInBackground()
    {
        // ALPHABETICAL has no case, so it passes a null sort column; a null sortType would make
        // this switch throw NullPointerException.
        String sortTypeName = null;
        switch (sortType) {
            case MATCHING:
                sortTypeName = "MATCHING_SCORE";
                break;
            case COMPANY:
                sortTypeName = "COMPANY";
                break;
            case JOB_TITLE:
                sortTypeName = "JOB_TITLE";
                break;
            case COMPANY_SIZE:
                sortTypeName = "COMPANY_SIZE";
                break;
        }

        Cursor cursor = AttendeeQueries.getInstance(getContext().getApplicationContext()).getAllAttendees(query, sortTypeName);

        if(cursor != null) {
            cursor.getCount(); // force getCount() to run on the background thread
        }
        return cursor;
    }

    /* Runs on the UI thread */
    @Override
    public void deliverResult(Cursor cursor)
    {
        if (isReset()) {
            // An async query came in while the loader is stopped
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        // The cursor is cached even when not started, so the next onStartLoading can deliver it
        // without querying again.
        Cursor oldCursor = mCursor;
        mCursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // The old cursor is closed only after the new one is delivered, so the consumer never
        // holds a closed cursor; the identity check stops a redelivery of mCursor from closing
        // itself.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    void registerContentObserver(Cursor cursor, ContentObserver observer){
        cursor.registerContentObserver(mObserver);
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        // takeContentChanged returns and clears the flag the observer set while the loader was
        // stopped.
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
        // A cancelled load's cursor is never delivered, so it must be closed here.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset()
    {
        // Cancels any running load before closing the cursor, then drops the observer
        // registrations made in the constructor.
        super.onReset();
        onStopLoading();
        // Close the Cursor
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver("allAttendees", mObserver);
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver("allFavorites", mObserver);
    }
}
