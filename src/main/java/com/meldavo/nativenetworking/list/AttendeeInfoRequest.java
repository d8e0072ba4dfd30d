/*
 * Builds a Volley GET request for one event's attendee metadata and, when the response parses
 * successfully, stores its sections and signals "sectionInfo" observers before the listener
 * receives the array. newRequest picks the URL form by whether the current event is an MEA event,
 * attaches the session token header, and returns null when there is no current event. The stored
 * context is needed for the database calls made while parsing.
 */
package com.meldavo.nativenetworking.list;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.AttendeeSectionQueries;
import com.meldavo.user_database.UserDatabaseHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Requests attendee meta data and stores the returned sections in the database.
 */
public class AttendeeInfoRequest extends JsonArrayRequest {

    private Context context;
    private String eventUuid;

    public static AttendeeInfoRequest newRequest(Context context, String eventUuid, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {

        // The value from getApiKey is used as the network segment of the URL path.
        String apiHost = NativeNetworkingManager.getInstance(context).getApiHost();
        String companyUuid = NativeNetworkingManager.getInstance(context).getApiKey();

        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null) {
            String url = "";
            // Both forms add meta_data_only=1; e.g. with host h, key k and event e, an MEA event
            // gives h/v1/networks/k/events/e/mea_attendees?meta_data_only=1 and any other gives
            // h/v1/networks/k/attendees?event_uuid=e&meta_data_only=1.
            if (currentEvent.isMEAEvent()) {
                url = String.format("%s/v1/networks/%s/events/%s/mea_attendees?meta_data_only=1",
                        apiHost, companyUuid, eventUuid);
            } else {
                url = String.format("%s/v1/networks/%s/attendees?event_uuid=%s&meta_data_only=1",
                        apiHost, companyUuid, eventUuid);
            }
            AttendeeInfoRequest response = new AttendeeInfoRequest(url, listener, errorListener);
            response.setContext(context);

            Map<String, String> headers = new HashMap<>();
            headers.put("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());
            response.setHeaders(headers);

            response.eventUuid = eventUuid;

            return response;
        } else {
            // No current event
            return null;
        }
    }

    public AttendeeInfoRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        // Caching is off, so each call fetches again and reruns the section insertion.
        this.setShouldCache(false);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponseUnpacked(NetworkResponse response) {
        Response<JSONArray> result = super.parseNetworkResponseUnpacked(response);

        // Only a successful parse is written to the database; a failed result is returned
        // unchanged and the database is left untouched.
        if (result.isSuccess()) {
            AttendeeSectionQueries.getInstance(context).insertAttendeeSections(result.result);

            UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread("sectionInfo");
        }

        return result;
    }

    /**
     * Must be set before the response is parsed, because parsing uses this context for database
     * access; newRequest sets it.
     */
    public void setContext(Context context) {
        this.context = context;
    }
}
