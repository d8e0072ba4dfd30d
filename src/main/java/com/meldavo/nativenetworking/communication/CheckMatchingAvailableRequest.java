package com.meldavo.nativenetworking.communication;

import android.content.Context;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Asks the networking API for the event's matching survey
 * ({@code /events/{event}/matching_survey}, answered with {"matching_survey_uuid"}); a survey
 * request like the others, with the session token and no cache.
 */
public class CheckMatchingAvailableRequest extends SurveyJsonObjectRequest {

    public CheckMatchingAvailableRequest(Context context, int method, String url, JSONObject jsonRequest,
                                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(context, method, url, jsonRequest, listener, errorListener);
    }
}
