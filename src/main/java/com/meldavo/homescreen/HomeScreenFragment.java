/*
 * Builds the home screen: a RecyclerView of cards chosen by getCardList, under a header with the
 * logged-in attendee's name and image. configureViews destroys the card loaders first and then
 * installs a fresh HomeScreenAdaptor. It runs when the view is created and again from
 * updateFragment. The broadcast receiver is registered in onResume and unregistered in onPause; it
 * calls updateFragment when an update arrives for one of three named packages. onDestroyView
 * repeats the loader cleanup.
 */
package com.meldavo.homescreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class HomeScreenFragment extends BaseFragment {

    private RecyclerView mRecyclerView;
    private NetworkImageView myProfileImage;
    private TextView welcomeText;
    private TextView myFullNameText;
    private ViewGroup myProfileViewParent;
    private ViewGroup parentView;
    /**
     * Looked up again on every configureViews call, so a rebuild picks up changes to the attendee
     * record.
     */
    private Attendee loggedInAttendee;

    /**
     * Ignores every other action and every other package name, and any intent without a package
     * name.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equals("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED")) {
                String packageName = intent.getStringExtra("BROADCAST_PARAM_PACKAGE_NAME");
                if (packageName != null && (packageName.equals("android_i18n") ||
                        packageName.equals("android_home_screen") ||
                        packageName.equals("android_data"))) {
                    updateFragment();
                }
            }
        }
    };

    public HomeScreenFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initReferences must run before configureViews, which dereferences the list, text and
        // profile views found there.
        parentView = (ViewGroup) inflater.inflate(R.layout.home_screen_fragment, container, false);
        initReferences();
        configureViews();
        Utils.setEventBlurredBackgroundImageToView(parentView);
        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregistration in onPause, so package updates rebuild the screen only
        // while the fragment is resumed.
        registerBroadcastReceivers();
        setTitle();
    }

    @Override
    public void onPause() {
        unregisterBroadcastReceivers();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after the view is torn down; the card loaders are destroyed so they stop delivering
        // to this view's holders.
        cleanRecyclerView();
    }

    public void setTitle() {
        // Stored in the inherited title field and applied to the activity only when one is
        // attached.
        title = LocalizationManager.getString("home");
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    private void initReferences() {
        mRecyclerView = parentView.findViewById(R.id.home_screen_recycler_view);
        myProfileImage = parentView.findViewById(R.id.image);
        welcomeText =  parentView.findViewById(R.id.home_screen_welcome_text);
        myFullNameText =  parentView.findViewById(R.id.home_screen_my_full_name_text);
        myProfileViewParent = parentView.findViewById(R.id.home_screen_my_profile_parent);
    }

    /**
     * Runs on view teardown and before every rebuild, so each rebuild starts without the cards'
     * loaders 10001–10005 (on the support LoaderManager the holders start them on). Each destroy
     * is skipped when no activity is attached.
     */
    private void cleanRecyclerView() {
        if(getActivity() != null && getActivity().getSupportLoaderManager() != null){
            getActivity().getSupportLoaderManager().destroyLoader(HomeScreenViewHolder.MESSAGES_LOADER_ID);
        }
        if(getActivity() != null && getActivity().getSupportLoaderManager() != null){
            getActivity().getSupportLoaderManager().destroyLoader(HomeScreenViewHolder.AGENDA_LOADER_ID);
        }
        if(getActivity() != null && getActivity().getSupportLoaderManager() != null) {
            getActivity().getSupportLoaderManager().destroyLoader(HomeScreenViewHolder.MEETINGS_LOADER_ID);
            getActivity().getSupportLoaderManager().destroyLoader(HomeScreenViewHolder.RATE_LOADER_ID);
            getActivity().getSupportLoaderManager().destroyLoader(HomeScreenViewHolder.WALL_LOADER_ID);
        }
        if(mRecyclerView != null){
            mRecyclerView.removeAllViews();
        }
    }

    private void configureViews() {
        mRecyclerView.removeAllViews();
        cleanRecyclerView();
        // A new layout manager and adapter are built on every call, so the card set reflects
        // getCardList's checks at that moment.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        HomeScreenAdaptor screenAdaptor =
                new HomeScreenAdaptor(getActivity(), getFragmentManager(), getVolley(), getCardList());
        mRecyclerView.setAdapter(screenAdaptor);

        welcomeText.setText(LocalizationManager.getString("welcome_back"));
        welcomeText.setTextColor(CurrentEventConfigurationProvider.getEventFontColor());
        myFullNameText.setTextColor(CurrentEventConfigurationProvider.getEventFontColor());
        // The database record for the logged attendee's uuid is preferred, with EventsManager's
        // attendee as the fallback. If both are null, the name text is left as it was and no image
        // path is used.
        loggedInAttendee = AttendeeQueries.getInstance(getContext()).getAttendee(EventsManager.getInstance().getLoggedAttendeeUuid());
        if (loggedInAttendee == null){
            loggedInAttendee = EventsManager.getInstance().getLoggedAttendee();
        }
        Attendee attendee = loggedInAttendee;
        String profileImagePath = null;
        if (attendee != null) {
            profileImagePath = attendee.getBestQualityImagePath();
            myFullNameText.setText(attendee.getFullName());
        }
        // The image is set up only when EventsManager has a logged attendee, because its initials
        // feed the placeholder. It uses the path found above, which may be null.
        if (EventsManager.getInstance().getLoggedAttendee() != null) {
            Utils.setupItemImageUrlWithPlaceHolder(getVolley().getImageLoader(), myProfileImage,
                    EventsManager.getInstance().getLoggedAttendee().getInitials(), profileImagePath, 18);
        }

        myProfileViewParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.openMyProfileScreen(getActivity(), null);
            }
        });
    }

    /**
     * List order is display order. The live card appears only while the event runs, the rate card
     * only when something is ratable and the sponsors card only with title-bar ads; the other four
     * are always present.
     */
    private List<CardDataModel> getCardList() {
        List<CardDataModel> cardList = new ArrayList<>();

        if (isEventRunning()) {
            cardList.add(new CardDataModel(LocalizationManager.getString("broadcast_header"), CardType.LIVE_AGENDA));
        }
        cardList.add(new CardDataModel(LocalizationManager.getString("event_wall_full"), CardType.WALL));
        cardList.add(new CardDataModel(LocalizationManager.getString("home_screen_upcoming_meetings_header"), CardType.MEETINGS));
        if(hasSomethingToRate()){
            cardList.add(new CardDataModel(LocalizationManager.getString("not_rated_items"), CardType.RATE));
        }
        cardList.add(new CardDataModel(LocalizationManager.getString("home_screen_your_agenda_header"), CardType.AGENDA));
        cardList.add(new CardDataModel(LocalizationManager.getString("home_screen_latest_messages_header"), CardType.MESSAGE));
        if (CurrentEventConfigurationProvider.isTitleBarAdsEnabled()) {
            cardList.add(new CardDataModel(LocalizationManager.getString("sponsors"), CardType.SPONSOR));
        }
        return cardList;
    }

    /**
     * The expired-meetings cursor is counted and closed first. Past sessions are queried only when
     * there are no expired meetings. One projected column is enough there, since only the row
     * count matters, and that cursor is closed too.
     */
    private boolean hasSomethingToRate(){
        Cursor cursor = MeetingQueries.getInstance(getActivity()).getAllExpiredMeetingsCursor();
        boolean hasExpiredMeetings = cursor != null && !cursor.isClosed() && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        if(hasExpiredMeetings){
            return true;
        } else {
            String[] projections = new String[]{EntityColumns.SESSION.END_TIME_EPOCH};
            cursor = DBQueriesProvider.getPastSessionQuery(
                    getActivity(),
                    projections,
                    String.valueOf(System.currentTimeMillis())).toCursor(getActivity());
            boolean hasPastSessions = cursor != null && !cursor.isClosed() && cursor.getCount() > 0;
            if (cursor != null) {
                cursor.close();
            }
            return hasPastSessions;
        }
    }

    private boolean isEventRunning() {
        Event event = EventsManager.getInstance().getCurrentEvent();
        long startDate = event.getStartDateMillis();
        long endDate = event.getEndDateMillis();
        long nowDate = System.currentTimeMillis();
        // Both bounds are strict: with start 1000, end 2000 and now exactly 1000 or 2000, the
        // event counts as not running.
        return startDate < nowDate && nowDate < endDate;
    }

    @Override
    public void updateFragment() {
        // isShown also needs the list and its ancestors to be visible and attached to a window;
        // otherwise a package update is ignored.
        if (mRecyclerView != null && mRecyclerView.isShown() && EventsManager.getInstance().getCurrentEvent() != null && getContext() != null) {
            configureViews();
        }
    }

    private void registerBroadcastReceivers() {
        if (getActivity() != null){
            getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED"));
        }
    }

    private void unregisterBroadcastReceivers() {
        // unregisterReceiver throws when the receiver is not registered; that failure is logged,
        // not rethrown.
        try {
            if (broadcastReceiver != null && getActivity() != null) {
                getActivity().unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

}
