/*
 * Shows one time-ordered list that merges meeting rows read through a cursor loader with the
 * user's favorite sessions, grouped under day headers. onViewCreated sets up the list and
 * placeholder, starts the loader and sends a meetings request. Each onLoadFinished rebuilds the
 * list, adapter and section decoration, then scrolls to the first item in progress. The meeting
 * status filter travels in the arguments bundle so it survives recreation. While the fragment is
 * started, a broadcast receiver listens for favorite and rating changes and calls initLoader
 * again; a regained connection resends the meetings request.
 */
package com.meldavo.favorites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.database.Session;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.nativenetworking.database.SessionQueries;
import com.meldavo.nativenetworking.meeting.GetAllMeetingRequest;
import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.nativenetworking.meeting.MeetingLoader;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.widget.PlaceholderScreen;
import com.meldavo.widget.RecyclerSectionItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

public class MyDayListFragment extends NetworkingBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Both onViewCreated and refreshFavoritesView pass this id to initLoader, so they address one
     * loader.
     */
    private static final int MEETINGS_LIST_LOADER_ID = 1338;
    private static final String ARG_MEETING_STATUSES = "meetingStatuses";
    private RecyclerView mRecyclerView;
    /**
     * used to store the meeting statuses filter object.
     */
    private String[] meetingStatuses;

    private MyDayAdapter myDayAdapter;
    private PlaceholderScreen placeHolder;
    private RecyclerSectionItemDecoration sectionItemDecoration;

    /**
     * The filter goes both into the field, for immediate use, and into the arguments bundle, which
     * Android restores when it recreates the fragment and the field is lost. A null array is
     * stored as is and reaches the loader unchanged.
     */
    public static MyDayListFragment newInstance(String[] meetingStatuses) {

        MyDayListFragment fragment = new MyDayListFragment();
        fragment.meetingStatuses = meetingStatuses;
        Bundle args = new Bundle();
        args.putStringArray(ARG_MEETING_STATUSES, meetingStatuses);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_day, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.my_day_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The placeholder is visible from here, and after any load that returns no items; the loader
        // below fills the list from local data.
        mRecyclerView.addOnItemTouchListener(myDayRecyclerViewTouchListener);
        placeHolder = new PlaceholderScreen(view);
        placeHolder.getPlaceholderText().setText(LocalizationManager.getString("empty_myPlan_text"));
        placeHolder.getPlaceholderButton().setText(LocalizationManager.getString("open_sessions"));
        placeHolder.getPlaceholderButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.openSessionsListView(getActivity());
            }
        });
        placeHolder.showPlaceholder();
        // The loader hands its cursor to onLoadFinished, which hides the placeholder when there
        // are items. The listeners of the request sent next take no action on the list.
        getLoaderManager().initLoader(MEETINGS_LIST_LOADER_ID, null, this);
        sendMeetingsRequest();
    }

    @Override
    protected void handleNetworkStateChange(boolean wasConnected, boolean isConnected) {
        super.handleNetworkStateChange(wasConnected, isConnected);
        // Only a change into the connected state resends the request; losing the connection does
        // nothing here.
        if (isConnected)
            sendMeetingsRequest();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Receivers are active only between onStart and onStop, so a stopped fragment does not
        // react to broadcasts.
        registerBroadcastReceivers();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBroadcastReceivers();
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (EventsManager.getInstance().isHomeButtonVisibleInApp())
            addHomeMenuItem(menu);
    }

    @Override
    public void onErrorResponse(Request request, VolleyError error) {
        // Runs the base handling first, then shows a short toast only while the fragment is still
        // attached to an activity.
        super.onErrorResponse(request, error);
        // if something went wrong with the meetings request
        if (getActivity() != null) {
            Toast.makeText(getActivity(), LocalizationManager.getString("error_meeting_request_failed"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests all meetings through Volley with a null second argument and listeners that take no
     * action; the rows on screen come only from the loader's cursor.
     */
    private void sendMeetingsRequest() {
        getVolley().sendJSONRequest(GetAllMeetingRequest.createRequest(getActivity().getApplicationContext(), null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(Request<JSONArray> request, JSONArray response, Response<JSONArray> parsedResponse) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(Request request, VolleyError error) {

            }
        }));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // After the system recreates the fragment only the arguments bundle is restored, so the
        // filter is read back from it here before the loader is built.
        if (meetingStatuses == null && getArguments() != null) {
            meetingStatuses = getArguments().getStringArray(ARG_MEETING_STATUSES);
        }
        return new MeetingLoader(getActivity(), null, meetingStatuses, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        // A fresh list is built on every load, so repeated loads never duplicate rows.
        List<MyDayListItem> myDayListItems = new ArrayList<>();

        // Meetings go in first and sessions after; because the sort below is stable, a meeting and
        // a session with the same start time keep that order.
        addAcceptedMeetings(myDayListItems, cursor);
        addFavoriteSessions(myDayListItems);
        sortAccordingToStartDate(myDayListItems);
        if (myDayListItems.size() > 0) {
            hidePlaceholders();
        } else if (placeHolder != null) {
            placeHolder.showPlaceholder();
        }

        myDayAdapter = new MyDayAdapter(myDayListItems);
        mRecyclerView.setAdapter(myDayAdapter);
        // The previous decoration is removed first; otherwise each load would add another one and
        // headers would be drawn once per load.
        if (sectionItemDecoration != null) {
            mRecyclerView.removeItemDecoration(sectionItemDecoration);
        }
        // The callback captures this load's list, so the headers match the rows the new adapter
        // shows.
        sectionItemDecoration =
                new RecyclerSectionItemDecoration((int) mRecyclerView.getContext().getResources().getDimension(R.dimen.recycler_section_header_height),
                        true,
                        getSectionCallback(myDayListItems));
        mRecyclerView.addItemDecoration(sectionItemDecoration);
        scrollToFirstOngoingEvent(myDayListItems);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    private void addAcceptedMeetings(List<MyDayListItem> myDayListItems, Cursor cursor) {
        // moveToFirst returns false for an empty cursor, so a null or empty cursor adds nothing;
        // otherwise every row becomes one item, filtered only by the statuses given to the loader.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Meeting meeting = Meeting.fromCursor(cursor);
                myDayListItems.add(new MyDayListItem(getContext(), meeting));
            } while (cursor.moveToNext());
        }
    }

    private void addFavoriteSessions(List<MyDayListItem> myDayListItems) {
        // A null result is skipped; an empty list adds nothing.
        List<Session> favoriteSessions = SessionQueries.getInstance(getContext()).getAllFavoriteSessions();
        if (favoriteSessions != null) {
            addAllSession(myDayListItems, favoriteSessions);
        }
    }

    private void sortAccordingToStartDate(List<MyDayListItem> myDayListItems) {
        if (myDayListItems == null || myDayListItems.size() < 1)
            return;
        // Long.compare avoids the overflow that subtracting two millisecond values could cause;
        // Collections.sort is stable, so equal start times keep their insertion order.
        Collections.sort(myDayListItems, new Comparator<MyDayListItem>() {
            @Override
            public int compare(MyDayListItem myDayListItem1, MyDayListItem myDayListItem2) {
                return Long.compare(myDayListItem1.getStartDate(), myDayListItem2.getStartDate());
            }
        });
    }

    private void scrollToFirstOngoingEvent(List<MyDayListItem> myDayListItems) {
        // Counts items up to the first ongoing one: for [passed, passed, ongoing, upcoming] it
        // stops at 2. When no item is ongoing, the counter ends at the list size.
        int ongoingEventPosition = 0;
        for (MyDayListItem currentEvent: myDayListItems) {
            if(!currentEvent.isOngoing()) {
                ongoingEventPosition++;
            } else {
                // exit the loop as soon as the first ongoing event is found.
                break;
            }
        }
        mRecyclerView.scrollToPosition(ongoingEventPosition);
    }

    private void addAllSession(List<MyDayListItem> myDayListItems, List<Session> favoriteSessions) {
        for (Session session : favoriteSessions) {
            myDayListItems.add(new MyDayListItem(getContext(), session));
        }
    }

    private void hidePlaceholders() {
        if (placeHolder != null) {
            placeHolder.hidePlaceholder();
        }
    }

    private RecyclerSectionItemDecoration.SectionCallback getSectionCallback(final List<MyDayListItem> myDayListItems) {
        return new RecyclerSectionItemDecoration.SectionCallback() {
            @Override
            public boolean isSection(int position) {
                // A header starts at position 0 and wherever an item's start-of-day differs from
                // the item before it. The list is sorted by start time, so each day's items are
                // contiguous. Items without a positive start time all have date 0 and share one
                // group.
                return position == 0 || myDayListItems.get(position).getDate() != myDayListItems.get(position - 1).getDate();
            }

            @Override
            public CharSequence getSectionHeader(int position) {
                return myDayListItems.get(position).getDateString();
            }

            @Override
            public int getSectionHeaderLineColor(int position) {
                // The header line takes its colour from the item just above the header: the accept
                // colour if that item is in progress, otherwise the event's primary colour.
                // Position 0 has no item above it and gets 0.
                if (position == 0) {
                    return 0;
                }

                return myDayListItems.get(position - 1).isOngoing() ? ContextCompat.getColor(getContext(), R.color.accept_color) : CurrentEventConfigurationProvider.getEventPrimaryColor();
            }

            @Override
            public float getSectionHeaderLineAlpha(int position) {
                // Full opacity unless the item above has ended; the first header is always dimmed
                // to 0.3.
                if (position == 0) {
                    return 0.3f;
                }
                return myDayListItems.get(position - 1).isPassed() ? 0.3f : 1f;
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter exists only after the first load has finished.
        if (myDayAdapter != null)
            myDayAdapter.onDestroy();
    }

    /**
     * A tap opens the meeting detail screen or the session screen for the item's uuid, chosen by
     * the item's type; long presses are ignored.
     */
    MyDayRecyclerViewTouchListener myDayRecyclerViewTouchListener =
            new MyDayRecyclerViewTouchListener(getContext(), mRecyclerView, new MyDayRecyclerViewTouchListener.ClickListener() {
                @Override
                public void onClick(View view, int position) {
                    // myDayAdapter is replaced on each load, so a tap position is resolved against
                    // the most recent list.
                    MyDayListItem item = myDayAdapter.getItemAtPosition(position);
                    if (item.getType().equals(MyDayListItem.TYPE.MEETING)) {
                        FragmentUtils.openMeetingDetailViewScreen(getActivity(), item.getUuid());
                    } else if(item.getType().equals(MyDayListItem.TYPE.SESSION)) {
                        FragmentUtils.openSessionView(getActivity(), item.getUuid());
                    }
                }

                @Override
                public void onLongClick(View view, int position) {

                }
            });

    /**
     * Receiver to receive broadcasts when an item is favorited or rated.
     */
    private BroadcastReceiver refreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again, so only the two known actions trigger a reload; a null
            // intent or action is ignored.
            if (intent == null || intent.getAction() == null
                    || !(intent.getAction().equals("BROADCAST_ENTITY_ITEM_FAVORITED")
                    || intent.getAction().equals("BROADCAST_ENTITY_ITEM_RATED"))) {
                return;
            }
            refreshFavoritesView();
        }
    };

    /**
     * Register the broadcast receiver to receive broadcasts when an item is favorited or rated.
     */
    private void registerBroadcastReceivers() {
        if (getActivity() != null) {
            // One receiver is registered with two filters; the single unregisterReceiver call in
            // onStop removes both.
            getActivity().registerReceiver(refreshBroadcastReceiver, new IntentFilter("BROADCAST_ENTITY_ITEM_FAVORITED"));
            getActivity().registerReceiver(refreshBroadcastReceiver, new IntentFilter("BROADCAST_ENTITY_ITEM_RATED"));
        }
    }

    /**
     * Unregister the broadcast receiver.
     */
    private void unregisterBroadcastReceivers() {
        // unregisterReceiver throws if the receiver is not registered, for example when
        // getActivity() was null in onStart; here the exception is only logged.
        try {
            if (refreshBroadcastReceiver != null && getActivity() != null) {
                getActivity().unregisterReceiver(refreshBroadcastReceiver);
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    /**
     * Refreshes MyDay fragments content.
     */
    private void refreshFavoritesView() {
        getLoaderManager().initLoader(MEETINGS_LIST_LOADER_ID, null, this);
    }
}
