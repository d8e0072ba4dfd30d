package com.meldavo.ngn.services;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoriteEntity;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Brings the logged attendee's plan (the favourites of event items; not notes, ratings, seats or
 * notifications) on the server in line with the one the app holds, after the app changed it in
 * bulk, such as deleting all favourites: what the server holds and the app no longer does is
 * deleted there, and what the app holds and the server lacks is posted.
 */
public class SyncMyplanService {

	public static void executePostMyPlanIfLoggedIn(Context context) {
		final Context appContext = context.getApplicationContext();
		NativeNetworkingManager networking = NativeNetworkingManager.getInstance(appContext);
		final Event event = EventsManager.getInstance().getCurrentEvent();
		final String attendeeUuid = EventsManager.getInstance().getLoggedAttendeeUuid();
		if (!networking.isUserLoggedIn() || event == null || attendeeUuid == null) {
			return;
		}
		String url = String.format("%s/v1/networks/%s/favourites?event_id=%s&attendee_id=%s",
				networking.getApiHost(), networking.getApiKey(), event.getUuid(), attendeeUuid);
		JsonArrayRequest request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(Request<JSONArray> request, JSONArray response, Response<JSONArray> parsedResponse) {
				postMyPlan(appContext, event, attendeeUuid, response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(Request request, VolleyError error) {
				LoggingUtils.logMessage("My plan sync failed", error);
			}
		});
		request.setShouldCache(false);
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 1.0F));
		Map<String, String> headers = new HashMap<>();
		headers.put("X-Session-Token", networking.getSessionToken());
		request.setHeaders(headers);
		VolleyNetworkQueue.getInstance(appContext).sendJSONRequest(request);
	}

	private static void postMyPlan(Context context, Event event, String attendeeUuid, JSONArray serverFavorites) {
		FavoritesManager favoritesManager = FavoritesManager.getInstance(context);
		HashMap<String, FavoriteEntity> local = favoritesManager.getFavoriteForCategory(attendeeUuid);
		if (local == null) {
			local = new HashMap<>();
		}
		Set<String> onServer = new HashSet<>();
		for (int i = 0; i < serverFavorites.length(); i++) {
			JSONObject held = serverFavorites.optJSONObject(i);
			String category = held != null ? held.optString("category", null) : null;
			if (category == null || DatabaseEntityHelper.resolveToDatabaseEntity(category) == null) {
				continue;
			}
			String key = held.optString("f_key");
			onServer.add(key);
			if (!local.containsKey(key)) {
				FavoriteEntity gone = new FavoriteEntity();
				gone.f_key = key;
				gone.category = category;
				gone.attendee_uuid = attendeeUuid;
				gone.event_uuid = event.getUuid();
				favoritesManager.deleteFavoriteOnBackend(gone);
			}
		}
		for (FavoriteEntity favorite : local.values()) {
			if (favorite != null && favorite.category != null && !onServer.contains(favorite.f_key)
					&& DatabaseEntityHelper.resolveToDatabaseEntity(favorite.category) != null) {
				favoritesManager.pushFavoriteToBackend(favorite);
			}
		}
	}
}
