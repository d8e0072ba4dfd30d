/*
 * Exchanges an OAuth authorization code and posts the resulting token to the networking API on a
 * background thread, then reports the outcome by broadcast. The service name, result enum, code
 * and sign-up or login choice all come in through the constructor. doInBackground stores its
 * outcome in the result field as a constant of that enum, looked up by name. onPostExecute runs
 * afterwards, reads that field, starts the attendee details fetch after a login success and sends
 * the broadcast.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.artifex.mupdf.AsyncTask;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.meldavo.ApplicationManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.service.HttpsNetworkManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Signs up or logs in with a social service: exchanges the authorization code for an access token
 * with the OAuth service, then sends the token to the networking API, which reads the service's
 * profile with it. SIGNUP links the profile to the account of the current session (POST
 * {api}/auth/{service}_add with X-Session-Token); LOGIN opens a session for the account linked to
 * it (POST {api}/auth/{service}_login), storing token and permissions. 401 gives Invalid.
 * Broadcasts BROADCAST_SIGN_UP_WITH_{SERVICE}_FINISHED or BROADCAST_LOGIN_WITH_{SERVICE}_FINISHED
 * with the service's own result type (Undefined, RequestFailed, Succeeded, Invalid).
 */
abstract class OAuthSignupAndLoginTask<R extends Enum<R>> extends AsyncTask<Void, Void, Void> {

    /**
     * Used as given in the endpoint path, and upper-cased in the broadcast action.
     */
    private final String service;
    private final Class<R> resultType;

    /**
     * Held weakly so a pending task does not keep the caller's context alive. Once cleared it
     * stays null, so both phases return early and no broadcast is sent.
     */
    private final WeakReference<Context> context;
    private final OAuth20Service oAuthService;
    private final String authorizationCode;
    private final NativeNetworkingManager.NetworkingAuthenticationType authenticationType;
    /**
     * Written by doInBackground and read by onPostExecute. It stays Undefined when the context is
     * gone before the request.
     */
    private R result;

    OAuthSignupAndLoginTask(String service, Class<R> resultType, Context context, OAuth20Service oAuthService,
                            String authorizationCode, NativeNetworkingManager.NetworkingAuthenticationType authenticationType) {
        this.service = service;
        this.resultType = resultType;
        // The result enum must declare constants named Undefined, RequestFailed, Succeeded and
        // Invalid, or Enum.valueOf throws IllegalArgumentException here or later.
        this.result = result("Undefined");
        this.context = new WeakReference<Context>(context);
        this.oAuthService = oAuthService;
        this.authorizationCode = authorizationCode;
        this.authenticationType = authenticationType;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Context ctx = context.get();
        if (ctx == null) {
            return null;
        }
        NativeNetworkingManager manager = NativeNetworkingManager.getInstance(ctx);
        boolean signUp = NativeNetworkingManager.isSignUpAuthenticationType(authenticationType);
        HttpResponse response;
        try {
            // Inside the try, so a failed token exchange is reported as RequestFailed like any
            // network error.
            String accessToken = oAuthService.getAccessToken(authorizationCode).getAccessToken();
            // For service s this builds {host}/v1/networks/{apiKey}/auth/s_add on sign-up and
            // {host}/v1/networks/{apiKey}/auth/s_login on login.
            HttpPost request = new HttpPost(String.format("%s/v1/networks/%s/auth/%s_%s", manager.getApiHost(), manager.getApiKey(),
                    service, signUp ? "add" : "login"));
            if (signUp) {
                // Sign-up links the profile to the account of the current session, so the server
                // needs that session's token; login sends no session header.
                request.setHeader("X-Session-Token", manager.getSessionToken());
            }
            JSONObject body = new JSONObject();
            body.put("access_token", accessToken);
            StringEntity entity = new StringEntity(body.toString(), "UTF-8");
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            request.setEntity(entity);
            HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
            response = client.execute(request);
        } catch (Exception e) {
            result = result("RequestFailed");
            return null;
        }
        int status = response.getStatusLine().getStatusCode();
        // A sign-up success reads no body: the stored session token is left as it is, and both
        // flags are set.
        if (status == 200 && signUp) {
            ApplicationManager.getAppSharedPreferences(ctx).edit().putBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFULL", true)
                    .putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", true).apply();
            result = result("Succeeded");
        } else if (status == 200) {
            JSONObject json = NetworkingUtils.getJSONObjectFromResponseBody(response);
            String sessionToken = NetworkingUtils.getSessionTokenFromJSONObject(json);
            // A 200 without a session token counts as a failure and stores nothing.
            if (TextUtils.isEmpty(sessionToken)) {
                result = result("RequestFailed");
            } else {
                manager.setSessionToken(sessionToken);
                PermissionsManager.getInstance(ctx).parsePermissions(NetworkingUtils.getPermissionsFromJsonObject(json));
                ApplicationManager.getAppSharedPreferences(ctx).edit().putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", true).apply();
                result = result("Succeeded");
            }
        } else {
            // Only 401 gives Invalid; any other status, e.g. 500 or 404, gives RequestFailed.
            result = status == 401 ? result("Invalid") : result("RequestFailed");
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Context ctx = context.get();
        if (ctx == null) {
            return;
        }
        boolean signUp = NativeNetworkingManager.isSignUpAuthenticationType(authenticationType);
        // Only a successful login starts the attendee details fetch; a sign-up does not.
        if (!signUp && result == result("Succeeded")) {
            NativeNetworkingManager.getInstance(ctx).fetchLoggedAttendeeDetailsFromServer(false);
        }
        // Locale.ROOT keeps the action independent of the device language: service abc gives
        // BROADCAST_LOGIN_WITH_ABC_FINISHED.
        String name = service.toUpperCase(java.util.Locale.ROOT);
        Intent intent = new Intent(signUp ? "BROADCAST_SIGN_UP_WITH_" + name + "_FINISHED" : "BROADCAST_LOGIN_WITH_" + name + "_FINISHED");
        // Enum constants are Serializable, so receivers read the value with getSerializableExtra.
        intent.putExtra("BROADCAST_PARAM_RESULT", result);
        ctx.sendBroadcast(intent);
    }

    private R result(String name) {
        return Enum.valueOf(resultType, name);
    }
}
