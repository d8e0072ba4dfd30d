package com.meldavo.notifications;

import android.content.Context;

/**
 * A messages list adapter (notifications, inbox) whose rows are selected and deleted in the list's
 * selection mode (NotificationsMultiChoiceModeListener).
 */
public interface SelectableMessagesAdapter {

    void setEditState(boolean editState);

    boolean toggleSelectedItem(int position);

    void removeSelection();

    void deleteMessages(Context context);
}
