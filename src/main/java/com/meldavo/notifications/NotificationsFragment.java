/*
 * Shows the current event's notifications in a list and opens the matching screen when one is
 * tapped. A NotificationsLoader, started in onViewCreated, queries the messages. onLoadFinished
 * turns its cursor into Inboxable items for the adapter. The adapter is shared with
 * NotificationsMultiChoiceModeListener, so both see the same edit state and selection when
 * deleting. Swipe-to-refresh runs five FavoritesManager fetches on a background thread. A
 * receiver, registered in onStart and removed in onStop, fetches a single kind again when the
 * broadcast for that kind arrives.
 */
package com.meldavo.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.message.GenericMessage;
import com.meldavo.message.Inboxable;
import com.meldavo.message.Message;
import com.meldavo.message.MessageManager;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.utils.FragmentUtils;

import java.util.List;

/**
 * Handles both list taps and the loader callbacks for
 * NotificationsAdapter.NOTIFICATIONS_LOADER_ID.
 */
public class NotificationsFragment extends BaseFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    private ListView listView;
    /**
     * Created once in onCreate, so it and its data survive view rebuilds; it also holds the edit
     * state and selection used for deleting.
     */
    private NotificationsAdapter notificationsAdapter;
    private NotificationsMultiChoiceModeListener notificationsMultiChoiceModeListener;

    /**
     * One receiver is registered for five actions. Each action triggers the FavoritesManager fetch
     * of the matching kind, for the current event's uuid and the logged attendee's uuid.
     */
    private BroadcastReceiver favoritesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action are ignored, and so are actions not listed below.
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("BROADCAST_POST_MEETINGS_NOTIFICATIONS_FINISHED")) {
                    FavoritesManager.getInstance(context).fetchAllMeetingNotifications(context,EventsManager.getInstance().getCurrentEvent().getUuid(),EventsManager.getInstance().getLoggedAttendeeUuid());
                } else if (intent.getAction().equals("BROADCAST_POST_SESSIONS_NOTIFICATIONS_FINISHED")) {
                    FavoritesManager.getInstance(context).fetchAllSessionNotifications(context,EventsManager.getInstance().getCurrentEvent().getUuid(),EventsManager.getInstance().getLoggedAttendeeUuid());
                } else if (intent.getAction().equals("BROADCAST_POST_MEETINGS_REMINDER_NOTIFICATIONS_FINISHED")) {
                    FavoritesManager.getInstance(context).fetchAllMeetingReminderNotifications(context,EventsManager.getInstance().getCurrentEvent().getUuid(),EventsManager.getInstance().getLoggedAttendeeUuid());
                } else if (intent.getAction().equals("BROADCAST_POST_PUSH_NOTIFICATIONS_FINISHED")) {
                    FavoritesManager.getInstance(context).fetchAllPushNotifications(context,EventsManager.getInstance().getCurrentEvent().getUuid(),EventsManager.getInstance().getLoggedAttendeeUuid());
                }else if (intent.getAction().equals("BROADCAST_POST_VIEWED_NOTIFICATIONS_FINISHED")) {
                    FavoritesManager.getInstance(context).fetchAllViewedNotifications(context,EventsManager.getInstance().getCurrentEvent().getUuid(),EventsManager.getInstance().getLoggedAttendeeUuid());
                }
            }
        }
    };
    /**
     * True while a swipe refresh task runs, so further swipes start no second task until
     * onPostExecute clears it.
     */
    private boolean isGetStarted;
    private SwipeRefreshLayout mSwipeRefreshLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here instead of in onViewCreated, so each new ListView gets the same adapter with
        // its loaded items.
        notificationsAdapter = new NotificationsAdapter(getActivity(),  2);
        notificationsAdapter.setImageLoader(getVolley().getImageLoader());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notifications_fragment, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activity_main_swipe_refresh_layout);

        // A swipe calls refreshContent, which turns the spinner off again when its background
        // fetches end.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView)view.findViewById(R.id.listViewMeetings);

        listView.setAdapter(notificationsAdapter);
        listView.setOnItemClickListener(this);

        // In modal multiple-choice mode, a long press starts the action mode run by the listener
        // below. The listener gets the same adapter, so selection state is kept in one place.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        notificationsMultiChoiceModeListener = new NotificationsMultiChoiceModeListener(getActivity(),this, notificationsAdapter, listView);
        listView.setMultiChoiceModeListener(notificationsMultiChoiceModeListener);

        TextView noMeetingsTextView = (TextView)view.findViewById(R.id.textViewNoMetings);
        noMeetingsTextView.setText(LocalizationManager.getString("no_messages"));
        // The ListView shows this text instead of rows whenever the adapter reports no items.
        listView.setEmptyView(noMeetingsTextView);

        // restartLoader discards any loader left from an earlier view and queries again. The id
        // must match onCreateLoader and destroyLoader.
        getLoaderManager().restartLoader(NotificationsAdapter.NOTIFICATIONS_LOADER_ID, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with unregisterBroadcastReceivers in onStop, so fetches are triggered only while
        // the fragment is started.
        registerBroadcastReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        unregisterBroadcastReceivers();
    }

    @Override
    public void onDestroyView() {
        // Runs before super.onDestroyView so the loader is gone with the view, and restartLoader
        // in the next onViewCreated starts a fresh query.
        getLoaderManager().destroyLoader(NotificationsAdapter.NOTIFICATIONS_LOADER_ID);

        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The home item is added only when EventsManager reports that it should be visible.
        if(EventsManager.getInstance().isHomeButtonVisibleInApp()) {
            addHomeMenuItem(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.deleteMyNotes) {
            // Starts selection mode from the menu instead of a long press. With edit state set,
            // onItemClick toggles rows instead of opening them. The item is consumed by returning
            // true, and any other item goes to the base class.
            getActivity().startActionMode(notificationsMultiChoiceModeListener);
            notificationsAdapter.setEditState(true);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Fetches every notification kind for the current event and attendee on a background thread.
     */
    private void refreshContent() {
        // The layout exists only after onCreateView, so an earlier call does nothing.
        if (mSwipeRefreshLayout != null){
            if(!isGetStarted) {
                isGetStarted = true;
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... voids) {
                        // With no activity, no fetch runs, yet onPostExecute still stops the
                        // spinner and clears the flag.
                        if(getActivity() != null){
                            FavoritesManager.getInstance(getActivity()).fetchAllMeetingReminderNotifications(getActivity(),EventsManager.getInstance().getCurrentEvent().getUuid(),EventsManager.getInstance().getLoggedAttendeeUuid());
                            FavoritesManager.getInstance(getActivity()).fetchAllSessionNotifications(getActivity(),EventsManager.getInstance().getCurrentEvent().getUuid(),EventsManager.getInstance().getLoggedAttendeeUuid());
                            FavoritesManager.getInstance(getActivity()).fetchAllPushNotifications(getActivity(),EventsManager.getInstance().getCurrentEvent().getUuid(),EventsManager.getInstance().getLoggedAttendeeUuid());
                            FavoritesManager.getInstance(getActivity()).fetchAllMeetingNotifications(getActivity(),EventsManager.getInstance().getCurrentEvent().getUuid(),EventsManager.getInstance().getLoggedAttendeeUuid());
                            FavoritesManager.getInstance(getActivity()).fetchAllViewedNotifications(getActivity(),EventsManager.getInstance().getCurrentEvent().getUuid(),EventsManager.getInstance().getLoggedAttendeeUuid());
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // Runs on the main thread, so changing the view here is allowed. Clearing
                        // isGetStarted lets the next swipe start a new task.
                        mSwipeRefreshLayout.setRefreshing(false);
                        isGetStarted = false;
                    }
                }.execute();
            }
        }
    }

    public void updateTitle() {
        if (getActivity() != null) {
            // Sets the title field from the base class and then the activity title; both are
            // skipped while detached.
            title = LocalizationManager.getString("notifications");
            getActivity().setTitle(title);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // In edit state a tap only toggles the row's selection; otherwise the item's type picks
        // the screen. A type not listed does nothing.
        if (!notificationsAdapter.getEditState()) {
            Inboxable item = notificationsAdapter.getItem(i);

            // Inbox item types: 2 meeting, 3 generic message, 5 session reminder, 6 meeting reminder
            switch (item.getType()) {
                // Push items are cast to Message and the other three types to GenericMessage, so
                // each type must come from the matching class.
                case GenericMessage.TYPE_PUSH:
                    onGenericMessageClick(view.getContext(), (Message)item);
                    break;
                case GenericMessage.TYPE_MEETING:
                    onMeetingItemClick((GenericMessage)item);
                    break;
                case GenericMessage.TYPE_SESSION_REMINDER:
                    onSessionReminderItemClick((GenericMessage)item);
                    break;
                case GenericMessage.TYPE_MEETING_REMINDER:
                    onMeetingReminderItemClick((GenericMessage)item);
                    break;
            }
        } else {
            toggleSelectedItem(i);
        }
    }

    private void toggleSelectedItem(int i) {
        // The adapter returns the row's new selected state, and the ListView check is set to
        // match, so both show the same selection.
        boolean check = notificationsAdapter.toggleSelectedItem(i);
        listView.setItemChecked(i, check);
    }

    private void onMeetingItemClick(GenericMessage item) {
        // The message is marked read before navigating, so the list shows it as read on return.
        // The item's uuid is passed as the meeting to open.
        MessageQueries.getInstance(getActivity()).markMessageAsRead(item);

        FragmentUtils.openMeetingDetailViewScreen(getActivity(), item.getUuid());
    }

    /**
     * Does the same as a meeting tap: marks the item read, then opens the meeting detail screen
     * for its uuid.
     */
    private void onMeetingReminderItemClick(GenericMessage item) {
        MessageQueries.getInstance(getActivity()).markMessageAsRead(item);

        FragmentUtils.openMeetingDetailViewScreen(getActivity(), item.getUuid());
    }

    private void onSessionReminderItemClick(GenericMessage item) {
        MessageQueries.getInstance(getActivity()).markMessageAsRead(item);

        // Session reminders open the session view for the item's uuid instead of a meeting screen.
        FragmentUtils.openSessionView(getActivity(), item.getUuid());
    }

    private void onGenericMessageClick(Context context, Message item) {
        // Push messages are marked read through MessageManager instead of MessageQueries. The
        // message's cell meglink then decides where FragmentLauncher goes.
        MessageManager.getInstance(context).markMessageAsRead(item);
        FragmentLauncher.handleMeglink(getActivity(), "", item.getCellMeglink(), 0, null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        // Only NOTIFICATIONS_LOADER_ID builds a loader; any other id gets null.
        if (id == NotificationsAdapter.NOTIFICATIONS_LOADER_ID) {
            // The event uuid is fixed when the loader is built, so this loader keeps querying that
            // event until it is restarted.
            loader = new NotificationsLoader(getActivity(), EventsManager.getInstance().getCurrentEvent().getUuid());
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        int loaderId = loader.getId();

        // The adapter works only from the returned list; the cursor stays with its loader.
        // getActivity() must be non-null here.
        List<Inboxable> data = MessageManager.getInstance(getActivity().getApplicationContext()).messageCursorToItems(cursor);

        // The loader id is passed as the key for the data being replaced, and the new list
        // replaces the earlier one.
        notificationsAdapter.replaceDataArray(loaderId, data);
        // Needed so the ListView redraws its rows and its empty view from the new list.
        notificationsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void registerBroadcastReceivers() {
        if (getActivity() != null) {
            // One receiver object is registered once per action. A single unregisterReceiver in
            // onStop removes all five registrations.
            getActivity().registerReceiver(favoritesBroadcastReceiver, new IntentFilter("BROADCAST_POST_MEETINGS_NOTIFICATIONS_FINISHED"));
            getActivity().registerReceiver(favoritesBroadcastReceiver, new IntentFilter("BROADCAST_POST_SESSIONS_NOTIFICATIONS_FINISHED"));
            // handled in favoritesBroadcastReceiver and sent by PostFavoriteTask, so registered too
            getActivity().registerReceiver(favoritesBroadcastReceiver, new IntentFilter("BROADCAST_POST_MEETINGS_REMINDER_NOTIFICATIONS_FINISHED"));
            getActivity().registerReceiver(favoritesBroadcastReceiver, new IntentFilter("BROADCAST_POST_PUSH_NOTIFICATIONS_FINISHED"));
            getActivity().registerReceiver(favoritesBroadcastReceiver, new IntentFilter("BROADCAST_POST_VIEWED_NOTIFICATIONS_FINISHED"));
        }
    }

    private void unregisterBroadcastReceivers() {
        // unregisterReceiver throws when the receiver is not registered, for example when onStart
        // found no activity. That case is only logged.
        try{
            if (getActivity() != null && favoritesBroadcastReceiver != null) {
                getActivity().unregisterReceiver(favoritesBroadcastReceiver);
            }
        }catch (Exception e){
            LoggingUtils.logMessage("Error unregistering broadcast receivers",null);
        }
    }
}
