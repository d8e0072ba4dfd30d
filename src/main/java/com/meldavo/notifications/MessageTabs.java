package com.meldavo.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.message.InboxFragment;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.SlidingTabLayout;
import com.meldavo.widget.DeactivateViewPager;

import java.util.ArrayList;
import java.util.Arrays;

public class MessageTabs extends BaseFragment {

    private ViewGroup layoutNotConnected;

    private DeactivateViewPager messageTabsViewPager;
    private SlidingTabLayout slidingTabLayout;
    private MessageListPagerAdapter messageListTabAdapter;
    private int currentPageIndex;
    private boolean hasUnreadMessages, hasUnreadNotifications;


    public MessageTabs() {
    }

    public MessageTabs(String fragmentMegLink){
        setFragmentMegLink(fragmentMegLink);
    }

    @Override
    protected int getFragmentOrientation() {
        return (CurrentEventConfigurationProvider.isSessionsTimetableScreenEnabled()? 2 : 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.attendees_tab_list_view_fragment);
        int unreadMessagesCount = EventsManager.getInstance().getCurrentEvent()!=null? MessageQueries.getInstance(getContext()).countUnreadMessages(EventsManager.getInstance().getCurrentEvent()) : 0;
        hasUnreadMessages = unreadMessagesCount>0;
        int unreadNotificationCount = EventsManager.getInstance().getCurrentEvent()!=null? MessageQueries.getInstance(getContext()).countUnreadNotifications(EventsManager.getInstance().getCurrentEvent()) : 0;
        hasUnreadNotifications = unreadNotificationCount>0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews(getView());
        setViewPagerAdaptor(new ArrayList<String>(Arrays.asList("inbox","notifications")));
        handleViewLayout(NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Online);
    }

    private void initViews(View rootView) {
        if (rootView == null) {
            return;
        }
        messageTabsViewPager = (DeactivateViewPager) rootView.findViewById(R.id.attendeesListContainerPager);
        messageTabsViewPager.setOffscreenPageLimit(1);
        messageTabsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPageIndex = position;
            }

            @Override
            public void onPageSelected(int position) {
                currentPageIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        slidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.attendees_sliding_tabs);

        layoutNotConnected = (ViewGroup) rootView.findViewById(R.id.layout_not_connected);
        TextView txtNotConnected = (TextView) rootView.findViewById(R.id.txt_not_connected);
        if(txtNotConnected != null)
            txtNotConnected.setText(LocalizationManager.getString("no_internet_connection"));
    }

    public void setTitle() {
        if(TextUtils.isEmpty(title)) {
            title = LocalizationManager.getString("menu_section_general_messages_inbox");
            if (getActivity()!=null) getActivity().setTitle(title);
        }
    }

    @Override
    public String getTitle() {
        return LocalizationManager.getString("menu_section_general_messages_inbox");
    }

    private BaseFragment getListFragment(String listType) {
        if("inbox".equalsIgnoreCase(listType)) {
            return new InboxFragment();
        } else {
            return new NotificationsFragment();
        }
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        final Fragment activeFragment = getChildFragmentManager().findFragmentById(R.id.sessionsContainer);
        if(activeFragment != null)
            ((BaseFragment)activeFragment).onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Fragment activeFragment = getChildFragmentManager().findFragmentById(R.id.sessionsContainer);
        if(activeFragment != null)
            return ((BaseFragment)activeFragment).onOptionsItemSelected(item);

        return super.onOptionsItemSelected(item);
    }

    private void setViewPagerAdaptor(ArrayList<String> tabs){
        if(messageTabsViewPager == null)
            return;

        messageListTabAdapter = new MessageListPagerAdapter(getChildFragmentManager(), tabs);
        messageTabsViewPager.setAdapter(messageListTabAdapter);
        slidingTabLayout.setTabMinimumWidth(150);
        slidingTabLayout.setDistributeEvenly(true);
        for(int i=0; i<tabs.size();i++){
            slidingTabLayout.setCustomTitle(i,LocalizationManager.getString(tabs.get(i)));
        }
        slidingTabLayout.setViewPager(messageTabsViewPager);
        slidingTabLayout.setSelectedIndicatorColors(CurrentEventConfigurationProvider.getEventPrimaryColor());
        messageTabsViewPager.setCurrentItem(0);
    }

    public class MessageListPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<String> tabs;

        MessageListPagerAdapter(FragmentManager fm, ArrayList<String> listTabs) {
            super(fm);
            this.tabs = listTabs;
        }

        @Override
        public Fragment getItem(int position) {
            return getListFragment(tabs.get(position));
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return LocalizationManager.getString(tabs.get(position));
        }

        public boolean isUnread(int i){
            if(tabs.get(i).equalsIgnoreCase("inbox")){
                return hasUnreadMessages;
            }
            else if(tabs.get(i).equalsIgnoreCase("notifications")){
                return hasUnreadNotifications;
            }else return false;
        }

        @Override
        public int getItemPosition(Object object) {
            //don't return POSITION_UNCHANGED here if you want to refresh the views of existing fragments
            return POSITION_NONE;
        }

    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // refresh the unread state when a message, reminder or read event arrives
            if(intent != null) {
                if (intent.getAction().equals("BROADCAST_MESSAGE_RECEIVED") || intent.getAction().equals("BROADCAST_NETWORKING_MEETING_REMINDER_RECEIVED") || intent.getAction().equals("BROADCAST_NETWORKING_SESSION_REMINDER_RECEIVED") || intent.getAction().equals("BROADCAST_NETWORKING_MESSAGE_READ")){
                        adjustUnreadIfNeeded();
                }
            }
        }
    };


    private void adjustUnreadIfNeeded() {
        int unreadMessagesCount = EventsManager.getInstance().getCurrentEvent()!=null? MessageQueries.getInstance(getContext()).countUnreadMessages(EventsManager.getInstance().getCurrentEvent()) : 0;
        hasUnreadMessages = unreadMessagesCount>0;
        int unreadNotificationCount = EventsManager.getInstance().getCurrentEvent()!=null? MessageQueries.getInstance(getContext()).countUnreadNotifications(EventsManager.getInstance().getCurrentEvent()) : 0;
        hasUnreadNotifications = unreadNotificationCount>0;
        slidingTabLayout.setViewPager(messageTabsViewPager);

    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle();
        registerBroadcastReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterBroadcastReceivers();
    }

    private void registerBroadcastReceivers() {
        if(getContext() != null){
            getContext().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_MESSAGE_RECEIVED"));
            getContext().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_NETWORKING_MEETING_REMINDER_RECEIVED"));
            getContext().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_NETWORKING_SESSION_REMINDER_RECEIVED"));
            getContext().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_NETWORKING_MESSAGE_READ"));
        }
    }

    private void unregisterBroadcastReceivers() {
        try {
            if(broadcastReceiver != null){
                if(getActivity() != null)
                    getActivity().unregisterReceiver(broadcastReceiver);
            }

        } catch (Exception ex) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    @Override
    protected void handleNetworkStateChange(boolean oldStateOnline, boolean newStateOnline) {
        super.handleNetworkStateChange(oldStateOnline, newStateOnline);
        handleViewLayout(newStateOnline);
    }

    private void handleViewLayout(boolean isOnline) {
        layoutNotConnected.setVisibility(isOnline ? View.GONE : View.VISIBLE);
    }

    protected void registerObserver(ContentObserver observer){
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver("allConversations", observer);
    }

    protected void unregisterObserver(ContentObserver observer){
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver("allConversations", observer);
    }
}
