/*
 * Edits one comment of a wall post on the server. The constructor builds the target URL from the
 * API host, API key, event, post and comment uuids. doInBackground then runs
 * performAttendeeDetailsUpdate, which has performRequest send the JSON from getRequestJSON. Only
 * if that call did not throw does handleResponse map the status code. The response and result
 * fields carry state from one step to the next, and an accepted edit is written into the local
 * comment store.
 */
package com.meldavo.nativenetworking.wallpost.requests;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.NetworkingConstants.WallPostUpdateResult;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.wallpost.WallPost;
import com.meldavo.nativenetworking.wallpost.WallPostComment;
import com.meldavo.nativenetworking.wallpost.WallPostCommentQueries;
import com.meldavo.service.HttpsNetworkManager;

import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends an edited comment to the server as a PUT on a background thread. The outcome is kept in
 * result, and a broadcast goes out only for 401, other non-success codes and failed requests.
 */
public class UpdateWallPostCommentTask extends AsyncTask<Void, Void, Void> {


    /**
     * Held weakly so a pending request does not keep the caller's Context alive; it may be cleared
     * by the time a later step reads it.
     */
    private WeakReference<Context> context;
    private VolleyNetworkQueue queue;
    /**
     * Set by performRequest and read by handleResponse; stays null when execute throws.
     */
    private HttpResponse response = null;
    /**
     * Undefined until a step sets it; whatever it holds when a broadcast is built is what
     * receivers get.
     */
    private NetworkingConstants.WallPostUpdateResult result = NetworkingConstants.WallPostUpdateResult.Undefined;
    private String urlString;
    private WallPost wallPost;
    private WallPostComment comment;


    public UpdateWallPostCommentTask(Context context, VolleyNetworkQueue queue, WallPost wallPost, WallPostComment comment) {

        this.context = new WeakReference<Context>(context);
        this.queue = queue;
        this.wallPost = wallPost;
        this.comment = comment;
        // Uses the strong context passed in, not the weak one. For host H, key K, event E, post P
        // and comment C this gives "H/v1/networks/K/events/E/activities/P/comments/C".
        this.urlString = String.format("%s/v1/networks/%s/events/%s/activities/%s/comments/%s",
                NativeNetworkingManager.getInstance(context).getApiHost(),
                NativeNetworkingManager.getInstance(context).getApiKey(),
                this.wallPost.getEventUuid(),
                this.wallPost.getUuid(),
                this.comment.getUuid()

        );

    }

    @Override
    protected Void doInBackground(Void... params) {
        performAttendeeDetailsUpdate();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if(context.get() != null) {

        }

    }


    private void sendOneWallPostUpdateBroadcast() {

        // The extras are the result enum, sent as a Serializable, and the uuid of the parent post
        // rather than of the comment, so receivers can match the update to its post.
        Intent intent = new Intent("BROADCAST_WALLPOST_ITEM_UPDATE_FINISHED");
        intent.putExtra("BROADCAST_PARAM_RESULT", result);
        intent.putExtra("BROADCAST_SECOND_PARAM_RESULT", wallPost.getUuid());
        context.get().sendBroadcast(intent);

    }

    private void performAttendeeDetailsUpdate() {

        // handleResponse runs only if execute returned without throwing. When it throws, result
        // becomes RequestFailed and a failure broadcast is sent.
        boolean isSuccessful = performRequest();
        if (isSuccessful) {
            handleResponse();
        }

    }

    private boolean performRequest() {


        // The body is built before the try, and a JSONException inside getRequestJSON is only
        // printed, so the PUT can go out with a partial body.
        JSONObject jsonObject = getRequestJSON();

        HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();
        // 10000 ms bounds only the opening of the connection, not the wait for the response.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000); //Timeout Limit

        try {

            HttpPut post = new HttpPut(urlString);
            post.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context.get()).getSessionToken());

            StringEntity jsonObjectEntity = new StringEntity(jsonObject.toString(), HTTP.UTF_8);
            jsonObjectEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            post.setEntity(jsonObjectEntity);
            // Any exception here, from a malformed URL to a network error, lands in the catch
            // below.
            response = httpClient.execute(post);
        }
        catch (Exception e){
            result = WallPostUpdateResult.RequestFailed;
            // The failure broadcast is skipped when the context is gone, since sending it needs
            // the context.
            if (context.get() != null) {
                sendOneWallPostUpdateBroadcast();
            }
            return false;
        }

        return true;
    }

    private void handleResponse(){

        try{
            if(response == null){
                result = WallPostUpdateResult.RequestFailed;
                return;
            }

            int statusCode = 0;
            statusCode = response.getStatusLine().getStatusCode();
            switch (statusCode){
                case 200:
                case 201:
                case 202:
                    result = WallPostUpdateResult.Succeeded;

                    Context ctx = context.get();
                    WallPostCommentQueries queries = WallPostCommentQueries.getInstance(ctx);
                    // Saving the comment through its ContentValues keeps the local copy in step
                    // with the edit the server accepted.
                    queries.insertOrUpdateWallPostComment(comment.toContentValues());

                    break;
                case 401:
                    result = WallPostUpdateResult.Invalid;
                    sendOneWallPostUpdateBroadcast();
                    break;
                default:
                    result = WallPostUpdateResult.RequestFailed;
                    sendOneWallPostUpdateBroadcast();
                    break;


            }
        }
        catch (Exception e){
            // An exception while reading the status, storing the comment or broadcasting ends here
            // as RequestFailed, with no further broadcast.
            result = WallPostUpdateResult.RequestFailed;

        }


    }

    /**
     * Sends the comment's own fields plus the post uuid as activity_uuid; org.json drops a key
     * whose value is null, so a getter returning null leaves its key out of the body.
     */
    private JSONObject getRequestJSON(){

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("event_uuid", comment.getEventUuid());
            jsonObject.put("attendee_uuid", comment.getAttendeeUuid());
            jsonObject.put("text", comment.getText());
            jsonObject.put("parent", comment.getParent());
            jsonObject.put("activity_uuid", wallPost.getUuid());
            jsonObject.put("created_at", comment.getCreatedAt());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;

    }

}
