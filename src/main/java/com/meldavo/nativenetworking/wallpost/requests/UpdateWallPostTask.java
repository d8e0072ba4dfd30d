/*
 * Edits a wall post on the server and then refetches it. The constructor builds the post URL.
 * doInBackground runs performAttendeeDetailsUpdate, which sends the JSON from getRequestJSON
 * through performRequest and, if that did not throw, lets handleResponse act on the status. A 200
 * or 202 makes fetchWallPost queue a GetWallPostRequest on the Volley queue, whose listeners send
 * the update broadcast; 401 and other codes broadcast at once, and a thrown request is broadcast
 * later from onPostExecute if the context is still alive. The response and result fields carry the
 * outcome between these steps.
 */
package com.meldavo.nativenetworking.wallpost.requests;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.NetworkingConstants.WallPostUpdateResult;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.wallpost.WallPost;
import com.meldavo.service.HttpsNetworkManager;
import com.meldavo.utils.Utils;

import java.io.File;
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

public class UpdateWallPostTask extends AsyncTask<Void, Void, Void> {


    /**
     * Held weakly so the task does not keep the caller's Context alive.
     */
    private WeakReference<Context> context;
    /**
     * Used only by fetchWallPost to queue the refetch.
     */
    private VolleyNetworkQueue queue;
    /**
     * Stays null when execute throws, which onPostExecute uses to spot that case.
     */
    private HttpResponse response = null;
    private NetworkingConstants.WallPostUpdateResult result = NetworkingConstants.WallPostUpdateResult.Undefined;
    private String urlString;
    private WallPost wallPost;
    /**
     * May be null; then the body carries an explicit JSON null for image.
     */
    private File postImageFile;


    public UpdateWallPostTask(Context context, VolleyNetworkQueue queue, WallPost wallPost, File postImageFile) {

        this.context = new WeakReference<Context>(context);
        this.queue = queue;
        this.wallPost = wallPost;
        this.postImageFile = postImageFile;
        // For host H, key K, event E and post P this gives
        // "H/v1/networks/K/events/E/activities/P".
        this.urlString = String.format("%s/v1/networks/%s/events/%s/activities/%s",
                NativeNetworkingManager.getInstance(context).getApiHost(),
                NativeNetworkingManager.getInstance(context).getApiKey(),
                this.wallPost.getEventUuid(),
                this.wallPost.getUuid()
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
            // Both tests are needed: result is also RequestFailed after a bad status code, which
            // handleResponse has already broadcast, and in that case response is non-null.
            if (result == WallPostUpdateResult.RequestFailed && response == null) {
                sendOneWallPostUpdateBroadcast();
            }
        }

    }


    private void sendOneWallPostUpdateBroadcast() {

        Intent intent = new Intent("BROADCAST_WALLPOST_ITEM_UPDATE_FINISHED");
        intent.putExtra("BROADCAST_PARAM_RESULT", result);
        intent.putExtra("BROADCAST_SECOND_PARAM_RESULT", wallPost.getUuid());
        context.get().sendBroadcast(intent);

    }

    private void performAttendeeDetailsUpdate() {

        boolean isSuccessful = performRequest();
        if (isSuccessful) {
            // handleResponse is skipped when the request threw. Then result is RequestFailed and
            // the failure is broadcast from onPostExecute.
            handleResponse();
        }

    }

    private boolean performRequest() {


        JSONObject jsonObject = getRequestJSON();

        HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();
        // Sets only the connection timeout, 10000 ms; reading the response is not bounded here.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000); //Timeout Limit

        try {

            HttpPut post = new HttpPut(urlString);
            post.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context.get()).getSessionToken());

            StringEntity jsonObjectEntity = new StringEntity(jsonObject.toString(), HTTP.UTF_8);
            jsonObjectEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            post.setEntity(jsonObjectEntity);
            response = httpClient.execute(post);
        }
        catch (Exception e){
            // No broadcast here: response is still null, so onPostExecute sends it on the UI
            // thread.
            result = WallPostUpdateResult.RequestFailed;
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
            int statusCode = response.getStatusLine().getStatusCode();
            // 201 is not listed, so it falls to default and is reported as RequestFailed.
            switch (statusCode){
                case 200:
                case 202:
                    result = WallPostUpdateResult.Succeeded;
                    // The broadcast for a success is sent from the refetch listeners, not here. It
                    // is sent whether or not the refetch succeeds.
                    fetchWallPost();
                    break;
                case 401:
                    result = WallPostUpdateResult.Invalid;
                    // Sent from the background thread right away, with no refetch.
                    sendOneWallPostUpdateBroadcast();
                    break;
                default:
                    result = WallPostUpdateResult.RequestFailed;
                    sendOneWallPostUpdateBroadcast();
                    break;
            }
        }
        catch (Exception e){
            // A thrown exception here leaves response set, so onPostExecute does not broadcast
            // this failure.
            result = WallPostUpdateResult.RequestFailed;
        }

    }

    private JSONObject getRequestJSON(){

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("event_uuid", wallPost.getEventUuid());
            jsonObject.put("attendee_uuid", wallPost.getAttendeeUuid());
            jsonObject.put("title", wallPost.getTitle());
            jsonObject.put("message", wallPost.getContent());

            JSONObject jsonImageObject = new JSONObject();
            // Three outcomes for image: no file gives null, a file that cannot be encoded gives
            // null, otherwise an object with filename, content_type and base64_encoded_data.
            if (this.postImageFile != null) {

                String base64EncodedImage = Utils.getBase64EncodedImage(postImageFile.getAbsolutePath());

                if(base64EncodedImage ==  null){
                    // The file may have been loaded, but we may still couldn't get base64 value out of it
                    jsonObject.put("image", JSONObject.NULL);
                }
                else {
                    jsonImageObject.put("filename", postImageFile.getName());
                    // Derived from the file extension, e.g. ".../pic.JPG" gives "image/jpg", as in
                    // CreateWallPostTask; from the decoded image when the name has no extension.
                    jsonImageObject.put("content_type", CreateWallPostTask.getImageContentType(postImageFile));
                    jsonImageObject.put("base64_encoded_data", base64EncodedImage);
                    jsonObject.put("image", jsonImageObject);
                }


            } else {
                jsonObject.put("image", JSONObject.NULL);
            }


        }
        catch (JSONException e) {
            // A failed put is only printed; the body is still returned with whatever keys were
            // added before it.
            e.printStackTrace();
        }

        return jsonObject;

    }


    // Fetch the edited wall post again, then broadcast the update
    //
    private void fetchWallPost(){

        // Called from doInBackground, so the request is queued from the worker thread; the
        // listeners do nothing with the fetched JSON themselves and only broadcast, with result
        // still Succeeded.
        queue.sendJSONRequest(GetWallPostRequest.createRequest(
                context.get(),
                wallPost.getEventUuid(),
                wallPost.getUuid(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(Request<JSONObject> jsonObjectRequest, JSONObject response, com.android.volley.Response<JSONObject> handledResponse) {
                        sendOneWallPostUpdateBroadcast();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(Request error, VolleyError handledError) {
                        // An error in the refetch still reports the update's result, Succeeded,
                        // since the PUT itself went through.
                        sendOneWallPostUpdateBroadcast();
                    }
                }));

    }

}
