/*
 * Builds and handles a POST to the speed-meeting endpoint that asks the server to create a meeting
 * with one invitee for the currently loaded event. createRequest returns null when there is no
 * context or no loaded event; otherwise it sets the URL, the JSON body and the session header.
 * parseNetworkResponseUnpacked stores the returned meeting and its remote attendee locally, then
 * notifies observers keyed by the meeting UUID and by "allMeetings". Unlike
 * CreateCustomMeetingRequest, it holds its context strongly and sends no time slot or priority.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.ContentValues;
import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.user_database.UserDatabaseHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class CreateMeetingRequest extends JsonObjectRequest {

    /**
     * Strong reference; createRequest always passes the application context here.
     */
    private Context context;

    private Meeting meeting;
    private Attendee attendee;

    private CreateMeetingRequest(Context ctx, String url, JSONObject jsonRequest,
        Response.Listener<JSONObject> listener,
        Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
        context = ctx;
        // Each create is sent to the server rather than answered from Volley's cache.
        setShouldCache(false);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponseUnpacked(NetworkResponse response) {
        // Local writes need a non-null parsed body and a logged-in attendee; the parsed response
        // is returned unchanged either way.
        Response<JSONObject> responseObj = super.parseNetworkResponseUnpacked(response);
        JSONObject result = responseObj.result;


        if (result != null) {
            JSONObject jsonObject = result.optJSONObject("meeting");
            if (EventsManager.getInstance().getLoggedAttendee() != null) {
                meeting = Meeting.fromJsonObject(jsonObject);
                ContentValues meetingCV = meeting.toContentValues();
                // The meeting and its attendee are both stored before observers are told, so a
                // reload finds the joined rows.
                MeetingQueries.getInstance(context).insertMeetingRequest(meetingCV);
                insertRemoteAttendeeFromMeeting(meeting, jsonObject);
                UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread(meeting.getUuid());
                UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread("allMeetings");
            }
        }

        return responseObj;
    }

    private void insertRemoteAttendeeFromMeeting(Meeting meeting, JSONObject jsonObject){
        // The remote side is the initiator when the other attendee started the meeting, otherwise
        // the invitee.
        JSONObject remoteJsonObj = meeting.isInitiatedByRemoteAttendee() ?
            jsonObject.optJSONObject("initiator")
            : jsonObject.optJSONObject("invitee");
        try{
            attendee = Attendee.attendeeFromJSON(context, remoteJsonObj, null);
            AttendeeQueries.getInstance(context).insertAttendee(attendee);
        }
        catch (JSONException e){
            // A malformed attendee leaves the meeting row stored and the attendee field unset; the
            // error is only printed.
            e.printStackTrace();
        }
    }

    public Attendee getAttendee(){ return attendee; }

    /**
     * Null until a response has been parsed while an attendee was logged in.
     */
    public Meeting getMeeting(){ return meeting; }

    public static CreateMeetingRequest createRequest(Context ctx,
        String inviteeUUId,
        final Response.Listener listener,
        final Response.ErrorListener errorListener) {
        if (ctx == null) return null;

        String baseUrl = NativeNetworkingManager.getInstance(ctx.getApplicationContext()).getApiHost();
        String token = NativeNetworkingManager.getInstance(ctx.getApplicationContext()).getApiKey();
        Event loadedEvent = EventsManager.getInstance().getCurrentEvent();

        if (loadedEvent != null) {
            // A host H and key K give H/v1/networks/K/meetings/speed; because the body is
            // non-null, Volley sends it as a POST.
            String url = String.format("%s/v1/networks/%s/meetings/speed", baseUrl, token);

            JSONObject jsonRequest = new JSONObject();
            try {
                jsonRequest.put("event_uuid", loadedEvent.getUuid());
                jsonRequest.put("invitee_uuid", inviteeUUId);
            } catch (JSONException e) {
                // A failed put is only printed, and the request is still built with the fields
                // already added.
                e.printStackTrace();
            }

            CreateMeetingRequest request = new CreateMeetingRequest(ctx.getApplicationContext(),
                url, jsonRequest, listener, errorListener);

            Map<String, String> headers = new HashMap<>();
            // The API key travels in the path and the session token in this header.
            headers.put("X-Session-Token",
                NativeNetworkingManager.getInstance(ctx.getApplicationContext()).getSessionToken());
            request.setHeaders(headers);
            return request;
        } else {
            return null;
        }
    }
}
