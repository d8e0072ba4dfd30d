/*
 * Wraps a plain ArrayAdapter so a MultiAdapter can hold it as one block. Every position maps to
 * itself, and the block's title is its first entry.
 */
package com.meldavo.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.meldavo.imagesmanager.ImageServiceActivityComponent;

import java.util.Hashtable;

/**
 * Array adapter (filter titles, spinner entries such as days and times) that a MultiAdapter can
 * hold. Each row shows its object's toString.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class MEGArrayAdapter extends ArrayAdapter implements MEGAdapter {

    public MEGArrayAdapter(Context context, int resource, int textViewResourceId, Object[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    // Text-only rows load no images, so this does nothing.
    @Override
    public void setImageServiceComponents(AdapterView<?> adapterView, ImageServiceActivityComponent activityComponent, int currentPosition) {
    }

    @Override
    public String getTitle() {
        // The first entry's text serves as the title, for example "Monday" for a list of days. An
        // empty adapter gives null.
        return getCount() > 0 ? String.valueOf(getItem(0)) : null;
    }

    @Override
    public int decodeAdapterIndex(int position) {
        // The adapter owns all of its rows, so the position is already the index inside it.
        return position;
    }

    @Override
    public MEGAdapter getAdapterWithItemIndex(int position) {
        return this;
    }

    // There is nothing to restore from saved values.
    @Override
    public void initFrom(ContentValues contentValues, Hashtable<String, Object> hashtable) {
    }
}
