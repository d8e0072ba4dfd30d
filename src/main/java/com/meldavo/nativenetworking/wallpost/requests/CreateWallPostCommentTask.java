/*
 * Posts a new comment on a wall post from a background task and, when the server accepts it,
 * stores the server's copy of the comment locally and broadcasts it. doInBackground sends the
 * POST. Only if the send got through does it map the status code into the shared result field. A
 * 200, 201 or 202 also parses the reply body, upserts it through WallPostCommentQueries and sends
 * the broadcast. The URL is fixed in the constructor, while the session token is read only when
 * the request runs. A failure sets result but sends nothing, since onPostExecute adds no work of
 * its own.
 */
package com.meldavo.nativenetworking.wallpost.requests;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.wallpost.WallPost;
import com.meldavo.nativenetworking.wallpost.WallPostComment;
import com.meldavo.nativenetworking.wallpost.WallPostCommentQueries;
import com.meldavo.service.HttpsNetworkManager;

import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateWallPostCommentTask extends AsyncTask<Void, Void, Void> {

    /**
     * Held weakly so a pending task does not keep the caller's Context alive; every use goes
     * through get(), which returns null once the Context is collected.
     */
    private WeakReference<Context> context;
    private WallPost wallPost;
    /**
     * The locally built comment: it supplies the request body and is sent back as the second
     * broadcast extra, beside the server's copy.
     */
    private WallPostComment comment;
    private String urlString;
    /**
     * Set by performRequest and read by handleResponse, so the two must run in that order on the
     * same instance.
     */
    private HttpResponse response = null;
    /**
     * Stays Undefined until the request finishes, then becomes RequestFailed, Invalid or
     * Succeeded; it is the first broadcast extra.
     */
    private NetworkingConstants.WallPostUpdateResult result = NetworkingConstants.WallPostUpdateResult.Undefined;

    public CreateWallPostCommentTask(Context context, WallPost wallPost, WallPostComment comment) {
        this.context = new WeakReference<Context>(context);
        this.wallPost = wallPost;
        this.comment = comment;
        // Built once here. For example, host h, key k, event e1 and post p1 give
        // "h/v1/networks/k/events/e1/activities/p1/comments". Changing the post afterwards does
        // not change the target.
        this.urlString = String.format("%s/v1/networks/%s/events/%s/activities/%s/comments",
                NativeNetworkingManager.getInstance(context).getApiHost(),
                NativeNetworkingManager.getInstance(context).getApiKey(),
                wallPost.getEventUuid(), wallPost.getUuid());
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Request, parse, store and broadcast all run here on the background thread; nothing is
        // handed on to onPostExecute.
        performAddPostUpdate();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    // *******************************************
    // region Send Update Broadcast
    // *******************************************

    private void sendUpdateBroadcast(WallPostComment updatedWallpostComment) {
        // Reached only from processResponse, so only after a 2xx reply; result is therefore
        // Succeeded whenever this is sent.
        Intent broadcastIntent = new Intent("BROADCAST_WALLPOST_COMMENT_CREATE_FINISHED");
        broadcastIntent.putExtra("BROADCAST_PARAM_RESULT", result);
        broadcastIntent.putExtra("BROADCAST_SECOND_PARAM_RESULT", this.comment);
        broadcastIntent.putExtra("BROADCAST_THIRD_PARAM_RESULT", updatedWallpostComment);
        context.get().sendBroadcast(broadcastIntent);
    }

    // endregion

    // *******************************************
    // region Performing add update
    // *******************************************

    private void performAddPostUpdate() {
        // If the send throws, result is already RequestFailed and handleResponse is skipped.
        boolean requestSucceeded = performRequest();
        if (requestSucceeded) {
            handleResponse();
        }
    }

    private boolean performRequest() {
        JSONObject requestJSON = getRequestJSON();
        // Only the connect timeout is set, to 10 seconds.
        HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
        // Set a timeout for the request
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);

        // Prepare the request with a JSON entity
        try {
            HttpPost post = new HttpPost(urlString);
            post.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context.get()).getSessionToken());
            // The body is the JSON from getRequestJSON, encoded as UTF-8 and labelled
            // application/json.
            StringEntity se = new StringEntity(requestJSON.toString(), "UTF-8");
            se.setContentType(new BasicHeader("Content-Type", "application/json"));
            post.setEntity(se);
            // Any exception, including a network or timeout error, is caught below as
            // RequestFailed. A non-2xx status still returns true and is judged in handleResponse.
            response = client.execute(post);
            return true;
        } catch (Exception e) {
            result = NetworkingConstants.WallPostUpdateResult.RequestFailed;
            return false;
        }
    }

    private void processResponse(HttpResponse response) {
        // If parsing or storing throws, the catch in handleResponse overwrites the Succeeded just
        // set with RequestFailed, and no broadcast goes out.
        WallPostComment newWallPostComment = WallPostComment.wallpostCommentFromJSON(NetworkingUtils.getJSONObjectFromResponseBody(response));
        // The stored row comes from the reply, not from the locally built comment.
        WallPostCommentQueries.getInstance(context.get()).insertOrUpdateWallPostComment(newWallPostComment.toContentValues());
        sendUpdateBroadcast(newWallPostComment);
    }

    private void handleResponse() {
        try {
            if (response != null) {
                // 200, 201 and 202 count as success, 401 maps to Invalid, and 404 and every other
                // status map to RequestFailed.
                switch (response.getStatusLine().getStatusCode()) {
                    case 200:
                    case 201:
                    case 202:
                        result = NetworkingConstants.WallPostUpdateResult.Succeeded;
                        processResponse(response);
                        break;
                    case 401:
                        result = NetworkingConstants.WallPostUpdateResult.Invalid;
                        break;
                    case 404:
                        result = NetworkingConstants.WallPostUpdateResult.RequestFailed;
                        break;
                    default:
                        result = NetworkingConstants.WallPostUpdateResult.RequestFailed;
                        break;
                }
            } else {
                result = NetworkingConstants.WallPostUpdateResult.RequestFailed;
            }
        } catch (Exception e) {
            result = NetworkingConstants.WallPostUpdateResult.RequestFailed;
        }
    }

    /**
     * activity_uuid comes from the wall post and every other key from the comment. A JSONException
     * stops filling at the failing key, and the partial object is still sent.
     */
    private JSONObject getRequestJSON() {
        JSONObject processedUpdate = new JSONObject();
        try {
            processedUpdate.put("event_uuid", comment.getEventUuid());
            processedUpdate.put("attendee_uuid", comment.getAttendeeUuid());
            processedUpdate.put("text", comment.getText());
            processedUpdate.put("parent", comment.getParent());
            processedUpdate.put("activity_uuid", wallPost.getUuid());
            processedUpdate.put("created_at", comment.getCreatedAt());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return processedUpdate;
    }

    // endregion
}
