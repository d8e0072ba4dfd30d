/*
 * Fetches one wall post with a Volley JSON GET and, while parsing the response, writes the post
 * and its full comment list into the local user database before the listener sees the result. Data
 * is written only when the body parsed, the context is still alive and the response took network
 * time, so a response with zero network time does not overwrite stored rows. Any response with
 * network time also notifies database observers and sends a broadcast keyed by the post uuid. The
 * constructor is private, so requests come from createRequest, which returns null when no current
 * event is set.
 */
package com.meldavo.nativenetworking.wallpost.requests;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.wallpost.WallPost;
import com.meldavo.nativenetworking.wallpost.WallPostComment;
import com.meldavo.nativenetworking.wallpost.WallPostCommentQueries;
import com.meldavo.nativenetworking.wallpost.WallPostQueries;
import com.meldavo.user_database.UserDatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GetWallPostRequest extends JsonObjectRequest {
    // class members
    private WeakReference<Context> context;
    /**
     * Uuid of the requested post. It is used to clear that post's stored comments and as the
     * payload of both the observer notification and the broadcast.
     */
    private String wallPostUuid;

    // constructor
    private GetWallPostRequest(Context context, String urlString, String wallPostUuid, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Passing a null JSON body makes JsonObjectRequest use GET, so the request carries no
        // payload.
        super(urlString, null, listener, errorListener);

        // The context is held weakly so a pending request does not keep it alive. A cleared
        // reference skips storage and notification.
        this.context = new WeakReference<>(context);
        this.wallPostUuid = wallPostUuid;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponseUnpacked(NetworkResponse response) {
        // store the wall post and its comments if they came from the network
        Response<JSONObject> jsonObjectResponse = super.parseNetworkResponseUnpacked(response);

        // A parse failure leaves result null, which skips storage. The networkTimeMs check keeps
        // responses that used no network time from rewriting the database.
        if (jsonObjectResponse.result != null && context.get() != null && response.networkTimeMs > 0) {
            // get the wallpost from the current request
            WallPost wallPost = WallPost.wallPostFromJSON(jsonObjectResponse.result);
            ContentValues wallPostValues = wallPost.toContentValues();

            // save the wallpost in the user database
            WallPostQueries.getInstance(context.get()).insertOrUpdateWallPost(wallPostValues);

            // delete all wallpost comments for this wall post
            List<WallPostComment> comments = WallPostComment.wallpostCommentsFromJSON(jsonObjectResponse.result.optJSONArray("activity_comments"));
            // Old comments are deleted before the new list is inserted, so the stored set matches
            // the response exactly. A comment removed on the server disappears locally instead of
            // lingering.
            WallPostCommentQueries.getInstance(context.get()).deleteWallpostCommentsForWallpostWithUuid(wallPostUuid);

            // save the wallpost comments from the update
            WallPostCommentQueries.getInstance(context.get()).insertWallpostComments(comments);
        }

        // Unlike the block above, this does not need a parsed result, so observers and the
        // broadcast still fire after a network response whose body could not be parsed.
        if (response.networkTimeMs > 0 && context.get() != null) {
            // notify observers about the update
            UserDatabaseHelper.getInstance(context.get()).notifyObserversOnUIThread(wallPostUuid);
            sendUpdateBroadcast();
        }

        // The parsed response is returned unchanged. Storing it is a side effect and does not
        // alter what the listener receives.
        return jsonObjectResponse;
    }

    private void sendUpdateBroadcast() {
        // Receivers match on this action string and read the post uuid from
        // BROADCAST_PARAM_RESULT.
        Intent i = new Intent("BROADCAST_WALLPOST_DETAILS_UPDATE_FINISHED");
        i.putExtra("BROADCAST_PARAM_RESULT", wallPostUuid);
        context.get().sendBroadcast(i);
    }

    public static GetWallPostRequest createRequest(Context context, String eventUuid, String wallPostUuid, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String host = NativeNetworkingManager.getInstance(context).getApiHost();
        String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();

        // Only the presence of a current event is checked. The URL uses the eventUuid argument,
        // not the current event, and callers get null when no event is set.
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            // For host H, key K, event E and post P this gives
            // H/v1/networks/K/events/E/activities/P.
            String urlString = String.format("%s/v1/networks/%s/events/%s/activities/%s", host, apiKey, eventUuid, wallPostUuid);
            GetWallPostRequest request = new GetWallPostRequest(context, urlString, wallPostUuid, listener, errorListener);
            Map<String, String> headers = new HashMap<>();
            // The session token goes in a header on every request built here; the URL itself
            // carries only the api key.
            headers.put("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());
            request.setHeaders(headers);

            return request;
        } else {
            return null;
        }
    }
}
