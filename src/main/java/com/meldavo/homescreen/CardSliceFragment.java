/*
 * Renders one CardSliceDataModel as a page. It shows HTML-formatted start, end and content text,
 * an optional image, a rate label and a tap handler that opens the slice's link. newInstance
 * attaches the model and the layout. onCreateView reads from the model each time the view is built
 * and never changes it.
 */
package com.meldavo.homescreen;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.utils.Utils;

public class CardSliceFragment extends BaseFragment {

    /**
     * Kept only as a field; nothing here writes it to the arguments bundle.
     */
    private CardSliceDataModel mCardSliceDataModel;

    /**
     * Instances come from newInstance, which sets the model and the layout. The public constructor
     * lets the pager's fragment manager re-create a page, which then shows nothing until its card
     * is bound again.
     */
    public CardSliceFragment () {}

    public static CardSliceFragment newInstance(CardSliceDataModel cardSliceDataModel) {
        CardSliceFragment sliceFragment = new CardSliceFragment();
        sliceFragment.mCardSliceDataModel = cardSliceDataModel;
        sliceFragment.setLayout(R.layout.home_screen_card_slice_type);

        return sliceFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Without a model, the inflated view is returned unfilled.
        if (view == null || mCardSliceDataModel == null) {
            return view;
        }

        final View topBar = view.findViewById(R.id.top_bar);
        setTopBarColor(topBar);

        final TextView endTextView = (TextView) view.findViewById(R.id.end_text_view);
        final NetworkImageView networkImageView = (NetworkImageView) view.findViewById(R.id.right_image);

        endTextView.setText(Html.fromHtml(mCardSliceDataModel.getEndText()));
        final TextView contentTextView = (TextView) view.findViewById(R.id.content_text_view);
        // Only slices with a link become tappable. For example, a session slice whose row failed
        // to read has no link.
        if (mCardSliceDataModel.getMeglink() != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The model's link is read when the tap happens, and the current event's
                    // display name is passed along with it.
                    FragmentLauncher.handleMeglink(getActivity(), CurrentEventConfigurationProvider.getEventDisplayName(), mCardSliceDataModel.getMeglink(), 0, null);
                }
            });
        }

        final TextView startTextView = (TextView) view.findViewById(R.id.start_text_view);
        startTextView.setText(Html.fromHtml(mCardSliceDataModel.getStartText()));
        contentTextView.setText(Html.fromHtml(mCardSliceDataModel.getContent()));

        final Drawable imageDrawable = mCardSliceDataModel.getImageDrawable();
        // The image is chosen in this order: drawable, then URL, else hidden. Meeting slices carry
        // a status drawable, message slices a URL (possibly empty) with initials, and session
        // slices neither.
        if (imageDrawable != null) {
            networkImageView.setVisibility(View.VISIBLE);
            networkImageView.setDefaultImageDrawable(imageDrawable);
        } else if  (mCardSliceDataModel.getImageUrl() != null){
            Utils.setupItemImageUrlWithPlaceHolder(getVolley().getImageLoader(), networkImageView,
                    mCardSliceDataModel.getAttendeeInitial(), mCardSliceDataModel.getImageUrl(), 12);
        } else {
            networkImageView.setVisibility(View.GONE);
        }

        final TextView rateMeTextView = (TextView) view.findViewById(R.id.rate_me_text_view);
        // The rate label takes the event's primary colour, the same colour setTopBarColor gives
        // the top bar.
        if (mCardSliceDataModel.isRateMe()) {
            rateMeTextView.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
            rateMeTextView.setText(LocalizationManager.getString("rate_it"));
            rateMeTextView.setVisibility(View.VISIBLE);
        } else {
            rateMeTextView.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * A layout without a top bar is tolerated; the colour is applied only when the view exists.
     */
    private void setTopBarColor(View topBar) {
        if (topBar != null) {
            topBar.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        }
    }
}
