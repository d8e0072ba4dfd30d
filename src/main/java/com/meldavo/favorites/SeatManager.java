/*
 * Tracks, per attendee uuid, the session keys the attendee saved a seat for. Each toggle goes to
 * the server as a planned_session favorite and is written to a JSON array file under the current
 * event's storage directory. StoreFavoritesToDiskTask copies the map on the main thread and writes
 * that copy in the background. storeSeatsToDisk lets one such task run at a time and queues at
 * most one follow-up through storeSeatsPending. loadPlannedSessionsFromDisk rebuilds the
 * attendee's list from that file, and doInBackground reads only the copied array, never the map.
 */
package com.meldavo.favorites;

import android.content.Context;
import android.os.AsyncTask;

import com.meldavo.MultiEventsApplication;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.utils.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeatManager {

	public static final String planned_session = "planned_session";
	public static final String attended_session = "attended_session";

	private static SeatManager instance;

	public static final String SEAT_FILE_NAME = "SEAT_FILE_NAME";

	/**
	 * Fixed by the first getInstance call and used as the map key for every read and toggle.
	 */
	private String attendeeUuid = null;
	/**
	 * Maps attendee uuid to the list of saved seat (session) keys; the list objects are shared
	 * with callers of getAllMySavedSeatSessionUuids.
	 */
	private HashMap<String, List<String>> savedSeats = new HashMap<String, List<String>>();
	private HashMap<String, List<String>> attendedSessions = new HashMap<String, List<String>>();
	private boolean favoritesModified = false;
	private WeakReference<Context> context;
	private StoreFavoritesToDiskTask storeFavoritesToDiskTask;
	/**
	 * Set when a store is requested while a write is still running, and consumed by that write's
	 * onPostExecute.
	 */
	private boolean storeSeatsPending = false;

	public class StoreFavoritesToDiskTask extends AsyncTask<Void, Void, Void> {

		private JSONArray seatsJson;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The seats are copied on the main thread, where they are toggled; only this copy is written.
			if (savedSeats != null) {
				// The map is flattened to a JSONArray here, before doInBackground starts, so later
				// toggles cannot alter what this run writes.
				seatsJson = getJsonObjectFromHashMap(savedSeats);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			writeFavoritesToFile();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			favoritesModified = false;
			// A store asked for while this write ran starts a new write now.
			if (storeSeatsPending) {
				storeSeatsPending = false;
				storeFavoritesToDiskTask = new StoreFavoritesToDiskTask();
				storeFavoritesToDiskTask.execute();
			}
		}

		private void writeFavoritesToFile() {
			// Null when there is no current event, in which case the write is skipped.
			File seatFile = getCurrentEventFavoritesFileForEntity(planned_session);
			if ((seatFile != null) && (seatsJson != null)) {
				JSONArray favJsonObject = seatsJson;

				FileWriter fw = null;
				try {
					fw = new FileWriter(seatFile.getAbsolutePath());
					fw.write(favJsonObject.toString());
					System.out.println("Successfully Copied Favorite JSON Object to " + SEAT_FILE_NAME + " File...");
					fw.flush();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fw != null) {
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

	// -----------------------------------------------------------------------------------------------------------
	// singleton constructor
	// -----------------------------------------------------------------------------------------------------------

	public SeatManager(Context context, String attendeeUuid) {
		this.context = new WeakReference<Context>(context);
		this.attendeeUuid = attendeeUuid;
	}

	// -----------------------------------------------------------------------------------------------------------
	// singleton accessor
	// -----------------------------------------------------------------------------------------------------------

	public static SeatManager getInstance(Context context, String attendeeUuid) {
		// The first call fixes the application context and attendee uuid; later calls return that
		// instance and ignore both arguments.
		if (instance == null) {
			instance = new SeatManager(context.getApplicationContext(), attendeeUuid);
		}
		return instance;
	}

	public List<String> getAllMySavedSeatSessionUuids() {
		// Returns the live cached list, or null before anything was loaded or toggled; changes
		// made by the caller change the cache.
		return savedSeats.get(attendeeUuid);
	}

	public boolean hasSavedSeat(String seatKey) {
		List<String> mySessions = savedSeats.get(attendeeUuid);
		// An attendee with no list yet has no saved seats.
		return mySessions != null ? mySessions.contains(seatKey) : false;
	}

	public void addAllSavedSeats(List<String> seats) {
		// Reloading replaces the in-memory list with the file's contents first, e.g. file [s1],
		// memory [s1, s2], adding [s3] leaves [s1, s3].
		loadPlannedSessionsFromDisk();
		
		List<String> favoriteSessions = savedSeats.get(attendeeUuid);
		if (favoriteSessions != null) {
			// No duplicate check: adding [s1] to [s1] gives [s1, s1].
			favoriteSessions.addAll(seats);
		} else {
			savedSeats.put(attendeeUuid, seats);
		}
	}

	public void toggleSavedSeat(String seatKey) {
		FavoriteEntity favorite = new FavoriteEntity();
		favorite.category = planned_session;
		// The value sent is the current time in milliseconds as a decimal string.
		favorite.f_value = System.currentTimeMillis() + "";
		favorite.event_uuid = EventsManager.getInstance().getCurrentEvent().getUuid();
		favorite.attendee_uuid = attendeeUuid;
		favorite.f_key = seatKey;
		
		List<String> seatFavorites = savedSeats.get(attendeeUuid);

		boolean containsKey = false;
		
		if (seatFavorites != null) {
			containsKey = seatFavorites.contains(seatKey);
		} else { // create new object for that attendee
			containsKey = false;

			// Creates the attendee's list so the add branch below always has a list to append to.
			savedSeats.put(attendeeUuid, new ArrayList<String>());
		}

		if (containsKey ) {
			// The server request is started before the local removal, and the local list changes
			// whether or not that request succeeds.
			new DeleteFavoriteTask(context.get(), favorite).execute();
			List<String> favoriteKeysForAttendee = savedSeats.get(attendeeUuid);
			if (favoriteKeysForAttendee != null) {
				favoriteKeysForAttendee.remove(seatKey);
			}
			savedSeats.put(attendeeUuid, favoriteKeysForAttendee);
		} else {
			new PostFavoriteTask(context.get(), favorite).execute();
			List<String> favoriteKeysForAttendee = savedSeats.get(attendeeUuid);
			if (favoriteKeysForAttendee != null) {
				favoriteKeysForAttendee.add(seatKey);
			}
			savedSeats.put(attendeeUuid, favoriteKeysForAttendee);
		}
		
		// Every toggle requests a full rewrite of the seat file.
		storeSeatsToDisk();
	}

	public boolean isFavoritesModified() {
		return favoritesModified;
	}

	/*
	 * Write cache changes to disk
	 */
	
	private void storeSeatsToDisk() {
		// At most one write task runs at a time. A request made while one is still running is
		// repeated once that write ends.
		if (storeFavoritesToDiskTask != null) {
			// Example: if toggle A's write has finished, toggle B starts a fresh task at once; a
			// task object cannot be re-executed.
			if (storeFavoritesToDiskTask.getStatus() == AsyncTask.Status.FINISHED) {
				storeFavoritesToDiskTask = new StoreFavoritesToDiskTask();
				storeFavoritesToDiskTask.execute();
			} else {
				// Any number of requests during one running write collapse into a single follow-up
				// write that snapshots the latest map.
				storeSeatsPending = true;
			}
		} else {
			storeFavoritesToDiskTask = new StoreFavoritesToDiskTask();
			storeFavoritesToDiskTask.execute();
		}
	}

	private void loadPlannedSessionsFromDisk() {

		List<String> mySessions = new ArrayList<String>();
		// The seat file is written as a JSON array of session uuids (StoreFavoritesToDiskTask), so
		// it is read as one; a missing or unreadable file gives no seats.
		try (java.util.Scanner scanner = new java.util.Scanner(getCurrentEventFavoritesFileForEntity(planned_session), "UTF-8")) {
			// The "\\A" delimiter makes next() return the whole file as one token.
			JSONArray seats = new JSONArray(scanner.useDelimiter("\\A").next());
			for (int i = 0; i < seats.length(); i++) {
				mySessions.add(seats.getString(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even after a failed read, so a missing file resets the attendee's list to empty.
		savedSeats.put(attendeeUuid, mySessions);
	}

	// files functions

	private JSONObject getFavoriteJsonObjectForEntity(String ENTITY) {
		// Returns an empty JSONObject when there is no current event or reading the file throws.
		JSONObject favoriteJSONObject = new JSONObject();

		try {
			File favoritetFile = getCurrentEventFavoritesFileForEntity(ENTITY);
			if (favoritetFile != null)
				favoriteJSONObject = FileUtils.getJSONObjectFromJSONFile(favoritetFile);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return favoriteJSONObject;
	}

	private File getCurrentEventFavoritesFileForEntity(String ENTITY) {
		String storagePath = MultiEventsApplication.getInstance().getExternalUserDataStoragePath();
		Event event = EventsManager.getInstance().getCurrentEvent();
		if (event != null) {
			String fileName = event.getIdentifier();
			// The directory is the storage path string joined directly with the event identifier,
			// e.g. "S/" and "E" give "S/E/planned_session".
			return new File(storagePath + fileName, ENTITY);
		}

		return null;
	}

	private JSONArray getJsonObjectFromHashMap(HashMap<String, List<String>> savedSeats) {

		// Flattens every attendee's list into one array in HashMap key order, keeping duplicates,
		// e.g. {a: [s1, s2]} gives ["s1", "s2"].
		JSONArray jsonArray = new JSONArray();
		Set<String> keys = savedSeats.keySet();
		for (String key : keys) {
			List<String> mySeats = savedSeats.get(key);
			if (mySeats != null) {
				for (String string : mySeats) {
					jsonArray.put(string);
				}
			}
		}

		return jsonArray;
		
	}

	// networking functions
	
	public void fetchMySavedSeats(final Context context, final String eventUuid, final String attendeeUuid) {

		// Only queues the request; nothing here updates savedSeats or the seat file.
		VolleyNetworkQueue networkQueue = VolleyNetworkQueue.getInstance(context);
		// response and error are ignored here
		GetFavoritesForCategory postFavoritesRequest = GetFavoritesForCategory.newRequest(context.getApplicationContext(),
				(request, jsonArray, responseCreationTimeStamp) -> {
				}, (request, error) -> {
				}, eventUuid, attendeeUuid, planned_session);
		networkQueue.sendJSONRequest(postFavoritesRequest);
	}
}
