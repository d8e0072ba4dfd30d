/*
 * Shows a survey question's choices in a RecyclerView list, lets the user pick one, then writes
 * the chosen text into a given TextView, reports its index to a StringSetter and moves the page
 * on. choicesText and choicesValue are parallel lists: the adapter and the selection work with
 * values, while the TextView gets the text at the same index. Taps on a row go through
 * selectString, which stores the value, redraws the highlight and enables the set button only for
 * a value in the list.
 */
package com.meldavo.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.nativenetworking.detail_view.PageChanger;
import com.meldavo.nativenetworking.json.SurveyQuestion;
import com.meldavo.nativenetworking.meeting.StringAdapter;
import com.meldavo.nativenetworking.meeting.StringSelector;
import com.meldavo.nativenetworking.meeting.StringSetter;

import java.util.List;

public class CreateSurveyListChooserDialog extends DialogFragment implements StringSelector {

    private Button setButton;
    private TextView title;
    private List<String> choicesText;
    private List<String> choicesValue;
    private String selectedChoice;
    private PageChanger pageChanger;
    private TextView textView;
    private RecyclerView stringListView;
    private StringSetter locationSetter;
    private StringAdapter adapter;

    public CreateSurveyListChooserDialog() {
    }

    /**
     * Copies the question's choice lists and its current answer value, which becomes the initial
     * selection; the question must carry an answer object, since its value is read here.
     */
    public CreateSurveyListChooserDialog(TextView textView, StringSetter locationSetter, SurveyQuestion question, PageChanger pageChanger) {
        this.textView = textView;
        this.locationSetter = locationSetter;
        this.choicesText = question.getChoicesTexts();
        this.choicesValue = question.getChoicesValues();
        this.selectedChoice = question.getAnswer().getValue();
        this.pageChanger = pageChanger;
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
        // Same check as onCreate, so a re-created dialog builds no view.
        if (choicesText == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.string_picker_layout, container, false);

        title = (TextView) view.findViewById(R.id.string_picker_title);
        title.setText(LocalizationManager.getString("settings_choose_language_promt"));

        setButton = (Button) view.findViewById(R.id.submit_btn);
        setButton.setText(LocalizationManager.getString("select"));
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (locationSetter != null) {
                        // The index found in the values is used on the texts, which relies on both
                        // lists sharing order and length. The button is enabled only for a value
                        // in the list, so the index is never -1 here.
                        int index = choicesValue.indexOf(selectedChoice);
                        textView.setText(choicesText.get(index));
                        locationSetter.setString(index);
                    }
                    dismiss();
                    // The page advances after dismiss() even when locationSetter is null, but not
                    // when an earlier step threw.
                    pageChanger.goToNextPage();
                } catch (Exception ignored) { }
            }
        });

        Button cancelBtn = (Button) view.findViewById(R.id.cancel_btn);
        cancelBtn.setText(LocalizationManager.getString("cancel"));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateSurveyListChooserDialog.this.dismiss();
            }
        });

        adapter = new StringAdapter(choicesText, choicesValue);
        stringListView = (RecyclerView) view.findViewById(R.id.location_list);
        stringListView.setAdapter(adapter);
        stringListView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter.setOnItemClickListener(new StringAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, String stringValue) {
                // Looks the tapped value up in choicesValue and passes that list entry on to
                // selectString.
                int index = choicesValue.indexOf(stringValue);
                selectString(choicesValue.get(index));
            }
        });

        adapter.setSelectedStringValue(selectedChoice);
        // Enables the button only if the previous answer is one of the choices.
        setSetButtonFor(selectedChoice);

        // Scrolls the previous answer into view; -1 means it is not among the choices and no
        // scroll happens.
        int index = choicesValue.indexOf(selectedChoice);
        if (index > -1) {
            stringListView.scrollToPosition(index);
        }

        return view;
    }

    /**
     * Enabled only for a non-null value present in choicesValue, so pressing set always finds a
     * valid index.
     */
    private void setSetButtonFor(String stringValue) {
        if(stringValue != null && choicesValue.contains(stringValue))
            setButton.setEnabled(true);
        else
            setButton.setEnabled(false);
    }

    /**
     * Called from the adapter's click listener; notifyDataSetChanged redraws every row so the old
     * highlight clears and the new one shows.
     */
    @Override
    public void selectString(String stringValue) {
        this.selectedChoice = stringValue;
        adapter.setSelectedStringValue(stringValue);
        adapter.notifyDataSetChanged();
        setSetButtonFor(stringValue);
    }

}
