/*
 * Stores and reads the attendee sections of the current event in the ATTENDEE_SECTIONS table
 * through the shared UserDatabaseHelper. A JSON array of sections becomes one row per entry, keyed
 * by the event UUID joined with the section label, and observers of "sectionInfo" are told after
 * the batch is written. Every method looks up the current event from EventsManager first. With no
 * current event, inserts do nothing, getSection returns null and getAllSection returns an empty
 * list.
 */
package com.meldavo.nativenetworking.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.user_database.UserDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendeeSectionQueries {
    /**
     * Each entry pairs a column name with its SQLite type and constraints; UUID is the primary key
     * and is filled by insertAttendeeSections rather than taken from the JSON.
     */
    public static final String[] columns = new String[]{"_id INTEGER",
            "UUID TEXT PRIMARY KEY NOT NULL ON CONFLICT REPLACE",
            "LABEL TEXT",
            "EVENT_UUID TEXT NOT NULL",
            "DISPLAY_ORDER INTEGER",
            "ITEMS_COUNT INTEGER",
            "URL TEXT",
            "ETAG TEXT",
            "ITEMS_FETCHED INTEGER"
    };

    private UserDatabaseHelper userDb;
    private static AttendeeSectionQueries instance;

    public AttendeeSectionQueries(Context context) {
        userDb = UserDatabaseHelper.getInstance(context);
    }

    /**
     * Creates one shared instance on the first call; later calls return it and ignore their
     * context argument.
     */
    public static AttendeeSectionQueries getInstance(Context context) {
        if (instance == null) {
            synchronized (AttendeeSectionQueries.class) {
                if (instance == null) {
                    instance = new AttendeeSectionQueries(context);
                }
            }
        }
        return instance;
    }

    /**
     * DISPLAY_ORDER is the entry's index in the array, so the stored order follows the JSON order.
     * Observers are notified once after the loop, even when the array is empty.
     */
    public void insertAttendeeSections(JSONArray data) {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent == null) return;

        String eventUuid = currentEvent.getUuid();
        for (int i=0; i < data.length(); i++) {
            JSONObject jsonObject = data.optJSONObject(i);
            ContentValues contentValues = getSectionContentValues(jsonObject);
            contentValues.put("DISPLAY_ORDER", i);
            contentValues.put("EVENT_UUID", eventUuid);
            // Example: event UUID "e1" and label "Speakers" give the key "e1_Speakers", so the
            // same label in the same event maps to the same row.
            contentValues.put("UUID", eventUuid + "_" + contentValues.getAsString("LABEL"));
            userDb.insertOrIgnore("ATTENDEE_SECTIONS", contentValues);
        }
        userDb.notifyObserversOnUIThread("sectionInfo");
    }

    /**
     * Writes the row with insertOrReplace; callers that update several sections can pass false and
     * notify once at the end.
     */
    public void updateSection(ContentValues section, boolean notifyChanges) {
        userDb.insertOrReplace("ATTENDEE_SECTIONS", section);
        if (notifyChanges) {
            userDb.notifyObserversOnUIThread("sectionInfo");
        }
    }

    /**
     * Get the section with the given label in the current event.
     * @param label section label
     * @return the section values, empty if not found, or null without a current event
     */
    public ContentValues getSection(String label) {
        SQLiteDatabase database = userDb.getReadableDatabase();

        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent == null) return null;

        // The label is bound as a query argument, while the event UUID is written into the
        // selection text.
        Cursor cursor = database.query("ATTENDEE_SECTIONS", null,
                "LABEL=? AND EVENT_UUID='" + currentEvent.getUuid() + "'",
                new String[]{String.valueOf(label)}, null, null, null
        );
        ContentValues values = new ContentValues();
        // Only the first matching row is read; with no match the empty ContentValues created above
        // is returned.
        if (cursor != null && cursor.moveToFirst()) {
            values = userDb.getContentValuesFromCursor(cursor);
        }
        if (cursor != null) cursor.close();
        return values;
    }

    /**
     * Get all sections of the current event.
     */
    public List<ContentValues> getAllSection() {
        List<ContentValues> allSection = new ArrayList<>();
        SQLiteDatabase database = userDb.getReadableDatabase();
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent == null) return allSection;

        // No ORDER BY is given; each row still carries its DISPLAY_ORDER value.
        Cursor cursor = database.query("ATTENDEE_SECTIONS", null,
                "EVENT_UUID='" + currentEvent.getUuid() + "'",
                null, null, null, null
        );
        while (cursor != null && cursor.moveToNext()) {
            ContentValues eventItem = userDb.getContentValuesFromCursor(cursor);
            allSection.add(eventItem);
        }
        if (cursor != null) cursor.close();
        return allSection;
    }

    /**
     * optString returns an empty string for a missing key, so a section without a label gets a key
     * such as "e1_". ITEMS_COUNT is filled from the "pageCount" field as a string.
     */
    private ContentValues getSectionContentValues(JSONObject jsonObject) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("LABEL", jsonObject.optString("label"));
        contentValues.put("ITEMS_COUNT", jsonObject.optString("pageCount"));
        contentValues.put("URL", jsonObject.optString("url"));
        return contentValues;
    }
}
