/*
 * A Volley JSON object request that fetches one comment of a wall post and writes it into local
 * storage during parsing. createRequest builds the comment's URL and session header, and returns
 * null when no event is current. The parsed object is passed on unchanged, so the listener still
 * receives the raw JSON.
 */
package com.meldavo.nativenetworking.wallpost.requests;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.wallpost.WallPostComment;
import com.meldavo.nativenetworking.wallpost.WallPostCommentQueries;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetWallPostCommentRequest extends JsonObjectRequest {

    /**
     * Weak so a queued request does not keep the Context alive; once it is collected, the store
     * step is skipped.
     */
    private WeakReference<Context> context;

    private GetWallPostCommentRequest(Context context, String requestUrl, String wallPostUuid, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The null request body makes the superclass send a GET.
        super(requestUrl, null, listener, errorListener);
        this.context = new WeakReference<Context>(context);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponseUnpacked(NetworkResponse response) {
        Response<JSONObject> parsedResponse = super.parseNetworkResponseUnpacked(response);
        JSONObject responseAttendee = parsedResponse.result;
        // Nothing is stored when the body did not parse to an object or the Context is gone; the
        // parsed result is returned either way.
        if (responseAttendee != null && context.get() != null) {

            // Handle wallpost comment
            WallPostComment comment = WallPostComment.wallpostCommentFromJSON(responseAttendee);
            // The store finishes before the response is returned, so a listener reached through
            // that response can already read the row.
            WallPostCommentQueries.getInstance(context.get()).insertOrUpdateWallPostComment(comment.toContentValues());
        }
        return parsedResponse;
    }

    /**
     * For example, host h, key k, event e1, post p1 and comment c1 give
     * "h/v1/networks/k/events/e1/activities/p1/comments/c1". The URL uses the eventUuid passed in,
     * and callers must check for the null return before queueing.
     */
    public static GetWallPostCommentRequest createRequest(Context context, String eventUuid, String wallPostUuid, String commentUuid, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        final String host = NativeNetworkingManager.getInstance(context).getApiHost();
        final String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            String requestUrl = String.format("%s/v1/networks/%s/events/%s/activities/%s/comments/%s", host, apiKey, eventUuid, wallPostUuid, commentUuid);
            GetWallPostCommentRequest request = new GetWallPostCommentRequest(context, requestUrl, wallPostUuid, listener, errorListener);
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());
            request.setHeaders(headers);
            return request;
        }
        return null;
    }
}
