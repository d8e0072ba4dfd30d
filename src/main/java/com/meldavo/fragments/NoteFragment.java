/*
 * Edits the note attached to one item. newNotesEditor puts the item's uuid, title and alias name
 * into the arguments Bundle, and onViewCreated reads them back. onViewCreated then loads any
 * existing body from NotesManager and wires the Save and Delete buttons. Both buttons end in
 * close, which pops the back stack.
 */
package com.meldavo.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.favorites.NotesManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;

/**
 * The note editor of an item (the detail screen's "note" action): the item's title and its note,
 * which Save stores through NotesManager (an empty note removes it) and Delete removes.
 */
public class NoteFragment extends BaseFragment {

	/**
	 * Keys shared by newNotesEditor, which writes them, and onViewCreated, which reads them; both
	 * sides must use the same names.
	 */
	private static final String ARG_UUID = "note_item_uuid";
	private static final String ARG_TITLE = "note_item_title";
	private static final String ARG_ALIAS = "note_item_alias";

	public NoteFragment() {
		setLayout(R.layout.note_fragment);
	}

	public static BaseFragment newNotesEditor(Context context, String itemUuid, String itemTitle, DatabaseEntityAliases alias) {
		NoteFragment fragment = new NoteFragment();
		Bundle arguments = new Bundle();
		arguments.putString(ARG_UUID, itemUuid);
		arguments.putString(ARG_TITLE, itemTitle);
		// A Bundle holds the enum by its name(). A null alias is stored as null and read back as
		// null.
		arguments.putString(ARG_ALIAS, alias != null ? alias.name() : null);
		fragment.setArguments(arguments);
		fragment.setTitle(LocalizationManager.getString("note"));
		return fragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final String uuid = getArguments().getString(ARG_UUID);
		final String itemTitle = getArguments().getString(ARG_TITLE);
		String aliasName = getArguments().getString(ARG_ALIAS);
		// valueOf reverses name(); a name that matches no constant would throw
		// IllegalArgumentException.
		final DatabaseEntityAliases alias = aliasName != null ? DatabaseEntityAliases.valueOf(aliasName) : null;
		// The singleton is fetched with the application context rather than the activity.
		final NotesManager notesManager = NotesManager.getInstance(getActivity().getApplicationContext());

		((TextView) view.findViewById(R.id.note_item_title)).setText(itemTitle);
		final EditText noteText = (EditText) view.findViewById(R.id.note_text);
		noteText.setHint(LocalizationManager.getString("add_a_note"));
		// A null body means the item has no note yet, so the field stays empty and shows the hint.
		String body = notesManager.getNoteBodyForItem(alias, uuid);
		if (body != null) {
			noteText.setText(body);
		}

		Button save = (Button) view.findViewById(R.id.save_button);
		save.setText(LocalizationManager.getString("save"));
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoggingUtils.logInAnalytics("saved_note|meglink://" + alias + "/" + uuid);
				String text = noteText.getText().toString();
				// Text of only whitespace, such as "   ", removes the note instead of saving it.
				// Text with content is saved untrimmed.
				if (text.trim().length() > 0) {
					notesManager.addNoteForItem(alias, uuid, itemTitle, text);
				} else {
					notesManager.removeNoteForItem(alias, uuid);
				}
				close();
			}
		});

		Button delete = (Button) view.findViewById(R.id.delete);
		delete.setText(LocalizationManager.getString("settings_delete_button"));
		// Visibility follows the body read when the view was built: Delete is shown only if a note
		// existed then.
		delete.setVisibility(body != null ? View.VISIBLE : View.GONE);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notesManager.removeNoteForItem(alias, uuid);
				close();
			}
		});
	}

	/**
	 * Pops only when an activity, a fragment manager and at least one back-stack entry exist;
	 * otherwise the editor stays on screen.
	 */
	private void close() {
		if (getActivity() != null && getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStack();
		}
	}
}
