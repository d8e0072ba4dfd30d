package com.meldavo.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.detailview.DetailViewActionListenerManager;
import com.meldavo.detailview.DetailViewSectionManager;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The sections of a detail screen as the groups of an expandable list, in the order of their
 * section index whatever order their loaders finish in. A group's header is the section title (no
 * header without one); its child is the card (MegCardViewAdapter) that holds the section adapter's
 * rows with the section's footer buttons or shadow. Cards are built anew on each bind.
 */
public class DetailViewAdapter<T extends MegCursorAdapter> extends BaseExpandableListAdapter {

    private final FragmentActivity activity;
    private final TreeMap<Integer, T> sections = new TreeMap<>();
    private final List<T> groups = new ArrayList<>();
    private DetailViewActionListenerManager onClickListenersManager;

    public DetailViewAdapter(FragmentActivity activity) {
        this.activity = activity;
    }

    public void setOnClickListenersManager(DetailViewActionListenerManager onClickListenersManager) {
        this.onClickListenersManager = onClickListenersManager;
    }

    /** Adds (or replaces) the section at sectionIndex; returns its group position. */
    public int addGroup(int sectionIndex, T adapter) {
        if (adapter.getOnClickListenersManager() == null) {
            adapter.setOnClickListenersManager(onClickListenersManager);
        }
        sections.put(sectionIndex, adapter);
        groups.clear();
        groups.addAll(sections.values());
        return groups.indexOf(adapter);
    }

    public void removeGroup(int sectionIndex) {
        if (sections.remove(sectionIndex) != null) {
            groups.clear();
            groups.addAll(sections.values());
        }
    }

    public void clearAllChildAdapters() {
        sections.clear();
        groups.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getCount() > 0 ? 1 : 0;
    }

    @Override
    public T getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /** The section title with the section's icon; sections without a title get an empty header. */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        T adapter = groups.get(groupPosition);
        String title = adapter.getDetailSectionTitle();
        TextView header = new TextView(activity);
        // Sections without a text for their title (LocalizationManager hands back the key) have none.
        if (title == null || title.isEmpty() || title.startsWith("tab_title_") || adapter.getCount() == 0) {
            header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            return header;
        }
        int padding = Utils.dpToPx(12, activity);
        header.setPadding(padding, padding, padding, padding / 2);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        header.setText(title);
        // The section icons are white: the header takes the event's colour.
        header.setTextColor(Color.WHITE);
        header.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        Drawable icon = DetailViewSectionManager.getIconForDetailViewSection(activity, adapter.getDetailSection());
        if (icon != null) {
            header.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            header.setCompoundDrawablePadding(padding / 2);
        }
        header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return header;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        T adapter = groups.get(groupPosition);
        MegCardViewAdapter card = new MegCardViewAdapter(activity, adapter);
        card.setOnClickListenersManager(adapter.getOnClickListenersManager() != null ? adapter.getOnClickListenersManager() : onClickListenersManager);
        return card.getView(0, null, parent);
    }

    /** A section's rows are tapped in its card, which hands the tap to the action listener. */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
