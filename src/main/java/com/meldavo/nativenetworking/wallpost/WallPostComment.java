/*
 * Holds one comment on a wall post and converts it between server JSON (wallpostCommentFromJSON,
 * toJSONString), a WALLPOSTS_COMMENTS database row (wallpostCommentFromCursor, toContentValues)
 * and the in-memory object. Likes are a list of attendee uuids. In the database they are stored as
 * one string joined with "|" and split on the same character when read back. The like methods read
 * the logged-in attendee from EventsManager, so they need a logged attendee to be set.
 * getLikeFilterQuery turns the likes into an SQL condition on ATTENDEES.UUID.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallPostComment implements Serializable{
    private String uuid;
    private String attendeeUuid;
    private String eventUuid;

    private String postUuid;
    private String parent; //this is the uuid of the comment to which this one is the child of

    private Long createdAt;
    private String text;
    /**
     * Uuids of the attendees who liked this comment; toContentValues, isLikedByMe,
     * getLikeFilterQuery and toJSONString all accept null here.
     */
    private List<String> likes;

    /**
     * Sets only the owner and the event; every other field stays null, apart from text, which
     * setText can fill later.
     */
    public WallPostComment(String eventUuid, String attendeeUuid){
        this.eventUuid = eventUuid;
        this.attendeeUuid = attendeeUuid;
    }

    public WallPostComment(String uuid, String eventUuid, String attendeeUuid, String postUuid, String parent, Long createdAt, String text, List<String> likes){
        this(eventUuid, attendeeUuid);

        this.uuid = uuid;
        this.createdAt = createdAt;
        this.text = text;
        this.parent = parent;
        this.postUuid = postUuid;
        this.likes = likes;
    }

    /**
     * Parses each element on its own, so an element that is not a JSONObject is logged and skipped
     * and the result can be shorter than the array. A null array gives an empty list.
     */
    public static List<WallPostComment> wallpostCommentsFromJSON(JSONArray jsonArray){
        if(jsonArray == null){
            return new ArrayList<>();
        }
        List<WallPostComment> jsonList = new ArrayList<>(jsonArray.length());
        for(int index = 0; index < jsonArray.length(); index++){
            try{
                jsonList.add(wallpostCommentFromJSON(jsonArray.getJSONObject(index)));
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        return jsonList;
    }

    public static WallPostComment wallpostCommentFromJSON(JSONObject object){
        if(object == null){
            return null;
        }

        String uuid = Utils.getStringFromJSON(object, "uuid");
        // Read with optString, so a missing key yields an empty string here.
        String attendeeUuid = object.optString("attendee_uuid");
        String text = Utils.getStringFromJSON(object, "text");
        String parent = Utils.getStringFromJSON(object, "parent");
        String wallpostUuid = Utils.getStringFromJSON(object, "activity_uuid");
        String eventUuid = Utils.getStringFromJSON(object, "event_uuid");
        String createdAtString = Utils.getStringFromJSON(object, "created_at");
        // created_at defaults to 0 when absent; a non-numeric value throws NumberFormatException,
        // which neither this method nor wallpostCommentsFromJSON catches.
        Long createdAt = 0L;
        if(!(createdAtString == null)){
            createdAt = Long.valueOf(createdAtString);
        }
        List<String> likes;
        try{
            // optString renders an empty array as "[]", which goes straight to an empty list; a
            // missing or non-array likes value makes getJSONArray throw, and the catch also ends
            // with an empty list.
            if(object.optString("likes").equalsIgnoreCase("[]")){
                likes = new ArrayList<>();
            }else{
                likes = NetworkingUtils.jsonArrayToArrayListOfStrings(object.getJSONArray("likes"));
            }
        }catch(Exception e){
            e.printStackTrace();
            likes = new ArrayList<>();
        }

        return new WallPostComment(uuid, eventUuid, attendeeUuid, wallpostUuid, parent, createdAt, text, likes);

    }

    /**
     * Reads the row the cursor already points at; the caller positions it. LIKES is pipe-joined
     * text, e.g. "a|b" becomes [a, b], and an empty or null column gives an empty list. A
     * CREATED_AT that is not a number throws, and the list readers in WallPostCommentQueries catch
     * this and skip the row.
     */
    public static WallPostComment wallpostCommentFromCursor(Cursor cursor) {
        String uuidFromDb = cursor.getString(cursor.getColumnIndex("UUID"));
        String textFromDb = cursor.getString(cursor.getColumnIndex("TEXT"));
        String postUuidFromDb = cursor.getString(cursor.getColumnIndex("WALLPOST_UUID"));
        String eventUuidFromDb = cursor.getString(cursor.getColumnIndex("EVENT_UUID"));
        String attendeeUuidFromDb = cursor.getString(cursor.getColumnIndex("ATTENDEE_UUID"));
        Long createdAtFromDb = Long.valueOf(cursor.getString(cursor.getColumnIndex("CREATED_AT")));
        String parentFromDb = cursor.getString(cursor.getColumnIndex("PARENT"));

        String likesString = cursor.getString(cursor.getColumnIndex("LIKES"));
        List<String> likesListFromDb = TextUtils.isEmpty(likesString) ? new ArrayList<String>(0) : NetworkingUtils.stringToArrayList(likesString, "|");

        return new WallPostComment(uuidFromDb, eventUuidFromDb, attendeeUuidFromDb, postUuidFromDb, parentFromDb, createdAtFromDb, textFromDb, likesListFromDb);
    }

    /**
     * Uses the same column names that wallpostCommentFromCursor reads. LIKES is written only when
     * the list is non-null, so an update through insertOrUpdateWallPostComment then leaves the
     * stored likes as they were.
     */
    public ContentValues toContentValues() {
        ContentValues content = new ContentValues();
        content.put("UUID", uuid);
        content.put("TEXT", text);
        content.put("WALLPOST_UUID", postUuid);
        content.put("EVENT_UUID", eventUuid);
        content.put("ATTENDEE_UUID", attendeeUuid);

        content.put("PARENT", parent);

        content.put("CREATED_AT", createdAt);

        if(likes != null){
            content.put("LIKES", NetworkingUtils.arrayListToString(likes, "|"));
        }

        return content;
    }

    public String getEventUuid() {
        return eventUuid;
    }

    public String getUuid() {
        return uuid;
    }

    public String getAttendeeUuid() {
        return attendeeUuid;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public String getText() {
        return text;
    }

    public String getParent() {
        return parent;  //this is a wallpost comment uuid
    }

    public List<String> getLikes() {
        return likes;
    }

    //<editor-fold desc="Likes">
    public boolean removeMyLike(){
        // List.remove(Object) drops only the first matching uuid and returns false when none
        // matches.
        return getLikes().remove(EventsManager.getInstance().getLoggedAttendee().getUuid());
    }

    public boolean addMyLike(){
        // Appends without checking for an existing entry, so calling it twice records the same
        // attendee twice.
        return getLikes().add(EventsManager.getInstance().getLoggedAttendee().getUuid());
    }

    /**
     * Compares ignoring case, so a stored uuid that differs only in letter case still counts as a
     * like.
     */
    public boolean isLikedByMe(){
        List<String> likes = getLikes();
        if(likes == null){
            return false;
        }
        String myUuid = EventsManager.getInstance().getLoggedAttendee().getUuid();

        for(int index = 0; index < likes.size(); index++){
            String likeUuid = likes.get(index);
            if(myUuid.equalsIgnoreCase(likeUuid)){
                return true;
            }
        }

        return false;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Builds a WHERE condition that matches any liker, e.g. likes [a, b] give ATTENDEES.UUID='a'
     * OR ATTENDEES.UUID='b'. " OR " goes only before the second and later terms, which are found
     * by the builder already being non-empty.
     */
    public String getLikeFilterQuery(){
        List<String> likes = getLikes();

        StringBuilder filterQuery = new StringBuilder("");
        if(likes != null){
            Iterator<String> likeIterator = likes.iterator();
            while(likeIterator.hasNext()){
                String like = likeIterator.next();

                if(filterQuery.length() != 0){
                    filterQuery.append(" OR ");
                }

                filterQuery.append("ATTENDEES");
                filterQuery.append(".");
                filterQuery.append("UUID");
                filterQuery.append("=");
                filterQuery.append("'");
                // escape quotes so the value stays inside the SQL literal
                filterQuery.append(like == null ? null : like.replace("'", "''"));
                filterQuery.append("'");
            }
        }
        // With no likes the builder is still empty, so a comparison against an empty literal is
        // returned instead of an empty string, and the condition stays usable in a WHERE clause.
        if(filterQuery.length() < 1){
            filterQuery.append("ATTENDEES");
            filterQuery.append(".");
            filterQuery.append("UUID");
            filterQuery.append("=");
            filterQuery.append("''");
        }
        return filterQuery.toString();
    }

    //</editor-fold>

    public String toJSONString() {
        // Uses the keys that wallpostCommentFromJSON reads. org.json's put removes a key whose
        // value is null, so null fields are left out. A JSONException makes the method return an
        // empty string.
        JSONObject object = new JSONObject();
        try {
            object.put("uuid", uuid);
            object.put("attendee_uuid", attendeeUuid);
            object.put("event_uuid", eventUuid);

            object.put("parent", parent);
            object.put("activity_uuid", postUuid);
            object.put("created_at", createdAt);
            object.put("text", text);

            object.put("likes", likes == null ? null : new JSONArray(likes));

        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }

        return object.toString();
    }
}
