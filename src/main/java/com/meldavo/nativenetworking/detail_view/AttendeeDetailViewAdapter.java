package com.meldavo.nativenetworking.detail_view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.adapters.DetailViewAdapter;
import com.meldavo.adapters.MegCursorAdapter;

/**
 * The sections of an attendee's detail screen as the groups of an expandable list. Unlike the
 * card groups of DetailViewAdapter, a section's rows are the group's children, so a tap on a row
 * (a phone number, an email address) reaches the fragment's onChildClick with the row's position.
 * A section whose title has no translation (the title is its code) shows no header.
 */
public class AttendeeDetailViewAdapter extends DetailViewAdapter<MegCursorAdapter> {

    private final FragmentActivity activity;

    /** uuid: the attendee shown; the sections added carry their own cursor of that attendee. */
    public AttendeeDetailViewAdapter(FragmentActivity activity, String uuid) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroup(groupPosition).getCount();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).getItem(childPosition);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        MegCursorAdapter adapter = getGroup(groupPosition);
        String title = adapter.getDetailSectionTitle();
        if (title != null && title.equals(adapter.getDetailSection())) {
            View empty = new View(activity);
            empty.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            return empty;
        }
        return super.getGroupView(groupPosition, isExpanded, convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Each section inflates its own row layout: views of another section are not reused.
        return getGroup(groupPosition).getView(childPosition, null, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
