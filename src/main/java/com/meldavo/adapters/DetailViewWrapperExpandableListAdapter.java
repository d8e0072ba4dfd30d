/*
 * Shows a DetailViewAdapter's sections in an expandable list by passing every query and view
 * request straight through to that adapter. The observer set up in the constructor forwards change
 * and invalidation notices, so views watching this adapter refresh whenever the wrapped one
 * reports a change. It holds nothing of its own beyond the wrapped adapter.
 */
package com.meldavo.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

/**
 * What the detail list view shows: the sections of a DetailViewAdapter, handed on as they are;
 * the list view asks it for a group's header when it pins that header at the top.
 */
public class DetailViewWrapperExpandableListAdapter extends BaseExpandableListAdapter {

    private final DetailViewAdapter<?> wrappedAdapter;

    public DetailViewWrapperExpandableListAdapter(DetailViewAdapter<?> wrappedAdapter) {
        this.wrappedAdapter = wrappedAdapter;
        // The observer is registered once and never removed, so it lasts as long as the wrapped
        // adapter. Without it, notifyDataSetChanged on the wrapped adapter, for example from
        // clearAllChildAdapters, would not reach the list view.
        wrappedAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * This gives callers the real adapter so they can add or remove sections; those changes then
     * show through this wrapper.
     */
    public DetailViewAdapter<?> getWrappedAdapter() {
        return wrappedAdapter;
    }

    @Override
    public int getGroupCount() {
        return wrappedAdapter.getGroupCount();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return wrappedAdapter.getChildrenCount(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return wrappedAdapter.getGroup(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return wrappedAdapter.getChild(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return wrappedAdapter.getGroupId(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return wrappedAdapter.getChildId(groupPosition, childPosition);
    }

    @Override
    public boolean hasStableIds() {
        return wrappedAdapter.hasStableIds();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // convertView is passed on, but DetailViewAdapter builds a new header each time anyway.
        return wrappedAdapter.getGroupView(groupPosition, isExpanded, convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return wrappedAdapter.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return wrappedAdapter.isChildSelectable(groupPosition, childPosition);
    }
}
