/*
 * Shows meeting lists from two cursor loaders, one for past meetings and one for future meetings,
 * merged into one list with future meetings first. Both loaders get the same status set and
 * priority filter, which are restored from the fragment arguments when the system re-creates the
 * fragment. When the view is created, the loaders start, a server request for all meetings goes
 * out, and the placeholder is updated. Each finished load replaces that loader's cursor and
 * rebuilds the merged cursor in the adapter. The placeholder and the list then switch visibility
 * according to whether the adapter holds rows.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.widget.PlaceholderScreen;

import java.util.ArrayList;

import org.json.JSONArray;

public class MeetingsListFragment extends NetworkingBaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener{
    /**
     * This id has no case in onCreateLoader, so it would get a FutureMeetingLoader.
     */
    private static final int MEETINGS_LIST_LOADER_ID = 1337;
    private static final int PAST_MEETINGS_LIST_LOADER_ID = 133;
    private static final int FUTURE_MEETINGS_LIST_LOADER_ID = 134;

    /**
     * Holds the UUIDs read by the most recent onLoadFinished, in that cursor's row order.
     */
    private ArrayList<String> meetingsUUIDs;

    private MeetingsAdapter meetingsAdapter;

    private ListView lstVwMeetings;
    private PlaceholderScreen placeHolder;

    /**
     * The latest cursor from each loader, kept so a load from one loader can be merged with the
     * other loader's last result.
     */
    private Cursor futureCursor;
    private Cursor pastCursor;

    private String[] meetingStatuses;
    private String priorityFilter;

    private String title;

    public MeetingsListFragment() {
    }

    /**
     * Statuses and priority are handed unchanged to both loaders in onCreateLoader. They are kept
     * in the arguments, so a list that the system re-creates filters as before.
     */
    public static MeetingsListFragment newInstance(String[] meetingStatuses, String priorityFilter){
        MeetingsListFragment fragment = new MeetingsListFragment();
        fragment.meetingStatuses = meetingStatuses;
        fragment.priorityFilter = priorityFilter;
        Bundle arguments = new Bundle();
        arguments.putStringArray("meetingStatuses", meetingStatuses);
        arguments.putString("priorityFilter", priorityFilter);
        fragment.setArguments(arguments);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A system re-creation goes through the empty constructor and leaves both fields null.
        // They are then read back from the arguments that newInstance stored.
        if (meetingStatuses == null && getArguments() != null) {
            meetingStatuses = getArguments().getStringArray("meetingStatuses");
            priorityFilter = getArguments().getString("priorityFilter");
        }

        // The adapter starts with no cursor and stays empty until the first load swaps one in.
        meetingsAdapter = new MeetingsAdapter(getActivity().getApplicationContext(), null);
        meetingsAdapter.setImageLoader(getVolley().getImageLoader());
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_meetings, container, false);
        placeHolder = new PlaceholderScreen(rootView);
        placeHolder.hideImage();
        // The placeholder shows until a load puts rows in the adapter.
        placeHolder.showPlaceholder();

        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        lstVwMeetings = (ListView) view.findViewById(R.id.listViewMeetings);
        lstVwMeetings.setAdapter(meetingsAdapter);
        lstVwMeetings.setOnItemClickListener(this);
        lstVwMeetings.setOnScrollListener(this);

        placeHolder.getPlaceholderText().setText(LocalizationManager.getString("no_meetings"));
        placeHolder.getPlaceholderButton().setText(LocalizationManager.getString("open_match_finder"));
        placeHolder.getPlaceholderButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentUtils.openProfileMatchingScreen(getActivity());
            }
        });

        // initLoader reuses a loader that already exists for the id and delivers its last cursor
        // again. It only creates a new loader through onCreateLoader if none exists.
        getLoaderManager().initLoader(FUTURE_MEETINGS_LIST_LOADER_ID, null, this);
        getLoaderManager().initLoader(PAST_MEETINGS_LIST_LOADER_ID, null, this);
        sendMeetingsRequest();
        // This usually runs before any load has finished, so the empty adapter keeps the
        // placeholder visible.
        handlePlaceholder();
    }


    @Override
    protected void handleNetworkStateChange(boolean oldState, boolean newState) {
        super.handleNetworkStateChange(oldState, newState);
        // Refetches only on a change to connected. Losing the connection does nothing here.
        if (newState) {
            sendMeetingsRequest();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (EventsManager.getInstance().isHomeButtonVisibleInApp()) {
            addHomeMenuItem(menu);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is the merged cursor, already moved to the tapped row. For example, with 3
        // future rows and 2 past rows, position 3 reads the first past meeting.
        Cursor c = (Cursor) parent.getItemAtPosition(position);
        String uuid = c.getString(c.getColumnIndex("UUID"));
        FragmentUtils.openMeetingDetailViewScreen(getActivity(), uuid);
    }


    @Override
    public void onErrorResponse(Request request, VolleyError error) {
        super.onErrorResponse(request, error);


        // The request can fail after the fragment is detached. Then getActivity() is null and no
        // toast is shown.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), LocalizationManager.getString("error_meeting_request_failed"), Toast.LENGTH_SHORT).show();
        }
    }


    private void sendMeetingsRequest() {
        getVolley().sendJSONRequest(
                GetAllMeetingRequest.createRequest(getActivity(), null, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(Request<JSONArray> request, JSONArray response, Response<JSONArray> rawResponse) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(Request request, VolleyError error) {

                    }
                })
        );
    }


    private int getMeetingPosition(String meetingUUID) {
        // Returns 0 when there is no list or no match, the same value as a match on the first
        // entry. The comparison ignores case.
        if (meetingsUUIDs == null) {
            return 0;
        }

        for (int i = 0; i < meetingsUUIDs.size(); i++) {
            String val = meetingsUUIDs.get(i);

            if (meetingUUID.equalsIgnoreCase(val)) {
                return i;
            }
        }

        return 0;
    }

    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }


    @Override
    public Loader<Cursor> onCreateLoader(int identifier, Bundle args) {
        // Every id other than the past id, including the future id, gets a FutureMeetingLoader.
        if (identifier == PAST_MEETINGS_LIST_LOADER_ID) {
            return new PastMeetingLoader(getActivity(), meetingStatuses, priorityFilter);
        }
        else {
            return new FutureMeetingLoader(getActivity(), meetingStatuses, priorityFilter);
        }

    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor oCursor) {
        ArrayList<String> tmpMeetingsUUIDs = new ArrayList<>();

        // A missing or closed cursor leaves the current list untouched; an empty one replaces the
        // loader's earlier cursor, which the loader closes
        if (oCursor != null && !oCursor.isClosed()) {
            // Walks every row to collect this cursor's UUIDs. The list holds only this loader's
            // rows, not the merged order.
            if (oCursor.moveToFirst()) do {
                Meeting meeting = Meeting.fromCursor(oCursor);
                ContentValues cv = new ContentValues();
                tmpMeetingsUUIDs.add(meeting.getUuid());
                DatabaseUtils.copyCursorToContentValues(oCursor, cv);
            } while (oCursor.moveToNext());

            if (loader.getId() == PAST_MEETINGS_LIST_LOADER_ID){
                pastCursor = oCursor;
            }
            else if (loader.getId() == FUTURE_MEETINGS_LIST_LOADER_ID) {
                futureCursor = oCursor;
            }

            MergeCursor mergeCursor = null;

            if(pastCursor != null && futureCursor != null) {
                // Future rows come first. Example: future loads first with 3 rows, so the list
                // shows those 3. Then past arrives with 2 rows, and the merged cursor has 5 rows,
                // future at 0–2 and past at 3–4.
                mergeCursor = new MergeCursor(new Cursor[]{futureCursor, pastCursor});
            } else if (futureCursor != null){
                mergeCursor = new MergeCursor(new Cursor[]{futureCursor});
            } else if(pastCursor != null) {
                mergeCursor = new MergeCursor(new Cursor[]{pastCursor});
            }

            if(mergeCursor != null) {
                // Only a cursor from one of the two list loaders reaches this point with
                // mergeCursor set. At least one of the stored cursors is then non-null.
                meetingsUUIDs = tmpMeetingsUUIDs;
                // A fresh MergeCursor wraps the stored loader cursors on every load. The loaders,
                // not this fragment, own those underlying cursors.
                meetingsAdapter.swapCursor(mergeCursor);
                meetingsAdapter.notifyDataSetChanged();
            }
        }
        // Runs even when the cursor was null or closed, so the placeholder state matches
        // whatever the adapter currently holds.
        handlePlaceholder();
    }

    private void handlePlaceholder(){
        // The placeHolder check covers calls made before onCreateView has run. When placeHolder is
        // set, lstVwMeetings is expected to be set as well, since both are assigned during view
        // creation.
        if(meetingsAdapter.isEmpty()) {
            if (placeHolder != null) {
                placeHolder.showPlaceholder();
                lstVwMeetings.setVisibility(View.GONE);
            }
        } else {
            if(placeHolder != null) {
                placeHolder.hidePlaceholder();
                lstVwMeetings.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
