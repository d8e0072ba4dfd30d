/*
 * Fills the agenda home card with swipeable session slices. configureHolder restarts the agenda
 * loader and shows one placeholder slice. onCreateLoader builds its query from the current time in
 * milliseconds. onLoadFinished parses each row into a slice, skipping rows that fail, and installs
 * a new pager adapter with at most MAX_NUMBER_OF_DISPLAYED_SLICES pages; when no row parses, the
 * placeholder is shown again. Each adapter swap also replaces the page-change listener that keeps
 * the indicator dots in step with the selected page.
 */
package com.meldavo.homescreen;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Home card listing upcoming sessions as swipeable slices. A placeholder slice is shown first and
 * is replaced once the agenda loader delivers at least one parsable session.
 */
public class HomeScreenAgendaViewHolder extends HomeScreenViewHolder implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Columns requested by the session query, so each row handed to
     * CardSliceDataModel.initFromSessionsCursor carries only these.
     */
    private String[] projections = {EntityColumns.SESSION.UUID,
            EntityColumns.SESSION.START_TIME_EPOCH,
            EntityColumns.SESSION.END_TIME_EPOCH,
            EntityColumns.SESSION.TITLE,
            EntityColumns.SESSION.DESCRIPTION,
            EntityColumns.SESSION.MODERATOR_TITLES,
            EntityColumns.SESSION.LOCATION_TITLE};

    /**
     * Kept so the previous listener can be removed before the next adapter is installed; without
     * this, every reload would add another listener to the same pager.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener;

    public HomeScreenAgendaViewHolder(Context mContext, LoaderManager loaderManager,
                               FragmentManager fragmentManager, VolleyNetworkQueue requestQueue, CardView itemView) {
        super(mContext, loaderManager, fragmentManager, requestQueue, itemView);
    }

    @Override
    void initView(Context mContext) {
        // These ids differ from those the live card holder binds; containerLabel and viewPager are
        // null-checked later because a layout may lack them.
        mTitleText = mCardView.findViewById(R.id.title_text_view2);
        viewPager = mCardView.findViewById(R.id.card_view_pager2);
        pagerDotsParent = mCardView.findViewById(R.id.pager_dots2);
        unreadMsgLayout = mCardView.findViewById(R.id.unread_msg_layout2);
        containerLabel = mCardView.findViewById(R.id.card_view_container_label2);
        containerValue = mCardView.findViewById(R.id.card_view_container_value2);
    }

    @Override
    void configureHolder(CardDataModel cardDataModel) {
        mTitleText.setText(cardDataModel.getTitle());
        if (containerLabel != null) {
            containerLabel.setText(LocalizationManager.getString("home_screen_your_agenda_subtitle"));
        }
        // restartLoader discards any earlier loader for this id, so each bind runs the query again
        // with the current time.
        mLoaderManager.restartLoader(AGENDA_LOADER_ID, null, this);
        setEventPrimaryColorAsBackgroundColor(containerValue);
        // The placeholder is shown at once; loaded slices replace it later through onLoadFinished.
        loadPlaceholderSlicesToPager();
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return DBQueriesProvider.getFutureSessionQuery(mContext.get(), projections, String.valueOf(System.currentTimeMillis()))
                .toCursorLoader(mContext.get());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        final int id = loader.getId();
        if (id == AGENDA_LOADER_ID) {
            // An empty cursor reports isAfterLast as true, so it is ignored and the placeholder
            // stays. Because the reader rewinds the cursor to -1, a cursor delivered again still
            // passes this check.
            if (cursor != null && !cursor.isAfterLast()) {
                loadSlicesToPager(getAgendaListFromCursor(cursor));
            }
        }
    }

    private List<CardSliceDataModel> getAgendaListFromCursor(Cursor cursor) {
        List<CardSliceDataModel> agendaList = new ArrayList<>();
        // A row that throws while parsing is skipped, so five rows with one bad row give four
        // slices.
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            do {
                try {
                    CardSliceDataModel slice = CardSliceDataModel.initFromSessionsCursor(cursor);
                    agendaList.add(slice);
                } catch (Exception e) {
                    //ignore and test next element for parsing
                }
            } while (cursor.moveToNext());
        }
        // The cursor belongs to the loader, so it is rewound rather than closed once all rows are read.
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToPosition(-1);
        }
        return agendaList;
    }

    private void loadSlicesToPager(List<CardSliceDataModel> agendaList) {
        // Reached when every row failed to parse.
        if (agendaList.size() < 1) {
            loadPlaceholderSlicesToPager();
            return;
        }
        // The count shows every parsed session, but the pager gets only the first slices; with 12
        // parsed and a limit of 5, the value is 12 and there are 5 pages.
        setContainerValue(agendaList.size());
        setUnreadVisibility(true);
        setupViewPagerAdaptorFor(agendaList.subList(0, Math.min(MAX_NUMBER_OF_DISPLAYED_SLICES, agendaList.size())));
    }

    private void loadPlaceholderSlicesToPager() {
        setUnreadVisibility(false);
        List<CardSliceDataModel> placeholder = new ArrayList<>();
        // This single slice has empty start text, so the adapter's page title is empty.
        placeholder.add(new CardSliceDataModel(LocalizationManager.getString("home_screen_your_agenda_subtitle"), "",
                LocalizationManager.getString("home_screen_upcoming_agenda_body"),
                Long.valueOf(-1L), null, "meglink://sessions/collection", "", null));
        setupViewPagerAdaptorFor(placeholder);
    }

    private void setupViewPagerAdaptorFor(List<CardSliceDataModel> agendaSlices) {
        // Without a pager, no adapter, dots, listener or flipping are set up.
        if (viewPager == null) {
            return;
        }
        AgendaPagerAdapter pagerAdapter = new AgendaPagerAdapter(mFragmentManager, agendaSlices);
        viewPager.setAdapter(pagerAdapter);
        // An offscreen limit equal to the page cap keeps every page's fragment alive instead of
        // recreating it while swiping.
        viewPager.setOffscreenPageLimit(MAX_NUMBER_OF_DISPLAYED_SLICES);
        viewPager.setPageMargin(10);
        configurePagerIndicatorDots(pagerAdapter.getCount());
        if (mPageChangeListener != null) {
            viewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        mPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Dots are updated only when the array exists and has an entry for this page. All
                // dots are reset first, so exactly one is shown as selected.
                if (imageViewsDotsArray != null && imageViewsDotsArray.length > position) {
                    for (ImageView dot : imageViewsDotsArray) {
                        Utils.setNotVisitedDot(dot);
                    }
                    Utils.setSelectedDot(imageViewsDotsArray[position]);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        viewPager.addOnPageChangeListener(mPageChangeListener);
        startFlippingViewPagerIfNeeded(mFlipHandler);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }

    /**
     * Creates a CardSliceFragment for each slice on demand. The page title is the slice's start
     * text, or empty when that text is null.
     */
    private class AgendaPagerAdapter extends FragmentStatePagerAdapter {

        List<CardSliceDataModel> pageViewItemList;

        AgendaPagerAdapter(FragmentManager fm, List<CardSliceDataModel> list) {
            super(fm);
            pageViewItemList = list;
        }

        @Override
        public Fragment getItem(int position) {
            return CardSliceFragment.newInstance(pageViewItemList.get(position));
        }

        @Override
        public int getCount() {
            return pageViewItemList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageViewItemList.get(position).getStartText() != null ?
                    pageViewItemList.get(position).getStartText() : "";
        }
    }
}
