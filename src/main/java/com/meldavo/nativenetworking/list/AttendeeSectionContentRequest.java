/*
 * Builds and handles a Volley JSON request that syncs one attendee section of the current event
 * into the local database. The factory chooses the URL form by event type, sets the session-token
 * and If-None-Match headers, and returns null when there is no current event. When the response is
 * parsed, a non-empty "items" array is written as attendee rows, and an empty array deletes the
 * attendees under that label. In both of those cases the section row is saved with the response
 * ETag and UI observers are notified. The parse step needs eventUuid, which only the factory sets,
 * and a usable context.
 */
package com.meldavo.nativenetworking.list;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.AttendeeSectionQueries;
import com.meldavo.user_database.UserDatabaseHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the content of a single attendee section.
 */
public class AttendeeSectionContentRequest extends JsonObjectRequest {
    private final String sectionLabel;
    private String etag;
    private Context context;
    private String eventUuid;

    /**
     * Build a new Section content request
     */
    public static AttendeeSectionContentRequest newRequest(
            Context context, String section, String etag, String eventUuid,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener
            , Object tag) {
        // Host and key fill the fixed parts of the URL path for both URL forms.
        String host = NativeNetworkingManager.getInstance(context).getApiHost();
        String key = NativeNetworkingManager.getInstance(context).getApiKey();

        String url = null;
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        // Without a current event no request is built, so callers must handle a null return.
        if (currentEvent != null) {
            if (currentEvent.isMEAEvent()) {
                // The section label is URL-encoded, so a label such as "A & B" becomes
                // "A%20%26%20B" in the query string.
                url = String.format("%s/v1/networks/%s/events/%s/mea_attendees?section=%s&chat=true",host,key,eventUuid, Uri.encode(section));
            } else {
                url = String.format("%s/v1/networks/%s/attendees?event_id=%s&section=%s&chat=true",host,key,eventUuid, Uri.encode(section));
            }

            AttendeeSectionContentRequest request = new AttendeeSectionContentRequest(context,
                    url, section, listener, errorListener);

            // Both values become request headers; If-None-Match carries the caller's stored etag
            // so the server can compare versions.
            Map<String, String> params = new HashMap<String, String>();
            String session = NativeNetworkingManager.getInstance(context).getSessionToken();
            params.put("X-Session-Token", session);
            params.put("If-None-Match",etag);
            // The etag is kept on the request so getEtag reports the tag that was sent.
            request.etag = etag;

            request.setTag(tag);
            request.setHeaders(params);
            // eventUuid is assigned after construction; parseNetworkResponseUnpacked returns null
            // while it is unset.
            request.eventUuid = eventUuid;
            return request;
        } else {
            return null;
        }
    }

    public AttendeeSectionContentRequest(Context context,
                                         String url,
                                         String sectionLabel,
                                         Response.Listener<JSONObject> listener,
                                         Response.ErrorListener errorListener) {
        super(url, null, listener, errorListener);
        this.context = context;
        this.sectionLabel = sectionLabel;
        // Volley's response cache is turned off, so freshness depends on the If-None-Match header
        // instead.
        this.setShouldCache(false);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponseUnpacked(NetworkResponse response) {

        // The parent parses the body first; r.result is the JSON object inspected below.
        Response<JSONObject> r = super.parseNetworkResponseUnpacked(response);
        String etag = response.headers.get("ETag");

        AttendeeSectionQueries asq = AttendeeSectionQueries.getInstance(context);

        // The existing section row is updated in place, so columns not set here keep their stored
        // values.
        ContentValues section = asq.getSection(sectionLabel);

        if (eventUuid != null) {
            // For example, eventUuid "e1" and label "Speakers" give the key "e1_Speakers".
            String sectionUUID = eventUuid+"_"+sectionLabel;
            JSONObject json = r.result;
            // If the body or its "items" key is missing, nothing is stored and r is returned
            // unchanged.
            if (json == null || json.isNull("items")) {
                //OOPS! Something went wrong. This is the error response
            } else  if (json.optJSONArray("items").length() > 0) {

                section.put("UUID", sectionUUID);
                section.put("URL", json.optString("URL"));
                // The stored count comes from "pageCount", as a string.
                section.put("ITEMS_COUNT", json.optString("pageCount"));
                section.put("ETAG",etag);

                //It seems that there are rows in section
                JSONArray attendeesList = json.optJSONArray("items");
                LoggingUtils.logd("BO: attendee section items "+json.toString());

                try {
                    AttendeeQueries.getInstance(
                            context != null?context.getApplicationContext():null
                    ).insertAttendees(sectionUUID, sectionLabel, attendeesList, false);
                } catch (JSONException e) {
                    // If inserting attendees fails, the section is saved without the new ETag, so
                    // the failed content is not recorded under that tag.
                    section.putNull("ETAG");
                    e.printStackTrace();
                }

                // The section row is saved whether or not the insert succeeded.
                AttendeeSectionQueries.getInstance(this.context.getApplicationContext()).updateSection(section, true);
                UserDatabaseHelper.getInstance(this.context).notifyObserversOnUIThread(sectionLabel);
                UserDatabaseHelper.getInstance(this.context).notifyObserversOnUIThread("allAttendees");

            } else if (!json.isNull("items")) {
                //This is an empty section
                //At least it must be created if it doesn't exist
                section.put("UUID", sectionUUID);
                // EVENT_UUID is written only on this empty-section path.
                section.put("EVENT_UUID", eventUuid);
                section.put("URL", json.optString("URL"));
                section.put("ITEMS_COUNT", 0);
                section.put("ETAG",etag);

                // An empty list means the section has no attendees, so rows under this label are
                // removed before the section is saved.
                AttendeeQueries.getInstance(this.context).deleteAttendeesByLabel(sectionLabel,null);
                AttendeeSectionQueries.getInstance(this.context).updateSection(section, true);

                UserDatabaseHelper.getInstance(this.context).notifyObserversOnUIThread(sectionLabel);
                // The "sectionInfo" observers are notified only when a section comes back empty.
                UserDatabaseHelper.getInstance(this.context).notifyObserversOnUIThread("sectionInfo");
                UserDatabaseHelper.getInstance(this.context).notifyObserversOnUIThread("allAttendees");
            }
            return r;
        }

        // A request built without an eventUuid yields no parse result.
        return null;
    }

    public String getSectionLabel() {
        return sectionLabel;
    }

    public String getEtag() {
        return etag;
    }

    /**
     * The context given here is used for every database call made while parsing.
     */
    public void setContext(Context context) {
        this.context = context;
    }
}
