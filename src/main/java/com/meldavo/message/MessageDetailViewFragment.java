/*
 * Looks up one MESSAGES row by the uuid taken from the link argument and fills the title, date,
 * text and link button from it. If the message is still unread, it then asks MessageManager to
 * mark it read. Only the one-argument constructor sets the link; with the no-argument constructor
 * the link read in onViewCreated is null. Both constructors and onCreateView set the same layout,
 * so it is in place before super.onCreateView runs however the fragment was created.
 */
package com.meldavo.message;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.utils.MeglinkUtils;

/**
 * A push or beacon message of the inbox (meglink://message/uuid): its title, date and text, and a
 * button to where its link leads. Showing it marks it read.
 */
public class MessageDetailViewFragment extends BaseFragment {

	/**
	 * Bundle key of the link, written by the one-argument constructor and read back in
	 * onViewCreated.
	 */
	private static final String ARG_LINK = "message_link";

	public MessageDetailViewFragment() {
		setLayout(R.layout.message_detail_view_fragment);
	}

	/**
	 * Keeps the link in the arguments, which the system hands back when it recreates the fragment
	 * through the no-argument constructor.
	 */
	public MessageDetailViewFragment(String shortLink) {
		this();
		Bundle arguments = new Bundle();
		arguments.putString(ARG_LINK, shortLink);
		setArguments(arguments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setLayout(R.layout.message_detail_view_fragment);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String link = getArguments() != null ? getArguments().getString(ARG_LINK) : null;
		Message message = null;
		Cursor cursor = MessageQueries.getInstance(getActivity()).getMessageCursor(MeglinkUtils.getUuidFromDetailViewMeglink(link));
		// A lookup with no rows leaves message null. The cursor is closed in either case, after
		// the Message has been built from it.
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				message = new Message(cursor);
			}
			cursor.close();
		}
		TextView titleView = (TextView) view.findViewById(R.id.message_detail_title);
		TextView dateView = (TextView) view.findViewById(R.id.message_detail_date);
		TextView textView = (TextView) view.findViewById(R.id.message_detail_text);
		Button linkButton = (Button) view.findViewById(R.id.message_detail_link);
		// Without a row, only the no_messages text shows and the link button is hidden. Nothing is
		// marked read.
		if (message == null) {
			textView.setText(LocalizationManager.getString("no_messages"));
			linkButton.setVisibility(View.GONE);
			return;
		}
		title = message.getDetailViewTitle();
		setTitle(title);
		titleView.setText(message.getCellTitle());
		dateView.setText(message.getFormattedDate(getActivity()));
		textView.setText(message.getText());
		final String url = message.getUrl();
		// A null URL hides the button. A click hands the URL to FragmentLauncher.handleMeglink
		// with an empty title.
		linkButton.setVisibility(url == null ? View.GONE : View.VISIBLE);
		linkButton.setText(url);
		linkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentLauncher.handleMeglink(getActivity(), "", url, 0, null);
			}
		});
		// Only an unread message is marked, by both its uuid and its type.
		if (!message.isRead()) {
			MessageManager.getInstance(getActivity()).markAsRead(message.getUuid(), message.getType());
		}
	}
}
