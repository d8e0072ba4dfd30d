/*
 * Runs one tags request for the current event off the main thread and reports the outcome as a
 * broadcast from onPostExecute. On success the result string is the JSON array text. Every failure
 * returns null, and that null is what selects the failure action.
 */
package com.meldavo.nativenetworking.tags;

import android.content.Context;
import android.content.Intent;

import com.artifex.mupdf.AsyncTask;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.service.HttpsNetworkManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;

import java.lang.ref.WeakReference;

/**
 * Fetches the tags the current event offers, GET {api}/events/{event}/tags (a JSON array of
 * titles), and broadcasts the JSON text as BROADCAST_TAGS_FETCHED_FROM_SERVER; the receivers
 * cache it under CACHED_TAGS_KEY. Any failure broadcasts BROADCAST_TAGS_FETCHED_FROM_SERVER_FAILURE.
 */
public class FetchTagsFromServerTask extends AsyncTask<Void, Void, String> {

    /**
     * The context is held weakly so a pending request does not keep an Activity alive; once it has
     * been collected, nothing is broadcast.
     */
    private final WeakReference<Context> context;

    public FetchTagsFromServerTask(Context context) {
        this.context = new WeakReference<Context>(context);
    }

    @Override
    protected String doInBackground(Void... voids) {
        Context ctx = context.get();
        Event event = EventsManager.getInstance().getCurrentEvent();
        // Without a context or an open event no request is made; the null result still sends the
        // failure broadcast if the context is alive.
        if (ctx == null || event == null) {
            return null;
        }
        NativeNetworkingManager manager = NativeNetworkingManager.getInstance(ctx);
        try {
            // Builds {api host}/v1/networks/{api key}/events/{event uuid}/tags, and the session
            // token is sent with it as X-Session-Token.
            HttpGet request = new HttpGet(String.format("%s/v1/networks/%s/events/%s/tags", manager.getApiHost(), manager.getApiKey(), event.getUuid()));
            request.setHeader("X-Session-Token", manager.getSessionToken());
            HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
            // Only connection set-up is capped, at 10 000 ms; no timeout for reading the response
            // is set here.
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
            HttpResponse response = client.execute(request);
            // Any status other than 200, including other 2xx codes, counts as a failure.
            if (response.getStatusLine().getStatusCode() != 200) {
                return null;
            }
            JSONArray tags = NetworkingUtils.getJSONArrayFromResponseBody(response);
            return tags != null ? tags.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String tagsJson) {
        if (context.get() != null) {
            Intent intent = new Intent(tagsJson != null ? "BROADCAST_TAGS_FETCHED_FROM_SERVER" : "BROADCAST_TAGS_FETCHED_FROM_SERVER_FAILURE");
            // On failure the extra is still put, but it holds null.
            intent.putExtra("BROADCAST_PARAM_RESULT", tagsJson);
            context.get().sendBroadcast(intent);
        }
    }
}
