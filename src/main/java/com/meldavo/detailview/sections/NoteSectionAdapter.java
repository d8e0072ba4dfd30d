/*
 * Shows one editable note row for the item identified by alias and uuid. The row is backed by
 * NotesManager rather than by the cursor. getView reloads the note on each call, fills the
 * EditText and attaches a TextWatcher that shows the save button only while the text differs from
 * the stored body. The save button writes through save() and then reads the note again to decide
 * whether it stays visible. The fields noteView and saveNote point at the views from the latest
 * getView call, and the delayed focus request in onClick uses them.
 */
package com.meldavo.detailview.sections;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.favorites.Note;
import com.meldavo.favorites.NotesManager;
import com.meldavo.logging.LoggingUtils;

import java.lang.ref.WeakReference;

public class NoteSectionAdapter extends MegCursorAdapter implements View.OnClickListener {
    /**
     * Held weakly so the adapter does not keep the Context alive; get() can return null once the
     * Context is collected.
     */
    private WeakReference<Context> weakContext;
    private EditText noteView;
    private NotesManager notesManager;
    private Note note;
    private String uuid;
    private DatabaseEntityHelper.DatabaseEntityAliases alias;
    private Button saveNote;
    private String title;

    public NoteSectionAdapter(Context context, NotesManager notesManager, String uuid, DatabaseEntityHelper.DatabaseEntityAliases alias) {
        super(context, R.layout.detail_view_note_section_layout, null, new String[]{}, new int[]{}, 0);
        this.notesManager = notesManager;
        this.uuid = uuid;
        this.alias = alias;
        this.weakContext = new WeakReference<>(context);

    }

    @Override
    public int getCount() {
        // Always one row, whatever the cursor holds; the constructor passes a null cursor.
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(weakContext.get());
            if (inflater != null) {
                convertView = inflater.inflate(R.layout.detail_view_note_section_layout, parent, false);
            }
        }
        if (convertView != null) {
            noteView = (EditText) convertView.findViewById(R.id.note_text);
        }
        if (convertView != null) {
            saveNote = (Button) convertView.findViewById(R.id.save_button);
            saveNote.setText(LocalizationManager.getString("save"));
        }
        // The listeners below work on this row's views, not on the fields of a later getView.
        final EditText noteView = this.noteView;
        final Button saveNote = this.saveNote;
        // Reloaded on every getView, so the row and save() see the latest stored note. The title
        // is kept so that save() can pass it back unchanged.
        note = notesManager.getNoteForItem(alias, uuid);
        title = null;
        if (note != null) {
            title = note.getTitle();
        }

        String noteBody;
        if (note == null) {
            noteBody = LocalizationManager.getString("add_a_note");
        } else {

            // The stored title is shown when it has text, otherwise the body.
            if (!TextUtils.isEmpty(note.getTitle())) {
                noteBody = note.getTitle();
            } else {
                noteBody = note.getBody();
            }
        }
        if (noteView != null) {
            // The previous watcher is kept in the view's tag. Removing it stops a recycled
            // EditText from gathering one more watcher on each getView call.
            Object oldWatcher = noteView.getTag(R.id.note_text);
            if (oldWatcher instanceof TextWatcher) {
                noteView.removeTextChangedListener((TextWatcher) oldWatcher);
            }
            if (note == null) {
                noteView.setHint(LocalizationManager.getString("add_a_note"));
            } else {
                // The text is set before the new watcher is attached, so filling the field does
                // not run afterTextChanged, and the save button keeps the visibility it already
                // had.
                noteView.setText(noteBody);
            }

            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The comparison ignores case. With a body of "Buy milk", typing "buy MILK"
                    // hides the button; any other change, or having no note at all, shows it.
                    if (note == null || !note.getBody().equalsIgnoreCase(noteView.getText().toString())) {
                        saveNote.setVisibility(View.VISIBLE);
                    } else {
                        saveNote.setVisibility(View.GONE);
                    }
                }
            };
            noteView.addTextChangedListener(watcher);
            noteView.setTag(R.id.note_text, watcher);

            saveNote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save(noteView);
                    // Read again after saving. If save() removed the note because the body was
                    // empty, note is null and the button stays visible.
                    note = notesManager.getNoteForItem(alias, uuid);
                    if (note != null && note.getBody().equalsIgnoreCase(noteView.getText().toString())) {
                        saveNote.setVisibility(View.GONE);
                    } else {
                        saveNote.setVisibility(View.VISIBLE);
                    }

                }
            });
        }

        return convertView;
    }

    private void save(EditText newNote) {
        // Builds a meglink string from alias and uuid, which both analytics calls use.
        String meglinkUri = "meglink://" + alias + "/" + uuid;
        LoggingUtils.logInAnalytics("saved_note|" + meglinkUri);
        LoggingUtils.logEventInGA("Note screen", "Save", "(" + alias + ") " + uuid);

        // The title read in the last getView is stored again, with the current text as the body.
        String txt = title;
        String body = newNote.getText().toString();
        // An empty body removes the note instead of storing an empty one (the title kept is the
        // previous body, as NotesManager stores the body as both).
        if (body.length() > 0) {
            notesManager.addNoteForItem(alias, uuid, txt, body);
        } else {
            notesManager.removeNoteForItem(alias, uuid);
        }
    }

    @Override
    public void onClick(View v) {
        // Focus is requested 250 ms later on the main thread, on whichever EditText the last
        // getView bound.
        Handler setFocusHandler = new Handler(Looper.getMainLooper());

        setFocusHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (noteView != null) {
                    noteView.requestFocus();
                }
            }
        }, 250);
    }
}
