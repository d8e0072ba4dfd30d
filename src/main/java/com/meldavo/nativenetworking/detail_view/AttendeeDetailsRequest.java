/*
 * Builds a Volley request for one attendee's details and saves the parsed attendee to the local
 * database. newRequest builds the URL and sets the session token and If-None-Match headers. It
 * also records the ETag the caller already holds. The parse step compares that ETag with the one
 * in the response and rewrites the stored attendee only when they differ or no ETag was held.
 */
package com.meldavo.nativenetworking.detail_view;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeDetailsRequest extends JsonObjectRequest
{
	private Context context;
	/**
	 * ETag the caller sent as If-None-Match; the parse step reads it to skip the database write
	 * when the response carries the same ETag.
	 */
	private String requestEtag;
	
	private AttendeeDetailsRequest(Context context, String url, Response.Listener<?> listener, Response.ErrorListener errorListener)
	{
		super(url, null, (Response.Listener<JSONObject>)listener, errorListener);
		this.context = context;
		// Volley's own response cache is turned off for this request, so every call goes to the
		// network.
		setShouldCache(false);
	}

	@Override
	protected Response<JSONObject> parseNetworkResponseUnpacked(NetworkResponse response)
	{
        // The parent parse runs first, and its result r is what the listener receives, whether or
        // not anything is saved below.
        Response<JSONObject> r = super.parseNetworkResponseUnpacked(response);
        String etag = response.headers.get("ETag");

        // A matching ETag means the stored attendee already reflects this version, so nothing is
        // written. A null or empty held ETag always leads to a save.
        if (!TextUtils.isEmpty(requestEtag) && requestEtag.equals(etag)) {
            //Nothing to save
        }
        else {
            try {
                Attendee a = Attendee.attendeeFromJSON(context, r.result, etag);
                // The response carries no matching score or job title, and may carry no chat user.
                // Copying them from the stored row keeps the replace below from clearing them.
                Attendee existingAttendee = AttendeeQueries.getInstance(context).getAttendee(a.getUuid());
                if (existingAttendee != null) {
                    a.setMatchingScore(existingAttendee.getMatchingScore());
                    a.setJobTitleIndex(existingAttendee.getJobTitleIndex());
                    if (a.getChatUser() == null) {
                        a.setChatUser(existingAttendee.getChatUser());
                    }
                }
                AttendeeQueries.getInstance(context).insertOrReplaceFullAttendee(a, null, true);
            } catch (JSONException e) {
                // A malformed body only skips the save and does not fail the request; r is still
                // returned.
                e.printStackTrace();
            }
        }

        return r;

    }

	public static AttendeeDetailsRequest newRequest(Context context, String attendeeUuid, String requestEtag, Response.Listener<?> listener, Response.ErrorListener errorListener)
	{
		String apiHost = NativeNetworkingManager.getInstance(context).getApiHost();
		String networkId = NativeNetworkingManager.getInstance(context).getApiKey();
        Event event = EventsManager.getInstance().getCurrentEvent();
		String url = String.format("%s/v1/networks/%s/attendees/%s?chat=true", apiHost, networkId, attendeeUuid);
        // With a current event the query gains event_id, e.g.
        // host/v1/networks/N/attendees/A?event_id=E&chat=true; without one only chat=true is sent.
        if (event != null) {
            url = String.format("%s/v1/networks/%s/attendees/%s?event_id=%s&chat=true", apiHost, networkId, attendeeUuid, event.getUuid());
        }

        AttendeeDetailsRequest request = new AttendeeDetailsRequest(context, url, listener, errorListener);

        Map<String, String> headers = new HashMap<String, String>();
		headers.put("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());
		headers.put("If-None-Match", requestEtag);
		request.setHeaders(headers);

		// Kept on the instance so parseNetworkResponseUnpacked can compare it with the response
		// ETag.
		request.requestEtag = requestEtag;
		
		return request;
	}
}
