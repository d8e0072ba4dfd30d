/*
 * Shows an event's wall posts in a pull-to-refresh list, under a header with the logged-in
 * attendee's profile and a create-post button. A cursor loader reads the event's posts from the
 * local database, and each finished load rebuilds the adapter from the cursor. Swiping asks the
 * sync manager to fetch posts from the server. Its broadcasts report back: a full update restarts
 * the loader, a single-post or like update hands the re-read post to the adapter, and a failure
 * only stops the spinner. Receivers and the loader are started in onResume and torn down in
 * onDestroy.
 */
package com.meldavo.nativenetworking.wallpost.list;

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
import com.meldavo.nativenetworking.wallpost.WallPost;
import com.meldavo.nativenetworking.wallpost.WallPostQueries;
import com.meldavo.nativenetworking.wallpost.WallPostsSyncManager;

import java.util.List;

public class WallPostListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	public static final int WALLPOST_LOADER_ID = 2222;
	private WallPostListHeader header;

	private SwipeRefreshLayout mSwipeRefreshLayout;
	private RecyclerView  recyclerView;
	private WallpostAdapter mAdapter;
	/**
	 * Starts as an empty array so the adapter built in onCreateView has data before the first load
	 * finishes.
	 */
	private WallPost[] wallPosts = new WallPost[0];
	private RecyclerView.LayoutManager layoutManager;

	private Attendee loggedInAttendee;
	private String eventUuid;

	/**
	 * The attendee and event uuid are kept in the arguments, so a list that the system re-creates
	 * shows them as before.
	 */
	public static WallPostListFragment newInstance(Attendee inLoggedInAttendee, String inEventUuid)
	{
		Bundle args = new Bundle();
		WallPostListFragment fragment = new WallPostListFragment();

		fragment.eventUuid = inEventUuid;
		fragment.loggedInAttendee = inLoggedInAttendee;
		args.putString("eventUuid", inEventUuid);
		args.putSerializable("loggedInAttendee", inLoggedInAttendee);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// When the system re-creates the fragment, the fields set by newInstance are gone. They
		// are read back here from the arguments under the same keys newInstance used.
		if (loggedInAttendee == null) {
			eventUuid = getArguments().getString("eventUuid");
			loggedInAttendee = (Attendee) getArguments().getSerializable("loggedInAttendee");
		}
		View contentView = View.inflate(getActivity(), R.layout.wallpost_list_fragment, null);
		setEventBlurredBackgroundImageToView(contentView);
		header = new WallPostListHeader();
		// The header needs the attendee and event uuid, so this must come after they are restored
		// above.
		header.initProfileView(getActivity(), contentView, getVolley(), loggedInAttendee, eventUuid);

		mSwipeRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.wallpost_list_refresher);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshContent();
			}
		});

		recyclerView = (RecyclerView) contentView.findViewById(R.id.wallpost_list_recycler_view);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);
		mAdapter = new WallpostAdapter(getActivity(), getVolley(), wallPosts);
		recyclerView.setAdapter(mAdapter);

		return contentView;
	}

	@Override
	public void setTitle(String titleKey)
	{
		// A null or empty key falls back to the "event_wall_full" string. Any other key is looked
		// up as given.
		if(TextUtils.isEmpty(titleKey)){
			this.title = LocalizationManager.getString("event_wall_full");
		} else {
			this.title = LocalizationManager.getString(titleKey);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		registerBroadcastReceivers();
		setTitle(this.title);
		// initLoader reuses an existing loader with this id instead of starting a new one, so
		// resuming again does not force a reload. Fresh data comes through restartLoader in the
		// receiver.
		LoaderManager.getInstance(this).initLoader(WALLPOST_LOADER_ID, null, this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// unregisterReceiver removes this receiver from every filter it was registered with, so
		// one call undoes all four registrations.
		unregisterBroadcastReceivers();
		LoaderManager.getInstance(this).destroyLoader(WALLPOST_LOADER_ID);
	}

	public static void setEventBlurredBackgroundImageToView(View contentView)
	{
		if(contentView==null)return;
		contentView.setBackground(CurrentEventConfigurationProvider.getLoadingScreenImage(contentView.getContext()));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		return new WallPostLoader(getContext(), eventUuid, false);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// A closed cursor is skipped, and the list keeps showing the previous posts.
		if(!cursor.isClosed()){
			List<WallPost> wallpostList = WallPostQueries.getInstance(getContext()).getAllWallPostListFromCursor(cursor);
			wallPosts = wallpostList.toArray(new WallPost[wallpostList.size()]);
			// A new adapter replaces the old one rather than updating it. mAdapter must be
			// reassigned because the broadcast handlers call it.
			mAdapter = new WallpostAdapter(getActivity(), getVolley(), wallPosts);
			recyclerView.setAdapter(mAdapter);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{

	}

	private void registerBroadcastReceivers()
	{
		if(getActivity() != null) {
			// Each action gets its own filter but the same receiver, and onReceive tells them
			// apart by action.
			getActivity().registerReceiver(wallpostUpdatesBroadcastReceiver, new IntentFilter("BROADCAST_WALLPOST_UPDATE_FINISHED"));
			getActivity().registerReceiver(wallpostUpdatesBroadcastReceiver, new IntentFilter("BROADCAST_WALLPOST_ITEM_UPDATE_FINISHED"));
			getActivity().registerReceiver(wallpostUpdatesBroadcastReceiver, new IntentFilter("BROADCAST_WALLPOST_LIKED_FINISHED"));
			getActivity().registerReceiver(wallpostUpdatesBroadcastReceiver, new IntentFilter("BROADCAST_WALLPOST_UPDATE_FAILED"));
		}
	}

	private void unregisterBroadcastReceivers()
	{
		try {
			// getActivity() is null once the fragment is detached. Unregistering a receiver that
			// was never registered throws, and that is caught and only logged.
			if (getActivity() != null && wallpostUpdatesBroadcastReceiver != null) {
				getActivity().unregisterReceiver(wallpostUpdatesBroadcastReceiver);
			}
		} catch (Exception e) {
			LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
		}
	}

	private BroadcastReceiver wallpostUpdatesBroadcastReceiver = new BroadcastReceiver()
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			if (intent != null && intent.getAction() != null) {
				// A full sync finished: stop the spinner and restart the loader so the list is
				// queried again from the database.
				if(intent.getAction().equals("BROADCAST_WALLPOST_UPDATE_FINISHED")) {
					if(mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
					LoaderManager.getInstance(WallPostListFragment.this).restartLoader(WALLPOST_LOADER_ID, null, WallPostListFragment.this);
                } else if (intent.getAction().equals("BROADCAST_WALLPOST_ITEM_UPDATE_FINISHED")) {
                    // The extra holds the uuid of the changed post, which is re-read from the
                    // database before it is passed to the adapter.
                    String wallpostUuid = intent.getStringExtra("BROADCAST_SECOND_PARAM_RESULT");
                    WallPost wallPost = WallPostQueries.getInstance(context).getWallpostWithUuid(wallpostUuid);
                    mAdapter.notifiesWallPostChanged(wallPost);
				} else if(intent.getAction().equals("BROADCAST_WALLPOST_LIKED_FINISHED")){
					String wallpostUuid = intent.getStringExtra("BROADCAST_SECOND_PARAM_RESULT");
					WallPost wallPost = WallPostQueries.getInstance(context).getWallpostWithUuid(wallpostUuid);
					mAdapter.notifiesWallPostChanged(wallPost);
				} else if(intent.getAction().equals("BROADCAST_WALLPOST_UPDATE_FAILED")) {
					// On failure only the spinner stops, and the list is left as it was.
					if(mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(false);
				}
			}
		}
	};

	private void refreshContent()
	{
		// Does nothing until onCreateView has built the layout.
		if(mSwipeRefreshLayout != null) {
			// The uuid comes from the events manager's current event, not from the eventUuid field
			// this list was created with.
			String eventUuid = EventsManager.getInstance().getCurrentEvent().getUuid();
			WallPostsSyncManager wsm = WallPostsSyncManager.getInstance(getContext(), eventUuid);
			// The results arrive through the broadcasts handled above, which stop the refresh
			// spinner.
			wsm.fetchWallPosts();
		}
	}
}
