/*
 * Builds an authenticated GET for an event's meetings. While the response is parsed, before the
 * listener gets the array, it writes each meeting and its other attendee to the local database.
 * Observers of each stored meeting's uuid are notified as it is stored, and observers of
 * "allMeetings" once after the loop. createRequest picks the event, builds the URL and sets the
 * session token header.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.user_database.UserDatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches all meetings of the logged attendee at an event, GET H/v1/networks/K/meetings?event_uuid=E
 * (a JSON array of meetings), stores each with its other attendee and tells the meeting lists.
 */
public class GetAllMeetingRequest extends JsonArrayRequest {

    /**
     * Held weakly so a queued request doesn't keep the context alive; createRequest always passes
     * the application context.
     */
    private final WeakReference<Context> context;

    private GetAllMeetingRequest(Context ctx, String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        context = new WeakReference<>(ctx);
        // No response caching, so every run fetches the meetings again.
        setShouldCache(false);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponseUnpacked(NetworkResponse response) {
        Response<JSONArray> parsed = super.parseNetworkResponseUnpacked(response);
        Context ctx = context.get();
        // Nothing is stored when parsing failed, the context is gone or no attendee is logged in;
        // the parsed array is returned either way.
        if (parsed.result != null && ctx != null && EventsManager.getInstance().getLoggedAttendee() != null) {
            for (int i = 0; i < parsed.result.length(); i++) {
                JSONObject json = parsed.result.optJSONObject(i);
                // Entries that aren't JSON objects are skipped.
                if (json == null) {
                    continue;
                }
                Meeting meeting = Meeting.fromJsonObject(json);
                MeetingQueries.getInstance(ctx).insertMeetingRequest(meeting.toContentValues());
                try {
                    // The other attendee is the "initiator" object when the remote side started
                    // the meeting, else the "invitee". A JSON error loses only this attendee; the
                    // meeting row is already stored.
                    Attendee remote = Attendee.attendeeFromJSON(ctx, json.optJSONObject(meeting.isInitiatedByRemoteAttendee() ? "initiator" : "invitee"), null);
                    AttendeeQueries.getInstance(ctx).insertAttendee(remote);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Notified per meeting so that screens watching one meeting refresh.
                UserDatabaseHelper.getInstance(ctx).notifyObserversOnUIThread(meeting.getUuid());
            }
            UserDatabaseHelper.getInstance(ctx).notifyObserversOnUIThread("allMeetings");
        }
        return parsed;
    }

    /**
     * eventUuid null means the current event; returns null without a context or an event.
     */
    public static GetAllMeetingRequest createRequest(Context ctx, String eventUuid, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        Event event = EventsManager.getInstance().getCurrentEvent();
        // An explicit eventUuid works even when no event is current.
        if (ctx == null || (eventUuid == null && event == null)) {
            return null;
        }
        NativeNetworkingManager manager = NativeNetworkingManager.getInstance(ctx.getApplicationContext());
        String url = String.format("%s/v1/networks/%s/meetings?event_uuid=%s", manager.getApiHost(), manager.getApiKey(),
                eventUuid != null ? eventUuid : event.getUuid());
        // The application context is handed on, not the caller's, which may be an activity.
        GetAllMeetingRequest request = new GetAllMeetingRequest(ctx.getApplicationContext(), url, listener, errorListener);
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Session-Token", manager.getSessionToken());
        request.setHeaders(headers);
        return request;
    }
}
