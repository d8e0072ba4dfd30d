package com.meldavo.listview;

import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

/**
 * What a list screen does with a tapped row: position is the row's index in the list's adapter
 * (headers left out), params the list's search fragments.
 */
public interface ListViewItemClickListener {
    void onItemClick(FragmentActivity activity, AdapterView<?> parent, View view, int position, String[] params);
}
