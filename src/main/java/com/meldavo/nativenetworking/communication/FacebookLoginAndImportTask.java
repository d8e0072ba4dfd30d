/*
 * Exchanges an OAuth 2.0 authorization code for an access token through the given scribejava
 * service. It then uses the token to GET a Facebook profile URL and pushes the returned profile
 * and the token to the backend as favorites while updating the logged attendee. doInBackground
 * runs retrieveAccessCode, then signUpOrLoginWithAccessToken, which calls performRequest and then
 * handleResponse; on 200, handleResponse runs processResponse. accessToken, response and result
 * are shared between these steps. onPostExecute broadcasts result under
 * "BROADCAST_IMPORT_LINKEDIN_FINISHED", and processResponse sends a second broadcast, with no
 * extras, from the worker thread.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.meldavo.ApplicationManager;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoriteEntity;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.service.HttpsNetworkManager;
import com.meldavo.utils.AttendeeUtils;

import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

//====================================================================================================
public class FacebookLoginAndImportTask extends AsyncTask<String, Void, Void> {
    //====================================================================================================
    private WeakReference<Context> context;
    private String accessToken;
    private OAuth20Service linkedinOAuthService;
    private String authorizationCode;
    private HttpResponse response = null;
    /**
     * Stays Undefined when the token exchange fails, because no later step runs; onPostExecute
     * still broadcasts that value.
     */
    private NetworkingConstants.LinkedinAccessTokenResult result = NetworkingConstants.LinkedinAccessTokenResult.Undefined;
    private NativeNetworkingManager.NetworkingAuthenticationType authenticationType;

    //====================================================================================================
    public FacebookLoginAndImportTask(Context context, OAuth20Service linkedinOAuthService, String authorizationCode, NativeNetworkingManager.NetworkingAuthenticationType authenticationType) {
        this.context = new WeakReference<Context>(context);
        this.linkedinOAuthService = linkedinOAuthService;
        this.authorizationCode = authorizationCode;
        this.authenticationType = authenticationType;
    }

    //====================================================================================================
    @Override
    protected Void doInBackground(String... strings) {
        boolean retrieveAccessCodeSucceeded = retrieveAccessCode();

        if (retrieveAccessCodeSucceeded) {
            signUpOrLoginWithAccessToken();
        }

        return null;
    }

    //====================================================================================================
    @Override
    protected void onPostExecute(Void aVoid) {
        if (context.get() != null) {
            Intent intent = new Intent("BROADCAST_IMPORT_LINKEDIN_FINISHED");
            intent.putExtra("BROADCAST_PARAM_RESULT", result);
            context.get().sendBroadcast(intent);
        }
    }

    //====================================================================================================
    private boolean retrieveAccessCode() {
        boolean accessCodeReceived = false;
        try {
            // Any failure, whether a network error, a rejected code or the cast, is swallowed and
            // leaves accessCodeReceived false.
            OAuth2AccessToken token = (OAuth2AccessToken) linkedinOAuthService.getAccessToken(authorizationCode);
            accessToken = token.getAccessToken();
            accessCodeReceived = true;
        }
        catch (Exception ex) {
            // failure leaves accessCodeReceived false
        }

        return accessCodeReceived;
    }
    //====================================================================================================

    public static final String profileFields = "name,picture.width(300).height(300),first_name,last_name,short_name,middle_name,location";
    //====================================================================================================
    private void signUpOrLoginWithAccessToken() {
        boolean requestSucceeded = false;

        // A successful exchange can still leave accessToken null if the token object held none;
        // then no request is made and result stays Undefined.
        if (accessToken != null) {
            requestSucceeded = performRequest();
        }

        if (requestSucceeded) {
            handleResponse();
        }
    }

    //====================================================================================================
    private boolean performRequest() {
        // With the context gone, no request is made and true is returned; handleResponse then sets
        // RequestFailed because response is null.
        if (context.get() != null) {

            HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

            // With base "B" and token "T" this gives
            // "B?fields=name,picture.width(300)...,location&access_token=T".
            String urlString = String.format("%s?fields=%s&access_token=%s", EventsManager.getInstance().getNetworkingFacebookMeUrlBase(), profileFields,accessToken);

            try {
                HttpGet request = new HttpGet(urlString);
                response = httpClient.execute(request);
            }
            catch (Exception ex) {
                result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;
                return false;
            }
        }

        return true;
    }

    //====================================================================================================
    private void handleResponse() {
        try {
            if (response == null) {
                result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;
                return;
            }

            int responseCode = response.getStatusLine().getStatusCode();
            switch (responseCode) {
                case 200:
                    // Set before processResponse, so an exception there, raised after some data
                    // may already have been pushed, is turned into RequestFailed by the outer
                    // catch.
                    result = NetworkingConstants.LinkedinAccessTokenResult.Succeeded;
                    processResponse();
                    // processResponse has already pushed data and updated the attendee by this
                    // point; an import type without a context still reports RequestFailed.
                    if (NativeNetworkingManager.isImportType(authenticationType)) {
                        if (context.get() != null) {
                            ApplicationManager.getAppSharedPreferences(context.get()).edit().putBoolean("SHARED_PREFERENCE_IMPORT_SUCCESSFULL", true).apply();
                        } else {
                            result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;
                        }
                    }
                    break;
                case 401:
                    result = NetworkingConstants.LinkedinAccessTokenResult.Invalid;
                    break;
                case 422:
                    result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;
                    break;
                default:
                    result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;
            }

        }
        catch (Exception ex) {
            result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;
        }
    }

    private void processResponse() {
        // Reading the body here consumes it. A null result skips both backend pushes, but the
        // attendee update and the broadcast still run, with null passed as the data.
        JSONObject responseJSONObject = NetworkingUtils.getJSONObjectFromResponseBody(response);
        if (responseJSONObject != null) {
            saveFavoritesToBackend(responseJSONObject);
            saveTokenToBackend(accessToken);
        }
        AttendeeUtils.updateAttendeeFromJsonObject(context.get(), EventsManager.getInstance().getLoggedAttendee(), responseJSONObject);
        sendBroadcast();
    }


    private void saveFavoritesToBackend(JSONObject linkedinData) {
        final FavoriteEntity favoriteKeyEvent = new FavoriteEntity();
        // Needs a current event; if there is none, the NullPointerException reaches
        // handleResponse's catch and the result becomes RequestFailed.
        favoriteKeyEvent.event_uuid = EventsManager.getInstance().getCurrentEvent().getUuid();
        favoriteKeyEvent.attendee_uuid = EventsManager.getInstance().getLoggedAttendeeUuid();
        favoriteKeyEvent.category = "socialnetworkdata";
        favoriteKeyEvent.f_key = "facebook";
        // Concatenating with "" stores the JSON text of the whole profile response as the value.
        favoriteKeyEvent.f_value = linkedinData + "";

        FavoritesManager.getInstance(context.get()).pushFavoriteToBackend(favoriteKeyEvent);
    }

    private void saveTokenToBackend(String token) {
        final FavoriteEntity favoriteKeyEvent = new FavoriteEntity();
        favoriteKeyEvent.event_uuid = EventsManager.getInstance().getCurrentEvent().getUuid();
        favoriteKeyEvent.attendee_uuid = EventsManager.getInstance().getLoggedAttendeeUuid();
        favoriteKeyEvent.category = "socialnetworkdata";
        favoriteKeyEvent.f_key = "facebook-token";
        // Stores the raw access token under "facebook-token" in the same category as the profile
        // data.
        favoriteKeyEvent.f_value = token;

        FavoritesManager.getInstance(context.get()).pushFavoriteToBackend(favoriteKeyEvent);
    }
    private void sendBroadcast(){
        // Sent from the worker thread during handleResponse, before the final result broadcast in
        // onPostExecute.
        if (context.get() != null) {
            Intent intent = new Intent("BROADCAST_IMPORT_IN_FINISHED");
            context.get().sendBroadcast(intent);

        }
    }
}
