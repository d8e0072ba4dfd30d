/*
 * Holds one attendee's rating of an entity in an event, with its score, timestamp and submitted
 * flag. A rating is built from a database row, from a JSON object that may wrap it under a
 * "rating" key, or with zero defaults for the logged-in attendee and the current event. Score,
 * submitted flag and entity can be changed afterwards through setters.
 */
package com.meldavo.nativenetworking.database;

import android.database.Cursor;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.utils.Utils;

import org.json.JSONObject;

public class Rating {

    private String entityUUID;
    private String attendeeUUID;
    private String eventUUID;
    private Integer rating;
    private long timestamp;
    private Integer submitted;

    public Rating(String entityUUID, String attendeeUUID, String eventUUID, Integer rating, long timestamp, Integer submitted) {
        this.entityUUID = entityUUID;
        this.attendeeUUID = attendeeUUID;
        this.eventUUID = eventUUID;
        this.rating = rating;
        this.timestamp = timestamp;
        this.submitted = submitted;
    }

    /**
     * Expects a current event, since getCurrentEvent() is dereferenced directly; score, timestamp
     * and submitted all start at zero.
     */
    public Rating(String contentValuesEntityUUID) {
        entityUUID = contentValuesEntityUUID;
        attendeeUUID = EventsManager.getInstance().getLoggedAttendeeUuid();
        eventUUID = EventsManager.getInstance().getCurrentEvent().getUuid();
        rating = 0;
        timestamp = 0;
        submitted = 0;
    }

    /**
     * Each named column must be in the cursor's projection, because getColumnIndex returns -1 for
     * a missing one.
     */
    public static Rating ratingFromCursor(Cursor cursor) {
        String entityUUID = cursor.getString(cursor.getColumnIndex("ENTITY_UUID"));
        String attendeeUUID = cursor.getString(cursor.getColumnIndex("ATTENDEE_UUID"));
        String eventUUID = cursor.getString(cursor.getColumnIndex("EVENT_UUID"));
        Integer rating = cursor.getInt(cursor.getColumnIndex("RATING"));
        Long timestamp = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
        Integer sent = cursor.getInt(cursor.getColumnIndex("SUBMITTED"));

        return new Rating(entityUUID, attendeeUUID, eventUUID, rating, timestamp, sent);
    }

    /**
     * For example {"rating":{"entityUUID":"a","rating":"4","timestamp":"10"}} is unwrapped to the
     * inner object first. A top-level "rating" that is a plain value is not an object, so the
     * outer object is read as is.
     */
    public static Rating ratingFromJSON(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        try {
            // Unwrap rating object if there is one.
            if (jsonObject.optJSONObject("rating") != null) {
                jsonObject = jsonObject.getJSONObject("rating");
            }
            
            String entityUUID = Utils.getStringFromJSON(jsonObject, "entityUUID");
            String attendeeUUID = Utils.getStringFromJSON(jsonObject, "attendee_uuid");
            String eventUUID = Utils.getStringFromJSON(jsonObject, "eventUUID");
            String rating = Utils.getStringFromJSON(jsonObject, "rating");
            String timestamp = Utils.getStringFromJSON(jsonObject, "timestamp");
            String sent = Utils.getStringFromJSON(jsonObject, "submitted");

            // A timestamp that does not parse as a long, or any other exception while reading,
            // makes the method return null rather than a partial Rating.
            return new Rating(entityUUID, attendeeUUID, eventUUID,
                    rating == null ? null : Integer.valueOf(rating),
                    Long.parseLong(timestamp),
                    sent == null ? null : Integer.valueOf(sent));

        } catch (Exception exception) {
            return null;
        }
    }

    public String getEntityUUID() {
        return entityUUID;
    }

    public String getAttendeeUUID() {
        return attendeeUUID;
    }

    public String getEventUUID() {
        return eventUUID;
    }

    public Integer getRating() {
        return rating;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Integer getSubmitted() {
        return submitted;
    }

    public void setSubmitted(Integer submitted) {
        this.submitted = submitted;
    }

    public void setRating(Integer rating) {
        this.rating = rating;
    }

    public void setEntityUUID(String entityUUID) {
        this.entityUUID = entityUUID;
    }
}
