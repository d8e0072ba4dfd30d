/*
 * Removes one favorite on the server by sending an HTTP DELETE from a background thread. The
 * constructor builds the request URL once from the networking manager's host and key plus the
 * favorite's key and category. doInBackground then sends the request and maps the reply status to
 * a FavoritesTokenResult kept in the task. Only a 200 reply triggers a broadcast, and failures are
 * recorded in that result instead of being thrown.
 */
package com.meldavo.favorites;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants.FavoritesTokenResult;
import com.meldavo.service.HttpsNetworkManager;

import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.params.HttpConnectionParams;

public class DeleteFavoriteTask extends AsyncTask<Void, Void, Void> {

    private FavoriteEntity favorite;
    private String urlString;
    private HttpResponse response = null;
    private FavoritesTokenResult result = FavoritesTokenResult.Undefined;
    /**
     * Held weakly so the task does not keep the Context alive; sendBroadcast checks get() for null
     * before using it.
     */
    private WeakReference<Context> context;

    public DeleteFavoriteTask(Context context, FavoriteEntity favorite) {
        this.context = new WeakReference<Context>(context);
        this.favorite = favorite;

        String apiHost = NativeNetworkingManager.getInstance(context).getApiHost();
        String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();
        // The lowercased category becomes the last path segment, except that a category equal to
        // the SESSION alias, ignoring case, becomes the plural "sessions".
        String objectType = favorite.category.toLowerCase();

        if(favorite.category.equalsIgnoreCase(DatabaseEntityAliases.SESSION.toString())){
            objectType = "sessions";
        }

        // Gives host/v1/networks/{apiKey}/favourites/{f_key}/{objectType}; for a category of
        // "Booth" the last segment is "booth".
        urlString = String.format("%s/v1/networks/%s/favourites/%s/%s",
                apiHost,
                apiKey,
                favorite.f_key,
                objectType);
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

    private void performPostFavorite() {
        if (performRequest()) {
            handleResponse();
        }
    }

    private boolean performRequest() {
        HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();
        // Only the connection timeout is set here, at 10 seconds; other timeouts stay as the
        // client was configured.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

        try {
            HttpDelete httpDelete = new HttpDelete(urlString);
            String sessiontoken = NativeNetworkingManager.getInstance(context.get()).getSessionToken();

            httpDelete.setHeader("X-Session-Token", sessiontoken);
            // Any exception from building the request, reading the token or executing it is caught
            // below, records RequestFailed and returns false, so handleResponse is skipped.
            response = httpClient.execute(httpDelete);

            return true;

        } catch (Exception e) {
            result = FavoritesTokenResult.RequestFailed;
            return false;
        }
    }

    private void handleResponse() {
        try {
            if (response != null) {
                // 200 marks success and broadcasts; 401 marks the token Invalid; 404 and every
                // other code mark RequestFailed, as do a null response and an exception while
                // reading the status.
                switch (response.getStatusLine().getStatusCode()) {
                    case HttpStatus.SC_OK:
                        result = FavoritesTokenResult.Succeeded;
                        sendBroadcast();
                        break;

                    case HttpStatus.SC_UNAUTHORIZED:
                        result = FavoritesTokenResult.Invalid;
                        break;

                    case HttpStatus.SC_NOT_FOUND:
                        result = FavoritesTokenResult.RequestFailed;
                        break;

                    default:
                        result = FavoritesTokenResult.RequestFailed;
                        break;
                }
            } else {
                result = FavoritesTokenResult.RequestFailed;
            }
        } catch (Exception e) {
            result = FavoritesTokenResult.RequestFailed;

        }
    }

    private void sendBroadcast() {
        if(context.get() != null) {
            Intent intent = new Intent("BROADCAST_POST_FAVORITE_FINISHED");
            context.get().sendBroadcast(intent);
        }
    }
}
