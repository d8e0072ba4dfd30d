/*
 * Concatenates the rows of several MEGAdapter children into one list: a flat position is walked
 * through the children in insertion order, subtracting each child's count until it falls inside
 * one, and the remainder is that child's row index. Counts are read again on every call, so
 * nothing is cached and children may grow or shrink between calls. One shared observer forwards
 * each child's change and invalidation notices to this adapter's own observers.
 */
package com.meldavo.adapters;

import android.content.ContentValues;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.meldavo.imagesmanager.ImageServiceActivityComponent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Shows several adapters one after the other in one list or spinner. A position is mapped to the
 * adapter that owns it and to the row's index there.
 */
public class MultiAdapter extends BaseAdapter implements MEGAdapter {

    /**
     * Insertion order decides which child's rows come first; the same child may be present more
     * than once.
     */
    private final List<MEGAdapter> adapters = new ArrayList<>();
    private boolean adViewEnabled;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    /**
     * The observer is registered only on the first add of a child; adding it again appends it a
     * second time (its rows then show twice) without a second registration, so each change still
     * causes one notification.
     */
    public void addAdapter(MEGAdapter adapter) {
        if (!adapters.contains(adapter)) {
            adapter.registerDataSetObserver(observer);
        }
        adapters.add(adapter);
        notifyDataSetChanged();
    }

    public List<MEGAdapter> getAdapters() {
        return adapters;
    }

    /** Whether rows of the table banner ads may show between the sub-adapters' rows. */
    public void setAdViewEnabled(boolean adViewEnabled) {
        this.adViewEnabled = adViewEnabled;
    }


    @Override
    public int getCount() {
        int count = 0;
        for (MEGAdapter adapter : adapters) {
            count += adapter.getCount();
        }
        return count;
    }

    /**
     * Unlike owner, this recurses into the child, so nested MultiAdapters resolve to the innermost
     * adapter; with children of 3 and 5 rows, position 4 skips the first (4-3=1) and asks the
     * second for its row 1. Null past the end.
     */
    @Override
    public MEGAdapter getAdapterWithItemIndex(int position) {
        for (MEGAdapter adapter : adapters) {
            int count = adapter.getCount();
            if (position < count) {
                return adapter.getAdapterWithItemIndex(position);
            }
            position -= count;
        }
        return null;
    }

    /**
     * Same walk as getAdapterWithItemIndex, returning the innermost row index, or -1 when the
     * position is past the last row.
     */
    @Override
    public int decodeAdapterIndex(int position) {
        for (MEGAdapter adapter : adapters) {
            int count = adapter.getCount();
            if (position < count) {
                return adapter.decodeAdapterIndex(position);
            }
            position -= count;
        }
        return -1;
    }

    /** The sub-adapter that owns the position, not descending into nested MultiAdapters. */
    private MEGAdapter owner(int position) {
        for (MEGAdapter adapter : adapters) {
            if (position < adapter.getCount()) {
                return adapter;
            }
            position -= adapter.getCount();
        }
        return null;
    }

    /**
     * Same walk as owner, but it returns what is left of the position: children of 3 and 5 rows
     * give 2 for position 2 and 4 for position 7; -1 when position is at or past getCount().
     */
    private int local(int position) {
        for (MEGAdapter adapter : adapters) {
            if (position < adapter.getCount()) {
                return position;
            }
            position -= adapter.getCount();
        }
        return -1;
    }

    @Override
    public Object getItem(int position) {
        MEGAdapter adapter = owner(position);
        // Positions past the last row give null here, 0 as id and false for isEnabled.
        return adapter == null ? null : adapter.getItem(local(position));
    }

    @Override
    public long getItemId(int position) {
        MEGAdapter adapter = owner(position);
        return adapter == null ? 0 : adapter.getItemId(local(position));
    }

    @Override
    public boolean isEnabled(int position) {
        MEGAdapter adapter = owner(position);
        return adapter != null && adapter.isEnabled(local(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Whether a row is enabled is decided per child row, so not all rows can be claimed
        // enabled.
        return false;
    }

    /**
     * Rows of different sub-adapters have different layouts, so rows are not recycled across them:
     * each row is built by its own adapter.
     */
    @Override
    public int getItemViewType(int position) {
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never passed on, since it may come from another child with a different
        // layout; each row is built new.
        return owner(position).getView(local(position), null, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        MEGAdapter adapter = owner(position);
        // A child that is a SpinnerAdapter gives its own drop-down row; any other child's normal
        // row is used instead.
        if (adapter instanceof android.widget.SpinnerAdapter) {
            return ((android.widget.SpinnerAdapter) adapter).getDropDownView(local(position), null, parent);
        }
        return adapter.getView(local(position), null, parent);
    }

    @Override
    public void setImageServiceComponents(AdapterView<?> adapterView, ImageServiceActivityComponent activityComponent, int currentPosition) {
        for (MEGAdapter adapter : adapters) {
            // Every child gets the same currentPosition, not translated to its own row index.
            adapter.setImageServiceComponents(adapterView, activityComponent, currentPosition);
        }
    }

    @Override
    public String getTitle() {
        // The first child's title stands for the whole list; null when there are no children.
        return adapters.isEmpty() ? null : adapters.get(0).getTitle();
    }

    @Override
    public void initFrom(ContentValues contentValues, Hashtable<String, Object> hashtable) {
        for (MEGAdapter adapter : adapters) {
            // Each child receives the same values, in insertion order.
            adapter.initFrom(contentValues, hashtable);
        }
    }
}
