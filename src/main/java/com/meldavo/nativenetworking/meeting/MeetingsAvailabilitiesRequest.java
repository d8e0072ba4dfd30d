package com.meldavo.nativenetworking.meeting;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the meeting slots free for both the logged attendee and the invitee:
 * GET H/v1/networks/K/meetings/time_slots?event_uuid=E&invitee_uuid=U, answered with
 * {"time_slots": [{"id", "start_time", "end_time" (seconds), "location_<lang>"...}]}: one entry
 * per bookable place and time, its id being the time_slot_id of the meeting request.
 */
public class MeetingsAvailabilitiesRequest extends JsonObjectRequest {

    private final AvailabilitiesContainer availabilitiesContainer = new AvailabilitiesContainer();

    private MeetingsAvailabilitiesRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, null, listener, errorListener);
        setShouldCache(false);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponseUnpacked(NetworkResponse response) {
        Response<JSONObject> parsed = super.parseNetworkResponseUnpacked(response);
        JSONArray slots = parsed.result == null ? null : parsed.result.optJSONArray("time_slots");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
        for (int i = 0; slots != null && i < slots.length(); i++) {
            JSONObject slot = slots.optJSONObject(i);
            // A slot carries a meeting's times and location keys, so Meeting reads them.
            Meeting slotTimes = Meeting.fromJsonObject(slot);
            Date start = new Date(slotTimes.getStartDate());
            availabilitiesContainer.add(day.format(start), time.format(start),
                    new LocationIdPair(slot.optString("id"), slotTimes.getLocation()));
        }
        return parsed;
    }

    public AvailabilitiesContainer getAvailabilitiesContainer() {
        return availabilitiesContainer;
    }

    /**
     * Returns null without a context or a current event.
     */
    public static MeetingsAvailabilitiesRequest createRequest(Context ctx, String inviteeUuid, Response.Listener listener, Response.ErrorListener errorListener) {
        if (ctx == null || EventsManager.getInstance().getCurrentEvent() == null) {
            return null;
        }
        NativeNetworkingManager manager = NativeNetworkingManager.getInstance(ctx.getApplicationContext());
        String url = String.format("%s/v1/networks/%s/meetings/time_slots?event_uuid=%s&invitee_uuid=%s", manager.getApiHost(),
                manager.getApiKey(), EventsManager.getInstance().getCurrentEvent().getUuid(), inviteeUuid);
        MeetingsAvailabilitiesRequest request = new MeetingsAvailabilitiesRequest(url, listener, errorListener);
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Session-Token", manager.getSessionToken());
        request.setHeaders(headers);
        return request;
    }
}
