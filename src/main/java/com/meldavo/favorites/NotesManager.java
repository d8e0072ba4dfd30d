/*
 * Keeps an in-memory map from object uuid to Note for the current event and mirrors each add or
 * remove to the server as a "notes" favorite through PostFavoriteTask. The add, remove, clear,
 * copy and serialization steps lock on that map. storeNotesToDisk writes the whole map to a JSON
 * file on a background task. loadCurrentEventFavoritesFromList merges server entries into the map.
 * The per-entity counts keep only those uuids that have a matching row for that entity.
 * getInstance must run first, because it sets the static user database helper and the context used
 * for server posts and the rate broadcast.
 */
package com.meldavo.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.FileUtils;
import com.meldavo.utils.FragmentUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class NotesManager {
	static final String NOTES_FILE_SUFFIX = "_notes.json";
	private static NotesManager instance;
	private static UserDatabaseHelper userDb;
	/**
	 * Set only by getInstance and read by pushNoteToBackend and insertOrUpdateNote; weakContext,
	 * set by the constructor, is the one used for the entity row lookups.
	 */
	private WeakReference<Context> context;
 
	String[] canHaveNotesEntities = { 
			DatabaseEntityAliases.ATTENDEES.name(), 
			DatabaseEntityAliases.BOOTH.name(), 
			DatabaseEntityAliases.SESSION.name(),
			DatabaseEntityAliases.DOCUMENT.name(),
			DatabaseEntityAliases.PRODUCT.name(),
			DatabaseEntityAliases.PERSON.name(),
			DatabaseEntityAliases.PEOPLE.name(),
			DatabaseEntityAliases.MODERATOR.name(),
			DatabaseEntityAliases.RELATED_MODERATORS.name(),
			DatabaseEntityAliases.TOP_SPONSOR.name(),
			DatabaseEntityAliases.SPEAKER.name(),
			DatabaseEntityAliases.SURVEY.name()
	};	

	/**
	 * Keys are bare object uuids with no entity tag, so a uuid holds at most one note whatever
	 * entity it belongs to; the disk task reads this map off the main thread, hence the locking.
	 */
	private HashMap<String, Note> notes = new HashMap<String, Note>();
	/**
	 * Set true by removeNoteForItem and deleteNotes and cleared in
	 * StoreNotesToDiskTask.onPostExecute on the main thread.
	 */
	private boolean notesModified = false;
	private String[] noteEntities = { 
			DatabaseEntityAliases.ATTENDEES.name(), 
			DatabaseEntityAliases.BOOTH.name(),
			DatabaseEntityAliases.SESSION.name(),
			DatabaseEntityAliases.DOCUMENT.name(),
			DatabaseEntityAliases.PRODUCT.name(),
			DatabaseEntityAliases.PERSON.name(),
			DatabaseEntityAliases.SURVEY.name()
	};
	private StoreNotesToDiskTask storeNotesToDiskTask;
	private WeakReference<Context> weakContext;
	
    /**
     * Serializes the full notes map to the current event's notes file in doInBackground; a new
     * instance is needed per write because an AsyncTask can execute only once.
     */
    public class StoreNotesToDiskTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			writeAllEntitiesNotesToFile();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			notesModified = false;
		}
		
		
		private void writeAllEntitiesNotesToFile() {
			// The notes file is created or prepared first; if that reports false, nothing is
			// written.
			if(JsonStorageUtils.createFavoritesOrNotesJsonFileForCurrentEventForEntity("notes", NOTES_FILE_SUFFIX))
					writeNotesToFile();
		}
		
		private void writeNotesToFile() {
			String filePath = JsonStorageUtils.getCurrentEventNotesFileForEntity("notes").getAbsolutePath();
			
			if(notes != null) {
				JSONObject favJsonObject;
				// The JSON snapshot is taken under the lock so main-thread adds and removes cannot
				// change the map mid-serialization; the slower file write then runs without
				// holding the lock.
				synchronized (notes) {
					favJsonObject = JsonStorageUtils.getJsonObjectFromHashMap(notes);
				}

				FileWriter fw = null;
				try {
					fw = new FileWriter(filePath);
					fw.write(favJsonObject.toString());
				 	System.out.println("Successfully Copied Note JSON Object to notes File...");
		            fw.flush();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Closing in finally releases the file handle even when write or flush throws.
					if(fw != null) {
						try {
							fw.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
            }
		}
    }
    

	
	public NotesManager(Context context) {
		this.weakContext = new WeakReference<Context>(context);
	}
	
	/**
	 * Only the first call builds the instance and sets context and userDb; later calls return that
	 * instance and ignore their argument.
	 */
	public static NotesManager getInstance(Context context) {
		if(instance == null) {
			instance = new NotesManager(context);
			NotesManager.instance.context = new WeakReference<Context>(context);
			userDb = UserDatabaseHelper.getInstance(context);
		}
		
		return instance;
	}
	
	public List<String> getNotesUUIDs() {
		synchronized (notes) {
			// Returns a copy so callers can iterate without holding the lock or seeing later
			// changes.
			return new ArrayList<String>(notes.keySet());
		}
	}
	
	public int getNotesCount() {
		int count = 0;
		// Counts every stored uuid regardless of entity, e.g. three notes on a session, a booth
		// and a person give 3.
		List<String> allFavKeys = getNotesUUIDs();
		if(allFavKeys != null)
			count = allFavKeys.size();
		return count;
	}
	
	public int getNotesCountForEntity(DatabaseEntityAliases alias) {
		int count = 0;
		// An alias that does not resolve to a database entity yields 0 without touching the map.
		DatabaseEntityAliases entity = DatabaseEntityHelper.resolveToDatabaseEntity(alias.name());
		if(entity != null && notes != null) {
			ArrayList<String> objectUuids = getUuidsWithNotesForEntity(entity);
			if(objectUuids != null)
				count = objectUuids.size();
		}
		return count;
	}
	
	public boolean objectHasNote(DatabaseEntityAliases alias, String objectUuid) {
		// Looks up by uuid only; the alias argument is not consulted.
		return notes.containsKey(objectUuid);
	}
	
	@SuppressWarnings("cast")
	public Note getNoteForItem(DatabaseEntityAliases alias, String objectUuid) {
		return (Note)notes.get(objectUuid);
	}
	
	public String getNoteBodyForItem(DatabaseEntityAliases alias, String objectUuid) {
		String body = null;
		Note note = getNoteForItem(alias, objectUuid);
		if(note != null)
			body = note.getBody();
		return body;
	}
	
	public void removeNoteForItem(DatabaseEntityAliases alias, String objectUuid) {
		notesModified = true;
		synchronized (notes) {
			notes.remove(objectUuid);
		}
		pushNoteToBackend(objectUuid, "");
	}
	
	public void addNoteForItem(DatabaseEntityAliases alias, String objectUuid, String title, String body) {
		synchronized (notes) {
			// Replaces any existing note for the uuid; both Note constructor arguments receive the
			// body.
			notes.put(objectUuid, new Note(body, body));
		}
		pushNoteToBackend(objectUuid, body);
	}
	
	/**
	 * Only the local map is cleared and nothing is posted, so notes the server still holds return
	 * on the next loadCurrentEventFavoritesFromList.
	 */
	public void deleteNotes() {
		notesModified = true;
		synchronized (notes) {
			notes.clear();
		}
	}
	
	private void pushNoteToBackend(String f_key, String f_value) {
		// Needs getInstance to have set context and a current event to exist; when the context has
		// been collected, nothing is posted.
		if (context.get() != null) {
			FavoriteEntity favorite = new FavoriteEntity();
			favorite.event_uuid = EventsManager.getInstance().getCurrentEvent().getUuid();
			favorite.attendee_uuid = EventsManager.getInstance().getLoggedAttendeeUuid();
			favorite.category = "notes";
			favorite.f_key = f_key;
			favorite.f_value = f_value;
			// The post runs asynchronously and its outcome is not reported back to this class.
			new PostFavoriteTask( context.get().getApplicationContext(), favorite ).execute();
		}
	}
	
	/**
	 * Server entries overwrite local notes with the same key; local keys absent from the list
	 * stay. An empty value is a removed note (removeNoteForItem posts ""), so it removes the note.
	 */
	public void loadCurrentEventFavoritesFromList(List<FavoriteEntity> favoritesList) {
		// Example: local {b, c} and server [a="x", b=""] end as {a="x", c}.
		synchronized (notes) {
			for (FavoriteEntity favoriteEntity : favoritesList) {
				if (android.text.TextUtils.isEmpty(favoriteEntity.f_value)) {
					notes.remove(favoriteEntity.f_key);
					continue;
				}
				notes.put(favoriteEntity.f_key, new Note(favoriteEntity.f_value, favoriteEntity.f_value));
			}
		}
	}
	
	public boolean insertOrUpdateNote(Note note) {
		boolean result = false;
		try {
			// Tries UPDATE first and falls back to INSERT only when no row matched, so a new uuid
			// costs one empty update before the insert.
			result = updateNote(note);
			if(!result)
				result = insertNote(note);
		} catch (SQLiteException e) {
			LoggingUtils.logMessage("SQL exception:", e);
		}
		
		// The rate broadcast is sent only when a row was updated or inserted, not after an
		// SQLiteException.
		if(result)
			FragmentUtils.sendRateBroadcast(context.get());
		
		return result;
	}
	
	private boolean insertNote(Note note) {
		long id = -1;
		SQLiteDatabase writableDatabase = userDb.getWritableDatabase();
		ContentValues values = getContentValuesFromRating(note);
		id = writableDatabase.insert("RATING_TABLE", null, values);


		// SQLiteDatabase.insert returns -1 on failure, so any other row id counts as success.
		return id != -1;
	}
	
	private boolean updateNote(Note note) {
		boolean value = false;

		SQLiteDatabase writableDatabase = userDb.getWritableDatabase();
		ContentValues values = getContentValuesFromRating(note);
		// Matches rows on ENTITY_UUID, using the same value getContentValuesFromRating put into
		// the ContentValues.
		int rowsAffected = writableDatabase.update("RATING_TABLE", values,
				"ENTITY_UUID = ? ",
				new String[] { values.getAsString("ENTITY_UUID") });
		value = rowsAffected != 0;


		return value;
	}
	
	private ContentValues getContentValuesFromRating(Note note) {
		ContentValues values = new ContentValues();
		// The ENTITY_UUID column is filled from the note's title, which is the only value stored.
		values.put("ENTITY_UUID", note.getTitle());
		return values;
	}
	
	
	/**
	 * Returns an empty JSONObject when there is no notes file or reading it throws.
	 */
	private JSONObject getNoteJsonObjectForEntity(DatabaseEntityAliases entity) {
		JSONObject noteJSONObject = new JSONObject();
		
		try {
			File noteFile = JsonStorageUtils.getCurrentEventNotesFileForEntity(entity);
			if(noteFile != null)
				noteJSONObject = FileUtils.getJSONObjectFromJSONFile(noteFile);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return noteJSONObject;
	}  
	
	private HashMap<String, Note> getNotesForEntityFromSharedPreferences(DatabaseEntityAliases entity, List<String> uuids) {
		// Returns null when the context has been collected; getUuidsWithNotesForEntity turns that
		// into an empty list.
		if(weakContext.get() == null)
			return null;
		
		HashMap<String, Note> entityNotes =  new HashMap<String, Note>();
		
		// One database query per noted uuid, so the cost grows with the total number of notes, not
		// with the entity's size.
		for (String uuid : uuids) {
			ContentValues notes = DBQueriesProvider.getFirstRowQueryForEntity(weakContext.get(), entity, EntityColumns.UUID, uuid, false)
					.toContentValues(weakContext.get());
			
			// attendees are in the networking (user) database, not the event database
			if(notes != null || (entity == DatabaseEntityAliases.ATTENDEES && AttendeeQueries.getInstance(weakContext.get()).getAttendee(uuid) != null)) {
				// The body comes from the event notes SharedPreferences with "" as default, so a
				// uuid with no stored body is still included.
				String noteBody = EventsManager.getEventNotesSharedPreferences(weakContext.get().getApplicationContext()).getString(uuid, "");
				
				Note note = new Note(null, noteBody);
				entityNotes.put(uuid, note);
			}
		}
		
		return entityNotes;
	} 
	
	private boolean isNotesModified() {
		return this.notesModified;
	}

	/*
	 * Helper functions to access notes
	 */
	
	public ArrayList<String> getUuidsWithNotesForEntity(DatabaseEntityAliases entity) {
		// Example: notes on uuids u1 (a session) and u2 (a booth) give [u1] for SESSION, since
		// only u1 has a SESSION row.
		HashMap<String, Note> entityNotes = getNotesForEntityFromSharedPreferences(entity, getNotesUUIDs());
		if(entityNotes == null)
			return new ArrayList<String>();
		return new ArrayList<String>(entityNotes.keySet());
 	}
	
	public void storeNotesToDisk() {
		storeNotesToDiskTask = new StoreNotesToDiskTask();
		storeNotesToDiskTask.execute();
	}
 	
}
