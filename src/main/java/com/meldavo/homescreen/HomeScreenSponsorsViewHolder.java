/*
 * Fills the sponsors card of the home screen. It uses no loader. initView binds the title and the
 * ad flipper, and configureHolder fills and runs the flipper through the base class with its
 * handler. configureHolder also makes the whole card clickable. A tap reads the link stored on
 * whichever ad is showing and passes it to FragmentLauncher.
 */
package com.meldavo.homescreen;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;

/**
 * Sponsors card: the event's title-bar ads in their display order, each shown for its duration;
 * a tap opens the link of the ad on show.
 */
public class HomeScreenSponsorsViewHolder extends HomeScreenViewHolder {

    public HomeScreenSponsorsViewHolder(Context context, LoaderManager loaderManager, FragmentManager fragmentManager,
                                        VolleyNetworkQueue volleyNetworkQueue, CardView itemView) {
        super(context, loaderManager, fragmentManager, volleyNetworkQueue, itemView);
    }

    @Override
    void initView(Context context) {
        // The views with the suffix 4 belong to the sponsors card's layout.
        mTitleText = mCardView.findViewById(R.id.title_text_view4);
        mViewFlipper = mCardView.findViewById(R.id.card_view_flipper4);
    }

    @Override
    void configureHolder(CardDataModel currentData) {
        mTitleText.setText(currentData.getTitle());
        // Filling the flipper and timing its flips are left to the base class and the shared flip
        // handler.
        configureAdsViewFlipper(mViewFlipper, mFlipHandler);
        mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ad is read at tap time, so the link follows whichever ad is on show at that
                // moment.
                View ad = mViewFlipper.getCurrentView();
                // Each ad view carries its link as a tag under the TITLEBAR_LINK key; an ad
                // without that tag yields null.
                String link = ad != null ? (String) ad.getTag(TITLEBAR_LINK) : null;
                // An empty link, or a context that is gone or is not a FragmentActivity, makes the
                // tap do nothing.
                if (!TextUtils.isEmpty(link) && mContext.get() instanceof FragmentActivity) {
                    // The event's display name is passed along with the link as the title.
                    FragmentLauncher.handleMeglink((FragmentActivity) mContext.get(),
                            CurrentEventConfigurationProvider.getEventDisplayName(), link, 0, null);
                }
            }
        });
    }
}
