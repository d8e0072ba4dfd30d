package com.meldavo.notifications;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.main.BaseFragment;

/**
 * Drives the modal selection mode of a messages list (notifications, inbox). The ListView
 * supplies the checked count, and the adapter keeps the selection used for deleting.
 */
public class NotificationsMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

    private SelectableMessagesAdapter adapter;
    private ListView listView;
    private BaseFragment fragment;

    public NotificationsMultiChoiceModeListener(Context context,BaseFragment fragment, SelectableMessagesAdapter adapter, ListView listView) {
        this.adapter = adapter;
        this.listView = listView;
        this.fragment = fragment;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        // Inflates the edit menu and starts with the "none selected" title. Returning true lets
        // the action mode start.
        inflater.inflate(R.menu.inbox_edit_mode, menu);
        mode.setTitle(LocalizationManager.getString("inbox_no_messages_selected"));
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Only the delete item removes messages, and the adapter deletes its own selection. Every
        // item, delete or not, then ends the mode.
        if (item.getItemId() == R.id.delete) {
            adapter.deleteMessages(listView.getContext());
        }

        // Finishing the mode calls onDestroyActionMode, which clears edit state and selection.
        mode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Leaves edit state, drops the adapter's selection and brings back the fragment's
        // navigation UI, so taps open items again.
        adapter.setEditState(false);
        adapter.removeSelection();
        fragment.showNavigationUI();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean b) {
        // The title count comes from the ListView, while each change toggles the row in the
        // adapter too. For example, with three rows checked the title reads "3" followed by the
        // localized "selected" text.
        actionMode.setTitle(listView.getCheckedItemCount() + " " + LocalizationManager.getString("inbox_selected"));
        adapter.toggleSelectedItem(i);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Nothing changes while the mode is open, so the menu is left as created.
        return true;
    }
}
