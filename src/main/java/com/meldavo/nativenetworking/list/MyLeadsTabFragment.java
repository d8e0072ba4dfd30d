/*
 * Hosts the My Leads screen as a two-page pager. Page 0 is MyLeadsListFragment and page 1 is a
 * ShareContactQRCode page, and both tab titles come from LocalizationManager. onCreate always
 * starts an AttendeesSyncManager sync. Later syncs go through fetchSectionsFromServer, which runs
 * at most once per 60 seconds using a timestamp kept in app shared preferences; it is triggered by
 * page changes, a network state change and one broadcast. Broadcast receivers exist only between
 * onResume and onPause, and the not-connected banner follows NetworkStateManager. Options menu
 * calls are passed on to the child fragment in sessionsContainer.
 */
package com.meldavo.nativenetworking.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoriteEntity;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.detail_view.ShareContactQRCode;
import com.meldavo.nativenetworking.tags.FetchTagsFromServerTask;
import com.meldavo.utils.SlidingTabLayout;
import com.meldavo.widget.DeactivateViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class MyLeadsTabFragment extends BaseFragment {
    private ViewGroup layoutNotConnected;
    private DeactivateViewPager attendeesListViewPager;
    private SlidingTabLayout slidingTabLayout;
    private AttendeesListPagerAdapter attendeeListPagerAdapter;
    private SharedPreferences preferences;
    private static final String CACHED_TAGS_KEY = "CACHED_TAGS_KEY";

    public MyLeadsTabFragment() {
    }

    public MyLeadsTabFragment(String megLink){
        setFragmentMegLink(megLink);
    }

    /**
     * Allows free rotation only when CurrentEventConfigurationProvider reports the sessions
     * timetable screen as enabled; otherwise the screen is locked to portrait.
     */
    @Override
    protected int getFragmentOrientation() {
        if (CurrentEventConfigurationProvider.isSessionsTimetableScreenEnabled())
            return ActivityInfo.SCREEN_ORIENTATION_USER;
        else
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.attendees_tab_list_view_fragment);
        // This sync ignores the 60-second throttle in fetchSectionsFromServer and does not update
        // its timestamp.
        AttendeesSyncManager.getInstance(getActivity()).sync();
        //set last tab to All.
        SharedPreferences preferences = EventsManager.getEventSharedPreferences(getActivity());
        preferences.edit().putString("selectedAttendeeTab", LocalizationManager.getString("all")).apply();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        preferences = ApplicationManager.getAppSharedPreferences(getActivity());
        View fragmentView = getView();
        // initViews must run before setViewPagerAdaptor, which does nothing while the pager field
        // is still null.
        initViews(fragmentView);

        // The order matters: index 0 becomes the leads list and index 1 the QR code page, and
        // onPageSelected and setViewPagerAdaptor both refer to pages by these positions.
        ArrayList<String> tags = new ArrayList<>(Arrays.asList("my_leads", "contact_share"));
        setViewPagerAdaptor(tags);
        fetchSectionsFromServer();
        // Sets the banner once from the current state; later changes arrive through
        // handleNetworkStateChange.
        handleViewLayout(NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Online);
    }

    private void initViews(View fragmentView) {
        // With no view, every view field stays null and setViewPagerAdaptor then returns at once.
        if(fragmentView == null) return;
        attendeesListViewPager = (DeactivateViewPager) fragmentView.findViewById(R.id.attendeesListContainerPager);
        // With only two pages, a limit of 1 keeps both page fragments alive whichever one is
        // shown.
        attendeesListViewPager.setOffscreenPageLimit(1);

        attendeesListViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // Every page switch goes through the throttled sync, so swiping back and forth
                // within 60 seconds syncs at most once.
                fetchSectionsFromServer();
                // Only the leads page refreshes shared-contact favorites, and only while attached
                // and with a current event.
                if (position == 0 && getContext() != null) {
                    Event event = EventsManager.getInstance().getCurrentEvent();
                    if (event != null) {
                        FavoritesManager.getInstance(getContext()).fetchAllSharedContactFavorites(getContext(), event.getUuid());
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        slidingTabLayout = (SlidingTabLayout) fragmentView.findViewById(R.id.attendees_sliding_tabs);

        layoutNotConnected = (ViewGroup)fragmentView.findViewById(R.id.layout_not_connected);
        TextView txtNotConnected = (TextView) fragmentView.findViewById(R.id.txt_not_connected);
        if (txtNotConnected != null){
            txtNotConnected.setText(LocalizationManager.getString("no_internet_connection"));
        }
    }

    public void setTitle() {
        // The title is set only once; any non-empty title, even a different one, is left
        // unchanged.
        if (TextUtils.isEmpty(title)) {
            this.title = LocalizationManager.getString("my_leads");
            if (getActivity() != null) {
                getActivity().setTitle(this.title);
            }
        }
    }

    @Override
    public String getTitle() {
        return LocalizationManager.getString("my_leads");
    }

    /**
     * The match on "my_leads" ignores case; every other category, including an unknown one,
     * produces the QR code page.
     */
    private BaseFragment getListFragment(String category, String title) {
        if("my_leads".equalsIgnoreCase(category)) {
            return MyLeadsListFragment.newInstance(null);
        } else {
            return new ShareContactQRCode();
        }
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        // Delegates to whatever child is in sessionsContainer; if there is none, no menu items are
        // added.
        BaseFragment listFrag = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.sessionsContainer);
        if (listFrag != null) {
            listFrag.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Base handling is used only when there is no child; otherwise the child's result is
        // returned, even when it is false.
        BaseFragment listFrag = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.sessionsContainer);
        if (listFrag != null) {
            return listFrag.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    private void setViewPagerAdaptor(ArrayList<String> categories) {
        if (attendeesListViewPager == null) {
            return;
        }
        // Each call replaces any earlier adapter with a new one.
        attendeeListPagerAdapter = new AttendeesListPagerAdapter(getChildFragmentManager(), categories);
        attendeesListViewPager.setAdapter(attendeeListPagerAdapter);
        slidingTabLayout.setTabMinimumWidth(110);
        slidingTabLayout.setDistributeEvenly(true);
        for (int i = 0; i < categories.size(); i++) {
            slidingTabLayout.setCustomTitle(i,LocalizationManager.getString(categories.get(i)));
        }
        slidingTabLayout.setViewPager(attendeesListViewPager);
        slidingTabLayout.setSelectedIndicatorColors(CurrentEventConfigurationProvider.getEventPrimaryColor());
        // With no shared contacts, the pager opens on page 1, the QR code page; otherwise it stays
        // on page 0.
        if (!hasSharedContacts()){
            attendeesListViewPager.setCurrentItem(1);
        }
    }

    /**
     * Builds each page from its category string through getListFragment.
     */
    private class AttendeesListPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<String> categories;
        AttendeesListPagerAdapter(FragmentManager fragmentManager, ArrayList<String> cat) {
            super(fragmentManager);
            categories = cat;
        }

        @Override
        public Fragment getItem(int position) {
            return getListFragment(categories.get(position), "");
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return LocalizationManager.getString(categories.get(position));
        }

        public ArrayList<String> getTags() {
            return categories;
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged call, such as the one for
         * BROADCAST_CHECKED_IN_FILTER_CHANGED, throw away both page fragments and rebuild them.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregisterBroadcastReceivers in onPause, so broadcasts are handled only
        // while the fragment is resumed.
        registerBroadcastReceivers();
        fetchTagsFromServer();
        setTitle();
    }

    @Override
    public void onPause() {
        unregisterBroadcastReceivers();
        super.onPause();
    }

    private void fetchTagsFromServer(){
        new FetchTagsFromServerTask(getActivity()).execute();
    }
    
    private void fetchSectionsFromServer(){
        SharedPreferences sp = ApplicationManager.getAppSharedPreferences(getContext());
        long lastTime = sp.getLong("SHARED_PREFERENCE_LAST_ATTENDEE_FETCH_TIME", 0);
        // Syncs only when more than 60 seconds have passed. With a stored time of 1,000,000 ms, a
        // call at 1,060,000 is skipped and a call at 1,060,001 syncs. The default of 0 makes the
        // very first call sync.
        if (lastTime + TimeUnit.SECONDS.toMillis(60) < System.currentTimeMillis()) {
            AttendeesSyncManager.getInstance(getContext()).sync();
            // The timestamp marks when the sync was started, whatever its outcome, and opens the
            // next 60-second window.
            sp.edit().putLong("SHARED_PREFERENCE_LAST_ATTENDEE_FETCH_TIME", System.currentTimeMillis()).apply();
        }
    }

    private void registerBroadcastReceivers() {
        // The same receiver instance is registered once for each action; onReceive tells the
        // actions apart by the intent's action.
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_TAGS_FETCHED_FROM_SERVER"));
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_CHECKED_IN_NUMBER_UPDATED"));
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_CHECKED_IN_FILTER_CHANGED"));
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_LOGGED_ATTENDEE_DETAILS_FETCHED_FROM_SERVER"));
    }
    
    private void unregisterBroadcastReceivers(){
        // One unregisterReceiver call removes all four filters. If the receiver is not
        // registered, the exception is logged and swallowed.
        try {
            if (broadcastReceiver != null) {
                getActivity().unregisterReceiver(broadcastReceiver);
            }
        } catch(Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only two of the four registered actions are acted on; the tags-fetched and
            // checked-in-number broadcasts match neither branch.
            if (intent.getAction().equals("BROADCAST_CHECKED_IN_FILTER_CHANGED")) {
                attendeeListPagerAdapter.notifyDataSetChanged();
            } else if (intent.getAction().equals("BROADCAST_LOGGED_ATTENDEE_DETAILS_FETCHED_FROM_SERVER")){
                fetchSectionsFromServer();
            }
        }
    };
    
    @Override
    protected void handleNetworkStateChange(boolean previousOfflineState, boolean isOnline) {
        super.handleNetworkStateChange(previousOfflineState, isOnline);
        // Syncs only when previousOfflineState is false and isOnline is true; the banner is
        // updated on every call.
        if (previousOfflineState == false && isOnline == true) {
            fetchSectionsFromServer();
        }
        handleViewLayout(isOnline);
    }

    private void handleViewLayout(boolean isOnline) {
        layoutNotConnected.setVisibility(isOnline ? View.GONE : View.VISIBLE);
    }

    private boolean hasSharedContacts(){
        // Decides the starting page: a null or empty "sharedcontacts" map counts as no shared
        // contacts.
        HashMap<String, FavoriteEntity> listFavourties = FavoritesManager.getInstance(getContext()).getFavoriteForCategory("sharedcontacts");
        return (listFavourties != null && listFavourties.size() > 0);
    }
}
