/*
 * Posts one favorite (event id, category, key and value) as JSON to the networking API on a
 * background thread and records the outcome in result. The URL is built once in the constructor
 * from the API host and API key. doInBackground sends the request with the session token, and only
 * a completed HTTP exchange reaches handleResponse. handleResponse maps the status code and, on
 * 200, broadcasts an intent whose action depends on the category.
 */
package com.meldavo.favorites;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants.FavoritesTokenResult;
import com.meldavo.service.HttpsNetworkManager;

import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class PostFavoriteTask extends AsyncTask<Void, Void, Void> {

	private HttpResponse response = null;
	private String urlString = null;
	/**
	 * Starts as Undefined; ends as Succeeded (200), Invalid (401) or RequestFailed for any
	 * exception or other status.
	 */
	private FavoritesTokenResult result = FavoritesTokenResult.Undefined;
	/**
	 * Held weakly so a pending request does not keep an Activity or other Context alive.
	 */
	private WeakReference<Context> context;
	private FavoriteEntity favorite;

	public PostFavoriteTask(Context context, FavoriteEntity fav) {
		this.context = new WeakReference<Context>(context);
		this.favorite = fav;
		// Example: host "H" and key "K" give "H/v1/networks/K/favourites/post_favourite".
		String urlString = String.format("%s/v1/networks/%s/favourites/post_favourite", NativeNetworkingManager
				.getInstance(context).getApiHost(), NativeNetworkingManager.getInstance(context).getApiKey());
		this.urlString = urlString;
	}

	@Override
	protected Void doInBackground(Void... params) {
		performPostFavorite();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}

	/* stores the favorite, either notes or favorite items lists */
	private void performPostFavorite() {
		// performRequest returns false only when building or sending the request threw, so
		// handleResponse runs only after the server answered.
		boolean isSuccess = performRequest();
		if (isSuccess) {
			handleResponse();
		}
	}

	private boolean performRequest() {
		JSONObject postJson = getRequestJSON();
		HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();
		// Sets a ten-second connection timeout (10000 ms); no socket read timeout is set here.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

		try {
			HttpPost post = new HttpPost(urlString);
			post.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context.get()).getSessionToken());
			// If getRequestJSON returned null, this line throws inside the try and the task ends
			// as RequestFailed.
			StringEntity params = new StringEntity(postJson.toString(), "UTF-8");
			params.setContentType(new BasicHeader("Content-Type", "application/json"));
			post.setEntity(params);
			response = httpClient.execute(post);
			// True means the HTTP exchange completed, whatever the status code; the status is
			// judged in handleResponse.
			return true;
		} catch (Exception ex) {
			result = FavoritesTokenResult.RequestFailed;
			return false;
		}
	}

	private void handleResponse() {
		try {
			if (response == null) {
				result = FavoritesTokenResult.RequestFailed;
				return;
			}
			HttpResponse availableResponse = response;
			int statusCode = availableResponse.getStatusLine().getStatusCode();
			// Only 200 triggers the broadcast; 404 and every unlisted code give the same
			// RequestFailed as a thrown exception.
			switch (statusCode) {
			case 200:
				result = FavoritesTokenResult.Succeeded;
				sendBroadcast();
				break;
			case 401:
				result = FavoritesTokenResult.Invalid;
				break;
			case 404:
				result = FavoritesTokenResult.RequestFailed;
				break;
			default:
				result = FavoritesTokenResult.RequestFailed;
				break;
			}
		} catch (Exception ex) {
			result = FavoritesTokenResult.RequestFailed;
		}
	}

	// helper functions

	private JSONObject getRequestJSON() {
		// Builds {"favourite":{"event_id","category","f_key","f_value"}}; the entity's
		// attendee_uuid is not part of the body, and a JSONException makes the method return null.
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject();
			JSONObject subObjJson = null;
			subObjJson = new JSONObject();
			subObjJson.put("event_id", favorite.event_uuid);
			subObjJson.put("category", favorite.category);
			subObjJson.put("f_key", favorite.f_key);
			subObjJson.put("f_value", favorite.f_value);
			jsonObj.put("favourite", subObjJson);

		} catch (JSONException jsonEx) {
			jsonObj = null;
		}
		return jsonObj;
	}

	private void sendBroadcast() {
		// When the context has been collected, no intent is sent even though result is already
		// Succeeded.
		if (context.get() != null) {
			// Categories are matched case-insensitively, e.g. "Session-Notifications" gets the
			// sessions action, while any unlisted category such as "notes" or "planned_session"
			// keeps this default action.
			Intent intent = new Intent("BROADCAST_POST_FAVORITE_FINISHED");

			if (favorite.category.equalsIgnoreCase("meeting-notifications")) {
				intent.setAction("BROADCAST_POST_MEETINGS_NOTIFICATIONS_FINISHED");
			} else if (favorite.category.equalsIgnoreCase("meeting-reminder-notifications")) {
				intent.setAction("BROADCAST_POST_MEETINGS_REMINDER_NOTIFICATIONS_FINISHED");
			} else if (favorite.category.equalsIgnoreCase("session-notifications")) {
				intent.setAction("BROADCAST_POST_SESSIONS_NOTIFICATIONS_FINISHED");
			} else if (favorite.category.equalsIgnoreCase("push-notifications")) {
				intent.setAction("BROADCAST_POST_PUSH_NOTIFICATIONS_FINISHED");
			} else if(favorite.category.equalsIgnoreCase("viewed-notifications")) {
				intent.setAction("BROADCAST_POST_VIEWED_NOTIFICATIONS_FINISHED");
			}

			context.get().sendBroadcast(intent);
		}
	}
}
