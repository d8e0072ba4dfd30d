/*
 * Holds one wall post and converts it between three forms: the server JSON, a WALLPOSTS cursor
 * row, and the ContentValues used to write that row. Each of the two list fields is stored in one
 * column, joined and split on "|" through NetworkingUtils. The like methods read the logged
 * attendee from EventsManager, so they need someone to be logged in, and they compare uuids
 * ignoring case.
 */
package com.meldavo.nativenetworking.wallpost;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * One post on an event's wall, as stored in the WALLPOSTS table. likes and relatedAttendees hold
 * attendee uuids; createdAt is in seconds.
 */
public class WallPost implements Serializable {
    private String uuid;
    private String eventUuid;
    private String attendeeUuid;
    private String title;
    private String content;
    private Long createdAt;
    private String imageUrl;
    /**
     * These lists start empty for a new post; the full constructor replaces them with whatever
     * lists it is given.
     */
    private List<String> likes = new ArrayList<>();
    private List<String> relatedAttendees = new ArrayList<>();

    /**
     * A new post of the given author that is not on the server yet, so its uuid is null.
     */
    public WallPost(String eventUuid, String attendeeUuid) {
        this.eventUuid = eventUuid;
        this.attendeeUuid = attendeeUuid;
    }

    public WallPost(String uuid, String eventUuid, String attendeeUuid, String title, String content, Long createdAt, String imageUrl, List<String> likes, List<String> relatedAttendees) {
        // Chains to the two-argument constructor, so both constructors share the event and author
        // assignment.
        this(eventUuid, attendeeUuid);
        this.uuid = uuid;
        this.title = title;
        this.content = content;
        this.createdAt = createdAt;
        this.imageUrl = imageUrl;
        this.likes = likes;
        this.relatedAttendees = relatedAttendees;
    }

    /**
     * The server key "message" maps to content and "image_full_url" to imageUrl. A missing
     * created_at becomes 0; likes and related attendees are never null.
     */
    public static WallPost wallPostFromJSON(JSONObject object) {
        if (object == null) {
            return null;
        }
        String createdAtString = Utils.getStringFromJSON(object, "created_at");
        // A created_at that is present but is not a whole number throws NumberFormatException.
        Long createdAt = createdAtString == null ? 0L : Long.valueOf(createdAtString);
        return new WallPost(Utils.getStringFromJSON(object, "uuid"),
                Utils.getStringFromJSON(object, "event_uuid"),
                Utils.getStringFromJSON(object, "attendee_uuid"),
                Utils.getStringFromJSON(object, "title"),
                Utils.getStringFromJSON(object, "message"),
                createdAt,
                Utils.getStringFromJSON(object, "image_full_url"),
                object.optJSONArray("likes") == null ? new ArrayList<String>() : NetworkingUtils.jsonArrayToArrayListOfStrings(object.optJSONArray("likes")),
                object.optJSONArray("related_attendees") == null ? new ArrayList<String>() : NetworkingUtils.jsonArrayToArrayListOfStrings(object.optJSONArray("related_attendees")));
    }

    public static WallPost wallpostFromCursor(Cursor cursor) {
        // CREATED_AT is read as text and parsed the same way as the JSON value, so a NULL column
        // becomes 0.
        String createdAtString = cursor.getString(cursor.getColumnIndex("CREATED_AT"));
        return new WallPost(cursor.getString(cursor.getColumnIndex("UUID")),
                cursor.getString(cursor.getColumnIndex("EVENT_UUID")),
                cursor.getString(cursor.getColumnIndex("ATTENDEE_UUID")),
                cursor.getString(cursor.getColumnIndex("TITLE")),
                cursor.getString(cursor.getColumnIndex("CONTENT")),
                createdAtString == null ? 0L : Long.valueOf(createdAtString),
                cursor.getString(cursor.getColumnIndex("IMAGE_URL")),
                listFromColumn(cursor, "LIKES"),
                listFromColumn(cursor, "RELATED_ATTENDEES"));
    }

    private static List<String> listFromColumn(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndex(column));
        // An empty or NULL column gives an empty list instead of being split.
        return TextUtils.isEmpty(value) ? new ArrayList<String>(0) : NetworkingUtils.stringToArrayList(value, "|");
    }

    public ContentValues toContentValues() {
        ContentValues content = new ContentValues();
        content.put("UUID", uuid);
        content.put("EVENT_UUID", eventUuid);
        content.put("ATTENDEE_UUID", attendeeUuid);
        content.put("TITLE", title);
        content.put("CONTENT", this.content);
        // createdAt is stored as a number of seconds; a null uuid, title or other field is written
        // as SQL NULL.
        content.put("CREATED_AT", createdAt);
        content.put("IMAGE_URL", imageUrl);
        // The lists are joined with "|", the same separator listFromColumn splits on when the row
        // is read back.
        content.put("LIKES", NetworkingUtils.arrayListToString(likes, "|"));
        content.put("RELATED_ATTENDEES", NetworkingUtils.arrayListToString(relatedAttendees, "|"));
        return content;
    }

    public String getUuid() {
        return uuid;
    }

    public String getEventUuid() {
        return eventUuid;
    }

    public String getAttendeeUuid() {
        return attendeeUuid;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List<String> getLikes() {
        return likes;
    }

    //<editor-fold desc="Likes">
    public boolean removeMyLike() {
        // Every entry equal to my uuid in any letter case is removed, so duplicates are removed
        // too; the result tells whether any entry was found.
        String myUuid = EventsManager.getInstance().getLoggedAttendee().getUuid();
        boolean removed = false;
        for (Iterator<String> iterator = likes.iterator(); iterator.hasNext(); ) {
            if (myUuid.equalsIgnoreCase(iterator.next())) {
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }

    public boolean addMyLike() {
        return !isLikedByMe() && likes.add(EventsManager.getInstance().getLoggedAttendee().getUuid());
    }

    public boolean isLikedByMe() {
        // Needs a logged attendee; a null one fails at getUuid().
        String myUuid = EventsManager.getInstance().getLoggedAttendee().getUuid();
        for (String like : likes) {
            if (myUuid.equalsIgnoreCase(like)) {
                return true;
            }
        }
        return false;
    }

    /**
     * WHERE fragment selecting the ATTENDEES rows of everyone who liked this post, e.g.
     * "ATTENDEES.UUID='a' OR ATTENDEES.UUID='b'"; with no likes it matches nobody.
     */
    public String getLikeFilterQuery() {
        StringBuilder filterQuery = new StringBuilder();
        for (String like : likes) {
            if (filterQuery.length() != 0) {
                filterQuery.append(" OR ");
            }
            // Single quotes in a uuid are doubled, as SQL string literals require. Example: likes
            // a and b'c give ATTENDEES.UUID='a' OR ATTENDEES.UUID='b''c'.
            filterQuery.append("ATTENDEES.UUID='").append(like == null ? null : like.replace("'", "''")).append("'");
        }
        if (filterQuery.length() < 1) {
            // Keeps the fragment non-empty, so the WHERE clause it goes into stays valid.
            filterQuery.append("ATTENDEES.UUID=''");
        }
        return filterQuery.toString();
    }
    //</editor-fold>
}
