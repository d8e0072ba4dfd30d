/*
 * Deletes one comment of a wall post on the server from a background task and broadcasts the
 * outcome. doInBackground sends a DELETE to the comment's own URL with the session token and maps
 * the status code into the result field. onPostExecute then runs on the main thread and, only
 * while the Context is still alive, broadcasts that result together with the post's uuid. Unlike
 * the comment-create task, failures are broadcast as well as success. No local rows are changed
 * here.
 */
package com.meldavo.nativenetworking.wallpost.requests;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.wallpost.WallPost;
import com.meldavo.nativenetworking.wallpost.WallPostComment;
import com.meldavo.service.HttpsNetworkManager;

import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.params.HttpConnectionParams;

public class DeleteWallPostCommentTask extends AsyncTask<Void, Void, Void> {

    /**
     * Weak so the task does not keep the caller alive; once it is collected, the broadcast is
     * skipped.
     */
    private WeakReference<Context> context;
    private WallPost wallPost;
    private WallPostComment comment;
    private String urlString;
    /**
     * Filled by performRequest and read by handleResponse, in that order.
     */
    private HttpResponse response = null;
    private NetworkingConstants.WallPostUpdateResult result = NetworkingConstants.WallPostUpdateResult.Undefined;

    public DeleteWallPostCommentTask(Context context, WallPost wallPost, WallPostComment comment) {
        this.context = new WeakReference<Context>(context);
        this.wallPost = wallPost;
        this.comment = comment;
        // For example, host h, key k, event e1, post p1 and comment c1 give
        // "h/v1/networks/k/events/e1/activities/p1/comments/c1".
        this.urlString = String.format("%s/v1/networks/%s/events/%s/activities/%s/comments/%s",
                NativeNetworkingManager.getInstance(context).getApiHost(),
                NativeNetworkingManager.getInstance(context).getApiKey(),
                wallPost.getEventUuid(),
                wallPost.getUuid(),
                comment.getUuid());
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs the DELETE and sets result on the background thread; the broadcast waits for
        // onPostExecute.
        performAttendeeDetailsUpdate();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // When the Context has been collected, nothing is sent, so no receiver hears the outcome.
        if (context.get() != null) {
            sendWallpostCommentDeleteUpdateBroadcast();
        }
    }

    // *******************************************
    // region Send Update Broadcast
    // *******************************************

    private void sendWallpostCommentDeleteUpdateBroadcast() {
        Intent broadcastIntent = new Intent("BROADCAST_WALLPOST_COMMENT_DELETE_FINISHED");
        broadcastIntent.putExtra("BROADCAST_PARAM_RESULT", result);
        // The second extra is the parent post's uuid, not the comment's, so receivers learn which
        // post's comments changed.
        broadcastIntent.putExtra("BROADCAST_SECOND_PARAM_RESULT", wallPost.getUuid());
        context.get().sendBroadcast(broadcastIntent);
    }

    // endregion

    // *******************************************
    // region Performing delete request
    // *******************************************

    private void performAttendeeDetailsUpdate() {
        // If the send throws, result is already RequestFailed and handleResponse is skipped.
        boolean requestSucceeded = performRequest();
        if (requestSucceeded) {
            handleResponse();
        }
    }

    private boolean performRequest() {
        HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
        // Set a timeout for the request
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);

        try {
            HttpDelete delete = new HttpDelete(urlString);
            delete.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context.get()).getSessionToken());
            // Any status returns true; only an exception, such as a timeout, returns false.
            response = client.execute(delete);
            return true;
        } catch (Exception e) {
            result = NetworkingConstants.WallPostUpdateResult.RequestFailed;
            return false;
        }
    }

    private void handleResponse() {
        try {
            if (response != null) {
                // Only 200 counts as success, so a 204 reply is reported as RequestFailed; 401
                // becomes Invalid.
                switch (response.getStatusLine().getStatusCode()) {
                    case 200:
                        result = NetworkingConstants.WallPostUpdateResult.Succeeded;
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

    // endregion
}
