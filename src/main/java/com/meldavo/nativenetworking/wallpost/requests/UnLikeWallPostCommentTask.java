/*
 * Unlikes one comment of a wall post by sending a PATCH with an empty body to the comment's unlike
 * endpoint on a background thread. The status code becomes a WallPostUpdateResult, and on success
 * the comment object passed in is written to the local database. onPostExecute then sends the
 * broadcast directly. It uses the same action and extra keys as the like-comment task, so the
 * intent alone does not tell an unlike from a like. The response entity is consumed in a finally
 * block, whatever the status.
 */
package com.meldavo.nativenetworking.wallpost.requests;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants.WallPostUpdateResult;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.wallpost.WallPost;
import com.meldavo.nativenetworking.wallpost.WallPostComment;
import com.meldavo.nativenetworking.wallpost.WallPostCommentQueries;
import com.meldavo.service.HttpsNetworkManager;
import com.meldavo.utils.HttpPatch;

import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class UnLikeWallPostCommentTask extends AsyncTask<Void, Void, Void> {
    // class members
    private WeakReference<Context> context;
    private String urlString;
    private VolleyNetworkQueue queue;
    /**
     * Set by performRequest and read, then released, by handleResponse. It stays null when execute
     * throws.
     */
    private HttpResponse response = null;
    /**
     * Every path through doInBackground replaces Undefined with a concrete outcome before
     * onPostExecute reads it.
     */
    private WallPostUpdateResult result = WallPostUpdateResult.Undefined;

    private WallPost wallPost;
    private WallPostComment comment;

    public UnLikeWallPostCommentTask(Context context, WallPost wallPost, WallPostComment comment, VolleyNetworkQueue queue) {
        this.context = new WeakReference<>(context);
        this.wallPost = wallPost;
        this.comment = comment;
        this.queue = queue;

        String host = NativeNetworkingManager.getInstance(context).getApiHost();
        String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();

        // For host H, key K, event E, post P and comment C this gives
        // H/v1/networks/K/events/E/activities/P/comments/C/unlike.
        urlString = String.format("%s/v1/networks/%s/events/%s/activities/%s/comments/%s/unlike", host, apiKey, wallPost.getEventUuid(), wallPost.getUuid(), comment.getUuid());
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The request and the status mapping both run off the main thread. Only the result field
        // is used afterwards.
        performAttendeeDetailsUpdate();

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // The broadcast is skipped entirely if the weakly held context was collected during the
        // request.
        if (this.context.get() != null) {
            sendLikeUpdateBroadcast();
        }
    }

    private void sendLikeUpdateBroadcast() {
        // This is the same action as the like-comment task, with the result as a Serializable
        // enum, then the post uuid, then the comment uuid.
        Intent i = new Intent("BROADCAST_WALLPOST_COMMENT_LIKED_FINISHED");
        i.putExtra("BROADCAST_PARAM_RESULT", result);
        i.putExtra("BROADCAST_SECOND_PARAM_RESULT", wallPost.getUuid());
        i.putExtra("BROADCAST_THIRD_PARAM_RESULT", comment.getUuid());
        context.get().sendBroadcast(i);
    }

    private void performAttendeeDetailsUpdate() {
        // perform update
        if (performRequest()) {
            handleResponse();
        }
    }

    private boolean performRequest() {
        // perform request
        HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();

        // set timeout
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

        try {
            // make us http patch
            HttpPatch patch = new HttpPatch(urlString);

            // add http header parameters
            patch.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context.get()).getSessionToken());

            // set body content
            StringEntity stringEntity = new StringEntity("", HTTP.UTF_8);
            stringEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            patch.setEntity(stringEntity);

            // execute request
            response = httpClient.execute(patch);

            return true;
        } catch (Exception ex) {
            // Any exception while building or executing the PATCH maps to RequestFailed, and
            // handleResponse is not run.
            result = WallPostUpdateResult.RequestFailed;

            return false;
        }
    }

    private void handleResponse() {
        try {
            if (response != null) {
                // get the http status code
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();

                // 200, 201 and 202 all count as success here, a wider set than the like-comment
                // task, which accepts only 200. A 401 becomes Invalid.
                switch (statusCode) {
                    case HttpStatus.SC_NOT_FOUND:
                        this.result = WallPostUpdateResult.RequestFailed;
                        break;

                    case HttpStatus.SC_OK:
                    case HttpStatus.SC_CREATED:
                    case HttpStatus.SC_ACCEPTED:
                        this.result = WallPostUpdateResult.Succeeded;
                        // This writes the comment object given to the constructor. The response
                        // body is never parsed, so the stored row reflects only that object.
                        WallPostCommentQueries.getInstance(context.get()).insertOrUpdateWallPostComment(comment.toContentValues());
                        break;

                    case HttpStatus.SC_UNAUTHORIZED:
                        this.result = WallPostUpdateResult.Invalid;
                        break;

                    default:
                        this.result = WallPostUpdateResult.RequestFailed;
                        break;
                }
            } else {
                this.result = WallPostUpdateResult.RequestFailed;
            }
        } catch (Exception ex) {
            this.result = WallPostUpdateResult.RequestFailed;
        } finally {
            // The finally block runs on every path, including after an exception in the switch, so
            // a received body is always consumed. A failure while consuming is swallowed and
            // leaves result as it was.
            try {
                if (response != null && response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
            } catch (Exception ignored) {
            }
        }
    }

    private void fetchWallPost() {
        queue.sendJSONRequest(GetWallPostRequest.createRequest(context.get(), wallPost.getEventUuid(), wallPost.getUuid(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(Request<JSONObject> jsonObjectRequest, JSONObject jsonObject, Response<JSONObject> response) {
                if (!response.intermediate) {
                    sendLikeUpdateBroadcast();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(Request jsonObjectRequest, VolleyError volleyError) {

            }
        }));
    }
}
