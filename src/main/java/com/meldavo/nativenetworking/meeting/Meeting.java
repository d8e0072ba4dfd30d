/*
 * Models a meeting between the logged-in attendee and one remote attendee, with start and end
 * times in epoch milliseconds, an integer status code, a priority string and a per-language
 * location. Instances are filled from server JSON, from a database Cursor, or from ContentValues
 * whose keys may carry a prefix. They are written back through toContentValues using the same
 * upper-case column names. Every init path finishes by calling setLocation, which parses the raw
 * "lang:address,lang:address" string into locationMap. getLocation reads that map. Static helpers
 * turn status codes into strings and priorities into localized labels, drawables and picker lists.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class Meeting {
    /**
     * Wire and display names of the statuses; statusToInt and statusToString map these to the
     * codes 1 to 5, with 0 meaning unknown.
     */
    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_ACCEPTED = "accepted";
    public static final String STATUS_REJECTED = "rejected";
    public static final String STATUS_CANCELLED = "cancelled";
    public static final String STATUS_CANCELLED_BY_SYSTEM = "cancelled_by_system";

    /**
     * Stored as-is in the priority field; the static helpers below treat null and unrecognised
     * values as low.
     */
    public static final String PRIORITY_LOW = "low";
    public static final String PRIORITY_MEDIUM = "medium";
    public static final String PRIORITY_HIGH = "high";

    private String uuid;
    /**
     * Both dates are epoch milliseconds; initFromJSON converts the server's seconds by multiplying
     * by 1000.
     */
    private long startDate;
    private long endDate;
    /**
     * Holds the integer code, not the status name; 0 when the source status was missing or
     * unrecognised.
     */
    private int status;
    private String priority;
    private String remoteAttendeeUuid;
    private boolean initiatedByRemoteAttendee;
    /**
     * Raw comma-separated location string as stored and sent; locationMap is derived from it and
     * is only kept in sync when it is set through setLocation.
     */
    private String location;
    private boolean read;

    //multiple locations
    private Map<String, String> locationMap = new HashMap<>();

    /**
     * Reading has a side effect: a null or empty uuid is replaced by a random one and kept, so
     * later calls and toContentValues all see the same value.
     */
    public String getUuid() {
        if (TextUtils.isEmpty(uuid))
            uuid = UUID.randomUUID().toString();
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    /**
     * Formats both ends with the same session time pattern and joins them with " - ".
     */
    public String getTimeString(Context context) {
        return String.valueOf(DateFormat.format(DateTimeUtils.getSessionTimePattern(context), startDate)) + " - " + String.valueOf(DateFormat.format(DateTimeUtils.getSessionTimePattern(context), endDate));
    }

    public String getStartTimeString(Context context) {
        return String.valueOf(DateFormat.format(DateTimeUtils.getSessionTimePattern(context), startDate));
    }

    public String getEndTimeString(Context context) {
        return String.valueOf(DateFormat.format(DateTimeUtils.getSessionTimePattern(context), endDate));
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public String getRemoteAttendeeUuid() {
        return remoteAttendeeUuid;
    }

    public void setRemoteAttendeeUuid(String remoteAttendeeUuid) {
        this.remoteAttendeeUuid = remoteAttendeeUuid;
    }

    public boolean isInitiatedByRemoteAttendee() {
        return initiatedByRemoteAttendee;
    }

    public void setInitiatedByRemoteAttendee(boolean initiatedByRemoteAttendee) {
        this.initiatedByRemoteAttendee = initiatedByRemoteAttendee;
    }

    public String getStatusString() {
        return statusToString(status);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    /**
     * Looks up the lower-cased device language first and, if there is no entry or it is empty, the
     * event's default language id; returns null when neither has an entry.
     */
    public String getLocation() {
        String lang = Locale.getDefault().getLanguage().toLowerCase();
        String location = locationMap.get(lang);

        //try to set default lang location
        if (TextUtils.isEmpty(location)) {
            String defaultLang = CurrentEventConfigurationProvider.getDefaultLanguageId();
            location = locationMap.get(defaultLang);
        }
        return location;
    }

    /**
     * Clears the map, splits on commas, then splits each entry on colons. The first part,
     * lower-cased, becomes the language key. Up to three further parts are rejoined with ":" so
     * addresses containing colons survive. Example: "EN:Hall A,DE:Room 1:2" gives {en="Hall A",
     * de="Room 1:2"}. Entries without a colon are skipped, parts after the fourth are dropped, and
     * a repeated language overwrites the earlier one.
     */
    public void setLocation(String location) {
        locationMap.clear();
        this.location = location;
        if (!TextUtils.isEmpty(location)) {
            String[] locations = location.split(",");
            for (String singleLocation : locations) {
                String[] params = singleLocation.split(":");
                if (params.length > 3)
                    locationMap.put(params[0].toLowerCase(), params[1] + ":" + params[2] + ":" + params[3]);
                else if (params.length > 2)
                    locationMap.put(params[0].toLowerCase(), params[1] + ":" + params[2]);
                else if (params.length > 1)
                    locationMap.put(params[0].toLowerCase(), params[1]);
            }
        }
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    /**
     * Uses the same column names that initFromCursor and initFromContentValues read. Calling
     * getUuid assigns an id if none exists yet. The booleans are stored by SQLite as 1/0, which
     * the readers compare against 1.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("END_DATE", endDate);
        cv.put("START_DATE", startDate);
        cv.put("STATUS", status);
        cv.put("PRIORITY", priority);
        cv.put("REMOTE_ATTENDEE_UUID", remoteAttendeeUuid);
        cv.put("INITIATED_BY_REMOTE_ATTENDEE", initiatedByRemoteAttendee);
        // Goes through getUuid rather than the field so the row never gets a null UUID.
        cv.put("UUID", getUuid());
        cv.put("LOCATION", location);
        cv.put("READ", read);
        return cv;
    }

    /**
     * Reads the row the cursor currently points at; the boolean columns count as true only when
     * they hold exactly 1.
     */
    public void initFromCursor( Cursor cursor) {
        endDate = cursor.getLong(cursor.getColumnIndex("END_DATE"));
        startDate = cursor.getLong(cursor.getColumnIndex("START_DATE"));
        status = cursor.getInt(cursor.getColumnIndex("STATUS"));
        priority = cursor.getString(cursor.getColumnIndex("PRIORITY"));
        remoteAttendeeUuid = cursor.getString(cursor.getColumnIndex("REMOTE_ATTENDEE_UUID"));
        initiatedByRemoteAttendee = cursor.getInt(cursor.getColumnIndex("INITIATED_BY_REMOTE_ATTENDEE")) == 1;
        location = cursor.getString(cursor.getColumnIndex("LOCATION"));
        read = cursor.getInt(cursor.getColumnIndex("READ")) == 1;
        uuid = cursor.getString(cursor.getColumnIndex("UUID"));

        // Rebuilds locationMap from the raw string just read; without this getLocation would keep
        // returning the previous values.
        setLocation(location);
    }

    /**
     * The prefix is prepended to every key, e.g. prefix "M_" reads "M_END_DATE", letting one
     * ContentValues carry several objects' columns. Missing keys fall back to 0, null or false.
     */
    public void initFromContentValues(String prefix, ContentValues cv) {
        try {
            if (TextUtils.isEmpty(prefix))
                prefix = "";
            // ContentValues.getAsLong returns null when the value is null or not convertible;
            // unboxing that throws, and the catch below leaves later fields with their previous
            // values.
            endDate = cv.containsKey(prefix + "END_DATE") ? cv.getAsLong(prefix + "END_DATE") : 0;
            startDate = cv.containsKey(prefix + "START_DATE") ? cv.getAsLong(prefix + "START_DATE") : 0;
            Integer statusInteger = cv.containsKey(prefix + "STATUS") ? cv.getAsInteger(prefix + "STATUS") : null;
            status = statusInteger != null ? statusInteger : 0;
            priority = cv.containsKey(prefix + "PRIORITY") ? cv.getAsString(prefix + "PRIORITY") : null;
            remoteAttendeeUuid = cv.containsKey(prefix + "REMOTE_ATTENDEE_UUID") ? cv.getAsString(prefix + "REMOTE_ATTENDEE_UUID") : null;
            // A missing key short-circuits to false before getAsInteger is unboxed.
            initiatedByRemoteAttendee = cv.containsKey(prefix + "INITIATED_BY_REMOTE_ATTENDEE") && cv.getAsInteger(prefix + "INITIATED_BY_REMOTE_ATTENDEE") == 1;
            location = cv.containsKey(prefix + "LOCATION") ? cv.getAsString(prefix + "LOCATION") : null;
            Integer readInt = cv.containsKey(prefix + "READ") ? cv.getAsInteger(prefix + "READ") : null;
            read = readInt != null ? readInt == 1 : false;
            uuid = cv.containsKey(prefix + "UUID") ? cv.getAsString(prefix + "UUID") : null;

            setLocation(location);
        } catch (Exception ignored) {

        }
    }

    /**
     * The remote attendee is whichever side is not the logged-in attendee: if the invitee's uuid
     * matches the logged-in attendee, the initiator is remote and initiatedByRemoteAttendee is
     * true. remoteUuid stays null unless both invitee and initiator objects are present.
     */
    public void initFromJSON(JSONObject object) {
        String state = object.optString("state");
        JSONObject invitee = object.optJSONObject("invitee");
        JSONObject initiator = object.optJSONObject("initiator");
        Attendee logged = EventsManager.getInstance().getLoggedAttendee();
        boolean loggedIsInvitee = invitee != null ? invitee.optString("uuid").equals(logged.getUuid()) : false;
        String remoteUuid = invitee != null && initiator != null ? loggedIsInvitee ? initiator.optString("uuid") : invitee.optString("uuid") : null;

        // Rebuilds the stored location format from keys such as "location_en". For example,
        // {"location_en":"Hall A","location_de":"Halle A"} becomes "EN:Hall A,DE:Halle A", in key
        // iteration order. A plain "location" key is ignored.
        Iterator iterator = object.keys();

        StringBuilder locationBuilder = new StringBuilder();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            String lowerKey = key.toLowerCase();
            if (lowerKey.startsWith("location") && !lowerKey.equals("location")) {
                //location_lang:address
                String finalKey = lowerKey.split("location" + "_")[1].toUpperCase();
                locationBuilder.append(finalKey).append(":").append(object.optString(key)).append(",");
            }
        }
        // Removes the trailing comma appended after the last entry.
        if (locationBuilder.length() > 0)
            locationBuilder.deleteCharAt(locationBuilder.length() - 1);

        // The server sends seconds; the fields hold milliseconds. A missing key gives 0.
        endDate = object.optLong("end_time") * 1000;
        startDate = object.optLong("start_time") * 1000;
        // Unrecognised or missing states become 0.
        status = statusToInt(state);
        initiatedByRemoteAttendee = loggedIsInvitee;
        remoteAttendeeUuid = remoteUuid;
        location = locationBuilder.toString();
        uuid = object.optString("uuid");
        priority = object.optString("priority");

        setLocation(location);
    }

    public static Meeting fromJsonObject(JSONObject object) {
        Meeting meeting = new Meeting();
        meeting.initFromJSON(object);
        return meeting;
    }

    public static Meeting fromCursor(Cursor cursor) {
        Meeting meeting = new Meeting();
        meeting.initFromCursor(cursor);
        return meeting;
    }

    /**
     * Codes outside 1 to 5, including the 0 used for unknown, give null, so getStatusString can
     * return null.
     */
    public static String statusToString(int status) {
        switch (status) {
            case 1:
                return STATUS_PENDING;
            case 2:
                return STATUS_ACCEPTED;
            case 3:
                return STATUS_REJECTED;
            case 4:
                return STATUS_CANCELLED;
            case 5:
                return STATUS_CANCELLED_BY_SYSTEM;
            default:
                return null;
        }
    }

    /**
     * Case-insensitive; a null or unknown name gives 0, since equalsIgnoreCase(null) is false.
     */
    public static int statusToInt(String status) {
        if (STATUS_PENDING.equalsIgnoreCase(status)) {
            return 1;
        } else if (STATUS_ACCEPTED.equalsIgnoreCase(status)) {
            return 2;
        } else if (STATUS_REJECTED.equalsIgnoreCase(status)) {
            return 3;
        } else if (STATUS_CANCELLED.equalsIgnoreCase(status)) {
            return 4;
        } else if (STATUS_CANCELLED_BY_SYSTEM.equalsIgnoreCase(status)) {
            return 5;
        }
        return 0;
    }

    /**
     * A null priority is treated as low, and the default branch shares the low label, so any
     * unknown value also shows as low.
     */
    public static String priorityTranslatedString(String priority) {
        if (priority == null)
            priority = PRIORITY_LOW;

        switch (priority) {
            case PRIORITY_LOW:
            default:
                return LocalizationManager.getString("meeting_priority_low");
            case PRIORITY_MEDIUM:
                return LocalizationManager.getString("meeting_priority_medium");
            case PRIORITY_HIGH:
                return LocalizationManager.getString("meeting_priority_high");
        }
    }

    /**
     * Medium maps to the "normal" drawable; null and unknown values get the low icon.
     */
    public static int iconForPriority(String priority) {
        if (priority == null)
            priority = PRIORITY_LOW;

        switch (priority) {
            case PRIORITY_LOW:
            default:
                return R.drawable.we_priority_low;
            case PRIORITY_MEDIUM:
                return R.drawable.we_priority_normal;
            case PRIORITY_HIGH:
                return R.drawable.we_priority_high;
        }
    }

    /**
     * The argument is ignored; every priority gets black.
     */
    public static int textColorForPriority(String priority) {
        return android.R.color.black;
    }

    /**
     * The index order low, medium, high matches getPriorityDisplayValues, so a position chosen
     * from the display list maps to the stored value at the same index.
     */
    public static List<String> getPriorityValues() {
        List<String> priorityNames = new ArrayList<>();
        priorityNames.add(0, PRIORITY_LOW);
        priorityNames.add(1, PRIORITY_MEDIUM);
        priorityNames.add(2, PRIORITY_HIGH);
        return priorityNames;
    }

    public static List<String> getPriorityDisplayValues() {
        List<String> priorityNames = new ArrayList<>();
        priorityNames.add(0, LocalizationManager.getString("meeting_priority_low"));
        priorityNames.add(1, LocalizationManager.getString("meeting_priority_medium"));
        priorityNames.add(2, LocalizationManager.getString("meeting_priority_high"));
        return priorityNames;
    }
}
