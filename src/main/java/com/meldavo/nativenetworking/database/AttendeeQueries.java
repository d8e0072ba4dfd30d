/*
 * Keeps attendee records in a local SQLite database reached through the shared UserDatabaseHelper,
 * and ties attendees to event sections through the ATTENDEE_SECTION_ATTENDEES link table. Reads
 * build SQL with escaped values, run it through the helper, turn each cursor row into an Attendee
 * through Attendee's factory methods and close the cursor. Writes turn an Attendee into
 * ContentValues, either a partial set for list imports or a full set that marks details as
 * fetched. They then update-then-insert or insert-or-replace the row, link it to a section and
 * notify the helper's observers. Section-scoped reads and deletes need EventsManager's current
 * event. The context handed to Attendee.attendeeFromJSON and used for score notifications is set
 * only by getInstance.
 */
package com.meldavo.nativenetworking.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.meldavo.database.DBQueriesProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.user_database.UserDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor leaves context unset; only getInstance fills it in, and only on the shared
 * instance.
 */
public class AttendeeQueries {

	private static AttendeeQueries instance;
	
	/**
	 * Column definitions for the ATTENDEES table, each a name followed by its SQLite type. UUID
	 * carries ON CONFLICT REPLACE, so in a table built from these definitions a plain insert with
	 * an existing UUID replaces that row instead of failing.
	 */
	public static final String[] columns = { "_id INTEGER",
			"UUID TEXT PRIMARY KEY ON CONFLICT REPLACE", "TITLE TEXT",
			"FULL_NAME TEXT", "FIRST_NAME TEXT", "LAST_NAME TEXT",
			"COMPANY TEXT", "POSITION TEXT", "TAGS TEXT", "URL TEXT",
			"TABLE_IMAGE_URL TEXT", "IMAGE_URL TEXT",
			"ATTENDEE_EVENTS TEXT", "DETAIL_IMAGE_URL TEXT",
			"ABOUT_ME TEXT", "ABOUT_MY_COMPANY TEXT", "PHONE TEXT",
			"EMAIL TEXT", "WEBSITES TEXT", "TWITTER TEXT",
			"XING TEXT", "LINKEDIN TEXT", "ETAG TEXT",
			"DETAILS_FETCHED INTEGER", "MATCHING_SCORE INTEGER",
			"SURVEY_ANSWERS_JSON_PAYLOAD TEXT", "JOB_TITLE INTEGER",
			"CHAT_USER TEXT", "COMPANY_SIZE INTEGER", 
			"COMPANY_LOCATION TEXT", "INDUSTRY TEXT", 
			"JOB_LEVEL TEXT", "INFLUENCER_DECISIONMAKER TEXT", 
			"VENDOR_ENDUSER TEXT", "INVESTMENT TEXT",
			"MEG_TABLE_COMPANY_LOGO_FULL_URL TEXT", "ATTENDEE_DINNER TEXT"};

	/**
	 * Lower and upper bounds that loadMatchingScoresToAttendeeList maps raw total scores onto.
	 */
	private static final double NORMALIZED_MIN = 5;
	private static final double NORMALIZED_MAX = 100;

	private UserDatabaseHelper userDb;

	private Context context;

	public AttendeeQueries(Context context) {
		super();
		this.userDb = UserDatabaseHelper.getInstance(context);
	}
	
	/**
	 * Double-checked locking creates the single instance once. The helper is bound to the context
	 * of that first call.
	 */
	public static AttendeeQueries getInstance(Context context) {
		if(instance == null) {
			synchronized (AttendeeQueries.class) {
				if(instance == null) {
					instance = new AttendeeQueries(context);
				}
			}
		}
		
		// Runs on every call, so the latest caller's context replaces the stored one, and a null
		// argument clears it. Keeping the application context rather than the caller's means the
		// singleton does not hold on to an Activity.
		instance.context = context == null ? null : context.getApplicationContext();
		return instance;
	}

	/**
	 * Returns the first row whose UUID matches, or null for a null UUID, a null cursor or no
	 * match. The cursor is closed on every path that gets one.
	 */
	public Attendee getAttendee(String attendeeUUID) {
		if (attendeeUUID == null)
			return null;
		
		LoggingUtils.logd("getAttendee 1 " + attendeeUUID);
		
		// The helper's query takes the table name and a clause string that already starts with
		// WHERE. sqlEscapeString quotes the UUID, so quotes inside it cannot end the literal.
		Cursor cursor = userDb.query("ATTENDEES", " WHERE UUID=" + DatabaseUtils.sqlEscapeString(attendeeUUID));
		Attendee attendee = null;
		if (cursor != null && cursor.moveToFirst())
			attendee = Attendee.attendeeFromCursor(cursor);
		if (cursor != null)
			cursor.close();

		return attendee;
	}

	/**
	 * Same lookup as getAttendee but keyed on EMAIL. If several rows share an address, the first
	 * row the cursor yields is returned.
	 */
	public Attendee getAttendeeByEmail(String attendeeEmail) {
		if (attendeeEmail == null)
			return null;
		
		LoggingUtils.logd("getAttendeeEmail " + attendeeEmail);
		
		Cursor cursor = userDb.query("ATTENDEES", " WHERE EMAIL=" + DatabaseUtils.sqlEscapeString(attendeeEmail));
		Attendee attendee = null;
		if (cursor != null && cursor.moveToFirst())
			attendee = Attendee.attendeeFromCursor(cursor);
		if (cursor != null)
			cursor.close();

		return attendee;
	}

	/**
	 * Lists everyone except the logged-in attendee and except anyone who is the remote attendee of
	 * a meeting with STATUS 1 or 2, highest MATCHING_SCORE first. Returns null if the helper gives
	 * no cursor, and an empty list if no row qualifies.
	 */
	public List<Attendee> getAllOtherAttendeesWithoutMeetings() {
		List<Attendee> attendees = null;

		String loggedAttendeeUUID = EventsManager.getInstance()
				.getLoggedAttendee() == null ? null : EventsManager
				.getInstance().getLoggedAttendee().getUuid();
		
		// The IS NOT NULL test in the subquery matters: in SQL, NOT IN against a list that
		// contains NULL is never true, so one meeting without a remote attendee would otherwise
		// empty the result. With no logged attendee, the UUID exclusion is left out entirely.
		String rawQuery = "SELECT ate.* FROM ATTENDEES ate WHERE " + 
				(loggedAttendeeUUID == null ? "" : "ate.UUID <> " + DatabaseUtils.sqlEscapeString(loggedAttendeeUUID) + " AND ") + 
				"ate.UUID NOT IN ( SELECT mea.REMOTE_ATTENDEE_UUID FROM MEETING mea WHERE" + 
				" mea.REMOTE_ATTENDEE_UUID IS NOT NULL AND ( mea.STATUS = 1 OR mea.STATUS = 2 ) ) ORDER By MATCHING_SCORE DESC";

		Cursor cursor = userDb.rawQuery(rawQuery);
		if (cursor == null)
			return null;

		attendees = new ArrayList<Attendee>();
		while (cursor.moveToNext()) {
			attendees.add(Attendee.attendeeFromCursor(cursor));
		}

		cursor.close();

		return attendees;
	}

	/**
	 * Every stored attendee, highest MATCHING_SCORE first; null only when the helper returns no
	 * cursor.
	 */
	public List<Attendee> getAllAttendees() {
		List<Attendee> attendees = null;

		String rawQuery = "SELECT * FROM ATTENDEES ORDER By MATCHING_SCORE DESC";

		Cursor cursor = userDb.rawQuery(rawQuery);
		if (cursor == null)
			return null;

		attendees = new ArrayList<Attendee>();
		while (cursor.moveToNext()) {
			attendees.add(Attendee.attendeeFromCursor(cursor));
		}

		cursor.close();

		return attendees;
	}

	/**
	 * Builds a chat-user-to-attendee map from rows whose CHAT_USER is set, using the lighter
	 * attendeeUuidAndChatUserFromCursor factory. When two rows share a chat user, the later row
	 * wins.
	 */
	public Map<String, Attendee> getAllAttendeesMapByChatUser() {
		Map<String, Attendee> attendees = null;

		String rawQuery = "SELECT * FROM ATTENDEES WHERE CHAT_USER NOT NULL ";

		Cursor cursor = userDb.rawQuery(rawQuery);
		if (cursor == null)
			return null;

		attendees = new HashMap<String, Attendee>();
		while (cursor.moveToNext()) {
			Attendee a = Attendee.attendeeUuidAndChatUserFromCursor(cursor);
			attendees.put(a.getChatUser(), a);
		}

		// Added after the loop, so the logged attendee from EventsManager replaces any stored row
		// under the same chat user key. HashMap accepts a null key and value if either is missing.
		attendees.put(
				EventsManager.getInstance().getLoggedAttendeeChatUser(),
				EventsManager.getInstance().getLoggedAttendee());

		cursor.close();

		return attendees;
	}

	/**
	 * The given strings are matched against the EMAIL column, sorted by LAST_NAME. A null or empty
	 * list returns an empty list without touching the database.
	 */
	public List<Attendee> getAllAttendeesWithEmails(List<String> uuids) {
		if (uuids == null || uuids.size() < 1)
			return new ArrayList<Attendee>();

		List<Attendee> attendees = null;

		// DBQueriesProvider.getINString supplies the parenthesised value list that follows IN.
		String filter = " WHERE EMAIL IN " + DBQueriesProvider.getINString(uuids);

		String rawQuery = "SELECT * FROM ATTENDEES" + filter + " ORDER By LAST_NAME ASC";

		Cursor cursor = userDb.rawQuery(rawQuery);
		if (cursor == null)
			return null;

		attendees = new ArrayList<Attendee>();
		while (cursor.moveToNext()) {
			attendees.add(Attendee.attendeeFromCursor(cursor));
		}

		cursor.close();

		return attendees;
	}

	/**
	 * Same as getAllAttendeesWithEmails but matched against UUID. The empty-input shortcut also
	 * avoids building an IN clause with no values.
	 */
	public List<Attendee> getAllAttendeesWithUuids(List<String> uuids) {
		if (uuids == null || uuids.size() < 1)
			return new ArrayList<Attendee>();

		List<Attendee> attendees = null;

		String filter = " WHERE UUID IN " + DBQueriesProvider.getINString(uuids);

		String rawQuery = "SELECT * FROM ATTENDEES" + filter + " ORDER By LAST_NAME ASC";

		Cursor cursor = userDb.rawQuery(rawQuery);
		if (cursor == null)
			return null;

		attendees = new ArrayList<Attendee>();
		while (cursor.moveToNext()) {
			attendees.add(Attendee.attendeeFromCursor(cursor));
		}

		cursor.close();

		return attendees;
	}

	/**
	 * Map form of the UUID lookup, keyed by each attendee's UUID. The ORDER BY has no effect on
	 * the HashMap's iteration order.
	 */
	public Map<String, Attendee> getAllAttendeesWithUuidsMap(Set<String> uuids) {
		if (uuids == null || uuids.size() < 1)
			return new HashMap<String, Attendee>();

		Map<String, Attendee> attendees = null;

		String filter = " WHERE UUID IN " + DBQueriesProvider.getINString(uuids);

		String rawQuery = "SELECT * FROM ATTENDEES" + filter + " ORDER By LAST_NAME ASC";

		Cursor cursor = userDb.rawQuery(rawQuery);
		if (cursor == null)
			return null;

		attendees = new HashMap<String, Attendee>();
		while (cursor.moveToNext()) {
			Attendee a = Attendee.attendeeFromCursor(cursor);
			attendees.put(a.getUuid(), a);
		}

		cursor.close();

		return attendees;
	}

	/**
	 * Counts attendees whose ATTENDEE_EVENTS parses, through Attendee.getCheckedIn, to an event
	 * with status "checked_in" in any letter case. Rows with a null ATTENDEE_EVENTS are skipped in
	 * SQL, and a missing cursor yields 0.
	 */
	public int getNumberOfCheckedInAttendees(String additionalFilter) {
		int numberOfCheckedIn = 0;

		// The extra filter is wrapped in parentheses so its own ORs stay grouped. For example, "A
		// OR B" becomes "... NOT NULL AND (A OR B)" rather than letting B match rows with no
		// events.
		String rawQuery = "SELECT * FROM ATTENDEES WHERE ATTENDEE_EVENTS NOT NULL"
				+ (TextUtils.isEmpty(additionalFilter) ? "" : " AND ("
						+ additionalFilter + ")");

		Cursor cursor = userDb.rawQuery(rawQuery);
		if (cursor == null)
			return numberOfCheckedIn;

		while (cursor.moveToNext()) {
			String checkInEventsString = cursor.getString(cursor.getColumnIndex("ATTENDEE_EVENTS"));

			CheckInEvent currentEventCheckedIn = Attendee.getCheckedIn(checkInEventsString);

			if (currentEventCheckedIn != null && "checked_in".equalsIgnoreCase(currentEventCheckedIn.status)) {
				numberOfCheckedIn++;
			}
		}

		cursor.close();

		return numberOfCheckedIn;
	}

	/**
	 * The filter is a bare condition without WHERE; null means all rows. Either way rows come
	 * sorted by LAST_NAME ascending.
	 */
	public List<Attendee> getAttendeesInAlphabeticOrder(String filter) {
		List<Attendee> attendees = null;

		if (filter != null)
			filter = " WHERE " + filter + " ORDER By LAST_NAME ASC";
		else
			filter = " ORDER By LAST_NAME ASC";

		Cursor cursor = userDb.query("ATTENDEES", filter);
		if (cursor == null)
			return null;

		attendees = new ArrayList<Attendee>();
		while (cursor.moveToNext()) {
			attendees.add(Attendee.attendeeFromCursor(cursor));
		}

		cursor.close();

		return attendees;
	}

	/**
	 * A null whereClause makes SQLiteDatabase.delete remove every row. Returns true only when at
	 * least one row went away.
	 */
	public boolean deleteAttendees(String whereClause) {
		SQLiteDatabase db = userDb.getWritableDatabase();

		int rowsDeleted = db.delete("ATTENDEES", whereClause, null);

		if (rowsDeleted > 0)
			return true;

		return false;
	}

	/**
	 * Deletes attendees linked to any section with the given label in the current event, except
	 * those listed in whereUuidInClause, a comma-separated list of quoted UUIDs. Returns false
	 * when there is no current event or nothing was deleted.
	 */
	public boolean deleteAttendeesByLabel(String labelValue,
			String whereUuidInClause) {
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();

		if (currentEvent != null) {
			String whereClause = "UUID IN (SELECT ATTENDEE_UUID FROM ATTENDEE_SECTION_ATTENDEES WHERE ATTENDEE_SECTION_UUID IN (SELECT UUID FROM ATTENDEE_SECTIONS WHERE LABEL=" + DatabaseUtils.sqlEscapeString(labelValue) + " AND EVENT_UUID=" + DatabaseUtils.sqlEscapeString(currentEvent.getUuid()) + ")";

			// The exclusion is added to the WHERE of the outer subquery, before the closing
			// parenthesis appended next.
			if (whereUuidInClause != null)
				whereClause += "AND UUID NOT IN (" + whereUuidInClause + ")";

			whereClause += ");";

			SQLiteDatabase db = userDb.getWritableDatabase();

			int rowsDeleted = db.delete("ATTENDEES", whereClause, null);

			if (rowsDeleted > 0)
				return true;
		}

		return false;
	}

	/**
	 * Syncs one labelled section with a server list. Each attendee is saved from its partial
	 * fields and linked to sectionUUID, and its quoted UUID is collected. Afterwards, attendees
	 * under the label that were not in this batch are deleted. Example: stored A, B, C and a feed
	 * of A, C leave B deleted. An empty array deletes nothing, so existing rows stay.
	 */
	public void insertAttendees(String sectionUUID, String label,
			JSONArray listOfAttendees, boolean notify) throws JSONException {
		// Opens, or creates, the writable database before the loop; the returned handle itself is
		// not needed here.
		userDb.getWritableDatabase();

		StringBuilder uuidString = new StringBuilder();

		for (int i = 0; i < listOfAttendees.length(); i++) {
			JSONObject attendeeJSON = listOfAttendees.optJSONObject(i);

			Attendee attendee = Attendee.attendeeFromJSON(context, attendeeJSON, null);
			ContentValues cv = getContentValuesFromPartialAttendee(attendee);
			updateOrInsertAttendeeContentValues(cv, sectionUUID, notify);
			uuidString.append(DatabaseUtils.sqlEscapeString(attendee.getUuid()));
			uuidString.append(",");

			doSomethingIfLoggedAttendee(attendee);
		}

		if (uuidString.length() > 0) {
			// Drops the trailing comma so the list reads 'a','b' inside NOT IN ( ).
			uuidString.deleteCharAt(uuidString.length() - 1);
			deleteAttendeesByLabel(label, uuidString.toString());
		}

		// One notification under the label key after the whole batch, on top of any per-row
		// notifications sent by updateOrInsertAttendee.
		if (notify)
			userDb.notifyObserversOnUIThread(label);
	}

	/**
	 * Like the labelled variant but without removing stale attendees and without the label-wide
	 * notification. Rows are still saved, linked and notified one by one.
	 */
	public void insertAttendees(String sectionUUID,
			JSONArray listOfAttendees, boolean notify) throws JSONException {
		userDb.getWritableDatabase();

		StringBuilder uuidString = new StringBuilder();

		for (int i = 0; i < listOfAttendees.length(); i++) {
			JSONObject attendeeJSON = listOfAttendees.optJSONObject(i);

			Attendee attendee = Attendee.attendeeFromJSON(context,attendeeJSON, null);
			ContentValues cv = getContentValuesFromPartialAttendee(attendee);
			updateOrInsertAttendeeContentValues(cv, sectionUUID, notify);
			uuidString.append(DatabaseUtils.sqlEscapeString(attendee.getUuid()));
			uuidString.append(",");

			doSomethingIfLoggedAttendee(attendee);
		}

		if (uuidString.length() > 0) {
			uuidString.deleteCharAt(uuidString.length() - 1);
		}
	}

	public void doSomethingIfLoggedAttendee(Attendee attendee) {
		
	}
	
	public void doSomethingIfLoggedAttendee(String attendeeUUID) {
		
	}

	/**
	 * Writes every column of the attendee, DETAILS_FETCHED included, through insert-or-replace.
	 */
	public void insertOrReplaceFullAttendee(Attendee attendee, String sectionUUID, boolean notify) {
		ContentValues cv = getContentValuesFromFullAttendee(attendee);
		insertOrReplaceAttendee(cv, sectionUUID, notify);
	}

	/**
	 * Replaces the whole row, so columns missing from cv end up null or default. Links the
	 * attendee to the section when both UUID and sectionUUID are non-empty. Unlike
	 * updateOrInsertAttendee, it notifies under the UUID whenever notify is set, whether or not
	 * anything changed.
	 */
	public void insertOrReplaceAttendee(ContentValues cv, String sectionUUID, boolean notify) {	
		String objectID = cv.getAsString("UUID");
		
		userDb.insertOrReplace("ATTENDEES", cv);

		LoggingUtils.logd("###insertOrReplaceAttendee " + objectID + " " + sectionUUID);
		
		if(!TextUtils.isEmpty(objectID) && !TextUtils.isEmpty(sectionUUID)) {
			ContentValues sectionCV = new ContentValues();
			sectionCV.put("ATTENDEE_UUID", objectID);
			sectionCV.put("ATTENDEE_SECTION_UUID", sectionUUID);
			
			userDb.insertOrReplace("ATTENDEE_SECTION_ATTENDEES", sectionCV);
		}
		
		if(notify)
			userDb.notifyObserversOnUIThread(cv.getAsString("UUID"));
		
		doSomethingIfLoggedAttendee(objectID);
	}

	private void updateOrInsertAttendeeContentValues(ContentValues cv, String sectionUUID, boolean notify) {
		updateOrInsertAttendee(cv, sectionUUID, notify);
	}

	/**
	 * Update comes first so columns absent from a partial cv keep their stored values. For
	 * example, EMAIL or ABOUT_ME fetched earlier survive a list import, which an insert-or-replace
	 * would wipe.
	 */
	private void updateOrInsertAttendee(ContentValues cv, String sectionUUID, boolean notify) {
		String objectID = cv.getAsString("UUID");

		boolean changed = insertOrUpdateAttendee(cv);

		LoggingUtils.logd("###updateOrInsertAttendee " + objectID + " " + sectionUUID);
		
		if (!TextUtils.isEmpty(objectID) && !TextUtils.isEmpty(sectionUUID)) {
			ContentValues sectionCV = new ContentValues();
			sectionCV.put("ATTENDEE_UUID", objectID);
			sectionCV.put("ATTENDEE_SECTION_UUID", sectionUUID);

			userDb.insertOrReplace("ATTENDEE_SECTION_ATTENDEES", sectionCV);
		}

		// SQLite counts a matched row as updated even when values are identical, so for an
		// existing attendee changed is true and observers hear about every saved row.
		if (notify && changed)
			userDb.notifyObserversOnUIThread(cv.getAsString("UUID"));
	}

	/**
	 * SQLiteDatabase.insert returns -1 on failure, and then no observers are told. A new attendee
	 * triggers the conversation and notification observer keys.
	 */
	private boolean insertAttendee(ContentValues cv) {
		SQLiteDatabase db = userDb.getWritableDatabase();
		
		long id = db.insert("ATTENDEES", null, cv);
		if (id == -1) {
			return false;
		}
		
		userDb.notifyObserversOnUIThread("allConversations");
		userDb.notifyObserversOnUIThread("allNotifications");
		
		return true;
	}
	
	/**
	 * True when an existing row was updated or a new one inserted; false only when both fail.
	 */
	private boolean insertOrUpdateAttendee(ContentValues cv) {
		boolean result = updateAttendeeContentValues(cv);
		if (!result) {
			result = insertAttendee(cv);
		}

		return result;
	}
	
	/**
	 * True when at least one row has cv's UUID. Only the columns present in cv are written.
	 */
	private boolean updateAttendeeContentValues(ContentValues cv) {
		SQLiteDatabase db = userDb.getWritableDatabase();
		
		int numRows = db.update("ATTENDEES", cv, "UUID = ? ",
				new String[] { cv.getAsString("UUID") });
		if (numRows == 0)
			return false;
		
		return true;
	}
	
	/**
	 * Plain insert of the full column set. It fails, returning false, on a rejected row and
	 * notifies the same two keys as the private variant.
	 */
	public boolean insertAttendee(Attendee attendee) {
		ContentValues contentValues = getContentValuesFromFullAttendee(attendee);

		SQLiteDatabase db = userDb.getWritableDatabase();

		long id = db.insert("ATTENDEES", null, contentValues);
		
		if (id == -1) {
			return false;
		}
		
		userDb.notifyObserversOnUIThread("allConversations");
		userDb.notifyObserversOnUIThread("allNotifications");
		
		return true;
	}

	/**
	 * Writes the full column set, so null getters overwrite stored values with NULL. WEBSITES is
	 * left alone when the list is null. Returns false when no row has this UUID.
	 */
	public boolean updateAttendee(Attendee attendee) {
		ContentValues contentValues = getContentValuesFromFullAttendee(attendee);

		SQLiteDatabase db = userDb.getWritableDatabase();

		int numRows = db.update("ATTENDEES", contentValues, "UUID = ? ",
				new String[] { attendee.getUuid() });
		if (numRows == 0) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Update first, insert only if no row matched; returns whether either succeeded.
	 */
	public boolean insertOrUpdateAttendee(Attendee attendee) {
		boolean result = updateAttendee(attendee);
		if (!result) {
			result = insertAttendee(attendee);
		}

		return result;
	}

	/**
	 * Rewrites MATCHING_SCORE for each UUID in the map, scaled onto the normalized range, then
	 * notifies "allAttendees" once. Only existing rows are changed, since the write is an update.
	 * A null or empty map writes nothing and sends no notification.
	 */
	public void loadMatchingScoresToAttendeeList(
			HashMap<String, MatchingScore> attendeeHash,
			int minTotalScore, int maxTotalScore) {
		if (attendeeHash == null || attendeeHash.size() < 1)
			return;

		for (Iterator<String> iterator = attendeeHash.keySet().iterator(); iterator.hasNext();) {
			String attendeeUUID = iterator.next();
			MatchingScore mScore = attendeeHash.get(attendeeUUID);
			double score = NORMALIZED_MIN;
			if (mScore != null) {
				// scale the total score linearly into [NORMALIZED_MIN, NORMALIZED_MAX]
				score = NORMALIZED_MIN + (((double) mScore.total_score - minTotalScore) / Math.max(1, maxTotalScore - minTotalScore)) * (NORMALIZED_MAX - NORMALIZED_MIN);
			}
			ContentValues cv = new ContentValues();
			cv.put("UUID", attendeeUUID);
			cv.put("MATCHING_SCORE", score);
			updateAttendeeContentValues(cv);
		}
		
		UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread("allAttendees");
	}

	/**
	 * Returns a cursor, which the caller must close, over attendees in sections with the given
	 * label for the current event. Meeting status, initiator flag and meeting UUID come from the
	 * left join, with the meeting UUID aliased to UUID_MEETING so it does not clash with
	 * ATTENDEES.UUID. Null without a current event.
	 */
	public Cursor getAttendeesWithSectionLabel(String sectionLabel, String filter) {
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		
		if (currentEvent != null) {
			// DISTINCT removes duplicates caused by several matching section links. An attendee
			// with several meetings still yields one row per distinct meeting column combination.
			String rawQuery = "SELECT DISTINCT " +
					"ATTENDEES.*, MEETING.STATUS, MEETING.INITIATED_BY_REMOTE_ATTENDEE, MEETING.UUID AS UUID_MEETING " +
					"FROM ATTENDEES " +
					"INNER JOIN ATTENDEE_SECTION_ATTENDEES ON ATTENDEES.UUID=ATTENDEE_SECTION_ATTENDEES.ATTENDEE_UUID" +
					" INNER JOIN ATTENDEE_SECTIONS ON ATTENDEE_SECTION_ATTENDEES.ATTENDEE_SECTION_UUID=ATTENDEE_SECTIONS.UUID" +
					" LEFT JOIN MEETING ON ATTENDEES.UUID=MEETING.REMOTE_ATTENDEE_UUID " + 
					"WHERE ATTENDEE_SECTIONS.LABEL=" + DatabaseUtils.sqlEscapeString(sectionLabel) +
					" AND ATTENDEE_SECTIONS.EVENT_UUID=" + DatabaseUtils.sqlEscapeString(currentEvent.getUuid());
			
			if (!TextUtils.isEmpty(filter)) {
				rawQuery += " AND (";
				rawQuery += filter;
				rawQuery += ")";
			}
			
			// Produces " ORDER BY MATCHING_SCORE COLLATE LOCALIZED DESC, LAST_NAME COLLATE
			// LOCALIZED ASC, ..." with UUID last as a tiebreaker, so order is stable across
			// queries.
			rawQuery += " ORDER BY" + attendeeOrderSubQuery(new String[] { "MATCHING_SCORE", "LAST_NAME", "FIRST_NAME", "UUID" });
			
			return userDb.rawQuery(rawQuery);
		}
		
		return null;
	}

	/**
	 * Attendees linked to any section of the current event, as a cursor the caller must close. The
	 * filter can refer to MEETING columns because of the left join, even though none are selected.
	 * DISTINCT collapses rows repeated by the joins.
	 */
	public Cursor getAllAttendees(String filter, String orderField) {
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		
		if (currentEvent != null) {
			String rawQuery = "SELECT DISTINCT " +
					"ATTENDEES.* " + 
					" FROM ATTENDEES " +
					"INNER JOIN ATTENDEE_SECTION_ATTENDEES ON ATTENDEES.UUID=ATTENDEE_SECTION_ATTENDEES.ATTENDEE_UUID" +
					" INNER JOIN ATTENDEE_SECTIONS ON ATTENDEE_SECTION_ATTENDEES.ATTENDEE_SECTION_UUID=ATTENDEE_SECTIONS.UUID" +
					" LEFT JOIN MEETING ON ATTENDEES.UUID=MEETING.REMOTE_ATTENDEE_UUID " + 
					"WHERE" +
					" ATTENDEE_SECTIONS.EVENT_UUID=" + DatabaseUtils.sqlEscapeString(currentEvent.getUuid());
			
			if (!TextUtils.isEmpty(filter)) {
				rawQuery += " AND (";
				rawQuery += filter;
				rawQuery += ")";
			}
			
			// Without orderField the order is last name, first name, UUID. A given field is placed
			// in front of those tiebreakers.
			if (orderField == null)
				rawQuery += " ORDER BY" + attendeeOrderSubQuery(new String[] { "LAST_NAME", "FIRST_NAME", "UUID" });
			else
				rawQuery += " ORDER BY" + attendeeOrderSubQuery(new String[] { orderField, "LAST_NAME", "FIRST_NAME", "UUID" });
			
			return userDb.rawQuery(rawQuery);
		}
		
		return null;
	}

	/**
	 * Same result as getAttendee, built with rawQuery. The log line runs before the null check, so
	 * a null UUID is still logged.
	 */
	public Attendee retrieveAttendeeWithDetails(String attendeeUUID) {
		LoggingUtils.logd("getAttendee 2 " + attendeeUUID);
		
		if (attendeeUUID == null)
			return null;
		
		String query = "SELECT * FROM ATTENDEES WHERE UUID = " + DatabaseUtils.sqlEscapeString(attendeeUUID);
		
		Cursor cursor = userDb.rawQuery(query);
		if (cursor != null && cursor.moveToFirst()) {
			Attendee attendee = Attendee.attendeeFromCursor(cursor);
			cursor.close();
			return attendee;
		} else {
			if (cursor != null)
				cursor.close();
			return null;
		}
	}

	/**
	 * Clears link rows, then sections, then attendees. Always reports true; delete counts are
	 * ignored.
	 */
	public boolean deleteAttendeeDatabaseContents() {
		SQLiteDatabase database = userDb.getWritableDatabase();

		database.delete("ATTENDEE_SECTION_ATTENDEES", null, null);

		database.delete("ATTENDEE_SECTIONS", null, null);

		database.delete("ATTENDEES", null, null);

		return true;
	}

	/**
	 * Only the fields a list feed carries. Detail columns such as EMAIL, PHONE, ABOUT_ME,
	 * IMAGE_URL, ETAG and DETAILS_FETCHED are absent, so an update keeps their stored values.
	 */
	private ContentValues getContentValuesFromPartialAttendee(Attendee attendee) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("UUID", attendee.getUuid());
		contentValues.put("TITLE", attendee.getTitle());
		contentValues.put("FULL_NAME", attendee.getFullName());
		contentValues.put("FIRST_NAME", attendee.getFirstName());
		contentValues.put("LAST_NAME", attendee.getLastName());
		contentValues.put("COMPANY", attendee.getCompany());
		contentValues.put("POSITION", attendee.getPosition());
		contentValues.put("TAGS", attendee.getTags());
		contentValues.put("URL", attendee.getUrl());
		contentValues.put("MATCHING_SCORE", attendee.getMatchingScore());
		contentValues.put("TABLE_IMAGE_URL", attendee.getTableImageUrl());
		contentValues.put("ATTENDEE_EVENTS", attendee.getAttendeeEventsString());
		contentValues.put("COMPANY_SIZE", attendee.getCompanySize());
		contentValues.put("COMPANY_LOCATION", attendee.getCompanyLocation());
		contentValues.put("INDUSTRY", attendee.getIndustry());
		contentValues.put("JOB_LEVEL", attendee.getJobLevel());
		contentValues.put("INFLUENCER_DECISIONMAKER", attendee.getInfluencerDecisionmaker());
		contentValues.put("VENDOR_ENDUSER", attendee.getVendorEnduser());
		contentValues.put("INVESTMENT", attendee.getInvestment());
		contentValues.put("CHAT_USER", attendee.getChatUser());
		return contentValues;
	}

	/**
	 * Full column set for detail data. DETAILS_FETCHED is always 1 here. WEBSITES is put only when
	 * the list is non-null, joined with "|" by NetworkingUtils.arrayListToString.
	 */
	public ContentValues getContentValuesFromFullAttendee(Attendee attendee) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("UUID", attendee.getUuid());
		contentValues.put("TITLE", attendee.getTitle());
		contentValues.put("FULL_NAME", attendee.getFullName());
		contentValues.put("FIRST_NAME", attendee.getFirstName());
		contentValues.put("LAST_NAME", attendee.getLastName());
		contentValues.put("COMPANY", attendee.getCompany());
		contentValues.put("POSITION", attendee.getPosition());
		contentValues.put("URL", attendee.getUrl());
		contentValues.put("MATCHING_SCORE", attendee.getMatchingScore());
		contentValues.put("TABLE_IMAGE_URL", attendee.getTableImageUrl());
		contentValues.put("IMAGE_URL", attendee.getImageUrl());
		contentValues.put("DETAIL_IMAGE_URL", attendee.getDetailImageUrl());
		contentValues.put("ABOUT_ME", attendee.getAboutMe());
		contentValues.put("ABOUT_MY_COMPANY", attendee.getAboutMyCompany());
		contentValues.put("TAGS", attendee.getTags());
		contentValues.put("PHONE", attendee.getPhone());
		contentValues.put("EMAIL", attendee.getEmail());
		contentValues.put("ATTENDEE_EVENTS", attendee.getAttendeeEventsString());
		if(attendee.getWebSites() != null)
			contentValues.put("WEBSITES", NetworkingUtils.arrayListToString(attendee.getWebSites(), "|"));
		contentValues.put("TWITTER", attendee.getTwitter());
		contentValues.put("XING", attendee.getXing());
		contentValues.put("LINKEDIN", attendee.getLinkedInd());
		contentValues.put("SURVEY_ANSWERS_JSON_PAYLOAD", attendee.getSurveyAnswerJsonPayload());
		contentValues.put("JOB_TITLE", attendee.getJobTitleIndex());
		contentValues.put("COMPANY_SIZE", attendee.getCompanySize());
		contentValues.put("COMPANY_LOCATION", attendee.getCompanyLocation());
		contentValues.put("INDUSTRY", attendee.getIndustry());
		contentValues.put("JOB_LEVEL", attendee.getJobLevel());
		contentValues.put("INFLUENCER_DECISIONMAKER", attendee.getInfluencerDecisionmaker());
		contentValues.put("VENDOR_ENDUSER", attendee.getVendorEnduser());
		contentValues.put("INVESTMENT", attendee.getInvestment());
		contentValues.put("ATTENDEE_DINNER", attendee.getDinner());
		contentValues.put("MEG_TABLE_COMPANY_LOGO_FULL_URL", attendee.getCompanyLogoFullUrl());
		contentValues.put("ETAG", attendee.getEtag());
		contentValues.put("DETAILS_FETCHED", 1);
		contentValues.put("CHAT_USER", attendee.getChatUser());
		return contentValues;
	}

	/**
	 * Each term begins with a space and terms are joined by commas. For example, {"COMPANY",
	 * "UUID"} gives " case when COMPANY is null then 1 else 0 end,COMPANY COLLATE LOCALIZED ASC,
	 * UUID COLLATE LOCALIZED ASC". MATCHING_SCORE, JOB_TITLE and COMPANY_SIZE sort descending,
	 * everything else ascending. Callers here always pass at least one field.
	 */
	private String attendeeOrderSubQuery(String[] orderArray) {
		String result = "";
		
		for (int i = 0; i < orderArray.length; i++) {
			if (orderArray[i].equals("MATCHING_SCORE")) {
				result += " " + orderArray[i] + " COLLATE LOCALIZED DESC";
			} else if (orderArray[i].equals("COMPANY")) {
				// The case expression is 1 for a null company and 0 otherwise, so attendees
				// without a company sort after those with one.
				result += " case when COMPANY is null then 1 else 0 end," + orderArray[i] + " COLLATE LOCALIZED ASC";
			} else if (orderArray[i].equals("JOB_TITLE")) {
				result += " " + orderArray[i] + " COLLATE LOCALIZED DESC";
			} else if (orderArray[i].equals("COMPANY_SIZE")) {
				result += " " + orderArray[i] + " COLLATE LOCALIZED DESC";
			} else {
				result += " " + orderArray[i] + " COLLATE LOCALIZED ASC";
			}
			
			if (i != orderArray.length - 1) {
				result += ",";
			}
		}
		
		return result;
	}

	/**
	 * Runs the query through the helper and returns the cursor only when it has rows. An empty
	 * cursor is closed and null returned, so callers own and must close a non-null result.
	 */
	public Cursor retrieveAttendeesForQuery(String query) {
		Cursor attendeesCursor = userDb.query(null, query, null, null);
		if (attendeesCursor != null && attendeesCursor.getCount() > 0) {
			return attendeesCursor;
		} else {
			if (attendeesCursor != null)
				attendeesCursor.close();
			return null;
		}
	}

}
