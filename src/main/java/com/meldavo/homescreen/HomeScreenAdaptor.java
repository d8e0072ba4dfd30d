/*
 * Feeds a RecyclerView with home screen cards, one per CardDataModel in the list. getItemViewType
 * turns each model's CardType into its integer. onCreateViewHolder maps that integer to a card
 * layout and a matching view holder, and onBindViewHolder hands the model to that holder's
 * configureHolder. Every holder receives the same activity, the activity's support loader manager,
 * the fragment manager and the Volley queue given to the constructor.
 */
package com.meldavo.homescreen;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.R;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;

import java.util.List;

public class HomeScreenAdaptor extends RecyclerView.Adapter<HomeScreenViewHolder> {
    private FragmentActivity mFragmentActivity;
    /**
     * Stored by reference, not copied, so later changes to the caller's list are what the adapter
     * reads. RecyclerView picks them up only after a notify call.
     */
    private List<CardDataModel> mCardDataModelList;
    private FragmentManager mFragmentManager;
    private VolleyNetworkQueue mVolleyNetworkQueue;

    /**
     * Package-private, so only classes in this package can build the adapter.
     */
    HomeScreenAdaptor(FragmentActivity fragmentActivity, FragmentManager fragmentManager, VolleyNetworkQueue volleyNetworkQueue,
                             List<CardDataModel> cardDataModelList) {
        mFragmentActivity = fragmentActivity;
        mCardDataModelList = cardDataModelList;
        mFragmentManager = fragmentManager;
        mVolleyNetworkQueue = volleyNetworkQueue;
    }

    @Override
    public HomeScreenViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each branch inflates home_screen_card_typeN, where N is the card type's value. Passing
        // the parent with attachToRoot false applies its layout params while leaving attachment to
        // RecyclerView.
        if (CardType.LIVE_AGENDA.getValue() == viewType) {
            final CardView liveAgendaCardView = (CardView) LayoutInflater.from(mFragmentActivity)
                                                        .inflate(R.layout.home_screen_card_type0, parent, false);
            return new HomeScreenLiveAgendaViewHolder(mFragmentActivity, mFragmentActivity.getSupportLoaderManager(),
                                                            mFragmentManager, mVolleyNetworkQueue,
                                                            liveAgendaCardView);
        } else if (CardType.MESSAGE.getValue() == viewType) {
            final CardView messagesCardView = (CardView) LayoutInflater.from(mFragmentActivity)
                                                        .inflate(R.layout.home_screen_card_type1, parent, false);
            return new HomeScreenMessageViewHolder(mFragmentActivity, mFragmentActivity.getSupportLoaderManager(),
                                                            mFragmentManager, mVolleyNetworkQueue, messagesCardView);
        } else if (CardType.AGENDA.getValue() == viewType) {
            final CardView agendaCardView = (CardView) LayoutInflater.from(mFragmentActivity)
                                                        .inflate(R.layout.home_screen_card_type2, parent, false);
            return new HomeScreenAgendaViewHolder(mFragmentActivity, mFragmentActivity.getSupportLoaderManager(),
                                                            mFragmentManager, mVolleyNetworkQueue, agendaCardView);
        }  else if (CardType.MEETINGS.getValue() == viewType) {
            final CardView meetingsCardView = (CardView) LayoutInflater.from(mFragmentActivity)
                                                        .inflate(R.layout.home_screen_card_type3, parent, false);
            return new HomeScreenMeetingsViewHolder(mFragmentActivity, mFragmentActivity.getSupportLoaderManager(),
                                                            mFragmentManager, mVolleyNetworkQueue, meetingsCardView);
        }  else if (CardType.RATE.getValue() == viewType) {
            final CardView rateCardView = (CardView) LayoutInflater.from(mFragmentActivity)
                                                        .inflate(R.layout.home_screen_card_type5, parent, false);
            return new HomeScreenRatingViewHolder(mFragmentActivity, mFragmentActivity.getSupportLoaderManager(),
                                                            mFragmentManager, mVolleyNetworkQueue, rateCardView);
        } else if (CardType.WALL.getValue() == viewType) {
            final CardView wallCardView = (CardView) LayoutInflater.from(mFragmentActivity)
                                                        .inflate(R.layout.home_screen_card_type6, parent, false);
            return new HomeScreenWallViewHolder(mFragmentActivity, mFragmentActivity.getSupportLoaderManager(),
                                                        mFragmentManager, mVolleyNetworkQueue, wallCardView);
        } else {
            // SPONSOR, value 4, has no branch of its own and reaches this default, as does any
            // value not matched above.
            final CardView sponsorCardView = (CardView) LayoutInflater.from(mFragmentActivity)
                    .inflate(R.layout.home_screen_card_type4, parent, false);
            return new HomeScreenSponsorsViewHolder(mFragmentActivity, mFragmentActivity.getSupportLoaderManager(),
                    mFragmentManager, mVolleyNetworkQueue, sponsorCardView);
        }
    }

    @Override
    public void onBindViewHolder(HomeScreenViewHolder holder, int position) {
        // The holder fills itself from the model; a recycled holder is reconfigured here for its
        // new position.
        holder.configureHolder(mCardDataModelList.get(position));
    }

    @Override
    public int getItemCount() {
        return mCardDataModelList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a list holding MESSAGE then SPONSOR gives view types 1 and 4. The first
        // item then gets the type1 layout with a message holder, and the second the type4 layout
        // with a sponsor holder.
        return mCardDataModelList.get(position).getCardType().getValue();
    }
}
