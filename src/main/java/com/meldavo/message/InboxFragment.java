/*
 * Inbox screen showing the current event's messages, with multi-select deletion and
 * pull-to-refresh. The list is fed by a cursor loader: each onStart restarts it, and
 * onLoadFinished turns the cursor into items through MessageManager and hands them to the adapter
 * under the loader id. A row click either toggles selection in edit state or opens the screen that
 * fits the message type, marking the message read where that applies. Pull-to-refresh fetches
 * older messages for the current event in the background, and a guard lets only one fetch run at a
 * time.
 */
package com.meldavo.message;

import android.content.Context;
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
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.nativenetworking.messaging.zulip.MessagingManagerZulip;
import com.meldavo.utils.FragmentUtils;

import java.util.List;

public class InboxFragment extends BaseFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    private ListView listView;
    private InboxAdapter inboxAdapter;
    private InboxMultiChoiceModeListener inboxMultiChoiceModeListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * True while a refresh task is running; it blocks starting another.
     */
    private boolean isGetStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created once per fragment instance, before any view exists, with two view
        // types, and is reattached each time the view is rebuilt.
        inboxAdapter = new InboxAdapter(getActivity(), 2);
        inboxAdapter.setImageLoader(getVolley().getImageLoader());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.inbox_fragment, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activity_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });
        return view;
    }

    /**
     * The list uses modal multiple choice, so a long press starts the action mode handled by the
     * multi-choice listener, which shares this adapter and list view. The localized empty view is
     * shown whenever the adapter has no rows.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.listViewMeetings);
        listView.setAdapter(inboxAdapter);
        listView.setOnItemClickListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        inboxMultiChoiceModeListener = new InboxMultiChoiceModeListener(getActivity(), this, inboxAdapter, listView);
        listView.setMultiChoiceModeListener(inboxMultiChoiceModeListener);
        TextView textViewNoMetings = (TextView) view.findViewById(R.id.textViewNoMetings);
        textViewNoMetings.setText(LocalizationManager.getString("no_messages"));
        listView.setEmptyView(textViewNoMetings);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restart rather than init, so each return to the screen runs a fresh query even if the
        // loader already holds data.
        LoaderManager.getInstance(this).restartLoader(InboxAdapter.INBOX_LOADER_ID, null, this);

        String screenName = "Inbox screen";
        LoggingUtils.logViewInGA(screenName);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The loader is torn down together with the view; onStart creates it again.
        LoaderManager.getInstance(this).destroyLoader(InboxAdapter.INBOX_LOADER_ID);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (EventsManager.getInstance().isHomeButtonVisibleInApp())
            addHomeMenuItem(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume = true;
        // This menu item enters selection mode: it starts the action mode and switches the adapter
        // so that taps toggle rows.
        if (item.getItemId() == R.id.deleteMyNotes) {
            getActivity().startActionMode(inboxMultiChoiceModeListener);
            inboxAdapter.setEditState(true);
        } else {
            consume = super.onOptionsItemSelected(item);
        }
        return consume;
    }

    /**
     * Skips the refresh when the swipe layout doesn't exist yet or a fetch is already running. The
     * context is captured on the main thread, and the background work does nothing if that context
     * or the current event is missing. onPostExecute always stops the spinner and clears the
     * guard.
     */
    private void refreshContent() {
        if (mSwipeRefreshLayout != null && !isGetStarted) {
            isGetStarted = true;
            final Context context = getContext();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    Event event = EventsManager.getInstance().getCurrentEvent();
                    if (context == null || event == null) {
                        return null;
                    }
                    MessagingManagerZulip messagingManager = MessagingManagerZulip.getInstance(context.getApplicationContext());
                    String eventUuid = event.getUuid();
                    messagingManager.getOldMessages(eventUuid);
                    return null;
                }

                @Override
                protected void onPostExecute(Void voids) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    isGetStarted = false;
                }
            }.execute();
        }
    }

    public void updateTitle() {
        if (getActivity() != null) {
            title = LocalizationManager.getString("menu_section_general_messages_inbox");
            getActivity().setTitle(title);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // if in edit state we toggle selected item
        if (!inboxAdapter.getEditState()) {
            Inboxable inboxable = inboxAdapter.getItem(position);
            int type = inboxable.getType();
            // TYPE_MEETING_REMINDER and any unknown type match no case, so tapping such a row does
            // nothing.
            switch (type) {
                case GenericMessage.TYPE_CONVERSATION:
                    onConversationItemClick((NetworkingMessage) inboxable);
                    break;
                case GenericMessage.TYPE_MEETING:
                    onMeetingItemClick((NetworkingMessage) inboxable);
                    break;
                case GenericMessage.TYPE_BEACON:
                case GenericMessage.TYPE_PUSH:
                case GenericMessage.TYPE_SESSION_REMINDER:
                    onGenericMessageClick(view.getContext(), (Message) inboxable);
                    break;
            }
        } else {
            toggleSelectedItem(position);
        }
    }

    /**
     * Sets the adapter's selection and the ListView's checked state for this position to the same
     * value.
     */
    private void toggleSelectedItem(int position) {
        boolean isChecked = inboxAdapter.toggleSelectedItem(position);
        listView.setItemChecked(position, isChecked);
    }

    private void onMeetingItemClick(NetworkingMessage message) {
        String messageUuid = message.getUuid();
        //Mark meeting_message as "read"
        MeetingQueries.getInstance(getActivity()).markMeetingAsRead(messageUuid);
        String meetingUuid = message.getMeetingUuid();
        FragmentUtils.openMeetingDetailViewScreen(getActivity(), meetingUuid);
    }

    /**
     * Looks up full attendee details by uuid. When they are found, opens the conversation with
     * that attendee; otherwise it only marks all conversations with the attendee as read and stays
     * on this screen.
     */
    private void onConversationItemClick(NetworkingMessage message) {
        Attendee remoteAttendee = message.getRemoteAttendee();
        Attendee remoteAttendeeWithDetails = AttendeeQueries.getInstance(getActivity()).retrieveAttendeeWithDetails(remoteAttendee.getUuid());
        if (remoteAttendeeWithDetails != null) {
            FragmentUtils.openConversationScreen(getActivity(), remoteAttendeeWithDetails.getUuid());
        } else {
            MessageQueries.getInstance(getContext()).markAllConversationsAsRead(remoteAttendee.getUuid());
        }

    }

    /**
     * Marks the message read first, then follows the message's link through the launcher.
     */
    private void onGenericMessageClick(Context ctx, Message message) {
        MessageManager messageManager = MessageManager.getInstance(ctx);
        messageManager.markMessageAsRead(message);
        String url = message.getCellMeglink();
        FragmentLauncher.handleMeglink(getActivity(), "", url, 0, null);
    }

    /**
     * eventId is null when no event is current, and any id other than the inbox loader id gets no
     * loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        String eventId = currentEvent != null ? currentEvent.getIdentifier() : null;
        Loader<Cursor> loader = null;
        if (loaderId == InboxAdapter.INBOX_LOADER_ID) {
            loader = new InboxLoader(getActivity(), eventId);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        // The cursor is converted into items; it stays with its loader.
        List<Inboxable> inboxables = MessageManager.getInstance(getActivity().getApplicationContext()).messageCursorToItems(data);
        inboxAdapter.replaceDataArray(id, inboxables);
        inboxAdapter.notifyDataSetChanged();
    }

    /**
     * The adapter's rows are left as they are when the loader resets.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

}
