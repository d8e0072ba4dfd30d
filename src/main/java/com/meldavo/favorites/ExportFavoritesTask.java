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
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Exports the logged attendee's favourites as text to share (mail and the like): per entity a
 * heading and the titles (attendees' names) of its favourite items, each with its note. With an
 * entity given only that entity's favourites, else those of every favourites tab; for the notes
 * list the items with a note instead of the favourites.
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
			// the titles of the entity's items, by uuid, in the list's order
			Map<String, String> items = new LinkedHashMap<>();
			if (alias == DatabaseEntityAliases.ATTENDEES) {
				// attendees live in the networking database, as their tab's list does
				for (String uuid : notes ? notesManager.getUuidsWithNotesForEntity(alias)
						: FavoritesManager.getInstance(context).getFavoriteUuidsForEntity(alias, attendeeUuid)) {
					Attendee attendee = AttendeeQueries.getInstance(context).getAttendee(uuid);
					if (attendee != null) {
						items.put(uuid, attendee.getFullName());
					}
				}
			} else {
				Cursor cursor = (notes ? DBQueriesProvider.getQueryForEntity(context, alias, null, FavoritesFragmentFactory.getNotesListQuery(context, alias), DatabaseEntityHelper.getSortOrder(alias))
						: DBQueriesProvider.getFavoritesQueryForEntity(context, alias, attendeeUuid)).toCursor(context);
				if (cursor == null) {
					continue;
				}
				if (cursor.getColumnIndex(EntityColumns.TITLE) >= 0 && cursor.moveToFirst()) {
					do {
						items.put(cursor.getString(cursor.getColumnIndex(EntityColumns.UUID)), cursor.getString(cursor.getColumnIndex(EntityColumns.TITLE)));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			if (!items.isEmpty()) {
				text.append(MeglinkUtils.getTitleForEntity(alias, null)).append('\n');
				for (Map.Entry<String, String> item : items.entrySet()) {
					text.append("- ").append(item.getValue()).append('\n');
					String note = notesManager.getNoteBodyForItem(alias, item.getKey());
					if (!TextUtils.isEmpty(note)) {
						text.append("  ").append(note).append('\n');
					}
				}
				text.append('\n');
			}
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
