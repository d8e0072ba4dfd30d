/*
 * Shows one wall post and its comments in a pull-to-refresh list. Each resume restarts two cursor
 * loaders, one for the post and one for its comments. Each finished load stores its part in
 * fields, and once a post is held the adapter is rebuilt from the post, the comments and the
 * logged-in attendee. Pulling down asks the sync manager to fetch the post again. Broadcasts stop
 * the spinner when that fetch finishes or fails, and swap a newly created comment into the
 * adapter. Receivers are active only between onResume and onPause, and both loaders are destroyed
 * in onDestroy.
 */
package com.meldavo.nativenetworking.wallpost.details;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.wallpost.WallPost;
import com.meldavo.nativenetworking.wallpost.WallPostComment;
import com.meldavo.nativenetworking.wallpost.WallPostCommentQueries;
import com.meldavo.nativenetworking.wallpost.WallPostsSyncManager;

import java.util.List;

public class WallPostDetailsFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The two ids tell the callbacks apart. onCreateLoader builds the post loader only for
     * WALLPOST_LOADER_ID and builds the comments loader for any other id. onLoadFinished checks
     * the id to decide which field to fill.
     */
    public static final int WALLPOST_LOADER_ID = 5555;
    public static final int WALLPOST_COMMENTS_LOADER_ID = 7777;

    private String eventUuid;
    private String wallpostUuid;
    private Attendee loggedInAttendee;

    /**
     * Stays null until the comments loader has delivered a usable cursor. It is set only in
     * onLoadFinished and is handed to each new adapter.
     */
    private List<WallPostComment> comments;
    /**
     * Cleared together with its author when the post cursor comes back empty. The adapter is built
     * only while this is non-null.
     */
    private WallPost wallPost;
    private Attendee wallpostAttendee;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private WallpostDetailsAdapter mAdapter;

    private WallPost[] wallPosts = new WallPost[0];

    /**
     * The fields are set directly so the first creation needs no lookup in the arguments. The
     * attendee has to be Serializable to go into the bundle.
     */
    public static WallPostDetailsFragment newInstance(Attendee loggedInAttendee,
                                                      String eventUuid, String wallpostUuid) {
        // The three values are kept in the arguments too, so a screen that the system re-creates
        // shows the same post.
        Bundle args = new Bundle();

        WallPostDetailsFragment fragment = new WallPostDetailsFragment();
        fragment.eventUuid = eventUuid;
        fragment.loggedInAttendee = loggedInAttendee;
        fragment.wallpostUuid = wallpostUuid;
        args.putString("eventUuid", eventUuid);
        args.putSerializable("loggedInAttendee", loggedInAttendee);
        args.putString("wallpostUuid", wallpostUuid);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null uuid means the fragment was rebuilt without the field setup done in newInstance,
        // so all three values are read back from the arguments. This relies on getArguments()
        // being non-null, which holds when newInstance created the fragment.
        if (wallpostUuid == null) {
            eventUuid = getArguments().getString("eventUuid");
            loggedInAttendee = (Attendee) getArguments().getSerializable("loggedInAttendee");
            wallpostUuid = getArguments().getString("wallpostUuid");
        }
        View view = View.inflate(getActivity(), R.layout.wallpost_details_fragment, null);
        setEventBlurredBackgroundImageToView(view);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.wallpost_details_refresher);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshContent();
                    }
                }
        );

        recyclerView = (RecyclerView) view.findViewById(R.id.wallpost_details_recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        return view;
    }

    @Override
    public void setTitle(String title) {
        // An empty or null title falls back to the "event_wall_full" key. Any other title is
        // itself looked up as a localization key, so callers pass keys rather than display text.
        if (TextUtils.isEmpty(title)) {
            this.title = LocalizationManager.getString("event_wall_full");
        } else {
            this.title = LocalizationManager.getString(title);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        registerBroadcastReceivers();

        setTitle(this.title);

        // restartLoader drops any earlier loader with the same id and builds a new one through
        // onCreateLoader, unlike initLoader. As a result, every resume reloads both the post and
        // its comments.
        LoaderManager.getInstance(this).restartLoader(WALLPOST_LOADER_ID, null, this);
        LoaderManager.getInstance(this).restartLoader(WALLPOST_COMMENTS_LOADER_ID, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with registerBroadcastReceivers in onResume, so spinner and comment updates reach
        // the fragment only while it is resumed.
        unregisterBroadcastReceivers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both ids are destroyed here, and nothing recreates them until a later onResume calls
        // restartLoader.
        LoaderManager.getInstance(this).destroyLoader(WALLPOST_LOADER_ID);
        LoaderManager.getInstance(this).destroyLoader(WALLPOST_COMMENTS_LOADER_ID);
    }

    /**
     * Static and null-safe, so it can be applied to any root view. It sets the current event's
     * loading-screen image as that view's background.
     */
    public static void setEventBlurredBackgroundImageToView(View rootView) {
        if (rootView == null) {
            return;
        }

        // Update the background of the passed in view.
        rootView.setBackground(
                CurrentEventConfigurationProvider.getLoadingScreenImage(
                        rootView.getContext()));
    }

    //////////////////////////////////////////////////////////
    ////////////        CURSOR LOADER METHODS    /////////////
    //////////////////////////////////////////////////////////

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == WALLPOST_LOADER_ID) {
            return new WallPostDetailsLoader(getContext(), eventUuid, wallpostUuid);
        } else {
            return new WallPostCommentsLoader(getContext(), eventUuid, wallpostUuid);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null or closed cursor is ignored for either id, which leaves the values already held
        // unchanged.
        if (loader.getId() == WALLPOST_LOADER_ID && data != null && !data.isClosed()) {
            // Only the first row is read. The post's author is then looked up separately, using
            // the attendee uuid stored on the post.
            if (data.getCount() != 0 && data.moveToFirst()) {
                wallPost = WallPost.wallpostFromCursor(data);
                wallpostAttendee = AttendeeQueries.getInstance(getContext()).getAttendee(wallPost.getAttendeeUuid());
            } else {
                wallPost = null;
                wallpostAttendee = null;
            }

        } else if (loader.getId() == WALLPOST_COMMENTS_LOADER_ID && data != null && !data.isClosed()) {
            comments = WallPostCommentQueries.getInstance(getContext()).getAllWallPostCommentsFromCursor(data);
        }

        // Runs after either loader finishes. Once a post is held, each delivery from either loader
        // builds a fresh adapter from the current post and comments. When the post arrives first,
        // the comments passed in may still be null.
        if (wallPost != null) {
            setUpAdaptor();
        }
    }

    /**
     * Nothing needs releasing here, because the fragment keeps only values read from the cursors
     * and never the cursors themselves.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    //////////////////////////////////////////////////////////
    ///////////    UPDATE CALLBACK EVENTS/RECEIVER    ////////
    //////////////////////////////////////////////////////////

    private BroadcastReceiver wallpostUpdatesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One receiver serves every registered action. A finished details update and a failed
            // update both just stop the refresh spinner.
            if (intent != null && intent.getAction() != null
                    && intent.getAction().equals("BROADCAST_WALLPOST_DETAILS_UPDATE_FINISHED")) {
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            } else if (intent != null && intent.getAction() != null
                    && intent.getAction().equals("BROADCAST_WALLPOST_UPDATE_FAILED")) {
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            } else if (intent != null && intent.getAction() != null
                    && intent.getAction().equals("BROADCAST_WALLPOST_COMMENT_CREATE_FINISHED")) {
                // A comment-create result carries the earlier comment as the second extra and the
                // created one as the third. The adapter swaps the former for the latter. If no
                // adapter exists yet, the broadcast has no effect.
                WallPostComment previousComment = (WallPostComment) intent.getSerializableExtra("BROADCAST_SECOND_PARAM_RESULT");
                WallPostComment comment = (WallPostComment) intent.getSerializableExtra("BROADCAST_THIRD_PARAM_RESULT");

                if (mAdapter != null) {
                    mAdapter.replaceCommentWithComment(previousComment, comment);
                }
            }
        }
    };

    private void registerBroadcastReceivers() {
        // Without an attached activity, no receiver is registered on this resume.
        if (getActivity() == null) {
            return;
        }

        // Each action gets its own registration of the same receiver object. Marking it not
        // exported means other apps cannot send to it.
        ContextCompat.registerReceiver(getActivity(),
                wallpostUpdatesBroadcastReceiver,
                new IntentFilter("BROADCAST_WALLPOST_COMMENT_CREATE_FINISHED"),
                ContextCompat.RECEIVER_NOT_EXPORTED
        );
        ContextCompat.registerReceiver(getActivity(),
                wallpostUpdatesBroadcastReceiver,
                new IntentFilter("BROADCAST_WALLPOST_DETAILS_UPDATE_FINISHED"),
                ContextCompat.RECEIVER_NOT_EXPORTED
        );
        ContextCompat.registerReceiver(getActivity(),
                wallpostUpdatesBroadcastReceiver,
                new IntentFilter("BROADCAST_WALLPOST_LIKED_FINISHED"),
                ContextCompat.RECEIVER_NOT_EXPORTED
        );
        ContextCompat.registerReceiver(getActivity(),
                wallpostUpdatesBroadcastReceiver,
                new IntentFilter("BROADCAST_WALLPOST_UPDATE_FAILED"),
                ContextCompat.RECEIVER_NOT_EXPORTED
        );
    }

    private void unregisterBroadcastReceivers() {
        try {
            if (getActivity() != null && wallpostUpdatesBroadcastReceiver != null) {
                // A single unregisterReceiver call removes every filter this receiver was
                // registered with. An exception, for instance for a receiver that was never
                // registered, is caught and only logged.
                getActivity().unregisterReceiver(wallpostUpdatesBroadcastReceiver);
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    //////////////////////////////////////////////////////////
    ////////////////////   OTHER METHODS   ///////////////////
    //////////////////////////////////////////////////////////

    private void setUpAdaptor() {
        // A new adapter is created on every call and replaces the previous one on the
        // RecyclerView, so the list always reflects the latest post and comments.
        mAdapter = new WallpostDetailsAdapter(getActivity(), getVolley(), loggedInAttendee, wallPost, comments);

        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Scrolling to the first inserted position keeps newly inserted rows in view.
                recyclerView.scrollToPosition(positionStart);
            }
        });
        recyclerView.setAdapter(mAdapter);
    }

    private void refreshContent() {
        // Without the refresh layout no fetch is started, because there is no spinner to show or
        // stop.
        if (mSwipeRefreshLayout == null) {
            return;
        }

        // Re-fetch this wall post for the currently loaded event.
        String currentEventUuid = EventsManager.getInstance().getCurrentEvent().getUuid();
        // The fetch uses the event that is current in EventsManager, not the eventUuid field. The
        // spinner stays on until the receiver gets a details-finished or update-failed broadcast.
        WallPostsSyncManager
                .getInstance(getContext(), currentEventUuid)
                .fetchWallPost(wallpostUuid);
    }
}
