/*
 * Loads the ATTENDEE_SECTIONS rows for the current event in the background, sorted by
 * DISPLAY_ORDER, and reloads them when UserDatabaseHelper notifies its "sectionInfo" observer.
 * Cursor handling works like the section-content loader: a cached cursor is delivered again on
 * start, replaced or cancelled cursors are closed, and onReset closes the last cursor and
 * unregisters the observer added in the constructor.
 */
package com.meldavo.nativenetworking.list;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.user_database.UserDatabaseHelper;

public class SectionInfoCursorLoader extends AsyncTaskLoader<Cursor> {
    Cursor mCursor;
    final Loader<Cursor>.ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

    public SectionInfoCursorLoader(Context context){
        super(context);
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver("sectionInfo", mObserver);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = null;
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null) {
            // With no current event, the result is null and no query runs. For a uuid of abc, the
            // text passed becomes " WHERE EVENT_UUID='abc' order by DISPLAY_ORDER".
            String condition = " WHERE EVENT_UUID='" + currentEvent.getUuid() + "'";
            cursor = UserDatabaseHelper.getInstance(getContext()).query("ATTENDEE_SECTIONS", condition + " order by " + "DISPLAY_ORDER");
            if (cursor != null) {
                // Counting fills the cursor now, on the loader thread.
                cursor.getCount();
            }
        }

        return cursor;
    }

    void registerContentObserver(Cursor cursor, ContentObserver observer) {
        cursor.registerContentObserver(mObserver);
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // A result that arrives after a reset is closed and dropped.
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // Closing is skipped when the same cursor is delivered again.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        // takeContentChanged also clears the pending-change flag, so one change leads to one
        // reload.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any running load before the cached cursor is closed.
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver("sectionInfo", mObserver);
    }
}
