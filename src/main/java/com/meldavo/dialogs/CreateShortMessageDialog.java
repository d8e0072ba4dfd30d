/*
 * Shows a dialog with a text box prefilled with the current short message. The set button passes
 * the box's text to a ShortMessageSetter and closes the dialog, and cancel only closes it. A
 * dialog created without a setter closes itself in onCreate and builds no view.
 */
package com.meldavo.dialogs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.nativenetworking.meeting.ShortMessageSetter;

public class CreateShortMessageDialog  extends DialogFragment{

    private Button setButton;
    private TextView title;
    private EditText shortMessageEditText;
    private ShortMessageSetter shortMessageSetter;
    private String shortMessage;

    /**
     * No-argument constructor used when the system re-creates the fragment; it leaves the setter
     * null.
     */
    public CreateShortMessageDialog() {
    }

    public CreateShortMessageDialog(ShortMessageSetter shortMessageSetter, String shortMessage) {

        this.shortMessageSetter = shortMessageSetter;
        this.shortMessage = shortMessage;
    }

    /**
     * The system re-creates a dialog that was showing through the no-argument constructor, without
     * the screen's callback and choices that it was opened with, so the re-created one closes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shortMessageSetter == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Matches the self-dismissal in onCreate, so no layout is inflated for a dialog with no
        // setter.
        if (shortMessageSetter == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.short_message_picker_layout, container, false);

        title = (TextView) view.findViewById(R.id.short_message_picker_title);
        title.setText(LocalizationManager.getString("add_short_message"));

        shortMessageEditText = (EditText) view.findViewById(R.id.short_message_container);
        shortMessageEditText.setText(shortMessage);
        // The watcher is added after the prefill, so setText does not fire it, which is why the
        // non-empty check further down enables the button for a prefilled message. setButton is
        // assigned before the user can type, so onTextChanged finds it set.
        shortMessageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit enables the button and nothing here disables it again, so clearing the
                // text still leaves it enabled.
                setButton.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        setButton = (Button) view.findViewById(R.id.submit_btn);
        setButton.setText(LocalizationManager.getString("select"));
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (shortMessageSetter != null && shortMessageEditText != null){
                        shortMessageSetter.setShortMessage(shortMessageEditText.getText().toString());
                    }
                    // If the setter throws, dismiss() is skipped and the dialog stays open.
                    dismiss();
                } catch (Exception ignored) { }
            }
        });

        if (!TextUtils.isEmpty(shortMessage)) {
            setButton.setEnabled(true);
        }

        Button cancelBtn = (Button) view.findViewById(R.id.cancel_btn);
        cancelBtn.setText(LocalizationManager.getString("cancel"));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateShortMessageDialog.this.dismiss();
            }
        });
        return view;
    }
}
