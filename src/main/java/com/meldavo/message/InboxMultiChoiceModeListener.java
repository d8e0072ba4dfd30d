package com.meldavo.message;

import android.content.Context;
import android.widget.ListView;

import com.meldavo.main.BaseFragment;
import com.meldavo.notifications.NotificationsMultiChoiceModeListener;

/**
 * The selection mode of the inbox list: the notifications list's, on the inbox adapter.
 */
public class InboxMultiChoiceModeListener extends NotificationsMultiChoiceModeListener {

    public InboxMultiChoiceModeListener(Context context, BaseFragment fragment, InboxAdapter adapter, ListView listView) {
        super(context, fragment, adapter, listView);
    }
}
