/*
 * Gson model of one matching score between an attendee and a matched attendee within an event,
 * with its total and its creation and update times.
 */
package com.meldavo.nativenetworking.database;

import com.google.gson.annotations.Expose;

public class MatchingScore {

    @Expose
    public String id;

    @Expose
    public String event_uuid;

    @Expose
    public String attendee_uuid;

    @Expose
    public String match_uuid;

    @Expose
    public Integer total_score;

    @Expose
    public String created_at;

    @Expose
    public String updated_at;

}
