/*
 * Binds the live-agenda card to its title, container, help text and button views. configureHolder
 * colours the button with the event's primary colour and makes it open the sessions list; it
 * starts no loader and reads nothing from the card model.
 */
package com.meldavo.homescreen;

import android.content.Context;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import com.meldavo.R;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.utils.FragmentUtils;

public class HomeScreenLiveAgendaViewHolder extends HomeScreenViewHolder {

    public HomeScreenLiveAgendaViewHolder(Context mContext, LoaderManager loaderManager,
                                          FragmentManager fragmentManager, VolleyNetworkQueue requestQueue, CardView itemView) {
        super(mContext, loaderManager, fragmentManager, requestQueue, itemView);
    }

    @Override
    void initView(Context mContext) {
        mTitleText = mCardView.findViewById(R.id.title_text_view);
        pagerDotsParent = mCardView.findViewById(R.id.card_view_container);
        containerLabel = mCardView.findViewById(R.id.help_text_view0);
        containerValue = mCardView.findViewById(R.id.button_text_view0);
    }

    @Override
    void configureHolder(CardDataModel cardDataModel) {
        containerValue.setBackgroundColor(EventsManager.getInstance().getPrimaryColor());
        // The cast needs the holder's context to be a FragmentActivity; any other context makes
        // the click throw.
        containerValue.setOnClickListener((view) -> FragmentUtils.openSessionsListView((FragmentActivity) mContext.get()));
    }
}
