/*
 * Sends a Xing OAuth token to the networking API in the background, either to add Xing to an
 * account (sign-up) or to log in, and then broadcasts the outcome. doInBackground runs
 * retrieveAccessToken and then signUpOrLoginWithAccessToken, which builds the JSON body from
 * accessToken, posts it and turns the HTTP reply into result. The fields response and result are
 * the state passed along this chain, and onPostExecute reads result when it sends the broadcast.
 * authenticationType chooses the endpoint, the headers, how success is handled and the broadcast
 * name.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.github.scribejava.core.model.Token;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.meldavo.ApplicationManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.service.HttpsNetworkManager;

import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class XingSignUpOrLoginTask extends AsyncTask<String, Void, Void> {

    /**
     * Held weakly so the task does not keep the caller's context alive. Each step calls get()
     * again and skips its work once the context is gone.
     */
    private WeakReference<Context> context;
    private OAuth20Service xingOAuthService;
    private Token requestToken;
    private String verifierString;
    private Token accessToken;
    private HttpResponse response = null;
    /**
     * Starts as Undefined and stays that way if no branch sets it. For example, a 200 reply that
     * arrives after the context is gone leaves it Undefined in the broadcast.
     */
    private NetworkingConstants.XingAccessTokenResult result = NetworkingConstants.XingAccessTokenResult.Undefined;
    NativeNetworkingManager.NetworkingAuthenticationType authenticationType;

    public XingSignUpOrLoginTask(Context _context, OAuth20Service _xingOAuthService,
                                 Token _requestToken, String _verifierString,
                                 NativeNetworkingManager.NetworkingAuthenticationType authenticationType) {
        this.context = new WeakReference<Context>(_context);
        this.xingOAuthService = _xingOAuthService;
        this.requestToken = _requestToken;
        this.verifierString = _verifierString;
        this.authenticationType = authenticationType;
    }

    @Override
    protected Void doInBackground(String... strings) {
        // The order matters because the request body is built from accessToken.
        retrieveAccessToken();
        signUpOrLoginWithAccessToken();
        return null;
    }

    @Override
    protected void onPostExecute(Void s) {
        // With no live context nothing is broadcast, so receivers get no result at all.
        if (context.get() != null) {
            String broadcastName = null;
            if (NativeNetworkingManager.isSignUpAuthenticationType(authenticationType)) {
                broadcastName = "BROADCAST_SIGN_UP_WITH_XING_FINISHED";
            } else if (NativeNetworkingManager.isLoginAuthenticationType(authenticationType)) {
                // Only login refreshes the logged attendee's details, after handleResponse has
                // stored the new session token.
                NativeNetworkingManager.getInstance(context.get()).fetchLoggedAttendeeDetailsFromServer(false);
                broadcastName = "BROADCAST_LOGIN_WITH_XING_FINISHED";
            }
            Intent intent = new Intent(broadcastName);
            // Receivers read the XingAccessTokenResult from this extra.
            intent.putExtra("BROADCAST_PARAM_RESULT", result);
            context.get().sendBroadcast(intent);
        }
    }

    private void retrieveAccessToken() {
        try {
            accessToken = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void signUpOrLoginWithAccessToken() {
        if (performRequest()) {
            handleResponse();
        }
    }

    /**
     * Returns false only when building or running the request throws, and in that case it sets
     * RequestFailed first. It also returns true when the context is gone and response is still
     * null, so handleResponse then records RequestFailed.
     */
    private boolean performRequest() {
        if (context.get() != null) {
            JSONObject jsonObject = getRequestJSON();
            HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
            // Sets only the connection timeout (10000 ms); no read timeout is set here.
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Connection Timeout

            String apiHost = NativeNetworkingManager.getInstance(context.get()).getApiHost();
            String apiKey = NativeNetworkingManager.getInstance(context.get()).getApiKey();

            String url = null;

            // With host H and key K, sign-up posts to H/v1/networks/K/auth/xing_add and login
            // posts to H/v1/networks/K/auth/xing_login.
            if (NativeNetworkingManager.isSignUpAuthenticationType(authenticationType)) {
                url = String.format("%s/v1/networks/%s/auth/xing_add", apiHost, apiKey);
            } else if (NativeNetworkingManager.isLoginAuthenticationType(authenticationType)) {
                url = String.format("%s/v1/networks/%s/auth/xing_login", apiHost, apiKey);
            }

            try {
                HttpPost post = new HttpPost(url);
                // Only sign-up sends the current session token; login gets a new token from the
                // reply.
                if (NativeNetworkingManager.isSignUpAuthenticationType(authenticationType)) {
                    post.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context.get()).getSessionToken());
                }

                StringEntity se = new StringEntity(jsonObject.toString(), "UTF-8");
                se.setContentType(new BasicHeader("Content-Type", "application/json"));
                post.setEntity(se);
                response = client.execute(post);
            } catch (Exception e) {
                result = NetworkingConstants.XingAccessTokenResult.RequestFailed;
                return false;
            }
        }

        return true;
    }

    /**
     * Maps the reply onto result: 200 is handled by type, 401 gives Invalid, and 422, any other
     * status or any exception give RequestFailed.
     */
    private void handleResponse() {
        try {

            if (this.response == null) {
                this.result = NetworkingConstants.XingAccessTokenResult.RequestFailed;
                return;
            }

            int statusCode = this.response.getStatusLine().getStatusCode();

            switch (statusCode) {
                case HttpStatus.SC_OK:
                    if (context.get() != null) {
                        if (NativeNetworkingManager.isSignUpAuthenticationType(authenticationType)) {
                            this.result = NetworkingConstants.XingAccessTokenResult.Succeeded;

                            // A successful sign-up sets both the sign-up flag and the login flag,
                            // each through its own apply().
                            SharedPreferences sharedPrefs = ApplicationManager.getAppSharedPreferences(context.get());
                            sharedPrefs.edit().putBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFULL", true).apply();
                            sharedPrefs.edit().putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", true).apply();
                        } else if (NativeNetworkingManager.isLoginAuthenticationType(authenticationType)) {
                            JSONObject responseJsonObject = NetworkingUtils.getJSONObjectFromResponseBody(this.response);
                            String sessionToken = NetworkingUtils.getSessionTokenFromJSONObject(responseJsonObject);
                            // A 200 reply without a session token counts as a failure, and then no
                            // token, permissions or flag are stored.
                            if (!TextUtils.isEmpty(sessionToken)) {
                                NativeNetworkingManager.getInstance(context.get()).setSessionToken(sessionToken);
                                JSONObject permissionObject = NetworkingUtils.getPermissionsFromJsonObject(responseJsonObject);
                                PermissionsManager.getInstance(context.get()).parsePermissions(permissionObject);

                                SharedPreferences sharedPrefs = ApplicationManager.getAppSharedPreferences(context.get());
                                sharedPrefs.edit().putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", true).apply();

                                this.result = NetworkingConstants.XingAccessTokenResult.Succeeded;
                            } else {
                                this.result = NetworkingConstants.XingAccessTokenResult.RequestFailed;
                            }
                        }
                    }
                    break;
                case HttpStatus.SC_UNPROCESSABLE_ENTITY:
                    this.result = NetworkingConstants.XingAccessTokenResult.RequestFailed;
                    break;
                case HttpStatus.SC_UNAUTHORIZED:
                    this.result = NetworkingConstants.XingAccessTokenResult.Invalid;
                    break;
                default:
                    this.result = NetworkingConstants.XingAccessTokenResult.RequestFailed;
                    break;
            }
        } catch (Exception e) {
            this.result = NetworkingConstants.XingAccessTokenResult.RequestFailed;
        }
    }

    /**
     * Puts the oauth_token and oauth_secret parameters of accessToken into the body, and returns
     * null if JSON building throws.
     */
    private JSONObject getRequestJSON() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("oauth_token", this.accessToken.getParameter("oauth_token"));
            jsonObject.put("oauth_secret", this.accessToken.getParameter("oauth_secret"));
        } catch (JSONException e) {
            jsonObject = null;
        }

        return jsonObject;
    }
}
