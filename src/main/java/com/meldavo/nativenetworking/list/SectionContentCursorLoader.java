/*
 * Loads the attendee cursor for one section label and filter query from AttendeeQueries in the
 * background, and reloads it when UserDatabaseHelper signals a change for that label. The observer
 * is registered with the helper in the constructor and removed only in onReset, so a loader keeps
 * receiving change notices until it is reset. A cursor that is replaced, cancelled, or still held
 * at reset is closed by deliverResult, onCanceled or onReset respectively.
 */
package com.meldavo.nativenetworking.list;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.user_database.UserDatabaseHelper;

public class SectionContentCursorLoader extends AsyncTaskLoader<Cursor> {
    Cursor mCursor;
    String sectionLabel;
    String query;
    final Loader<Cursor>.ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

    public SectionContentCursorLoader(Context context, String sectionLabel, String query){
        super(context);
        this.sectionLabel = sectionLabel;
        this.query = query;
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver(sectionLabel, mObserver);
    }

    @Override
    public Cursor loadInBackground() {
        AttendeeQueries attendeesQueries = AttendeeQueries.getInstance(getContext().getApplicationContext());
        Cursor cursor = attendeesQueries.getAttendeesWithSectionLabel(sectionLabel, query);
        if(cursor != null) {
            // getCount makes the query run here on the background thread instead of when the UI
            // first reads the cursor.
            cursor.getCount();
        }
        return cursor;
    }

    public String getSectionLabel() {
        return sectionLabel;
    }

    void registerContentObserver(Cursor cursor, ContentObserver observer) {
        cursor.registerContentObserver(mObserver);
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // A result that arrives after a reset is closed instead of being kept.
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

        // The old cursor is closed only after the new one has been delivered, and not at all when
        // onStartLoading delivers the same cursor again.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        // Reloads when a change came in while stopped or when nothing is cached; otherwise the
        // cached cursor is enough.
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
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver(sectionLabel, mObserver);
    }
}
