package com.meldavo.nativenetworking.communication;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.meldavo.nativenetworking.NativeNetworkingManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A JSON request to the survey answers API, sent with the logged attendee's session token and
 * never answered from the cache.
 */
public class SurveyJsonObjectRequest extends JsonObjectRequest {

    public SurveyJsonObjectRequest(Context context, int method, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        setShouldCache(false);
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());
        setHeaders(headers);
    }
}
