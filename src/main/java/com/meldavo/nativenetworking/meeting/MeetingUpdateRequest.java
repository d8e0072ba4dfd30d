package com.meldavo.nativenetworking.meeting;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes a meeting's state: POST H/v1/networks/K/meetings/{uuid}/{status} (status "accept",
 * "decline" or "cancel") with {"event_uuid"}; the answer is {"meeting"}, 422 {"code":
 * "action_not_allowed"} when the meeting's state doesn't allow it. The action is the localization
 * key of the confirmation shown on success.
 */
public class MeetingUpdateRequest extends JsonObjectRequest {

    private final String action;

    private MeetingUpdateRequest(String url, JSONObject body, String action, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, body, listener, errorListener);
        this.action = action;
        setShouldCache(false);
    }

    public String getAction() {
        return action;
    }

    /**
     * Returns null without a context or a current event.
     */
    public static MeetingUpdateRequest createRequest(Context ctx, String meetingUuid, String status, String action,
                                                     Response.Listener listener, Response.ErrorListener errorListener) {
        if (ctx == null || EventsManager.getInstance().getCurrentEvent() == null) {
            return null;
        }
        NativeNetworkingManager manager = NativeNetworkingManager.getInstance(ctx.getApplicationContext());
        String url = String.format("%s/v1/networks/%s/meetings/%s/%s", manager.getApiHost(), manager.getApiKey(), meetingUuid, status);
        JSONObject body = new JSONObject();
        try {
            body.put("event_uuid", EventsManager.getInstance().getCurrentEvent().getUuid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MeetingUpdateRequest request = new MeetingUpdateRequest(url, body, action, listener, errorListener);
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Session-Token", manager.getSessionToken());
        request.setHeaders(headers);
        return request;
    }
}
