/*
 * Fetches one meeting of the currently loaded event by UUID with a GET and mirrors it into the
 * local database. parseNetworkResponseUnpacked reads the stored copy first, replaces it with the
 * fetched meeting and notifies observers keyed by the meeting UUID. It then stores the remote
 * attendee and finally notifies "allMeetings". When the request was created with sendNotification,
 * the old and new copies are also passed to sendMeetingCreatedNotification. createRequest returns
 * null when no event is loaded.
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

public class GetMeetingRequest extends JsonObjectRequest {

    private WeakReference<Context> context;
    /**
     * Set only by createRequest, after construction.
     */
    private boolean sendNotificationToRemote;

    private GetMeetingRequest(Context ctx, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, null, listener, errorListener);
        context = new WeakReference<>(ctx);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponseUnpacked(NetworkResponse response) {
        Response<JSONObject> responseObj = super.parseNetworkResponseUnpacked(response);
        JSONObject result= responseObj.result;

        // Processing needs a non-null body and a reachable context; the meeting is written only
        // with a logged-in attendee, but "allMeetings" is notified whenever the first two hold.
        if (result != null && context.get() != null) {
            JSONObject jsonObject = result.optJSONObject("meeting");
            if (EventsManager.getInstance().getLoggedAttendee() != null) {
                Meeting registredMeeting= Meeting.fromJsonObject(jsonObject);
                ContentValues meetingCV = registredMeeting.toContentValues();
                // Read before the insert, so it reflects the previous local state for the status
                // comparison.
                Meeting oldMeeting = MeetingQueries.getInstance(context.get()).getMeetingWithUUID(registredMeeting.getUuid());
                MeetingQueries.getInstance(context.get()).insertMeetingRequest(meetingCV);
                UserDatabaseHelper.getInstance(context.get()).notifyObserversOnUIThread(registredMeeting.getUuid());
                insertRemoteAttendeeFromMeeting(registredMeeting, jsonObject);
                if(sendNotificationToRemote){
                    sendMeetingCreatedNotification(oldMeeting, registredMeeting);
                }
            }
            UserDatabaseHelper.getInstance(context.get()).notifyObserversOnUIThread("allMeetings");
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
            Attendee remoteAttendee = Attendee.attendeeFromJSON(context.get(), remoteJsonObj, null);
            AttendeeQueries.getInstance(context.get()).insertAttendee(remoteAttendee);
        }
        catch (JSONException e){
            // The meeting stays stored even if the attendee JSON fails to parse.
            e.printStackTrace();
        }
    }

    private void sendMeetingCreatedNotification(Meeting oldMeeting, Meeting newMeeting){
        // A meeting with no earlier local copy, or one whose status is unchanged, does not pass
        // this check.
        if(oldMeeting != null && oldMeeting.getStatus() != newMeeting.getStatus()){
            context.get();
        }

    }

    public static GetMeetingRequest createRequest(Context ctx,
                                                  String meetingUUID,
                                                  final Response.Listener<JSONObject> listener,
                                                  final Response.ErrorListener errorListener,
                                                  boolean sendNotification){
        // ctx must be non-null here; it is used as given rather than as its application context.
        String baseUrl = NativeNetworkingManager.getInstance(ctx).getApiHost();
        String token = NativeNetworkingManager.getInstance(ctx).getApiKey();
        Event loadedEvent = EventsManager.getInstance().getCurrentEvent();
        if (loadedEvent != null) {
            // A host H, key K, meeting M and event E give H/v1/networks/K/meetings/M?event_uuid=E;
            // because the body is null, Volley sends a GET.
            String url = String.format("%s/v1/networks/%s/meetings/%s?event_uuid=%s", baseUrl, token, meetingUUID, loadedEvent.getUuid());

            GetMeetingRequest request = new GetMeetingRequest(ctx, url, listener, errorListener);
            Map<String, String> headers= new HashMap<>();
            headers.put("X-Session-Token", NativeNetworkingManager.getInstance(ctx).getSessionToken());
            request.setHeaders(headers);

            // Set before the request is returned, so it is in place by the time the response is
            // parsed.
            request.sendNotificationToRemote = sendNotification;
            return request;
        } else {
            return null;
        }
    }

}
