/*
 * List adapter for the inbox. It merges the message lists of one or more loaders into a single
 * list and binds each row according to its message type. Loader results arrive through
 * replaceDataArray, which swaps only that loader's rows and keeps the others. getView reuses or
 * inflates the row's layout, paints its selection state, then dispatches on the type code to a
 * conversation, meeting or plain-message binder. Selection is tracked by list position, toggled
 * from the hosting screen, and deleteMessages removes the selected rows from storage and from the
 * list.
 */
package com.meldavo.message;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.nativenetworking.meeting.MeetingsAdapter;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.notifications.SelectableMessagesAdapter;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InboxAdapter extends BaseAdapter implements SelectableMessagesAdapter {

    /**
     * Rows shown, in the order their lists were added; positions in this list are the keys used by
     * selectedItems.
     */
    private List<Inboxable> dataList;
    private Map<Integer, List<Inboxable>> dataMap; // for different loaders add some list to  dataMap
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    /**
     * Maps a position to its checked flag; positions not present read as false.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    /**
     * When true, the hosting fragment treats row clicks as selection toggles instead of opening
     * the message.
     */
    private boolean editState;
    private int supportedItemTypeCount;
    /**
     * View-type keys seen so far; an item's view type is its index in this list.
     */
    private ArrayList<Integer> itemTypesList;

    public static final int INBOX_LOADER_ID = 1;

    /**
     * supportedItemTypeCount is what getViewTypeCount reports, and the ListView requires every
     * value from getItemViewType to be below it.
     */
    public InboxAdapter(Context context, int supportedItemTypeCount) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dataList = new ArrayList<Inboxable>();
        dataMap = new HashMap<Integer, List<Inboxable>>();
        this.supportedItemTypeCount = supportedItemTypeCount;
        itemTypesList = new ArrayList<>(supportedItemTypeCount);
    }

    /**
     * Rows have no stable id; every position reports 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Inboxable getItem(int position) {
        return dataList.get(position);
    }

    /**
     * The layout id comes from the item itself. The selection background is set before binding,
     * and both steps run on recycled views too, so state left from a previous row is overwritten.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Inboxable inboxable = getItem(position);
        View v = createOrReuseView(inboxable.getCellLayoutId(), convertView, parent);
        setSelectedBackground(v, position);
        bindView(v, inboxable);
        return v;
    }

    /**
     * Every position uses the same key, so the first call adds it and every call returns index 0.
     * That stays in range as long as the count given to the constructor is at least 1.
     */
    @Override
    public int getItemViewType(int position) {
        Integer useLayoutId = 1;
        int index = itemTypesList.indexOf(useLayoutId);
        if (index < 0) {
            itemTypesList.add(useLayoutId);
            index = itemTypesList.size() - 1;
        }
        return index;
    }

    @Override
    public int getViewTypeCount() {
        return supportedItemTypeCount;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Removes the rows this loader delivered last time, matched through equals, then appends the
     * new list and stores it under the loader id. Null or empty data only clears that loader's
     * rows and leaves no entry. Rows from other loaders stay where they are, so new rows always
     * land after them. This method doesn't notify the list; the fragment calls
     * notifyDataSetChanged after it.
     */
    public void replaceDataArray(int loaderId, List<Inboxable> data) {
        List<Inboxable> old = dataMap.remove(loaderId);
        if (old != null) {
            dataList.removeAll(old);
        }
        if (data != null && data.size() > 0) {
            dataMap.put(loaderId, data);
            dataList.addAll(data);
        }
    }

    public boolean getEditState() {
        return editState;
    }

    public void setEditState(boolean editState) {
        this.editState = editState;
    }

    /**
     * @param position position of the cell
     * @return is true if this cell is checked, else false
     */
    public boolean toggleSelectedItem(int position) {
        // A position that was never toggled reads as false, so its first toggle selects it; the
        // full notify redraws every visible row's background.
        boolean newState = !selectedItems.get(position);
        selectedItems.put(position, newState);
        notifyDataSetChanged();
        return newState;
    }

    /**
     * Clears every checked position and redraws the rows.
     */
    public void removeSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Walks every stored position, including ones toggled back off, and acts only on those still
     * true. Each selected item is deleted through MessageManager right away. Removal from the
     * shown list waits until after the loop, so getItem still resolves the original positions
     * while the loop runs.
     */
    public void deleteMessages(final Context ctx) {
        List<Inboxable> listToRemove = new ArrayList<Inboxable>();
        for (int j = 0; j < selectedItems.size(); j++) {
            int key = selectedItems.keyAt(j);
            if (selectedItems.get(key)) {
                Inboxable inboxable = getItem(key);
                listToRemove.add(inboxable);
                MessageManager.getInstance(ctx).deleteMessage(inboxable);
            }
        }
        dataList.removeAll(listToRemove);
        notifyDataSetChanged();
    }

    /**
     * A view is reused only if it was tagged with this same layout id when it was inflated. A
     * missing view, or a recycled one from another layout, is inflated fresh and tagged with the
     * layout id as both key and value.
     */
    private View createOrReuseView(int layoutId, View v, ViewGroup parent) {
        if (v == null || v.getTag(layoutId) == null) {
            v = inflater.inflate(layoutId, parent, false);
            v.setTag(layoutId, layoutId);
        }
        return v;
    }

    /**
     * Selected rows get a light blue background, and the optional mask image is tinted the same
     * colour with MULTIPLY. Unselected rows are reset to white with no filter, which undoes any
     * selection state left on a recycled view.
     */
    private void setSelectedBackground(View v, int position) {
        ImageView maskImageView = (ImageView) v.findViewById(R.id.listViewImageMask);

        if (selectedItems.get(position)) {
            v.setBackgroundColor(Color.parseColor("#CADEF9"));
            if (maskImageView != null) {
                maskImageView.setColorFilter(Color.parseColor("#CADEF9"), PorterDuff.Mode.MULTIPLY);
            }
        } else {
            v.setBackgroundColor(Color.parseColor("#FFFFFF"));
            if (maskImageView != null) {
                maskImageView.clearColorFilter();
            }
        }
    }

    /**
     * Conversation and meeting types must be NetworkingMessage instances; every other type code is
     * cast to Message.
     */
    private void bindView(View convertView, Inboxable inboxable) {
        int type = inboxable.getType();
        if (type == GenericMessage.TYPE_CONVERSATION) {
            bindConversationView(convertView, (NetworkingMessage) inboxable);
        } else if (type == GenericMessage.TYPE_MEETING) {
            bindMeetingsView(convertView, (NetworkingMessage) inboxable);
        } else {
            bindNormalMessageView(convertView, (Message) inboxable);
        }
    }

    /**
     * Uses the attendee stored locally for the remote participant, and falls back to the attendee
     * carried by the message when the lookup finds none.
     */
    private void bindConversationView(View convertView, NetworkingMessage message) {
        boolean isRead = message.isRead();

        int greyColor = Color.parseColor("#777777");
        AttendeeQueries attendeeQueries = AttendeeQueries.getInstance(convertView.getContext());
        Attendee attendee = attendeeQueries.getAttendee(message.getRemoteParticipantUuid());
        if (attendee == null) {
            attendee = message.getRemoteAttendee();
        }

        configureAttendeeInfo(convertView, attendee);
        configureAttendeeImage(convertView, attendee);
        setTime(convertView, message);
        configureLastMessage(convertView, message, greyColor);
        setUnreadIndicator(convertView, message);
    }

    /**
     * The company and position lines are hidden when empty, and the company text takes the event's
     * primary colour.
     */
    private void configureAttendeeInfo(View convertView, Attendee attendee) {
        MegTextView txtFullName = (MegTextView) convertView.findViewById(R.id.txtRemoteAttendeeFullName);
        MegTextView txtPosition = (MegTextView) convertView.findViewById(R.id.txtRemoteAttendeePosition);
        MegTextView txtCompany = (MegTextView) convertView.findViewById(R.id.txtRemoteAttendeeCompany);
        txtFullName.setText(attendee.getFullName());
        txtPosition.setText(attendee.getPosition());
        txtCompany.setText(attendee.getCompany());
        int eventColor = EventsManager.getInstance().getPrimaryColor();
        txtCompany.setTextColor(eventColor);
        txtCompany.setVisibility(TextUtils.isEmpty(attendee.getCompany()) ? View.GONE : View.VISIBLE);
        txtPosition.setVisibility(!TextUtils.isEmpty(attendee.getPosition()) ? View.VISIBLE : View.GONE);
    }

    /**
     * The initials are passed along with the image URL as placeholder content; 19 is a size in dp
     * handed to the helper.
     */
    private void configureAttendeeImage(View convertView, Attendee attendee) {
        String attendeeImageUrl = attendee.getTableImageUrl();
        String attendeeName = attendee.getInitials();
        NetworkImageView image = (NetworkImageView) convertView.findViewById(R.id.image);
        int sizeInDp = 19;

        Utils.setupItemImageUrlWithPlaceHolder(imageLoader, image, attendeeName, attendeeImageUrl, sizeInDp);
    }

    /**
     * An empty body shows the localized no-messages text instead, and the text has its HTML
     * removed before it is bound to the preview.
     */
    private void configureLastMessage(View convertView, NetworkingMessage message, int greyColor) {
        MegTextView txtMessagePreview = (MegTextView) convertView.findViewById(R.id.txtMessagePreview);
        txtMessagePreview.setTextColor(greyColor);
        String text = message.getText();
        if (TextUtils.isEmpty(text)) {
            text = LocalizationManager.getString("no_messages");
        }

        Utils.bindHtmlToTextView(convertView.getContext(), Utils.removeHtml(text), txtMessagePreview);
    }

    /**
     * The meeting takes its status from the message before the shared meeting-row binder draws it
     * with the message text. The time, the meeting icon and the unread dot are applied afterwards.
     */
    private void bindMeetingsView(View convertView, NetworkingMessage message) {
        Meeting meeting = message.getMeeting();
        meeting.setStatus(message.getMeetingStatus());
        MeetingsAdapter.bindView(convertView, message.getRemoteAttendee(), meeting, imageLoader, true,
                message.getText());
        setTime(convertView, message);

        setMeetingMessageImage(convertView);
        setMeetingUnreadIndicator(convertView, message);
    }

    private void bindNormalMessageView(View convertView, Message message) {

        setTime(convertView, message);
        fillImage(convertView, message);

        TextView title = (TextView) convertView.findViewById(R.id.txtTitle);
        TextView body = (TextView) convertView.findViewById(R.id.txtBody);

        fillTitle(title, message);
        fillBody(body, message);
    }

    /**
     * The icon resource comes from the message and is tinted with the event's primary colour using
     * SRC_IN, which keeps the icon's shape and replaces its colours.
     */
    private void fillImage(View convertView, Message message) {
        ImageView imgInbox = (ImageView) convertView.findViewById(R.id.imgInbox);
        imgInbox.setVisibility(View.VISIBLE);
        imgInbox.setImageResource(message.getIconLayoutId());
        //TODO move to style selector!!!!
        imgInbox.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Falls back to the message's cell title when its own title is empty; the unread dot goes on
     * this title view.
     */
    private void fillTitle(TextView view, Message message) {
        String title = message.getTitle();
        if (TextUtils.isEmpty(title))
            title = message.getCellTitle();

        view.setVisibility(View.VISIBLE);
        view.setTextColor(Color.parseColor("#333333"));
        view.setText(title);
        addDotToView(view, message.isRead());
    }

    /**
     * The body view is hidden entirely when the text is empty, so no blank line is left in the
     * row.
     */
    private void fillBody(TextView view, Message message) {
        if (!TextUtils.isEmpty(message.getText())) {
            view.setVisibility(View.VISIBLE);
            view.setTextColor(Color.parseColor("#777777"));
            view.setText(message.getText());
        } else {
            view.setVisibility(View.GONE);
        }
    }


    private void setMeetingUnreadIndicator(View convertView, NetworkingMessage message) {
        TextView txtMeetingStatus = (TextView) convertView.findViewById(R.id.txtMeetingStatus);
        boolean isRead = message.isRead();
        addDotToView(txtMeetingStatus, isRead);
    }

    private void setMeetingMessageImage(View convertView) {
        ImageView imgInboxMeeting = (ImageView) convertView.findViewById(R.id.imgInboxMeeting);
        imgInboxMeeting.setVisibility(View.VISIBLE);
        imgInboxMeeting.setImageResource(R.drawable.we_meeting);
        //TODO move to style selector!!!!
        imgInboxMeeting.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
    }


    /**
     * Shared by all three row kinds; the label comes from the item's own getFormattedDate.
     */
    private void setTime(View convertView, Inboxable inboxable) {
        int greyColor = Color.parseColor("#777777");
        MegTextView txtTime = (MegTextView) convertView.findViewById(R.id.txtTime);
        txtTime.setTextColor(greyColor);
        String dateFormatStr = inboxable.getFormattedDate(convertView.getContext());
        txtTime.setText(dateFormatStr);
    }

    /**
     * For unread items, draws a dot in the event colour as the left compound drawable, sized from
     * the text. With a 40 px text size the bounds run from 3 to 20, a 17 px square, followed by 5
     * dp of padding. For read items the drawable is cleared, which matters on recycled views.
     */
    private void addDotToView(TextView view, boolean isRead) {
        if (!isRead) {
            int left = (int) (view.getTextSize() * 0.09);
            int size = (int) (view.getTextSize() * 0.5);
            int eventPrimaryColor = CurrentEventConfigurationProvider.getEventPrimaryColor();

            ShapeDrawable dot = new ShapeDrawable(new OvalShape());
            dot.getPaint().setColor(eventPrimaryColor);
            dot.setBounds(left, left, size, size);

            view.setCompoundDrawables(dot, null, null, null);
            view.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, view.getResources().getDisplayMetrics()));
        } else {
            view.setCompoundDrawables(null, null, null, null);
        }

    }

    /**
     * Conversation rows show a separate unread image instead of the dot used by the other rows.
     */
    private void setUnreadIndicator(View convertView, GenericMessage message) {
        boolean isRead = message.isRead();
        ImageView imgUnread = (ImageView) convertView.findViewById(R.id.imgUnread);
        if (isRead)
            imgUnread.setVisibility(View.GONE);
        else
            imgUnread.setVisibility(View.VISIBLE);
    }


}
