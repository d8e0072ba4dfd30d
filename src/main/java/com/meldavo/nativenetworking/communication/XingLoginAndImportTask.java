/*
 * Exchanges an OAuth authorization code for an access token on a background thread. It then makes
 * an authorized GET for the user's profile and, on HTTP 200, stores the JSON body as a "xing"
 * social-network favorite pushed to the backend. Each stage writes the shared result field, and
 * onPostExecute broadcasts that final value. Token exchange must succeed before the request runs,
 * and the response is read only if the request returned.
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

import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class XingLoginAndImportTask extends AsyncTask<String, Void, Void>
{
    private WeakReference<Context> context;
    private OAuth20Service linkedinOAuthService;
    private String authorizationCode;
    private HttpResponse response = null;
    /**
     * Stays Undefined when the token exchange throws or yields a null token, because
     * handleResponse never runs in those cases.
     */
    private NetworkingConstants.LinkedinAccessTokenResult result = NetworkingConstants.LinkedinAccessTokenResult.Undefined;
    private NativeNetworkingManager.NetworkingAuthenticationType authenticationType;
    private String accessToken;

    public XingLoginAndImportTask(Context context, OAuth20Service linkedinOAuthService, String authorizationCode, NativeNetworkingManager.NetworkingAuthenticationType authenticationType)
    {
        this.context = new WeakReference<Context>(context);
        this.linkedinOAuthService = linkedinOAuthService;
        this.authorizationCode = authorizationCode;
        this.authenticationType = authenticationType;
    }

    @Override
    protected Void doInBackground(String... strings)
    {
        // Only a successful token exchange leads to the profile request.
        boolean validToken = retrieveAccessCode();
        if (validToken) {
            signUpOrLoginWithAccessToken();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
        if (this.context.get() != null)
        {
            Intent intent = new Intent("BROADCAST_IMPORT_LINKEDIN_FINISHED");
            intent.putExtra("BROADCAST_PARAM_RESULT", this.result);
            this.context.get().sendBroadcast(intent);
        }
    }

    private boolean retrieveAccessCode()
    {
        boolean validToken = false;

        try
        {
            // Blocking network call, allowed here because it runs on the background thread. Any
            // exception is swallowed and reported as false.
            OAuth2AccessToken oAuth2AccessToken = linkedinOAuthService.getAccessToken(authorizationCode);
            accessToken = oAuth2AccessToken.getAccessToken();
            validToken = true;
        } catch (Exception e){}

        return validToken;
    }

    private void signUpOrLoginWithAccessToken()
    {
        boolean success = false;

        // A null token skips both the request and the response handling, leaving the result
        // unchanged.
        if (this.accessToken != null) { success = performRequest(); }
        if (success) { handleResponse(); }
    }

    private boolean performRequest()
    {
        // Without a live context no request is made, yet the method returns true. handleResponse
        // then finds a null response and records RequestFailed.
        if (this.context.get() != null)
        {
            HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
            // Only the connection timeout is set, at 10 * 1000 = 10,000 ms. The read time is not
            // limited here.
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 10 * 1000);

            // The profile URL comes from EventsManager's configuration.
            String networkingRetrieveUserProfileUrl = EventsManager.getInstance().getNetworkingLinkedInMeUrlBase();

            try
            {
                HttpGet httpGet = new HttpGet(networkingRetrieveUserProfileUrl);
                // Sends the exchanged token as a bearer credential.
                httpGet.setHeader("Authorization", "Bearer " + this.accessToken);

                this.response = client.execute(httpGet);

            } catch (Exception e)
            {
                this.result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;
                return false;
            }
        }

        return true;
    }

    private void handleResponse()
    {
        try
        {
            if (response != null)
            {
                // Maps the status to a result: 200 gives Succeeded, 401 gives Invalid, and 422 or
                // any other code gives RequestFailed.
                int code = response.getStatusLine().getStatusCode();

                switch (code)
                {
                    case 200:
                        this.result = NetworkingConstants.LinkedinAccessTokenResult.Succeeded;
                            // Any exception thrown while saving the profile is caught below and
                            // replaces Succeeded with RequestFailed.
                            processResponse();

                            // For import-type authentication, Succeeded needs a live context; an
                            // import without one ends as RequestFailed, after the profile has
                            // already been pushed.
                            if (NativeNetworkingManager.isImportType(this.authenticationType))
                            {
                                if (this.context.get() != null)
                                {
                                    // Records a completed import in app preferences.
                                    ApplicationManager.getAppSharedPreferences(this.context.get()).edit().putBoolean("SHARED_PREFERENCE_IMPORT_SUCCESSFULL", true).apply();
                                }
                                else
                                {
                                    this.result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;
                                }
                            }
                        break;
                    case 401:
                        this.result = NetworkingConstants.LinkedinAccessTokenResult.Invalid;
                        break;
                    case 422:
                        this.result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;
                        break;
                    default:
                        this.result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;
                        break;
                }
            }
            else
            {
                this.result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;
            }
        } catch (Exception e)
        {
            // Any failure while reading the response ends as RequestFailed.
            this.result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;
        }
    }

    private void processResponse()
    {
        // A body that yields no JSON object is skipped silently while the result stays Succeeded.
        JSONObject socialNetworkingObject = NetworkingUtils.getJSONObjectFromResponseBody(this.response);
        if (socialNetworkingObject != null) { saveFavoritesToBackend(socialNetworkingObject); }
    }

    private void saveFavoritesToBackend(JSONObject socialNetworkingProfile)
    {
        FavoriteEntity favoriteEntity = new FavoriteEntity();
        // Requires a current event and uses the logged attendee's uuid to file the favorite.
        favoriteEntity.event_uuid = EventsManager.getInstance().getCurrentEvent().getUuid();
        favoriteEntity.attendee_uuid = EventsManager.getInstance().getLoggedAttendeeUuid();
        favoriteEntity.category = "socialnetworkdata";
        favoriteEntity.f_key = "xing";
        // Stores the whole profile object as its JSON string.
        favoriteEntity.f_value = String.valueOf(socialNetworkingProfile);

        FavoritesManager.getInstance(context.get()).pushFavoriteToBackend(favoriteEntity);
    }
}
