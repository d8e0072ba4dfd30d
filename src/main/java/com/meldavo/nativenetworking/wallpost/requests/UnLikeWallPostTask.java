/*
 * Unlikes one wall post by sending a PUT with an empty JSON object body to the post's unlike
 * endpoint on a background thread. The status code is mapped to a WallPostUpdateResult, and on 200
 * or 202 the post object passed in is stored locally. Back on the main thread, onPostExecute
 * refetches the post through GetWallPostRequest on the Volley queue. When that refetch finishes or
 * fails, the broadcast goes out carrying the result from the background run. The broadcast uses
 * the same action and extras as the like task, so receivers get the unlike outcome on the
 * liked-finished action.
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
import com.meldavo.nativenetworking.wallpost.WallPostQueries;
import com.meldavo.service.HttpsNetworkManager;

import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class UnLikeWallPostTask extends AsyncTask<Void, Void, Void> {
    // class members
    private WeakReference<Context> context;
    private String urlString;
    private VolleyNetworkQueue queue;
    /**
     * Set by performRequest and read by handleResponse. It stays null when execute throws.
     */
    private HttpResponse response = null;
    /**
     * Undefined is replaced on every path through doInBackground, so the later broadcast carries
     * RequestFailed, Invalid or Succeeded.
     */
    private WallPostUpdateResult result = WallPostUpdateResult.Undefined;

    private WallPost wallPost;

    public UnLikeWallPostTask(Context context, WallPost wallPost, VolleyNetworkQueue queue) {
        this.context = new WeakReference<>(context);
        this.wallPost = wallPost;
        this.queue = queue;

        String host = NativeNetworkingManager.getInstance(context).getApiHost();
        String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();

        // For host H, key K, event E and post P this gives
        // H/v1/networks/K/events/E/activities/P/unlike.
        urlString = String.format("%s/v1/networks/%s/events/%s/activities/%s/unlike", host, apiKey, wallPost.getEventUuid(), wallPost.getUuid());
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The request and the status mapping run on the background thread. The broadcast waits for
        // the refetch that starts in onPostExecute.
        performAttendeeDetailsUpdate();

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // With a cleared context there is no refetch, and so no broadcast either.
        if (this.context.get() != null) {
            fetchWallPost();
        }
    }

    private void sendLikeUpdateBroadcast() {
        Intent i = new Intent("BROADCAST_WALLPOST_LIKED_FINISHED");
        // The enum travels as a Serializable extra under the same keys the like task uses.
        i.putExtra("BROADCAST_PARAM_RESULT", result);
        i.putExtra("BROADCAST_SECOND_PARAM_RESULT", wallPost.getUuid());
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
            // make us http put
            HttpPut httpPut = new HttpPut(urlString);

            // add http header parameters
            httpPut.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context.get()).getSessionToken());

            // set body content
            StringEntity stringEntity = new StringEntity(new JSONObject().toString(), HTTP.UTF_8);
            stringEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            httpPut.setEntity(stringEntity);

            // execute request
            response = httpClient.execute(httpPut);

            return true;
        } catch (Exception ex) {
            // Any failure building or executing the PUT maps to RequestFailed here and skips
            // handleResponse.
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

                // 200 and 202 count as success, 401 becomes Invalid, and every other code,
                // including 201, becomes RequestFailed.
                switch (statusCode) {
                    case HttpStatus.SC_NOT_FOUND:
                        this.result = WallPostUpdateResult.RequestFailed;
                        break;

                    case HttpStatus.SC_ACCEPTED:
                    case HttpStatus.SC_OK:
                        this.result = WallPostUpdateResult.Succeeded;
                        // Stores the post object this task was given. The refetch that follows
                        // overwrites it with the server copy if it succeeds.
                        WallPostQueries.getInstance(context.get()).insertOrUpdateWallPost(wallPost.toContentValues());
                        break;

                    case HttpStatus.SC_UNAUTHORIZED:
                        this.result = WallPostUpdateResult.Invalid;
                        break;

                    default:
                        this.result = WallPostUpdateResult.RequestFailed;
                        break;
                }

                // The body is consumed so the connection can be reused. This is skipped if reading
                // the status threw.
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
            } else {
                this.result = WallPostUpdateResult.RequestFailed;
            }
        } catch (Exception ex) {
            this.result = WallPostUpdateResult.RequestFailed;
        }
    }

    private void fetchWallPost() {
        // The success listener runs after GetWallPostRequest has parsed and stored the fetched
        // post, so the broadcast follows the database write.
        queue.sendJSONRequest(GetWallPostRequest.createRequest(context.get(), wallPost.getEventUuid(), wallPost.getUuid(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(Request<JSONObject> jsonObjectRequest, JSONObject jsonObject, Response<JSONObject> response) {
                // Cached intermediate deliveries are skipped so the broadcast fires once. A failed
                // refetch still broadcasts the unlike result.
                if (!response.intermediate) {
                    sendLikeUpdateBroadcast();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(Request jsonObjectRequest, VolleyError volleyError) {
                sendLikeUpdateBroadcast();
            }
        }));
    }
}
