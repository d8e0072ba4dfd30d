package com.meldavo.favorites;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.meldavo.nativenetworking.NativeNetworkingManager;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * GET favorites in the current event for a given category
 * and add their keys to the SeatManager.
 */
public class GetFavoritesForCategory extends JsonArrayRequest {

	private static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	/**
	 * Held weakly; loading is skipped once the context is gone.
	 */
	private WeakReference<Context> context;
    private String category;
    /**
     * Passed to SeatManager to choose whose saved seats receive the keys.
     */
    private String attendeeUuid;

    /**
     * Create a request to sync the favorites from the server and into the local cache.
     * If favorites are found, their keys are added to the saved seats when the response is parsed.
     * @param context the current application context
     * @param category sessions, notes, partners, etc.
     * @return the request to get favorites from the server
     */
    static GetFavoritesForCategory newRequest(final Context context,
                                              final Response.Listener<JSONArray> responseListener,
                                              final Response.ErrorListener errorListener,
                                              final String eventId,
                                              final String attendeeUuid,
                                              final String category) {

        String current_network = NativeNetworkingManager.getInstance(context).getApiHost();
        String current_uuid = NativeNetworkingManager.getInstance(context).getApiKey();
        StringBuilder stringBuilder = new StringBuilder(String.format("%s/v1/networks/%s/" +
                "favourites?event_id=%s", current_network, current_uuid, eventId));
        if (attendeeUuid != null) {
            stringBuilder.append(String.format("&attendee_id=%s", attendeeUuid));
        }
        if (category != null) {
            stringBuilder.append(String.format("&category=%s", category));
        }
        String url = stringBuilder.toString();

        GetFavoritesForCategory jsonRequest = new GetFavoritesForCategory(url, responseListener, errorListener);
        jsonRequest.setContext(context);
        jsonRequest.category = category;
        jsonRequest.attendeeUuid = attendeeUuid;

        // 10 second timeout, up to 2 retries, with no growth in timeout between tries.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                2,
                1.0F));

        Map<String, String> myHeaders = new HashMap<>();
        myHeaders.put("X-Session-Token", NativeNetworkingManager
                .getInstance(context).getSessionToken());
        myHeaders.put("Content-type", "application/json");
        jsonRequest.setHeaders(myHeaders);

        return jsonRequest;
    }

    private GetFavoritesForCategory(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }


    /**
     * Parsing also fills SeatManager; unlike the full sync, no broadcast is sent.
     */
    @Override
    protected Response<JSONArray> parseNetworkResponseUnpacked(NetworkResponse response) {
        Response<JSONArray> toReturn = null;
        String responseJson = null;
        try {
            responseJson = new String(response.processedData, HttpHeaderParser.parseCharset(response.headers));
            toReturn = Response.success(new JSONArray(responseJson),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }

        loadMyFavoritesFromResponse(responseJson);

        return toReturn;
    }

    /**
     * Adds the keys of the favorites of the requested category to the SeatManager
     * @param response the json string response from the server containing all the favorites
     */
    private void loadMyFavoritesFromResponse(String response) {
        // Skipped when the context is gone or the body could not be decoded.
        if (context.get() != null && response != null) {
            FavoriteEntity[] entities = gson.fromJson(response, FavoriteEntity[].class);

            List<String> favorites = new ArrayList<>();
            for (FavoriteEntity entity : entities) {
                // Filtered again on the client, case-insensitively; with a null category no entity
                // matches.
                if (entity.category.equalsIgnoreCase(category)) {
                    favorites.add(entity.f_key);
                }
            }

            if (favorites.size() > 0) {
                // Only the f_key values are stored; SeatManager is not called when nothing
                // matched.
                SeatManager.getInstance(context.get(), attendeeUuid).addAllSavedSeats(favorites);
            }
        }
    }

    public void setContext(Context context) {
        this.context = new WeakReference<>(context);
    }
}
