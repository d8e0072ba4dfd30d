/*
 * Fills the meetings card of the home screen. initView binds the card's views, and it must run
 * before configureHolder, which uses them. configureHolder sets the title and colour, shows the
 * placeholder at once and restarts the meetings loader. When the loader delivers, onLoadFinished
 * builds slices from the rows, or shows the placeholder again if there are none. It then sets the
 * count.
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
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.meeting.FutureMeetingLoader;
import com.meldavo.nativenetworking.meeting.Meeting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Meetings card: the accepted and pending meetings still to come (loader 10003), soonest first,
 * as slices with the other attendee's name that open the meeting, and their number. Without
 * meetings a placeholder slice opens the meetings list.
 */
public class HomeScreenMeetingsViewHolder extends HomeScreenViewHolder implements LoaderManager.LoaderCallbacks<Cursor> {

    public HomeScreenMeetingsViewHolder(Context context, LoaderManager loaderManager, FragmentManager fragmentManager,
                                        VolleyNetworkQueue volleyNetworkQueue, CardView itemView) {
        super(context, loaderManager, fragmentManager, volleyNetworkQueue, itemView);
    }

    @Override
    void initView(Context context) {
        // The views with the suffix 3 belong to the meetings card's layout.
        mTitleText = mCardView.findViewById(R.id.title_text_view3);
        viewPager = mCardView.findViewById(R.id.card_view_pager3);
        pagerDotsParent = mCardView.findViewById(R.id.pager_dots3);
        unreadMsgLayout = mCardView.findViewById(R.id.unread_msg_layout3);
        containerLabel = mCardView.findViewById(R.id.card_view_container_label3);
        containerValue = mCardView.findViewById(R.id.card_view_container_value3);
    }

    @Override
    void configureHolder(CardDataModel currentData) {
        mTitleText.setText(currentData.getTitle());
        setEventPrimaryColorAsBackgroundColor(containerValue);
        // The placeholder shows until the load finishes, and stays if the load is ignored or finds
        // nothing.
        HomeScreenMessageViewHolder.showPlaceholder(this, "no_meetings", "meglink://networking/meetings");
        // Restarting rather than reusing the loader makes each bind query afresh.
        mLoaderManager.restartLoader(MEETINGS_LOADER_ID, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only meetings in accepted or pending status are requested.
        return new FutureMeetingLoader(mContext.get(), new String[]{Meeting.STATUS_ACCEPTED, Meeting.STATUS_PENDING}, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        Context context = mContext.get();
        // Results from another loader, a vanished context, or a null or closed cursor are ignored,
        // leaving the card as configureHolder set it.
        if (loader.getId() != MEETINGS_LOADER_ID || context == null || cursor == null || cursor.isClosed()) {
            return;
        }
        List<CardSliceDataModel> slices = new ArrayList<>();
        // Looked up once. If the column is missing, the index is -1, each name is null, and slices
        // get "".
        int nameIndex = cursor.getColumnIndex("FULL_NAME");
        // An empty cursor fails moveToFirst and leaves the list empty.
        if (cursor.moveToFirst()) {
            do {
                Meeting meeting = Meeting.fromCursor(cursor);
                String name = nameIndex >= 0 ? cursor.getString(nameIndex) : null;
                slices.add(CardSliceDataModel.initFromMeeting(context, meeting, name != null ? name : ""));
            } while (cursor.moveToNext());
        }
        // With no rows the count and unread marker are left untouched; only the placeholder is
        // shown again.
        if (slices.isEmpty()) {
            HomeScreenMessageViewHolder.showPlaceholder(this, "no_meetings", "meglink://networking/meetings");
            return;
        }
        // Uses the slices' natural ordering.
        Collections.sort(slices);
        // The count shown is the number of slices; three meetings show 3.
        setContainerValue(slices.size());
        setUnreadVisibility(true);
        HomeScreenMessageViewHolder.showSlices(this, slices);
    }

    /**
     * Nothing to release, since the holder keeps no reference to the cursor.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }
}
