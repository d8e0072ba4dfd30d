/*
 * Builds the My Event screen as a set of swipeable tabs, one for each favorites category whose
 * localized label is non-empty. After the activity is created, it applies the current
 * configuration, builds the page items and binds them to a ViewPager. The pager gets a
 * state-saving adapter and a sliding tab strip, and then the activity title is set. Each page's
 * fragment comes from FavoritesFragmentFactory using the page item, and every tab except the first
 * carries the fragment's megLink.
 */
package com.meldavo.favorites;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.main.BaseFragment;
import com.meldavo.utils.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the my favorites page.
 */
public class MyEventTabFragment extends BaseFragment {

    // the view which will be the container of myFavourites fragment.
    private ViewPager viewPager;

    // the view pager adapter holds the category pages.
    private MyEventPagerAdapter myEventPagerAdapter;

    /**
     * Pages are child fragments created on demand from the item list; FragmentStatePagerAdapter
     * keeps only their saved state while they are off screen.
     */
    private class MyEventPagerAdapter extends FragmentStatePagerAdapter {
        List<MyEventPagerItem> pageViewItemList;

        MyEventPagerAdapter(FragmentManager fm, List<MyEventPagerItem> pageViewItems) {
            super(fm);
            pageViewItemList = pageViewItems;
        }

        @Override
        public Fragment getItem(int position) {
            // FavoritesFragmentFactory produces each page fragment from the page item at that
            // position.
            return FavoritesFragmentFactory.getFragmentForFavorite(getActivity(), pageViewItemList.get(position));
        }

        @Override
        public int getCount() {
            return pageViewItemList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageViewItemList.get(position).getName();
        }

        @Override
        public int getItemPosition(Object object) {
            // Forces the pages to be recreated whenever the data set changes.
            return PagerAdapter.POSITION_NONE;
        }
    }

    public MyEventTabFragment() {
    }

    /**
     * Layout and megLink are set on the instance before it is attached; getMyEventPageItems later
     * passes megLink to every category tab except the first.
     */
    public static MyEventTabFragment newInstance(String megLink) {
        MyEventTabFragment fragment = new MyEventTabFragment();
        fragment.setLayout(R.layout.my_event_tab_layout);
        fragment.setFragmentMegLink(megLink);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The configuration is applied before the pager is built, and the title is set last, once
        // the activity exists.
        onConfigurationChanged(getResources().getConfiguration());
        setViewPagerAdaptor(getView());
        setTitle();
    }

    public void setTitle() {
        // An empty title falls back to the default key; a non-empty one is itself treated as a
        // localization key and replaced by its translation.
        if (TextUtils.isEmpty(title)) {
            title = LocalizationManager.getString("menu_section_my_event");
        } else {
            title = LocalizationManager.getString(title);
        }
        // If the fragment is detached and has no activity, only the field is updated.
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    private void setViewPagerAdaptor(View view) {
        // When the view or the pager view is missing, the method returns without a pager and
        // myEventPagerAdapter stays unset.
        if (view == null) {
            return;
        }
        viewPager = (ViewPager) view.findViewById(R.id.my_event_sliding_viewpager);

        if (viewPager == null) {
            return;
        }

        List<MyEventPagerItem> myEventPageItems = getMyEventPageItems();
        // The child fragment manager nests the pages under this fragment, so they share its
        // lifecycle.
        myEventPagerAdapter = new MyEventPagerAdapter(getChildFragmentManager(), myEventPageItems);
        viewPager.setAdapter(myEventPagerAdapter);

        SlidingTabLayout slidingTabStrip = (SlidingTabLayout) view.findViewById(R.id.my_event_sliding_tabs);
        slidingTabStrip.setDistributeEvenly(true);
        // A custom title is set for each tab index from the item's toString before the strip is
        // bound to the pager.
        for (int i = 0; i < myEventPageItems.size(); i++) {
            slidingTabStrip.setCustomTitle(i, myEventPageItems.get(i).toString());
        }
        slidingTabStrip.setTabMinimumWidth(110);
        slidingTabStrip.setViewPager(viewPager);
        slidingTabStrip.setSelectedIndicatorColors(CurrentEventConfigurationProvider.getEventPrimaryColor());
    }

    /**
     * Represents the pager items. These items has to be injected into the pager.
     *
     * @return the pager items
     */
    private List<MyEventPagerItem> getMyEventPageItems() {
        // A tab is added only when its label resolves to a non-null, non-empty string, so the
        // localization strings decide which tabs appear, and the list can be empty. The order of
        // the checks below is the tab order.
        List<MyEventPagerItem> result = new ArrayList<>();

        String mySessions = LocalizationManager.getString("my_event_day_tab");
        String mySchedule = LocalizationManager.getString("my_event_sessions_tab");
        String myPartners = LocalizationManager.getString("my_event_partners_tab");
        String myAttendees = LocalizationManager.getString("my_event_attendees_tab");
        String mySpeakers = LocalizationManager.getString("my_event_speakers_tab");
        String myProducts = LocalizationManager.getString("my_event_products_tab");
        String myDocuments = LocalizationManager.getString("my_event_documents_tab");

        // Create my day item and add it in the top.
        if (null != mySessions && mySessions.length() > 0) {
            // The first page gets the fixed key "MyDay" and, unlike the others, no megLink or
            // entity alias.
            result.add(new MyEventPagerItem(getContext(), mySessions, "MyDay"));
        }
        if (null != mySchedule && mySchedule.length() > 0) {
            result.add(new MyEventPagerItem(getContext(), mySchedule, DatabaseEntityHelper.DatabaseEntityAliases.SESSION.toString(),
                    getFragmentMegLink(), DatabaseEntityHelper.DatabaseEntityAliases.SESSION));
        }
        if (null != myPartners && myPartners.length() > 0) {
            result.add(new MyEventPagerItem(getContext(), myPartners, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH.toString(),
                    getFragmentMegLink(), DatabaseEntityHelper.DatabaseEntityAliases.BOOTH));
        }
        if (null != myAttendees && myAttendees.length() > 0) {
            result.add(new MyEventPagerItem(getContext(), myAttendees, DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES.toString(),
                    getFragmentMegLink(), DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES));
        }
        if (null != mySpeakers && mySpeakers.length() > 0) {
            // This tab is named by the SPEAKER alias but built with the PEOPLE alias as its
            // entity.
            result.add(new MyEventPagerItem(getContext(), mySpeakers, DatabaseEntityHelper.DatabaseEntityAliases.SPEAKER.toString(),
                    getFragmentMegLink(), DatabaseEntityHelper.DatabaseEntityAliases.PEOPLE));
        }
        if (null != myProducts && myProducts.length() > 0) {
            result.add(new MyEventPagerItem(getContext(), myProducts, DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT.toString(),
                    getFragmentMegLink(), DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT));
        }
        if (null != myDocuments && myDocuments.length() > 0) {
            result.add(new MyEventPagerItem(getContext(), myDocuments, DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT.toString(),
                    getFragmentMegLink(), DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT));
        }
        return result;
    }
}
