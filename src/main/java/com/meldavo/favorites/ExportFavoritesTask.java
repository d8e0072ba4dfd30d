package com.meldavo.favorites;

import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Exports the logged attendee's favourites as text to share (mail and the like): per entity a
 * heading and the titles of its favourite items, each with its note. With an entity given only
 * that entity's favourites, else those of every favourites tab; for the notes list the items
 * with a note instead of the favourites.
 */
public class ExportFavoritesTask extends AsyncTask<Void, Void, String> {

	private final WeakReference<FragmentActivity> activity;
	private final DatabaseEntityAliases entity;
	private final boolean notes;

	public ExportFavoritesTask(FragmentActivity activity, DatabaseEntityAliases entity, boolean notes) {
		this.activity = new WeakReference<>(activity);
		this.entity = entity;
		this.notes = notes;
	}

	@Override
	protected String doInBackground(Void... params) {
		FragmentActivity context = activity.get();
		if (context == null) {
			return null;
		}
		String attendeeUuid = EventsManager.getInstance().getLoggedAttendeeUuid();
		String[] entities = entity != null ? new String[]{entity.name()}
				: FavoritesManager.getInstance(context).getFavoriteEntitiesArray(attendeeUuid);
		NotesManager notesManager = NotesManager.getInstance(context);
		StringBuilder text = new StringBuilder();
		for (String name : entities) {
			DatabaseEntityAliases alias = DatabaseEntityHelper.resolveToDatabaseEntity(name);
			if (alias == null) {
				continue;
			}
			Cursor cursor = (notes ? DBQueriesProvider.getQueryForEntity(context, alias, null, FavoritesFragmentFactory.getNotesListQuery(context, alias), DatabaseEntityHelper.getSortOrder(alias))
					: DBQueriesProvider.getFavoritesQueryForEntity(context, alias, attendeeUuid)).toCursor(context);
			if (cursor == null) {
				continue;
			}
			if (cursor.getColumnIndex(EntityColumns.TITLE) >= 0 && cursor.moveToFirst()) {
				text.append(MeglinkUtils.getTitleForEntity(alias, null)).append('\n');
				do {
					String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
					text.append("- ").append(cursor.getString(cursor.getColumnIndex(EntityColumns.TITLE))).append('\n');
					String note = notesManager.getNoteBodyForItem(alias, uuid);
					if (!TextUtils.isEmpty(note)) {
						text.append("  ").append(note).append('\n');
					}
				} while (cursor.moveToNext());
				text.append('\n');
			}
			cursor.close();
		}
		return text.toString().trim();
	}

	@Override
	protected void onPostExecute(String text) {
		FragmentActivity context = activity.get();
		if (context == null) {
			return;
		}
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(context, LocalizationManager.getString("export_failed"), Toast.LENGTH_SHORT).show();
		} else {
			Utils.share(context, text, LocalizationManager.getString("menu_section_your_event_favorites"));
		}
	}
}
