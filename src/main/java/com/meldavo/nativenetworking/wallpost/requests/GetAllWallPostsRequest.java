/*
 * A Volley JSON array request that fetches all wall posts of an event and replaces the local
 * copies with them. createRequest builds the URL and session header, and returns null when no
 * event is current. When a reply is parsed while the Context is alive, the event's stored posts
 * and comments are deleted. Each post and its activity_comments array are then written back, and
 * observers are notified per post uuid. Afterwards observers are notified under "allWallPosts" and
 * a broadcast is sent. The parsed array goes back to Volley unchanged for the listener.
 */
package com.meldavo.nativenetworking.wallpost.requests;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.wallpost.WallPost;
import com.meldavo.nativenetworking.wallpost.WallPostComment;
import com.meldavo.nativenetworking.wallpost.WallPostCommentQueries;
import com.meldavo.nativenetworking.wallpost.WallPostQueries;
import com.meldavo.user_database.UserDatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAllWallPostsRequest extends JsonArrayRequest {

    private WeakReference<Context> context;
    private String eventUuid;
    /**
     * Undefined until a parsed reply sets Succeeded; it is the only extra of the broadcast.
     */
    private NetworkingConstants.WallPostUpdateResult result = NetworkingConstants.WallPostUpdateResult.Undefined;

    private GetAllWallPostsRequest(Context context, String url, String eventUuid, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        this.context = new WeakReference<Context>(context);
        this.eventUuid = eventUuid;
        // With caching off, replies are neither stored in nor served from Volley's cache.
        this.setShouldCache(false);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponseUnpacked(NetworkResponse response) {
        // If parsedResponse.result is null, the rewrite below is skipped, but the final
        // notification and broadcast still run.
        Response<JSONArray> parsedResponse = super.parseNetworkResponseUnpacked(response);
        // networkTimeMs must be above zero before anything is stored; a reply reporting 0 ms
        // changes nothing and sends nothing.
        if (context.get() != null && response.networkTimeMs > 0) {
            this.result = NetworkingConstants.WallPostUpdateResult.Succeeded;
            JSONArray responseAttendees = parsedResponse.result;
            if (responseAttendees != null) {

                // Clear database and upsert local data
                WallPostQueries.getInstance(context.get()).deleteAllWallpostsForEventUuid(eventUuid);
                // Both tables are cleared for the event before the loop, so posts or comments
                // removed on the server disappear locally; an empty array leaves the event with no
                // posts.
                WallPostCommentQueries.getInstance(context.get()).deleteWallpostCommentsForEvent(eventUuid);
                for (int wallPostIndex = 0; wallPostIndex < responseAttendees.length(); wallPostIndex++) {
                    final JSONObject node = responseAttendees.optJSONObject(wallPostIndex);
                    WallPost wallPost = WallPost.wallPostFromJSON(node);
                    ContentValues attendeeValues = wallPost.toContentValues();
                    WallPostQueries.getInstance(context.get()).insertOrUpdateWallPost(attendeeValues);

                    // Handle wallpost comments
                    List<WallPostComment> comments = WallPostComment.wallpostCommentsFromJSON(node.optJSONArray("activity_comments"));
                    // Comments are inserted, not upserted, which relies on the delete above having
                    // removed the event's earlier comments.
                    WallPostCommentQueries.getInstance(context.get()).insertWallpostComments(comments);

                    // Notify single wallpost listeners
                    UserDatabaseHelper.getInstance(context.get()).notifyObserversOnUIThread(wallPost.getUuid());
                }
            }
        }
        // For every network response while the context is alive, this fires once after all the
        // per-post notifications, even when nothing was stored.
        final Context currentContext = context.get();
        // The Context is read once into a local, so the notify and the broadcast use the same
        // instance.
        if (currentContext != null && response.networkTimeMs > 0) {
            UserDatabaseHelper.getInstance(currentContext).notifyObserversOnUIThread("allWallPosts");
            sendUpdateBroadcast();
        }
        return parsedResponse;
    }

    /**
     * Callers must check for null before queueing. The URL uses the eventUuid passed in, not the
     * current event's; for example, host h, key k and event e1 give
     * "h/v1/networks/k/events/e1/activities".
     */
    public static GetAllWallPostsRequest createRequest(Context context, String eventUuid, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        final String host = NativeNetworkingManager.getInstance(context).getApiHost();
        final String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            String requestUrl = String.format("%s/v1/networks/%s/events/%s/activities", host, apiKey, eventUuid);
            GetAllWallPostsRequest request = new GetAllWallPostsRequest(context, requestUrl, eventUuid, listener, errorListener);
            Map<String, String> headers = new HashMap<>();
            // The token is read now and fixed in the headers, so a later token change does not
            // reach this request.
            headers.put("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());
            request.setHeaders(headers);
            return request;
        }
        return null;
    }

    // *******************************************
    // region Send Update Broadcast
    // *******************************************

    private void sendUpdateBroadcast() {
        Intent broadcastIntent = new Intent("BROADCAST_WALLPOST_UPDATE_FINISHED");
        // result is Succeeded whenever this runs, because it is reached only under the same checks
        // that set it.
        broadcastIntent.putExtra("BROADCAST_PARAM_RESULT", result);
        final Context currentContext = context.get();
        if (currentContext != null) {
            currentContext.sendBroadcast(broadcastIntent);
        }
    }

    // endregion
}
