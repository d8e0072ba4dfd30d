/*
 * Deletes a wall post on the server from a background task. doInBackground sends a DELETE to the
 * post's URL with the session token, then maps the status code into the result field.
 * onPostExecute adds nothing to the base class. The class changes no local rows and sends no
 * broadcast.
 */
package com.meldavo.nativenetworking.wallpost.requests;

import android.content.Context;
import android.os.AsyncTask;

import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.wallpost.WallPost;
import com.meldavo.service.HttpsNetworkManager;

import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.params.HttpConnectionParams;

public class DeleteWallPostTask extends AsyncTask<Void, Void, Void> {

    /**
     * Used only to fetch the session token when the request runs.
     */
    private WeakReference<Context> context;
    private WallPost wallPost;
    private String urlString;
    /**
     * Set by performRequest and read by handleResponse, in that order.
     */
    private HttpResponse response = null;
    private NetworkingConstants.WallPostUpdateResult result = NetworkingConstants.WallPostUpdateResult.Undefined;

    public DeleteWallPostTask(Context context, WallPost wallPost) {
        this.context = new WeakReference<Context>(context);
        this.wallPost = wallPost;
        // For example, host h, key k, event e1 and post p1 give
        // "h/v1/networks/k/events/e1/activities/p1".
        this.urlString = String.format("%s/v1/networks/%s/events/%s/activities/%s",
                NativeNetworkingManager.getInstance(context).getApiHost(),
                NativeNetworkingManager.getInstance(context).getApiKey(),
                wallPost.getEventUuid(), wallPost.getUuid());
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The request and the status handling both run here on the background thread.
        performAttendeeDetailsUpdate();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    // *******************************************
    // region Performing delete request
    // *******************************************

    private void performAttendeeDetailsUpdate() {
        // If the send throws, result is already RequestFailed and the status step is skipped.
        boolean requestSucceeded = performRequest();
        if (requestSucceeded) {
            handleResponse();
        }
    }

    private boolean performRequest() {
        // Only the connect timeout is set, to 10 seconds.
        HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
        // Set a timeout for the request
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);

        try {
            HttpDelete delete = new HttpDelete(urlString);
            delete.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context.get()).getSessionToken());
            // Returns true for any status; only an exception returns false.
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
                // Only 200 counts as success, so a 204 becomes RequestFailed; 401 becomes Invalid,
                // and 404 and all others become RequestFailed.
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
