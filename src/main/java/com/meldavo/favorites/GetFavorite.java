/*
 * Builds a one-off Volley GET for a single favourite of the current attendee, looked up by key and
 * category in the current event, and leaves the reply to JsonArrayRequest's own parsing.
 */
package com.meldavo.favorites;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.gson.Gson;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * GET a favorite of the current user in the current event by key and category.
 */
public class GetFavorite extends JsonArrayRequest {

    private Gson gson;

    private WeakReference<Context> context;


    /**
     * Create a request to fetch a favorite of the current user from the server.
     * @param context the current application context
     * @return the request, or null if there is no current event
     */
    static GetFavorite newRequest(final Context context,
                                  final Response.Listener<JSONArray> responseListener,
                                  final Response.ErrorListener errorListener,
                                  final String f_key,
                                  final String category) {

        String current_network = NativeNetworkingManager.getInstance(context).getApiHost();
        String current_uuid = NativeNetworkingManager.getInstance(context).getApiKey();
        // Without a current event there is no event id to send, so newRequest returns null and
        // callers must check for it.
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        EventsManager.getInstance().getLoggedAttendeeUuid();

        if (currentEvent != null) {
            // Example: host h, key k, event e, f_key 42 and category sessions give
            // h/v1/networks/k/my_favourites?event_id=e&f_key=42&category=sessions.
            String url = String.format("%s/v1/networks/%s/my_favourites?event_id=%s&f_key=%s&category=%s",
                    current_network, current_uuid, currentEvent.getUuid(), f_key, category);

            GetFavorite jsonRequest = new GetFavorite(url, responseListener, errorListener);
            jsonRequest.setContext(context);

            // Only the session token header is set and no retry policy is given, so Volley's
            // default timeout and retry apply.
            Map<String, String> myHeaders = new HashMap<>();
            myHeaders.put("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());
            jsonRequest.setHeaders(myHeaders);

            return jsonRequest;
        }
        return null;
    }

    private GetFavorite(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        // Caching is off so each lookup reaches the server.
        setShouldCache(false);
    }


    @Override
    protected Response<JSONArray> parseNetworkResponseUnpacked(NetworkResponse response) {
        // Delegates unchanged to the parent, so the listener receives the array exactly as
        // JsonArrayRequest parses it.
        return super.parseNetworkResponseUnpacked(response);
    }


    public void setContext(Context context) {
        this.context = new WeakReference<>(context);
    }
}
