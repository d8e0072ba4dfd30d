/*
 * Shows the event's attendees as swipeable tabs, one list per tag, with two fixed leading tabs for
 * all attendees and for recommended attendees. Tabs are first built from tag JSON cached in app
 * preferences, then rebuilt when a tags broadcast brings JSON that differs from the cache, which
 * is then stored. Each tab's page is created lazily by the pager adapter, which turns the tag into
 * a where clause and combines it with the check-in filter held by the activity. Broadcast
 * receivers are registered in onResume and removed in onPause and onDestroyView. An attendee sync
 * plus matching-score fetch is throttled to once a minute through a stored timestamp.
 */
package com.meldavo.nativenetworking.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.MainActivity;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.detail_view.AttendeeDetailViewFragment;
import com.meldavo.nativenetworking.tags.FetchTagsFromServerTask;
import com.meldavo.nativenetworking.tags.Tag;
import com.meldavo.nativenetworking.tags.TagsManager;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Meglink;
import com.meldavo.utils.SlidingTabLayout;
import com.meldavo.utils.Utils;
import com.meldavo.widget.DeactivateViewPager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AttendeesTabFragment extends BaseFragment {

    private ViewGroup recommendationView;
    /**
     * Replaced by a new instance on every setViewPagerAdaptor call; the page listener and the
     * receiver read its tag list by currentPageIndex.
     */
    private AttendeesListPagerAdapter attendeeListPagerAdapter;
    private DeactivateViewPager attendeesListViewPager;
    private SharedPreferences preferences;
    public static final String CACHED_TAGS_KEY = "CACHED_TAGS_KEY";
    /**
     * Set both while scrolling and on selection, and used as the index into the adapter's tags to
     * find the current tab's saved title.
     */
    private int currentPageIndex;

    /**
     * Interpolated into the recommendations tab query, so only rows with MATCHING_SCORE of at
     * least 30 appear there.
     */
    private static final int minimumRecommendationScore = 30;
    /**
     * The banner shows while the completion value is below this, e.g. 80 shows it and 100 hides
     * it.
     */
    private static final double SHOW_RECOMMENDATION_THRESHOLD = 100;
    private SlidingTabLayout slidingTabLayout;
    private ViewGroup layoutNotConnected;

    public AttendeesTabFragment() {
        super();
    }

    public AttendeesTabFragment(String megLink) {
        super();
        setFragmentMegLink(megLink);
    }

    @Override
    protected int getFragmentOrientation() {
        // The result depends only on whether the current event configuration enables the sessions
        // timetable screen.
        if (CurrentEventConfigurationProvider.isSessionsTimetableScreenEnabled()) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.attendees_tab_list_view_fragment);
        // This sync ignores the one-minute throttle in fetchSectionsFromServer and does not write
        // its timestamp, so a throttled fetch can still follow shortly after.
        AttendeesSyncManager.getInstance(getActivity()).sync();
        // select the "all" tab by default
        EventsManager.getEventSharedPreferences(getActivity()).edit().putString("selectedAttendeeTab", LocalizationManager.getString("all")).apply();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept in a field because the tags receiver reads the cached JSON from it and writes new
        // JSON back.
        preferences = ApplicationManager.getAppSharedPreferences(getActivity());
        // Must run before setViewPagerAdaptor and handleViewLayout, which use the views it looks
        // up; with no root view it returns early and the pager is then not built.
        initViews(getView());

        // set view pager with the cached and default tabs, tags list will be updated on resume
        ArrayList<Tag> tags = new ArrayList<>();
        // Holds JSON stored by an earlier tags broadcast; it is null on first run, which leaves
        // only the two fixed tabs.
        String cachedTagsJson = preferences.getString(CACHED_TAGS_KEY, null);
        if (cachedTagsJson != null) {
            tags = TagsManager.retrieveAvailableTagsListFromJsonString(cachedTagsJson);
        }
        // The fixed tabs always take positions 0 and 1, so server tags start at 2; the receiver
        // repeats this insertion so tab indices stay consistent across rebuilds.
        tags.add(0, new Tag(LocalizationManager.getString("all")));
        tags.add(1, new Tag(LocalizationManager.getString("recommendations")));
        setViewPagerAdaptor(tags);
        // Throttled, so this does nothing if the last fetch was under a minute ago.
        fetchSectionsFromServer();
        setRecommendationView();
        // The banner's first state comes from the network state at this moment; later changes
        // arrive through handleNetworkStateChange.
        boolean isOnline = NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Online;
        handleViewLayout(isOnline);
    }

    private void initViews(View rootView) {
        if(rootView == null){
            return;
        }
        attendeesListViewPager = (DeactivateViewPager) rootView.findViewById(R.id.attendeesListContainerPager);
        // Keeps one page on each side of the current page alive, so neighbouring tab lists exist
        // before the user swipes to them.
        attendeesListViewPager.setOffscreenPageLimit(1);
        attendeesListViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i1) {
                // Called on every scroll frame with the left-most visible page, so during a swipe
                // it can differ from the page that ends up selected until onPageSelected runs.
                currentPageIndex = position;
            }

            @Override
            public void onPageSelected(int position) {
                // Every tab change asks for a refresh, but the one-minute throttle usually absorbs
                // it.
                fetchSectionsFromServer();
                currentPageIndex = position;

                // admins get the saved title of the selected tab
                if(NativeNetworkingManager.getInstance(getActivity()).isLoggedAttendeeAdmin()){
                    // The key is "selectedAttendeeTabName" followed by the tab's raw tag title; a
                    // missing or empty entry leaves the current title unchanged.
                    String title = EventsManager.getEventSharedPreferences(getActivity()).getString("selectedAttendeeTabName" + attendeeListPagerAdapter.getTags().get(currentPageIndex).getTitle(), "");
                    if (title != null && title.length()>0) {
                        AttendeesTabFragment.this.title = title;
                        setTitle();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        slidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.attendees_sliding_tabs);
        layoutNotConnected = rootView.findViewById(R.id.layout_not_connected);
        recommendationView = (ViewGroup) rootView.findViewById(R.id.recommendation_layout);

        TextView notConnected = (TextView) rootView.findViewById(R.id.txt_not_connected);
        if(notConnected != null){
            notConnected.setText(LocalizationManager.getString("no_internet_connection"));
        }
    }

    public void setTitle() {
        // With no title, the localized "related_attendees" text is stored and shown as is;
        // otherwise the title is localized and run through getCompleteTitle, so a title of "12/40"
        // is shown with " (12/40)" appended to that text.
        if (TextUtils.isEmpty(title)) {
            this.title = LocalizationManager.getString("related_attendees");
            if (getActivity() != null) {
                getActivity().setTitle(title);
            }
        } else {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).setTitle(getCompleteTitle(LocalizationManager.getString(title)));
            }
        }
    }

    public void setRecommendationView() {
        Attendee loggedInAttendee = EventsManager.getInstance().getLoggedAttendee();

        // The completion value is computed here for the threshold check and again below for the
        // banner text.
        if( Utils.completedAttendeeData(getActivity(), loggedInAttendee) < SHOW_RECOMMENDATION_THRESHOLD)
        {
            if (recommendationView != null) {
                recommendationView.setVisibility(View.VISIBLE);

                final Button button = (Button) recommendationView.findViewById(R.id.recommendation_button);
                TextView text = (TextView) recommendationView.findViewById(R.id.recommendation_text);
                ImageView imageView = (ImageView) recommendationView.findViewById(R.id.recommendation_image);

                // The percentage is truncated to an int before formatting, e.g. 72.9 becomes 72,
                // and a literal "%" is appended after String.format.
                text.setText(String.format(LocalizationManager.getString("complete_your_profile_reminder_android"), (int) Utils.completedAttendeeData(getContext(),loggedInAttendee)) + "%");
                button.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
                imageView.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());

                // An incomplete profile takes priority; once the profile counts as complete but
                // completion is still under 100, the button opens the default survey instead.
                if(!Utils.isProfileCompleted(getActivity(), loggedInAttendee)){
                    button.setText(LocalizationManager.getString("complete_your_profile_button"));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The logged attendee captured when the banner was built supplies the
                            // uuid for the edit screen.
                            FragmentUtils.openEditProfileScreen(getActivity(), false, false, null, loggedInAttendee.getUuid());
                        }
                    });
                }
                else{
                    button.setText(LocalizationManager.getString("complete_your_survey_button"));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FragmentUtils.openSurveyScreen(getActivity(), Utils.getDefaultSurveyUUID(getActivity()), null);
                        }
                    });
                }
            }
        }
        else
        {
            if (recommendationView != null) {
                recommendationView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public String getTitle() {
        // Same formatting as the non-empty branch of setTitle, but without its fallback for an
        // empty title.
        return getCompleteTitle(LocalizationManager.getString(title));
    }

    /**
     * Picks the page for one tab by checking whether the tag title contains the localized "all"
     * text, the localized "recommendations" text or the "me" string resource, in that order; any
     * other tag gets a list matched by tagWhereQuery. Because contains is used, a server tag whose
     * title includes one of these words takes that branch. A non-empty check-in clause is joined
     * with " AND ".
     */
    private BaseFragment getListFragment(String tag, String tagWhereQuery) {
        // Stays ALL when the host is not MainActivity, which gives an empty check-in clause.
        AllAttendeeContentCursorLoader.CheckedInFilter checkedFilter = AllAttendeeContentCursorLoader.CheckedInFilter.ALL;
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            checkedFilter = ((MainActivity) getActivity()).checkedInFilter;
        }

        String dataFilter = getCheckInClause(checkedFilter);
        NetworkingBaseFragment listFragment;

        if (tag.contains(LocalizationManager.getString("all"))) {
            listFragment = AttendeesListFragment.newInstance(dataFilter);
            ((AttendeesListFragment) listFragment).tag = tag;
        } else if (tag.contains(LocalizationManager.getString("recommendations"))) {
            // For example, with a CHECKED_IN filter this becomes "MATCHING_SCORE >= 30 AND
            // ATTENDEE_EVENTS NOT NULL ..." followed by the rest of the check-in clause.
            listFragment = AttendeesListFragment.newInstance(getMinimumRecommendationScoreQuery() + (dataFilter != null && dataFilter.length() > 0 ? " AND " + dataFilter : ""));
            ((AttendeesListFragment) listFragment).tag = tag;
            ((AttendeesListFragment) listFragment).isRecommendationsList = true;
        } else if (tag.contains(getResources().getString(R.string.me))) {
            Attendee loggedAttendee = EventsManager.getInstance().getLoggedAttendee();
            if (loggedAttendee != null) {
                // A known logged attendee gets their own detail view instead of a list, addressed
                // by a meglink built from their uuid; otherwise the branch falls back to the tag
                // query.
                listFragment = AttendeeDetailViewFragment.getInstance("meglink://attendees/" + loggedAttendee.getUuid());
            } else {
                listFragment = AttendeesListFragment.newInstance(tagWhereQuery + (dataFilter != null && dataFilter.length() > 0 ? " AND " + dataFilter : ""));
                ((AttendeesListFragment) listFragment).tag = tag;
            }

        } else {
            listFragment = AttendeesListFragment.newInstance(tagWhereQuery + (dataFilter != null && dataFilter.length() > 0 ? " AND " + dataFilter : ""));
            ((AttendeesListFragment) listFragment).tag = tag;
        }
        return listFragment;
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        // Menu building is delegated to the child fragment in sessionsContainer; with no child,
        // nothing is added.
        BaseFragment childFragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.sessionsContainer);

        if (childFragment != null) {
            childFragment.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BaseFragment childFragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.sessionsContainer);

        if (childFragment != null) {
            // The child's result is returned directly, so the superclass handles the item only
            // when there is no child.
            return childFragment.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    private void setViewPagerAdaptor(ArrayList<Tag> tags) {
        if (attendeesListViewPager == null) {
            return;
        }

        // A fresh adapter on every call makes the pager recreate its pages for the new tag list.
        attendeeListPagerAdapter = new AttendeesListPagerAdapter(getChildFragmentManager(), tags);
        attendeesListViewPager.setAdapter(attendeeListPagerAdapter);

        slidingTabLayout.setTabMinimumWidth(140);
        slidingTabLayout.setDistributeEvenly(true);
        for (int i = 0; i < tags.size(); i++) {
            // Tab labels are the localized forms of the tag titles, while getPageTitle returns the
            // raw titles.
            slidingTabLayout.setCustomTitle(i, LocalizationManager.getString(tags.get(i).getTitle()));
        }
        slidingTabLayout.setViewPager(attendeesListViewPager);
        slidingTabLayout.setSelectedIndicatorColors(CurrentEventConfigurationProvider.getEventPrimaryColor());
    }

    /**
     * Maps each tag position to a list or detail fragment; as a state adapter it can destroy pages
     * that are out of range and keep their saved state.
     */
    private class AttendeesListPagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<Tag> tags;

        AttendeesListPagerAdapter(final FragmentManager fm, ArrayList<Tag> tags) {
            super(fm);
            this.tags = tags;
        }

        @Override
        public Fragment getItem(int position) {
            // quotes in the tag title are escaped for the SQL literal
            String tagWhereQuery = "TAGS like '%" + tags.get(position).getTitle().replace("'", "''") + "%'";
            // The raw title is passed as the tag; getListFragment decides from it whether
            // tagWhereQuery is used at all.
            return getListFragment(tags.get(position).getTitle(), tagWhereQuery);
        }

        @Override
        public int getCount() {
            return tags.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tags.get(position).getTitle();
        }

        public ArrayList<Tag> getTags() {
            return tags;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting POSITION_NONE for every page makes notifyDataSetChanged discard and
            // recreate all pages, which the check-in filter broadcast relies on to rebuild lists
            // with the new clause.
            return POSITION_NONE;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the receiver is registered only while the
        // fragment is resumed.
        registerBroadcastReceivers();
        // The result arrives later through the tags broadcast handled by broadcastReceiver, not as
        // a return value.
        fetchTagsFromServer();
        setTitle();
    }

    @Override
    public void onPause() {
        // onDestroyView unregisters again; the exception from unregistering a receiver that is no
        // longer registered is caught and logged in unregisterBroadcastReceivers.
        unregisterBroadcastReceivers();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        unregisterBroadcastReceivers();
        super.onDestroyView();
    }

    private void fetchTagsFromServer() {
        FetchTagsFromServerTask fetchTagsFromServerTask = new FetchTagsFromServerTask(getActivity());
        fetchTagsFromServerTask.execute();
    }

    private void fetchSectionsFromServer() {
        SharedPreferences preferences = ApplicationManager.getAppSharedPreferences(getContext());
        long currentTime = System.currentTimeMillis();
        // Stored in app preferences, so the throttle is shared by all instances; it reads 0 when
        // never set, so the first call always fetches.
        long lastTimeForFetch = preferences.getLong("SHARED_PREFERENCE_LAST_ATTENDEE_FETCH_TIME", 0);
        // fetch at most once per minute
        long wait = TimeUnit.SECONDS.toMillis(60L);
        // Holds the earliest time the next fetch is allowed: a last fetch at 1,000,000 ms gives
        // 1,060,000, so a call at 1,059,999 is skipped and one at 1,060,001 fetches.
        long sinceLastFetch = lastTimeForFetch + wait;
        if (sinceLastFetch < currentTime) {
            AttendeesSyncManager.getInstance(getContext()).sync();
            NativeNetworkingManager.getInstance(getContext()).fetchLoggedAttendeeMatchingScore();
            // The timestamp is written as soon as the requests are started, whatever their
            // outcome, so the next minute is throttled either way.
            preferences.edit().putLong("SHARED_PREFERENCE_LAST_ATTENDEE_FETCH_TIME", System.currentTimeMillis()).apply();
        }
    }

    private void registerBroadcastReceivers() {
        // One receiver serves all four actions, and onReceive tells them apart by action.
        ContextCompat.registerReceiver(getActivity(), broadcastReceiver, new IntentFilter("BROADCAST_TAGS_FETCHED_FROM_SERVER"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within the app.
        ContextCompat.registerReceiver(getActivity(), broadcastReceiver, new IntentFilter("BROADCAST_CHECKED_IN_NUMBER_UPDATED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), broadcastReceiver, new IntentFilter("BROADCAST_CHECKED_IN_FILTER_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), broadcastReceiver, new IntentFilter("BROADCAST_LOGGED_ATTENDEE_DETAILS_FETCHED_FROM_SERVER"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterBroadcastReceivers() {
        // One unregisterReceiver call removes the receiver for all four filters it was registered
        // with.
        try {
            if (broadcastReceiver != null) {
                getActivity().unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are compared with equals in turn; an action matching none of the four
            // branches is ignored.
            if (intent.getAction().equals("BROADCAST_TAGS_FETCHED_FROM_SERVER")) {
                String jsonTags = intent.getStringExtra("BROADCAST_PARAM_RESULT");
                String cachedJsonString = null;
                if (preferences != null) {
                    // Stays null if the broadcast arrives before onActivityCreated has assigned
                    // the preferences.
                    cachedJsonString = preferences.getString(CACHED_TAGS_KEY, null);
                }

                // The pager is rebuilt only when the new JSON differs from the cache. The cache
                // is updated afterwards, so an identical later response is a
                // no-op.
                if (jsonTags != null && !jsonTags.equals(cachedJsonString)) {
                    ArrayList<Tag> tags = TagsManager.retrieveAvailableTagsListFromJsonString(jsonTags);
                    tags.add(0, new Tag(LocalizationManager.getString("all")));
                    tags.add(1, new Tag(LocalizationManager.getString("recommendations")));
                    setViewPagerAdaptor(tags);
                    preferences.edit().putString(CACHED_TAGS_KEY,jsonTags).apply();
                }

            }
            else if (intent.getAction().equals("BROADCAST_CHECKED_IN_NUMBER_UPDATED")) {
                // refresh the title with the saved title of the current tab
                String savedTitle = EventsManager.getEventSharedPreferences(getActivity()).getString("selectedAttendeeTabName" + attendeeListPagerAdapter.getTags().get(currentPageIndex).getTitle(), "");
                // The title is replaced only for admins, only with a non-empty saved title, and
                // only when the current title is null or has no "(", so once a title containing a
                // parenthesis is stored, later count updates leave it alone.
                if (savedTitle != null && savedTitle.length() > 0 && (AttendeesTabFragment.this.title == null || !AttendeesTabFragment.this.title.contains("(")) && NativeNetworkingManager.getInstance(getActivity()).isLoggedAttendeeAdmin()) {
                    AttendeesTabFragment.this.title = savedTitle;

                    //update title only if current visible fragment is an attendee fragment
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // Reads the name of the topmost entry on the activity's back stack, at index
                    // count minus one.
                    String tag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                    if (tag != null && tag.contains(Meglink.ATTENDEES_COLLECTION)) {
                        setTitle();
                    }
                }
            }
            else if (intent.getAction().equals("BROADCAST_CHECKED_IN_FILTER_CHANGED"))
            {
                // Because getItemPosition returns POSITION_NONE, every page is rebuilt and
                // getListFragment reads the activity's current checkedInFilter again.
                attendeeListPagerAdapter.notifyDataSetChanged();
            }
            else if (intent.getAction().equals("BROADCAST_LOGGED_ATTENDEE_DETAILS_FETCHED_FROM_SERVER"))
            {
                // New logged-attendee details trigger the same throttled sync and score fetch.
                fetchSectionsFromServer();
            }
        }
    };

    private Response.Listener<JSONObject> jsonObjectVolleyListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(Request<JSONObject> request, JSONObject object, Response<JSONObject> response) {
        }
    };


    @Override
    protected void handleNetworkStateChange(boolean wasOnline, boolean isOnline) {
        super.handleNetworkStateChange(wasOnline, isOnline);
        // connection restored: refresh tags and attendees
        if (!wasOnline && isOnline) {
            fetchTagsFromServer();
            fetchSectionsFromServer();
            // Unlike the fetch inside fetchSectionsFromServer, this score fetch is not throttled,
            // so it can run twice in a row.
            NativeNetworkingManager.getInstance(getContext()).fetchLoggedAttendeeMatchingScore();
        }

        handleViewLayout(isOnline);

    }

    private void handleViewLayout(boolean isOnline) {
        // The not-connected banner is shown exactly when offline.
        layoutNotConnected.setVisibility(isOnline ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns an empty string for ALL; otherwise it builds text matches on the ATTENDEE_EVENTS
     * column. CHECKED_IN and CHECKED_OUT need both the marker and the current event's uuid to
     * appear anywhere in the column, while NOT_CHECKED_IN does not mention the event uuid.
     */
    private String getCheckInClause(AllAttendeeContentCursorLoader.CheckedInFilter checkedInFilter) {
        String checkInWhereClause = "";

        if (checkedInFilter.equals(AllAttendeeContentCursorLoader.CheckedInFilter.ALL)) {
            return "";
        } else {
            String currentEventUuid = EventsManager.getInstance().getCurrentEvent().getUuid();
            switch (checkedInFilter) {
                case CHECKED_IN:
                    checkInWhereClause = "ATTENDEE_EVENTS NOT NULL  AND ATTENDEE_EVENTS LIKE '%checked_in%' AND ATTENDEE_EVENTS LIKE '%" + currentEventUuid + "%'";
                    break;

                case CHECKED_OUT:
                    checkInWhereClause = "ATTENDEE_EVENTS NOT NULL  AND ATTENDEE_EVENTS LIKE '%checked_out%' AND ATTENDEE_EVENTS LIKE '%" + currentEventUuid + "%'";
                    break;

                case NOT_CHECKED_IN:
                    if (NativeNetworkingManager.getInstance(getActivity()).isLoggedAttendeeAdmin()) {
                        // Admins exclude both the checked_in and checked_out markers, while other
                        // users exclude only checked_in, so a row holding only "checked_out" is
                        // listed for non-admins but not for admins.
                        checkInWhereClause = "(ATTENDEE_EVENTS IS NULL  OR (" +"ATTENDEE_EVENTS NOT LIKE '%checked_in%'" + " AND " +"ATTENDEE_EVENTS NOT LIKE '%checked_out%'))";
                    } else {
                        checkInWhereClause = "(ATTENDEE_EVENTS IS NULL  OR (" +"ATTENDEE_EVENTS NOT LIKE '%checked_in%'))";
                    }
                    break;

                // Any other filter value returns the empty string, the same as ALL.
                default:
                    break;
            }

            return checkInWhereClause;
        }
    }

    /**
     * Appends " (first/second)" from the first two slash-separated parts, e.g. "12/40" adds "
     * (12/40)" and "a/b/c" keeps only "a/b". A title with no "/", or a null title, throws inside
     * the try and is swallowed, so only the base text is returned.
     */
    private String getCompleteTitle( String title) {
        String related_attendees = LocalizationManager.getString("related_attendees");
        StringBuilder sb = new StringBuilder(related_attendees);
        try {
            String[] tokensVal = title.split("/");
            String firstToken = tokensVal[0];
            String secondToken = tokensVal[1];

            sb.append(" (");
            sb.append(firstToken);
            sb.append("/");
            sb.append(secondToken);
            sb.append(")");

        } catch (Exception e) {
        }

        return sb.toString();
    }

    /**
     * Produces "MATCHING_SCORE >= 30", which getListFragment prefixes to any check-in clause.
     */
    private String getMinimumRecommendationScoreQuery() {
        return "MATCHING_SCORE >= " + minimumRecommendationScore;
    }
}
