/*
 * Shows a dialog with a list of choices, lets the user pick one, and passes the picked value back
 * to the screen that opened it. The choices arrive as two parallel lists, display texts and
 * values, matched by index. The current pick lives in selectedChoice. It is set when the view is
 * built and updated through selectString on each list tap, and it drives both the list highlight
 * and whether the select button is enabled. A null key switches the title and cancel label, and
 * makes cancel report a null pair to the setter.
 */
package com.meldavo.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.detailview.sections.StringKeyValueAdapter;
import com.meldavo.nativenetworking.meeting.StringKeyValueSetter;
import com.meldavo.nativenetworking.meeting.StringSelector;
import com.meldavo.utils.Utils;

import java.util.List;

public class ListChooserDialog extends DialogFragment implements StringSelector {


    private String key;
    private TextView textView;
    private StringKeyValueSetter locationSetter;
    /**
     * Display texts, index-aligned with choicesValue; the value found at position i is shown as
     * the text at position i, so both lists need the same length and order.
     */
    private List<String> choicesText;
    private List<String> choicesValue;
    private String selectedChoice;
    /**
     * When true, the list is held to a fixed height of 150 dp instead of its layout height.
     */
    private boolean small = false;

    private TextView title;
    private Button setButton;

    private RecyclerView stringListView;
    private StringKeyValueAdapter adapter;

    public ListChooserDialog() {
    }

    public ListChooserDialog(String key, TextView textView, StringKeyValueSetter locationSetter, List<String> choicesText, List<String> choicesValue, String selectedChoice, boolean small) {
        this.key = key;
        this.textView = textView;
        this.locationSetter = locationSetter;
        this.choicesText = choicesText;
        this.choicesValue = choicesValue;
        this.selectedChoice = selectedChoice;
        this.small = small;
    }

    /**
     * The system re-creates a dialog that was showing through the no-argument constructor, without
     * the screen's callback and choices that it was opened with, so the re-created one closes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (choicesText == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreate has already dismissed this instance, so no view is built.
        if (choicesText == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.string_picker_layout, container, false);

        title = view.findViewById(R.id.string_picker_title);

        title.setText(LocalizationManager.getString("settings_choose_language_promt"));
        // The language prompt is the default title; a null key replaces it with the location
        // title.
        if (key == null) {
            title.setText(LocalizationManager.getString("lead_retrieval_location"));
        }

        setButton = view.findViewById(R.id.submit_btn);
        setButton.setText(LocalizationManager.getString("select"));
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (locationSetter != null) {
                        // The button is enabled only while selectedChoice is in choicesValue, so a
                        // match is expected; with duplicate values the first one wins.
                        int index = choicesValue.indexOf(selectedChoice);
                        if (textView != null) {
                            textView.setText(choicesText.get(index));
                        }
                        // The setter receives the value, not the display text shown in textView.
                        locationSetter.setString(key, choicesValue.get(index));
                    }
                    // Reached only if the steps above succeed, so an exception leaves the dialog
                    // open.
                    dismiss();
                } catch (Exception e) {
                    // failures while applying the selection are ignored
                }
            }
        });
        Button cancelButton = view.findViewById(R.id.cancel_btn);
        cancelButton.setText(LocalizationManager.getString("cancel"));
        if (key == null) {
            cancelButton.setText(LocalizationManager.getString("skip_button_text"));
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null key the cancel button reads as skip, and it tells the setter so by
                // passing null for both key and value.
                if (key == null && locationSetter != null) {
                    locationSetter.setString(null, null);
                }
                dismiss();
            }
        });

        //setup the list
        adapter = new StringKeyValueAdapter(choicesText, choicesValue);

        stringListView = view.findViewById(R.id.location_list);
        stringListView.setAdapter(adapter);
        stringListView.setLayoutManager(new LinearLayoutManager(getContext()));

        if (small) {
            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) stringListView.getLayoutParams();
            params2.height = Utils.dpToPx(150);
            stringListView.setLayoutParams(params2);
        }

        adapter.setOnItemClickListener(new StringKeyValueAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, String text) {
                // The callback's string is looked up among the values, so a string not in
                // choicesValue gives index -1 and get throws.
                int index = choicesValue.indexOf(text);
                selectString(choicesValue.get(index));
            }
        });
        //select the preselected choice
        adapter.setSelectedStringValue(selectedChoice);
        // The button starts enabled only if the preselected value exists, for example a null
        // preselection keeps it disabled until a tap.
        setSetButtonFor(selectedChoice);

        // Scrolls the preselected row into view; -1 means no match, so nothing scrolls.
        int pos = choicesValue.indexOf(selectedChoice);
        if (pos > -1) {
            stringListView.scrollToPosition(pos);
        }


        return view;

    }

    private void setSetButtonFor(String selectedLocation) {
        if (selectedLocation != null && choicesValue.contains(selectedLocation)) {
            setButton.setEnabled(true);
        } else {
            setButton.setEnabled(false);
        }
    }

    @Override
    public void selectString(String selected) {
        this.selectedChoice = selected;
        adapter.setSelectedStringValue(selected);
        adapter.notifyDataSetChanged();
        setSetButtonFor(selected);
    }
}
