package com.meldavo.notifications;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.message.GenericMessage;
import com.meldavo.message.Inboxable;
import com.meldavo.message.Message;
import com.meldavo.message.MessageManager;
import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.widget.MegTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationsAdapter extends BaseAdapter implements SelectableMessagesAdapter {

	public static final int NOTIFICATIONS_LOADER_ID = 1222;

	private LayoutInflater inflater;
	private List<Inboxable> dataList;
	private Map<Integer,List<Inboxable>> dataMap;
	private int supportedItemTypeCount;
	private ArrayList<Integer> itemTypesList;
	private ImageLoader imageLoader;
	private boolean editState;
	private SparseBooleanArray selectedItems = new SparseBooleanArray();

	public NotificationsAdapter(final Context context, final int itemsTypesCount) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dataList = new ArrayList<Inboxable>();
		dataMap = new HashMap<Integer,List<Inboxable>>();
		supportedItemTypeCount = itemsTypesCount;
		itemTypesList = new ArrayList<Integer>(itemsTypesCount);
	}

	@Override
	public int getItemViewType(final int position) {
		Integer objectTypeKey = NOTIFICATIONS_LOADER_ID;

		// we have to convert from cloud item type id to adapter item type id
		int itemTypeValue = itemTypesList.indexOf(objectTypeKey);
		if (itemTypeValue < 0) {
			itemTypesList.add(objectTypeKey);
			itemTypeValue = itemTypesList.size() - 1;
		}

		return itemTypeValue;
	}

	@Override
	public int getViewTypeCount() {
		return supportedItemTypeCount;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	/**
	 * Return data item related to given position
	 *
	 * @param position index of data item to be returned
	 * @return item under the index
	 */
	@Override
	public Inboxable getItem(final int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return 0;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final Inboxable inboxable = getItem(position);
		final View view = createOrReuseView(R.layout.notifications_generic_list_item, convertView, parent);
		setSelectedBackground(view, position);
		// fill view with data
		bindView(view, inboxable);

		return view;
	}

	public void setImageLoader(final ImageLoader mImageLoader) {
		this.imageLoader = mImageLoader;
	}

	public void replaceDataArray(final int messageType, final List<Inboxable> messages) {
		List<Inboxable> list = dataMap.remove(messageType);
		if (list != null) {
			dataList.removeAll(list);
		}
		if (messages != null && messages.size() > 0) {
			dataMap.put(messageType, messages);
			dataList.addAll(messages);
		}
	}

	public boolean getEditState() {
		return this.editState;
	}

	public void setEditState(final boolean state) {
		editState = state;
	}

	public boolean toggleSelectedItem(final int position) {
		boolean selectedState = !selectedItems.get(position);
		selectedItems.put(position, selectedState);
		notifyDataSetChanged();
		return selectedState;
	}

	public void removeSelection() {
		selectedItems.clear();
		notifyDataSetChanged();
	}

	public void deleteMessages(final Context context) {
		List<Inboxable> messagesToDelete = new ArrayList<Inboxable>();
        for (int i = 0; i < selectedItems.size(); i++) {
            int key = selectedItems.keyAt(i);
            boolean selected = selectedItems.get(key);
            if (selected) {
                Inboxable inboxable = getItem(key);
				messagesToDelete.add(inboxable);
				MessageManager.getInstance(context).deleteMessage(inboxable);
            }
        }
		dataList.removeAll(messagesToDelete);
		notifyDataSetChanged();
	}

	/**
	 * Creates or reuses existing View. View's tag is set to the specified layoutId.
	 *
	 * @param layoutId          id of layout to be inflated
	 * @param convertView       old view to be reused
	 * @param viewGroup         view's parent
	 * @return inflated view
	 */
	private View createOrReuseView(final int layoutId, final View convertView, final ViewGroup viewGroup) {
		View view;
		if (convertView == null || convertView.getTag(layoutId) == null) {
			view = inflater.inflate(layoutId, viewGroup, false);
			view.setTag(layoutId, layoutId);
		} else {
			view = convertView;
		}
		return view;
	}

	private void setSelectedBackground(View view , int position){
		ImageView imgMask = (ImageView) view.findViewById(R.id.listViewImageMask);
		if (selectedItems.get(position)) {
			view.setBackgroundColor(Color.parseColor("#CADEF9"));
			if (imgMask != null) {
				imgMask.setColorFilter(Color.parseColor("#CADEF9"), PorterDuff.Mode.MULTIPLY);
			}
		} else {
			view.setBackgroundColor(Color.parseColor("#FFFFFF"));
			if (imgMask != null) {
				imgMask.clearColorFilter();
			}
		}
	}

	private void bindView(final View view, final Inboxable inboxable) {
		switch (inboxable.getType()) {
			case GenericMessage.TYPE_MEETING:
				bindMeetingView(view,(NetworkingMessage)inboxable);
				break;
			case GenericMessage.TYPE_SESSION_REMINDER:
				bindSessionView(view,(Message)inboxable);
				break;
			case GenericMessage.TYPE_MEETING_REMINDER:
				bindMeetingReminderView(view,(GenericMessage)inboxable);
				break;
			default:
				bindDefaultView(view,(GenericMessage)inboxable);
		}
	}

	private void bindMeetingView(View view , NetworkingMessage message){
		message.getMeeting().setStatus(message.getMeetingStatus());
		fillImageForMeetingMessage(view, message.getText());
		setTime(view, message);
		fillBody((TextView) view.findViewById(R.id.txtBody), message.getText());
		setUnreadIndicator(view, message);
	}

	private void bindSessionView(View view , GenericMessage message) {
		setTime(view, message);
		fillImageForSession(view);
		fillBody((TextView) view.findViewById(R.id.txtBody), message.getText());
		setUnreadIndicator(view, message);
	}

	private void bindMeetingReminderView(View view , GenericMessage message) {
		setTime(view, message);
		fillImageForMeetingReminder(view);
		fillBody((TextView) view.findViewById(R.id.txtBody), message.getText());
		setUnreadIndicator(view, message);
	}

	private void bindDefaultView(View view , GenericMessage message) {
		setTime(view, message);
		fillImageForNotification(view);
		fillBody((TextView) view.findViewById(R.id.txtBody), message.getText());
		setUnreadIndicator(view, message);
	}

	private void addDotToView(View view, boolean yesOrNo){
	}

	private void fillImageForMeeting(View view, Meeting meeting) {
		ImageView imgStatus = (ImageView) view
				.findViewById(R.id.imgNotification);
		imgStatus.setVisibility(View.VISIBLE);
		String status = Meeting.statusToString(meeting.getStatus());
		if(status!=null && status.equalsIgnoreCase("accepted")){
			imgStatus.setImageResource(R.drawable.we_check);
		}else if(status!=null  && (status.equalsIgnoreCase("cancelled") || status.equalsIgnoreCase("rejected"))){
			imgStatus.setImageResource(R.drawable.we_close);
		}else{
			imgStatus.setImageResource(R.drawable.we_partner);
		}
		imgStatus.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
	}

	private void fillImageForMeetingMessage(View view, String text) {
		ImageView imgStatus = (ImageView) view.findViewById(R.id.imgNotification);
		imgStatus.setVisibility(View.VISIBLE);
		if (text!=null && (text.contains("accepted") || text.contains("angenommen"))) {
			imgStatus.setImageResource(R.drawable.we_check);
		} else if (text!=null && (text.contains("cancelled") || text.contains("abgelehnt"))) {
			imgStatus.setImageResource(R.drawable.we_close);
		} else {
			imgStatus.setImageResource(R.drawable.we_partner);
		}
		imgStatus.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
	}

	private void fillImageForSession(View view){
		ImageView imgStatus = (ImageView) view.findViewById(R.id.imgNotification);
		imgStatus.setVisibility(View.VISIBLE);
		imgStatus.setImageResource(R.drawable.we_sessions);
		imgStatus.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
	}

	private void fillImageForMeetingReminder(View view){
		ImageView imgStatus = (ImageView) view.findViewById(R.id.imgNotification);
		imgStatus.setVisibility(View.VISIBLE);
		imgStatus.setImageResource(R.drawable.we_partner);
		imgStatus.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
	}

	private void fillImageForNotification(View view){
		ImageView icon = (ImageView) view.findViewById(R.id.imgNotification);
		icon.setVisibility(View.VISIBLE);
		icon.setImageResource(R.drawable.we_info);
		icon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
	}

	private void fillBody(TextView body, String message) {
		if (TextUtils.isEmpty(message)) {
			body.setVisibility(View.GONE);
		} else {
			int messageColor = Color.parseColor("#777777");
			body.setTextColor(messageColor);
			SpannableString ss1 = new SpannableString(Html.fromHtml(message));
			SpannableStringBuilder ssb = new SpannableStringBuilder(ss1);
			RelativeSizeSpan rss = new RelativeSizeSpan(1.1f);
			ssb.setSpan(rss, 0, ss1.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			body.setText(ssb);
		}
	}

	private void setUnreadIndicator(View view, GenericMessage message) {
		boolean isRead = message.isRead();
		ImageView circle = (ImageView) view.findViewById(R.id.imgUnread);
		if (isRead) {
			circle.setVisibility(View.GONE);
		} else {
			circle.setVisibility(View.VISIBLE);
		}
	}

	private void setMeetingMessageImage(View view) {
		ImageView imgMeeting = (ImageView) view.findViewById(R.id.imgInboxMeeting);
		imgMeeting.setVisibility(View.VISIBLE);
		imgMeeting.setImageResource(R.drawable.we_meeting);
		imgMeeting.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
	}

	private void setTime(View view, Inboxable message) {
		int timeColor = Color.parseColor("#777777");
		MegTextView timeText = (MegTextView) view.findViewById(R.id.txtTime);
		timeText.setTextColor(timeColor);
		timeText.setText(DateTimeUtils.getConversationTimeDateString(new Date(message.getDate())));
	}

}
