/*
 * Shows one conversation from MessageQueries through a CursorAdapter and sends new messages
 * through MessagingManagerZulip. While resumed, it observes two database keys for the remote
 * attendee and tells PeriodicTaskRunner that a conversation is open; onPause undoes both. Each
 * observed change reloads the cursor, and a load that finds an unread row marks the conversation
 * read. The remote attendee comes from setRemoteParticipant or, on rebuild, from the
 * REMOTE_PARTICIPANT_UUID argument.
 */
package com.meldavo.nativenetworking.messaging.conversation;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.nativenetworking.list.PeriodicTaskRunner;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.nativenetworking.messaging.zulip.MessagingManagerZulip;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.Utils;

import java.util.Date;
import java.util.UUID;

/**
 * The chat with one attendee: the messages exchanged with them, oldest first, and a box to write a
 * new one. A written message is stored as pending and sent in the background by
 * MessagingManagerZulip. While the screen is shown, the chat poller runs at its short interval, and
 * every change of the conversation reloads the list and marks the received messages read.
 */
public class ConversationFragment extends BaseFragment {

    /**
     * While null, nothing is observed, loaded or sent.
     */
    private Attendee remoteParticipant;
    private ListView listView;
    private EditText messageText;
    private ConversationAdapter adapter;

    /**
     * Its handler runs on the main looper, so onChange may update the adapter directly.
     */
    private final ContentObserver conversationObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            loadConversation();
        }
    };

    /**
     * Must be called before onCreate for this value to be used instead of the arguments.
     */
    public void setRemoteParticipant(Attendee remoteParticipant) {
        this.remoteParticipant = remoteParticipant;
    }

    public Attendee getRemoteParticipant() {
        return remoteParticipant;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen rebuilt by the system has only its arguments.
        if (remoteParticipant == null && getArguments() != null) {
            remoteParticipant = AttendeeQueries.getInstance(getActivity()).retrieveAttendeeWithDetails(getArguments().getString(NetworkingMessage.REMOTE_PARTICIPANT_UUID));
        }
        // The adapter starts without a cursor; loadConversation supplies one.
        adapter = new ConversationAdapter(getActivity(), getVolley().getImageLoader());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conversation_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.conversation_list);
        listView.setAdapter(adapter);
        messageText = (EditText) view.findViewById(R.id.conversation_message_text);
        messageText.setHint(LocalizationManager.getString("write_message"));
        Button sendButton = (Button) view.findViewById(R.id.conversation_send_button);
        sendButton.setText(LocalizationManager.getString("send"));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause checks the same condition, so observers are unregistered only when they were
        // registered.
        if (remoteParticipant != null) {
            UserDatabaseHelper database = UserDatabaseHelper.getInstance(getActivity());
            // "<uuid>conversation" announces received messages, "<uuid>" sent and read ones.
            database.registerContentObserver(remoteParticipant.getUuid() + UserDatabaseHelper.CURRENT_CONVERSATION_OBSERVER, conversationObserver);
            database.registerContentObserver(remoteParticipant.getUuid(), conversationObserver);
        }
        // Switched back off in onPause.
        PeriodicTaskRunner.getInstance(getActivity().getApplicationContext()).setConversationOpen(true);
        // Loading on each resume picks up changes made while no observer was registered.
        loadConversation();
    }

    @Override
    public void onPause() {
        if (remoteParticipant != null) {
            UserDatabaseHelper database = UserDatabaseHelper.getInstance(getActivity());
            database.unregisterContentObserver(remoteParticipant.getUuid() + UserDatabaseHelper.CURRENT_CONVERSATION_OBSERVER, conversationObserver);
            database.unregisterContentObserver(remoteParticipant.getUuid(), conversationObserver);
        }
        PeriodicTaskRunner.getInstance(getActivity().getApplicationContext()).setConversationOpen(false);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // changeCursor closes the previous cursor, so this frees the one still held.
        adapter.changeCursor(null);
        super.onDestroyView();
    }

    private void loadConversation() {
        // Returns when detached, because getActivity is then null.
        if (remoteParticipant == null || getActivity() == null) {
            return;
        }
        Event event = EventsManager.getInstance().getCurrentEvent();
        MessageQueries messageQueries = MessageQueries.getInstance(getActivity());
        Cursor cursor = messageQueries.getConversationsCursor(remoteParticipant.getUuid(), event != null ? event.getUuid() : null);
        boolean hasUnread = false;
        // Stops at the first row whose READ isn't 1; for READ values 1, 1, 0 it stops after the
        // third row. Moving the cursor here is harmless, since CursorAdapter repositions it for
        // each row it binds.
        while (cursor.moveToNext() && !hasUnread) {
            hasUnread = cursor.getInt(cursor.getColumnIndex("READ")) != 1;
        }
        adapter.changeCursor(cursor);
        // Marking read notifies this screen again; by then nothing is unread, so it stops there.
        if (hasUnread) {
            messageQueries.markAllConversationsAsRead(remoteParticipant.getUuid());
        }
    }

    private void sendMessage() {
        // Input of only whitespace trims to empty and is ignored.
        String text = messageText.getText().toString().trim();
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (TextUtils.isEmpty(text) || remoteParticipant == null || event == null) {
            return;
        }
        // A random UUID gives the message its own id from the start.
        NetworkingMessage message = new NetworkingMessage(UUID.randomUUID().toString());
        message.setEventUuid(event.getUuid());
        message.setRemoteParticipantUuid(remoteParticipant.getUuid());
        message.setText(text);
        message.setDateTime(new Date());
        MessagingManagerZulip.getInstance(getActivity()).sendConversation(getActivity(), message);
        messageText.setText("");
        // Reloading at once shows the new message faded until its DELIVERY_STATUS becomes 1.
        loadConversation();
    }

    /**
     * Rows of MESSAGES: received ones at the start with the other attendee's picture, own ones at
     * the end with the logged attendee's; own messages not sent yet are shown faded.
     */
    private class ConversationAdapter extends CursorAdapter {
        private final ImageLoader imageLoader;

        ConversationAdapter(Context context, ImageLoader imageLoader) {
            super(context, null, 0);
            this.imageLoader = imageLoader;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.conversation_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Both flags count only the value 1 as true; any other value means outgoing or not
            // sent.
            boolean incoming = cursor.getInt(cursor.getColumnIndex(NetworkingMessage.IS_INCOMING)) == 1;
            boolean sent = cursor.getInt(cursor.getColumnIndex(NetworkingMessage.DELIVERY_STATUS)) == 1;
            // The logged attendee may be null, which hides the picture.
            Attendee writer = incoming ? remoteParticipant : EventsManager.getInstance().getLoggedAttendee();

            LinearLayout row = (LinearLayout) view;
            row.setGravity((incoming ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL);
            // For example, an own message with DELIVERY_STATUS 0 is drawn at half opacity;
            // received messages always at full.
            row.setAlpha(incoming || sent ? 1f : 0.5f);
            view.findViewById(R.id.conversation_item_bubble).setBackgroundColor(ContextCompat.getColor(context,
                    incoming ? R.color.conversation_incoming_background : R.color.conversation_outgoing_background));
            ((TextView) view.findViewById(R.id.conversation_item_text)).setText(cursor.getString(cursor.getColumnIndex("TEXT")));
            ((TextView) view.findViewById(R.id.conversation_item_time)).setText(DateTimeUtils.getConversationTimeDateString(new Date(cursor.getLong(cursor.getColumnIndex("DATE")))));

            NetworkImageView image = (NetworkImageView) view.findViewById(R.id.image);
            // The picture stands before received messages and after own ones.
            row.removeView(image);
            // Removing and re-adding moves the picture even in a recycled row. Index 0 puts it
            // before the other child, and index 1 after it when the row has one other child.
            row.addView(image, incoming ? 0 : 1);
            if (writer != null) {
                Utils.setupItemImageUrlWithPlaceHolderForConversation(imageLoader, image, writer.getInitials(), writer.getTableImageUrl(), 19);
            } else {
                // INVISIBLE, unlike GONE, keeps the picture's space in the row.
                image.setVisibility(View.INVISIBLE);
            }
        }
    }
}
