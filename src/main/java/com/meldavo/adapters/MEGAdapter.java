package com.meldavo.adapters;

import android.content.ContentValues;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.meldavo.imagesmanager.ImageServiceActivityComponent;

import java.util.Hashtable;

/**
 * An adapter the list screens merge: a MultiAdapter holds several, and a tapped position is traced
 * back to the adapter that owns the row and the row's index there.
 */
public interface MEGAdapter extends ListAdapter {

    void setImageServiceComponents(AdapterView<?> adapterView, ImageServiceActivityComponent activityComponent, int currentPosition);

    String getTitle();

    /** The index, inside the adapter that owns it, of the row at this position. */
    int decodeAdapterIndex(int position);

    /** The adapter that owns the row at this position. */
    MEGAdapter getAdapterWithItemIndex(int position);

    void initFrom(ContentValues contentValues, Hashtable<String, Object> hashtable);
}
