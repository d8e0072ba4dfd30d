/*
 * Builds a settings list in code: a vertical layout with two tappable text rows, each made by
 * row(). The first row asks the current event to look for content updates and shows a toast. The
 * second pushes the licences screen onto the back stack.
 */
package com.meldavo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldavo.LocalizationManager;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.licenses.LicenseFragment;
import com.meldavo.main.BaseFragment;

/**
 * Settings: look for an update of the event's content now, and the licences.
 */
public class SettingsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converted once from 16 dp and reused by both rows.
        final int padding = (int) (16 * getResources().getDisplayMetrics().density);

        layout.addView(row(LocalizationManager.getString("looking_for_updates"), padding, v -> {
            Event event = EventsManager.getInstance().getCurrentEvent();
            // With no current event the tap does nothing, not even the toast.
            if (event != null) {
                Toast.makeText(getActivity(), LocalizationManager.getString("looking_for_updates"), Toast.LENGTH_SHORT).show();
                event.checkForContentUpdates(getActivity(), true);
            }
        }));
        layout.addView(row(LocalizationManager.getString("licenses"), padding, v -> pushDetailsFragmentToBackStack(
                getActivity().getSupportFragmentManager(), new LicenseFragment(), "meglink://licenses", getActivity())));
        return layout;
    }

    /**
     * Builds one 16 sp text row, padded on all sides, that runs the given listener on tap.
     */
    private TextView row(String text, int padding, View.OnClickListener listener) {
        TextView row = new TextView(getActivity());
        row.setText(text);
        row.setTextSize(16);
        row.setPadding(padding, padding, padding, padding);
        row.setOnClickListener(listener);
        return row;
    }
}
