/*
 * Serializable record of one check-in status for an event, with its update time, exposed to Gson
 * and printable as a JSON-like string.
 */
package com.meldavo.nativenetworking.database;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class CheckInEvent implements Serializable {

    /**
     * The two status values that the status field is compared against.
     */
    public static final String CheckedIn = "checked_in";

    public static final String CheckedOut = "checked_out";

    @Expose
    public String event_uuid;

    @Expose
    public String updated_at;

    @Expose
    public String status;

    @Override
    public String toString() {
        // A null field prints as the word null inside quotes, e.g. "status": "null".
        return String.format("{\"event_uuid\": \"%s\", \"updated_at\": \"%s\", \"status\": \"%s\"}", event_uuid, updated_at, status);
    }
}
