/*
 * Fills the rating card of the home screen. configureHolder restarts a loader over sessions that
 * are past as of the current time. onLoadFinished then keeps only the sessions the logged attendee
 * has no rating for, and adds unrated expired meetings fetched from their own query. Each item's
 * rating is looked up by event uuid, item uuid and attendee uuid, and a null result counts as
 * unrated. The collected slices are marked "rate me", sorted, counted and shown, or a placeholder
 * appears when none remain.
 */
package com.meldavo.homescreen;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.nativenetworking.database.RatingQueries;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.meeting.Meeting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rating card: the past sessions (loader 10004) and the meetings already held that the logged
 * attendee has not rated yet, latest first, as "rate it" slices that open the session or meeting,
 * and their number.
 */
public class HomeScreenRatingViewHolder extends HomeScreenViewHolder implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The only columns the loader fetches, so slices built from the session cursor can read just
     * these.
     */
    private static final String[] PROJECTION = {EntityColumns.SESSION.UUID,
            EntityColumns.SESSION.START_TIME_EPOCH,
            EntityColumns.SESSION.END_TIME_EPOCH,
            EntityColumns.SESSION.TITLE,
            EntityColumns.SESSION.LOCATION_TITLE};

    public HomeScreenRatingViewHolder(Context context, LoaderManager loaderManager, FragmentManager fragmentManager,
                                      VolleyNetworkQueue volleyNetworkQueue, CardView itemView) {
        super(context, loaderManager, fragmentManager, volleyNetworkQueue, itemView);
    }

    @Override
    void initView(Context context) {
        mTitleText = mCardView.findViewById(R.id.title_text_view5);
        viewPager = mCardView.findViewById(R.id.card_view_pager5);
        pagerDotsParent = mCardView.findViewById(R.id.pager_dots5);
        unreadMsgLayout = mCardView.findViewById(R.id.unread_msg_layout5);
        containerLabel = mCardView.findViewById(R.id.card_view_container_label5);
        containerValue = mCardView.findViewById(R.id.card_view_container_value5);
    }

    @Override
    void configureHolder(CardDataModel currentData) {
        mTitleText.setText(currentData.getTitle());
        setEventPrimaryColorAsBackgroundColor(containerValue);
        // No placeholder is set before loading, so the card shows its earlier content until
        // results arrive.
        mLoaderManager.restartLoader(RATE_LOADER_ID, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The cutoff is the current time in milliseconds as a string, fixed when the loader is
        // created.
        return DBQueriesProvider.getPastSessionQuery(mContext.get(), PROJECTION, String.valueOf(System.currentTimeMillis()))
                .toCursorLoader(mContext.get());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        Context context = mContext.get();
        Event event = EventsManager.getInstance().getCurrentEvent();
        // Without a current event no rating can be looked up, so the card is left unchanged.
        if (loader.getId() != RATE_LOADER_ID || context == null || event == null) {
            return;
        }
        String attendeeUuid = EventsManager.getInstance().getLoggedAttendeeUuid();
        RatingQueries ratings = RatingQueries.getInstance(context);
        List<CardSliceDataModel> slices = new ArrayList<>();
        // A null, closed or empty session cursor adds nothing, but expired meetings are still
        // collected below.
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            do {
                String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.UUID));
                // Only unrated sessions become slices; with five past sessions of which two are
                // rated, three slices remain.
                if (ratings.getRating(event.getUuid(), uuid, attendeeUuid) == null) {
                    slices.add(CardSliceDataModel.initFromSessionsCursor(cursor));
                }
            } while (cursor.moveToNext());
        }
        // This cursor comes from a direct query, not from the loader, so it is closed here after
        // use.
        Cursor meetings = MeetingQueries.getInstance(context).getAllExpiredMeetingsCursor();
        if (meetings != null) {
            // The cursor starts before its first row, so moveToNext alone walks every row.
            while (meetings.moveToNext()) {
                Meeting meeting = Meeting.fromCursor(meetings);
                if (ratings.getRating(event.getUuid(), meeting.getUuid(), attendeeUuid) == null) {
                    // The name shown is the other attendee's; when that attendee is not found, the
                    // name is "".
                    Attendee attendee = AttendeeQueries.getInstance(context).getAttendee(meeting.getRemoteAttendeeUuid());
                    slices.add(CardSliceDataModel.initFromMeeting(context, meeting, attendee != null ? attendee.getFullName() : ""));
                }
            }
            meetings.close();
        }
        // Every slice on this card, session or meeting, is flagged as waiting for a rating.
        for (CardSliceDataModel slice : slices) {
            slice.setRateMe(true);
        }
        // Sorted with the slice class's explicit comparator, not its natural order.
        Collections.sort(slices, CardSliceDataModel.cardSliceDataModelComparator);
        setContainerValue(slices.size());
        // The count is set even when it is zero; the unread marker shows only when something is
        // left to rate.
        setUnreadVisibility(!slices.isEmpty());
        if (slices.isEmpty()) {
            // The placeholder gets a null link.
            HomeScreenMessageViewHolder.showPlaceholder(this, "not_rated_items", null);
        } else {
            HomeScreenMessageViewHolder.showSlices(this, slices);
        }
    }

    /**
     * Nothing to release: the loader's cursor is only read in onLoadFinished.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }
}
