/*
 * Finishes a LinkedIn sign-in or import in the background and reports a LinkedinAccessTokenResult
 * by broadcast. doInBackground first trades the OAuth authorization code for an access token, then
 * calls the LinkedIn profile endpoint with it as a bearer token. On a 200 it pushes the profile
 * JSON and the token to the backend as two favorites, then updates the logged attendee from the
 * profile. The context is held weakly.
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

public class LinkedInLoginAndImportTask extends AsyncTask<String, Void, Void>{
    private WeakReference<Context> context;
    private OAuth20Service linkedinOAuthService;
    private String authorizationCode;
    private NativeNetworkingManager.NetworkingAuthenticationType authenticationType;
    private HttpResponse response = null;
    private NetworkingConstants.LinkedinAccessTokenResult result =
            NetworkingConstants.LinkedinAccessTokenResult.Undefined;
    private String accessToken;

    public LinkedInLoginAndImportTask(Context context,
                                      OAuth20Service linkedinOAuthService,
                                      String authorizationCode,
                                      NativeNetworkingManager.NetworkingAuthenticationType authenticationType) {
        this.context = new WeakReference<>(context);
        this.linkedinOAuthService = linkedinOAuthService;
        this.authorizationCode = authorizationCode;
        this.authenticationType = authenticationType;
    }

    @Override
    protected Void doInBackground(String... strings) {
        if (retrieveAccessCode())
            signUpOrLoginWithAccessToken();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (context.get() != null) {
            Intent intent = new Intent("BROADCAST_IMPORT_LINKEDIN_FINISHED");
            // The result is always attached, Undefined included, so receivers must handle every
            // enum value.
            intent.putExtra("BROADCAST_PARAM_RESULT", result);
            context.get().sendBroadcast(intent);
        }
    }

    /**
     * Returns false on any exception from the token exchange without touching result.
     */
    private boolean retrieveAccessCode() {
        boolean success = true;
        try{
            OAuth2AccessToken accessToken = linkedinOAuthService.getAccessToken(authorizationCode);
            this.accessToken = accessToken.getAccessToken();
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    private void signUpOrLoginWithAccessToken() {
        boolean requestSucceeded = accessToken != null ? performRequest() : false;
        if (requestSucceeded)
            handleResponse();
    }

    private boolean performRequest() {
        // When the context is gone no request is made, but true is still returned; response stays
        // null and handleResponse turns that into RequestFailed.
        if (context.get() != null) {
            HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
            String endPoint = EventsManager.getInstance().getNetworkingLinkedInMeUrlBase();
            // The projection asks for id, localized first and last name, headline and the profile
            // picture's display image streams.
            String url = endPoint + "?projection=(id,localizedFirstName,localizedLastName,localizedHeadline,profilePicture(displayImage~:playableStreams))";

            try {
                HttpGet get = new HttpGet(url);
                get.setHeader("Authorization", "Bearer " + accessToken);
                response = client.execute(get);
            } catch (Exception exc) {
                result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;
                return false;
            }
        }
        return true;
    }

    private void handleResponse() {
        try {
            if (response == null) {
                result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;
                return;
            }

            int statusCode = response.getStatusLine().getStatusCode();

            switch (statusCode) {
                case 200:
                    result = NetworkingConstants.LinkedinAccessTokenResult.Succeeded;
                    // Runs inside the try, so an exception in it replaces Succeeded with
                    // RequestFailed; for example, getCurrentEvent() returning null makes getUuid()
                    // throw in saveFavoritesToBackend.
                    processResponse();
                    // For import authentication types a 200 counts as Succeeded only with a live
                    // context. Otherwise the profile has already been processed and pushed, but
                    // the result becomes RequestFailed.
                    if (NativeNetworkingManager.isImportType(authenticationType)) {
                        if (context.get() != null)
                            ApplicationManager
                                    .getAppSharedPreferences(context.get()).edit()
                                    .putBoolean("SHARED_PREFERENCE_IMPORT_SUCCESSFULL", true)
                                    .apply();
                        else
                            result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;
                    }
                    break;
                case 401:
                    result = NetworkingConstants.LinkedinAccessTokenResult.Invalid;
                    break;
                // 422 and every other status give the same RequestFailed as the default.
                case 422:
                    result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;
                    break;
                default:
                    result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;
            }

        } catch (Exception exc) {
            result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;
        }
    }

    private void processResponse() {
        JSONObject returnObject = NetworkingUtils.getJSONObjectFromResponseBody(response);
        // Both pushes need a parsed body, but the attendee update below is called even when
        // returnObject is null.
        if (returnObject != null) {
            saveFavoritesToBackend(returnObject);
            saveTokenToBackend(this.accessToken);
        }

        AttendeeUtils.updateAttendeeFromJsonObject(
                context.get(),
                EventsManager.getInstance().getLoggedAttendee(),
                returnObject
        );

        // Sent from the background thread, so BROADCAST_IMPORT_IN_FINISHED goes out before
        // onPostExecute sends BROADCAST_IMPORT_LINKEDIN_FINISHED with the result.
        sendFinishedBroadcast();
    }

    private void saveFavoritesToBackend(JSONObject favorites) {
        FavoriteEntity entity = new FavoriteEntity();
        entity.event_uuid = EventsManager.getInstance().getCurrentEvent().getUuid();
        entity.attendee_uuid = EventsManager.getInstance().getLoggedAttendeeUuid();
        entity.category = "socialnetworkdata";
        entity.f_key = "linkedin";
        // String.valueOf stores the JSON text of the whole profile object, or "null" for a null
        // argument.
        entity.f_value = String.valueOf(favorites);
        FavoritesManager.getInstance(context.get()).pushFavoriteToBackend(entity);
    }

    private void saveTokenToBackend(String token) {
        FavoriteEntity entity = new FavoriteEntity();
        entity.event_uuid = EventsManager.getInstance().getCurrentEvent().getUuid();
        entity.attendee_uuid = EventsManager.getInstance().getLoggedAttendeeUuid();
        entity.category = "socialnetworkdata";
        // Same category as the profile favorite, told apart only by this key.
        entity.f_key = "linkedin-token";
        entity.f_value = token;
        FavoritesManager.getInstance(context.get()).pushFavoriteToBackend(entity);
    }

    private void sendFinishedBroadcast() {
        if (context.get() != null) {
            Intent intent = new Intent("BROADCAST_IMPORT_IN_FINISHED");
            context.get().sendBroadcast(intent);
        }
    }
}
