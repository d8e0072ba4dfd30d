/*
 * Signs up or logs in with an email and password by POSTing them as JSON on a background thread,
 * then broadcasts the outcome. authenticationType picks the endpoint, "email_add" for sign-up and
 * "email_login" for login, and also the follow-up. Sign-up sends the current session token and, on
 * 200, only records flags in shared preferences. Login, on 200, reads a new session token and
 * permissions from the body and stores them. performRequest fills the shared response field,
 * handleResponse maps it to result, and onPostExecute broadcasts result under a sign-up or a login
 * action.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.artifex.mupdf.AsyncTask;
import com.meldavo.ApplicationManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.service.HttpsNetworkManager;

import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

//====================================================================================================
public class EmailAndPasswordSignUpOrLoginTask extends AsyncTask<Void, Void, Void> {
    //====================================================================================================
    private WeakReference<Context> context;
    private String email;
    private String password;
    /**
     * Checked with the NativeNetworkingManager predicates in every phase; a value that is neither
     * sign-up nor login gets no URL and no broadcast.
     */
    NativeNetworkingManager.NetworkingAuthenticationType authenticationType;

    private HttpResponse response = null;
    /**
     * Stays Undefined only when a 200 arrives but neither branch of that case applies, for example
     * when the context is gone by then.
     */
    private NetworkingConstants.EmailAndPasswordResult result = NetworkingConstants.EmailAndPasswordResult.Undefined;

    //====================================================================================================
    public EmailAndPasswordSignUpOrLoginTask(Context context, String email, String password, NativeNetworkingManager.NetworkingAuthenticationType authenticationType) {
        this.context = new WeakReference<Context>(context);
        this.email = email;
        this.password = password;
        this.authenticationType = authenticationType;
    }

    //====================================================================================================
    @Override
    protected Void doInBackground(Void... voids) {
        signUpOrLoginWithEmailAndPassword();

        return null;
    }

    //====================================================================================================
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Only the login branch tests the context here, but the check before sending covers both
        // actions, so neither is broadcast without a live context.
        String intentActionString = null;
        if (NativeNetworkingManager.isSignUpAuthenticationType(authenticationType)) {
            intentActionString = "BROADCAST_SIGN_UP_WITH_EMAIL_AND_PASSWORD_FINISHED";
        }
        else if (NativeNetworkingManager.isLoginAuthenticationType(authenticationType) && context.get() != null) {
            intentActionString = "BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED";
        }

        if (intentActionString != null && context.get() != null) {
            Intent intent = new Intent(intentActionString);
            intent.putExtra("BROADCAST_PARAM_RESULT", result);
            context.get().sendBroadcast(intent);
        }
    }

    //====================================================================================================
    private void signUpOrLoginWithEmailAndPassword() {
        // handleResponse runs only when performRequest returns true, which includes the case where
        // no request was made.
        boolean requestSucceeded = performRequest();
        if (requestSucceeded) {
            handleResponse();
        }
    }

    //====================================================================================================
    private boolean performRequest() {
        // With the context gone, no request is made and true is still returned; handleResponse
        // then finds response null and sets RequestFailed.
        if (context.get() != null) {
            JSONObject requestJSONObject = getRequestJSON();

            HttpClient httpclient = HttpsNetworkManager.getDefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 10000);

            String apiHostString = NativeNetworkingManager.getInstance(context.get()).getApiHost();
            String apiKeyString = NativeNetworkingManager.getInstance(context.get()).getApiKey();

            // Remains null for a type that is neither sign-up nor login; new HttpPost(null) then
            // throws inside the try, giving RequestFailed.
            String urlString = null;
            if (NativeNetworkingManager.isSignUpAuthenticationType(authenticationType)) {
                urlString = String.format("%s/v1/networks/%s/auth/email_add", apiHostString, apiKeyString);
            }
            else if (NativeNetworkingManager.isLoginAuthenticationType(authenticationType)) {
                urlString = String.format("%s/v1/networks/%s/auth/email_login", apiHostString, apiKeyString);
            }

            try {
                HttpPost request = new HttpPost(urlString);

                // Only sign-up sends the existing session token; login gets its token from the
                // response body instead.
                if (NativeNetworkingManager.isSignUpAuthenticationType(authenticationType)) {
                    request.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context.get()).getSessionToken());
                }

                // A null body from getRequestJSON throws here inside the try and ends as
                // RequestFailed.
                StringEntity entity = new StringEntity(requestJSONObject.toString(), "UTF-8");
                entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                request.setEntity(entity);

                response = httpclient.execute(request);
            }
            catch (Exception ex) {
                result = NetworkingConstants.EmailAndPasswordResult.RequestFailed;
                return false;
            }
        }

        return true;
    }

    //====================================================================================================
    private void handleResponse() {
        try {
            if (response == null) {
                result = NetworkingConstants.EmailAndPasswordResult.RequestFailed;
                return;
            }

            int responseCode = response.getStatusLine().getStatusCode();
            switch (responseCode) {
                case 200:
                    // A sign-up success sets both the sign-up flag and the login flag, each with
                    // its own apply.
                    if (NativeNetworkingManager.isSignUpAuthenticationType(authenticationType) && (context.get() != null)) {
                        result = NetworkingConstants.EmailAndPasswordResult.Succeeded;

                        ApplicationManager.getAppSharedPreferences(context.get()).edit().putBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFULL", true).apply();
                        ApplicationManager.getAppSharedPreferences(context.get()).edit().putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", true).apply();

                    } else if (NativeNetworkingManager.isLoginAuthenticationType(authenticationType) && (context.get() != null)) {
                        // A login counts as successful only if the 200 body holds a non-empty
                        // session token; otherwise the result is RequestFailed. The token is
                        // stored before the permissions are parsed.
                        JSONObject responseJSONObject = NetworkingUtils.getJSONObjectFromResponseBody(response);
                        String sessionToken = NetworkingUtils.getSessionTokenFromJSONObject(responseJSONObject);

                        if (!TextUtils.isEmpty(sessionToken)) {
                            // login was successful
                            NativeNetworkingManager.getInstance(context.get()).setSessionToken(sessionToken);
                            JSONObject permissionsObject = NetworkingUtils.getPermissionsFromJsonObject(responseJSONObject);
                            PermissionsManager.getInstance(context.get()).parsePermissions(permissionsObject);
                            ApplicationManager.getAppSharedPreferences(context.get()).edit().putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", true).apply();

                            result = NetworkingConstants.EmailAndPasswordResult.Succeeded;
                        }
                        else {
                            result = NetworkingConstants.EmailAndPasswordResult.RequestFailed;
                        }
                    }
                    break;
                case 401:
                    result = NetworkingConstants.EmailAndPasswordResult.Invalid;
                    break;
                // Defaults to RequestFailed; only sign-up looks at the error code, and only
                // "signup_failure_email_already_taken" changes the result, to EmailTaken. If no
                // code can be read, equals throws and the outer catch also gives RequestFailed.
                case 422:
                    result = NetworkingConstants.EmailAndPasswordResult.RequestFailed;
                    if (NativeNetworkingManager.isSignUpAuthenticationType(authenticationType)) {
                        // Check reason.
                        String code = NetworkingUtils.getCodeFromResponseBody(response);

                        if (code.equals("signup_failure_email_already_taken")) {
                            result = NetworkingConstants.EmailAndPasswordResult.EmailTaken;
                        }
                        else if (code.equals("missing_fields")) {
                            result = NetworkingConstants.EmailAndPasswordResult.RequestFailed;
                        }
                    }
                    break;
                default:
                    result = NetworkingConstants.EmailAndPasswordResult.RequestFailed;
            }

        }
        catch (Exception ex) {
            result = NetworkingConstants.EmailAndPasswordResult.RequestFailed;
        }
    }

    //====================================================================================================
    private JSONObject getRequestJSON() {
        JSONObject requestJSON = new JSONObject();

        try {
            // A null email or password removes the key instead of sending JSON null.
            requestJSON.put("email", email);
            requestJSON.put("password", password);

        } catch (JSONException jsonException) {
            requestJSON = null;
        }

        return requestJSON;
    }

    //====================================================================================================
}
