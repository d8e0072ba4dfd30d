/*
 * Builds and handles a POST that asks the server to create a meeting with a chosen invitee, time
 * slot and priority for the currently loaded event. createRequest assembles the URL, the JSON body
 * and the session header, and returns null when there is no context or no loaded event. When the
 * response arrives, parseNetworkResponseUnpacked stores the returned meeting and its remote
 * attendee in the local database. It then notifies observers keyed by the meeting UUID and by
 * "allMeetings", which is the key FutureMeetingLoader listens on. The parsed meeting and attendee
 * are kept on the request for getMeeting and getAttendee.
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

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateCustomMeetingRequest extends JsonObjectRequest {

    /**
     * Held weakly so a pending request does not keep the context alive; once it is cleared, the
     * response is still returned but nothing is written locally.
     */
    private WeakReference<Context> context;

    private Meeting meeting;
    private Attendee attendee;

    private CreateCustomMeetingRequest(Context ctx, String url, JSONObject jsonRequest,
        Response.Listener<JSONObject> listener,
        Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
        context = new WeakReference<>(ctx);
        // Each create is sent to the server rather than answered from Volley's cache.
        setShouldCache(false);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponseUnpacked(NetworkResponse response) {
        // Local writes need a non-null parsed body, a reachable context and a logged-in attendee;
        // in every case the parsed response goes back to Volley unchanged.
        Response<JSONObject> responseObj = super.parseNetworkResponseUnpacked(response);
        JSONObject result= responseObj.result;

        if (result != null && context.get() != null) {
            JSONObject jsonObject = result.optJSONObject("meeting");
            if (EventsManager.getInstance().getLoggedAttendee() != null) {
                meeting = Meeting.fromJsonObject(jsonObject);
                ContentValues meetingCV = meeting.toContentValues();
                // The meeting and its attendee are both stored before any notification, so
                // observers reloading on "allMeetings" find the meeting row and the attendee row
                // it joins to.
                MeetingQueries.getInstance(context.get()).insertMeetingRequest(meetingCV);
                insertRemoteAttendeeFromMeeting(meeting, jsonObject);
                UserDatabaseHelper.getInstance(context.get()).notifyObserversOnUIThread(meeting.getUuid());
                UserDatabaseHelper.getInstance(context.get()).notifyObserversOnUIThread("allMeetings");
            }
        }

        return responseObj;
    }

    private void insertRemoteAttendeeFromMeeting(Meeting meeting, JSONObject jsonObject){
        // The remote side is the initiator when the other attendee started the meeting, otherwise
        // the invitee; storing it lets the meeting join to it by REMOTE_ATTENDEE_UUID.
        JSONObject remoteJsonObj = meeting.isInitiatedByRemoteAttendee() ?
            jsonObject.optJSONObject("initiator")
            : jsonObject.optJSONObject("invitee");
        try{
            attendee = Attendee.attendeeFromJSON(context.get(), remoteJsonObj, null);
            AttendeeQueries.getInstance(context.get()).insertAttendee(attendee);
        }
        catch (JSONException e){
            // A malformed attendee leaves the meeting row stored and the attendee field unset; the
            // error is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Null until a response has been parsed while an attendee was logged in.
     */
    public Attendee getAttendee(){ return attendee; }

    public Meeting getMeeting(){ return meeting; }

    public static CreateCustomMeetingRequest createRequest(Context ctx,
        String inviteeUUId,
        Integer timeSlotId,
        String priorityFlag,
        final Response.Listener listener,
        final Response.ErrorListener errorListener) {
        if (ctx == null) return null;

        String baseUrl = NativeNetworkingManager.getInstance(ctx.getApplicationContext()).getApiHost();
        String token = NativeNetworkingManager.getInstance(ctx.getApplicationContext()).getApiKey();
        Event loadedEvent = EventsManager.getInstance().getCurrentEvent();

        if (loadedEvent != null) {
            // A host H and key K give H/v1/networks/K/meetings; because the body is non-null,
            // Volley sends it as a POST.
            String url = String.format("%s/v1/networks/%s/meetings", baseUrl, token);

            JSONObject jsonRequest = new JSONObject();
            try {
                jsonRequest.put("event_uuid", loadedEvent.getUuid());
                jsonRequest.put("invitee_uuid", inviteeUUId);
                jsonRequest.put("time_slot_id", timeSlotId);
                jsonRequest.put("priority", priorityFlag);
            } catch (JSONException e) {
                // A failed put is only printed, so the request is still built with the fields
                // added before it.
                e.printStackTrace();
            }

            // The application context is what the request keeps through its weak reference.
            CreateCustomMeetingRequest request = new CreateCustomMeetingRequest(ctx.getApplicationContext(),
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
