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
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.message.GenericMessage;
import com.meldavo.message.InboxLoader;
import com.meldavo.message.Inboxable;
import com.meldavo.message.MessageManager;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Messages card: the latest conversations of the inbox (loader 10001), newest first, as slices
 * that open the conversation, and the number of unread messages. Without messages a placeholder
 * slice opens the inbox.
 */
public class HomeScreenMessageViewHolder extends HomeScreenViewHolder implements LoaderManager.LoaderCallbacks<Cursor> {

    public HomeScreenMessageViewHolder(Context context, LoaderManager loaderManager, FragmentManager fragmentManager,
                                       VolleyNetworkQueue volleyNetworkQueue, CardView itemView) {
        super(context, loaderManager, fragmentManager, volleyNetworkQueue, itemView);
    }

    @Override
    void initView(Context context) {
        mTitleText = mCardView.findViewById(R.id.title_text_view1);
        viewPager = mCardView.findViewById(R.id.card_view_pager1);
        pagerDotsParent = mCardView.findViewById(R.id.pager_dots1);
        unreadMsgLayout = mCardView.findViewById(R.id.unread_msg_layout1);
        containerLabel = mCardView.findViewById(R.id.card_view_container_label1);
        containerValue = mCardView.findViewById(R.id.card_view_container_value1);
    }

    @Override
    void configureHolder(CardDataModel currentData) {
        mTitleText.setText(currentData.getTitle());
        if (containerLabel != null) {
            containerLabel.setText(LocalizationManager.getString("new_messages"));
        }
        setEventPrimaryColorAsBackgroundColor(containerValue);
        showPlaceholder(this, "no_messages", "meglink://networking/inbox");
        mLoaderManager.restartLoader(MESSAGES_LOADER_ID, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Event event = EventsManager.getInstance().getCurrentEvent();
        return new InboxLoader(mContext.get(), event != null ? event.getIdentifier() : null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        Context context = mContext.get();
        if (loader.getId() != MESSAGES_LOADER_ID || context == null) {
            return;
        }
        List<CardSliceDataModel> slices = new ArrayList<>();
        for (Inboxable item : MessageManager.getInstance(context.getApplicationContext()).messageCursorToItems(cursor)) {
            if (item instanceof GenericMessage) {
                slices.add(CardSliceDataModel.initFromGenericMessage((GenericMessage) item,
                        item instanceof NetworkingMessage ? ((NetworkingMessage) item).getRemoteAttendee() : null));
            }
        }
        if (slices.isEmpty()) {
            showPlaceholder(this, "no_messages", "meglink://networking/inbox");
            return;
        }
        Collections.sort(slices, CardSliceDataModel.cardSliceDataModelComparator);
        Event event = EventsManager.getInstance().getCurrentEvent();
        int unread = event != null ? MessageQueries.getInstance(context).countUnreadMessages(event) : 0;
        setContainerValue(unread);
        setUnreadVisibility(unread > 0);
        showSlices(this, slices);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }

    /**
     * One slice with the localized text of the key, opening the link: the card's empty state.
     */
    static void showPlaceholder(HomeScreenViewHolder holder, String textKey, String meglink) {
        holder.setUnreadVisibility(false);
        List<CardSliceDataModel> placeholder = new ArrayList<>();
        placeholder.add(new CardSliceDataModel("", "", LocalizationManager.getString(textKey), -1L, null, meglink, "", null));
        showSlices(holder, placeholder);
    }

    /**
     * Shows at most MAX_NUMBER_OF_DISPLAYED_SLICES slices in the holder's pager, with its dots, and
     * flips through them.
     */
    static void showSlices(final HomeScreenViewHolder holder, List<CardSliceDataModel> slices) {
        if (holder.viewPager == null) {
            return;
        }
        final List<CardSliceDataModel> shown = slices.subList(0, Math.min(MAX_NUMBER_OF_DISPLAYED_SLICES, slices.size()));
        holder.viewPager.setAdapter(new SlicesPagerAdapter(holder.mFragmentManager, shown));
        holder.viewPager.setOffscreenPageLimit(MAX_NUMBER_OF_DISPLAYED_SLICES);
        holder.configurePagerIndicatorDots(shown.size());
        holder.viewPager.clearOnPageChangeListeners();
        holder.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (holder.imageViewsDotsArray != null && holder.imageViewsDotsArray.length > position) {
                    for (ImageView dot : holder.imageViewsDotsArray) {
                        Utils.setNotVisitedDot(dot);
                    }
                    Utils.setSelectedDot(holder.imageViewsDotsArray[position]);
                }
            }
        });
        holder.startFlippingViewPagerIfNeeded(holder.mFlipHandler);
    }

    /**
     * Each page is a CardSliceFragment of its slice.
     */
    static class SlicesPagerAdapter extends FragmentStatePagerAdapter {

        private final List<CardSliceDataModel> slices;

        SlicesPagerAdapter(FragmentManager fragmentManager, List<CardSliceDataModel> slices) {
            super(fragmentManager);
            this.slices = slices;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return CardSliceFragment.newInstance(slices.get(position));
        }

        @Override
        public int getCount() {
            return slices.size();
        }
    }
}
