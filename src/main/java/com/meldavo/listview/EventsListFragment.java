/*
 * The list is rebuilt as a new EventListItemAdapter on every load: when the fragment starts, on
 * each change of the search text and on each events broadcast received while started. A
 * main-thread Handler drives progressRefresher, which redraws the visible rows every half second
 * while any event is downloading or extracting and stops rescheduling itself once none is. The
 * receiver and the refresher are tied to onStart and onStop, so the list is not updated while the
 * fragment is stopped.
 */
package com.meldavo.listview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.adapters.EventListItemAdapter;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.utils.FragmentUtils;

import java.util.ArrayList;

/**
 * The events list of the launcher: upcoming then past events, searchable by title and location.
 * An event whose content is on the device opens; one without content is downloaded from the
 * content server, its row showing the progress. The list follows the extraction of the bundled
 * events and every event content update.
 */
public class EventsListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Refresh period in milliseconds; at 500 a visible progress row is redrawn about twice a
     * second.
     */
    private static final long PROGRESS_REFRESH_MILLIS = 500;

    private ListView eventsListView;
    private EventListItemAdapter adapter;
    /**
     * Starts empty so the first load lists all events; a null search text is stored as "" as well.
     */
    private String query = "";
    /**
     * Bound to the main looper, so the refresher runs on the UI thread and may touch the row
     * views.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver eventsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the update error gets a toast; every action received, failures included,
            // reloads the list so rows show the new content status.
            if ("BROADCAST_EVENT_UPDATE_ERROR".equals(intent.getAction())) {
                Toast.makeText(context, LocalizationManager.getString("error_updating"), Toast.LENGTH_SHORT).show();
            }
            updateFragment();
        }
    };

    /**
     * Redraws the rows of events being downloaded or extracted until none is.
     */
    private final Runnable progressRefresher = new Runnable() {
        @Override
        public void run() {
            if (adapter == null || eventsListView == null) {
                return;
            }
            // Only the list's child views are visited, that is the rows on screen, so each pass
            // costs as many redraws as there are visible rows, not events.
            for (int i = 0; i < eventsListView.getChildCount(); i++) {
                adapter.updateViewAppearanceAccordingToEventContentStatus(eventsListView.getChildAt(i));
            }
            // The check comes after the redraw, so the last pass shows the finished state before
            // the loop stops.
            if (EventsManager.getInstance().eventContentIsBeingDownloadedOrExtracted()) {
                progressHandler.postDelayed(this, PROGRESS_REFRESH_MILLIS);
            }
        }
    };

    public EventsListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.events_list_fragment, container, false);
        eventsListView = view.findViewById(R.id.events_list);
        eventsListView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FINISHED");
        filter.addAction("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FAILED");
        filter.addAction("BROADCAST_EVENT_UPDATE_FINISHED");
        filter.addAction("BROADCAST_EVENT_UPDATE_ERROR");
        filter.addAction("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; this registration is undone
        // in onStop, and the updateFragment right after loads the list without waiting for a
        // broadcast.
        ContextCompat.registerReceiver(getActivity(), eventsBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        updateFragment();
    }

    @Override
    public void onStop() {
        // Removing the callbacks keeps a pending refresh from redrawing rows after the fragment
        // has stopped.
        getActivity().unregisterReceiver(eventsBroadcastReceiver);
        progressHandler.removeCallbacks(progressRefresher);
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        addSearchView(menu);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        query = newText == null ? "" : newText;
        // Each keystroke reloads the list through EventsManager.filterEvents with the new text.
        loadEvents();
        return true;
    }

    @Override
    public void updateFragment() {
        loadEvents();
    }

    private void loadEvents() {
        if (eventsListView == null || getActivity() == null) {
            return;
        }
        ArrayList<Event> events = new ArrayList<>(EventsManager.getInstance().filterEvents(query));
        // The last argument is true only while a search text is entered.
        adapter = new EventListItemAdapter(getActivity(), R.layout.events_list_item, events, false, !TextUtils.isEmpty(query));
        eventsListView.setAdapter(adapter);
        // Removing before posting keeps one refresh chain queued; each load restarts it at once,
        // and after one pass it ends if nothing is downloading or extracting.
        progressHandler.removeCallbacks(progressRefresher);
        progressHandler.post(progressRefresher);
    }

    /**
     * Opens the event when its content is on the device, else starts its download; an event
     * coming soon, one being downloaded and one the user may not access do neither.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Event event = adapter.getItem(position);
        // Events that are not Accessible are ignored without a message; only the permissions check
        // below tells the user why nothing opens.
        if (event == null || event.getAccessibilityStatus() != Event.EventAccessibilityStatus.Accessible) {
            return;
        }
        if (!PermissionsManager.getInstance(getActivity()).isEventAccessible(event)) {
            Toast.makeText(getActivity(), LocalizationManager.getString("event_not_accessible"), Toast.LENGTH_SHORT).show();
            return;
        }
        switch (event.getContentStatus()) {
            case ContentOnDevice:
                FragmentUtils.launchEvent(event, getActivity(), null);
                break;
            case Downloading:
            case Extracting:
                break;
            // Any status other than on device, downloading or extracting starts a download, and
            // the refresher is scheduled one period later so the tapped row follows its progress.
            default:
                event.checkForAndDownloadUpdates(getActivity(), true, true);
                progressHandler.postDelayed(progressRefresher, PROGRESS_REFRESH_MILLIS);
                break;
        }
    }
}
