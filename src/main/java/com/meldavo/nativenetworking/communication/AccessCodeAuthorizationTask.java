/*
 * Runs the POST in the background with a 10 s connect timeout, maps the answer to an
 * AccessCodeAuthenticationResult and broadcasts that from onPostExecute. Only a 200 carrying a
 * non-empty session token changes stored state: the token, the attendee when an attendee object is
 * present, the permissions and three preference flags. The context is held weakly. If it is gone
 * before the work starts, no request is made; if it is gone afterwards, no broadcast is sent.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.artifex.mupdf.AsyncTask;
import com.meldavo.ApplicationManager;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants.AccessCodeAuthenticationResult;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.service.HttpsNetworkManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Sends the access code an attendee received to POST {api}/auth/access_code. A valid code opens
 * a session for that attendee (its token, permissions and the attendee are stored, the
 * authentication flag is set) with which the attendee then signs up. 409 means the code was used for a sign-up already,
 * 401/404 that it is unknown. Broadcasts BROADCAST_ACCESS_CODE_AUTHENTICATION_FINISHED.
 */
public class AccessCodeAuthorizationTask extends AsyncTask<Void, Void, Void> {

    private final WeakReference<Context> context;
    private final String accessCode;
    /**
     * Stays Undefined only on the early return for a missing context, and then onPostExecute finds
     * no context either.
     */
    private AccessCodeAuthenticationResult result = AccessCodeAuthenticationResult.Undefined;

    public AccessCodeAuthorizationTask(Context context, String enteredAccessCode) {
        this.context = new WeakReference<Context>(context);
        this.accessCode = enteredAccessCode;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Context ctx = context.get();
        if (ctx == null) {
            return null;
        }
        NativeNetworkingManager manager = NativeNetworkingManager.getInstance(ctx);
        HttpResponse response;
        try {
            HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
            HttpPost request = new HttpPost(String.format("%s/v1/networks/%s/auth/access_code", manager.getApiHost(), manager.getApiKey()));
            JSONObject body = new JSONObject();
            // Surrounding whitespace of the typed code is dropped. A null code leaves the key out,
            // since JSONObject.put with a null value removes the mapping.
            body.put("access_code", accessCode != null ? accessCode.trim() : null);
            StringEntity entity = new StringEntity(body.toString(), "UTF-8");
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            request.setEntity(entity);
            response = client.execute(request);
        } catch (Exception e) {
            result = AccessCodeAuthenticationResult.RequestFailed;
            return null;
        }
        switch (response.getStatusLine().getStatusCode()) {
            case 200:
                JSONObject json = NetworkingUtils.getJSONObjectFromResponseBody(response);
                String sessionToken = NetworkingUtils.getSessionTokenFromJSONObject(json);
                // A 200 without a session token counts as RequestFailed, and nothing is stored.
                if (TextUtils.isEmpty(sessionToken)) {
                    result = AccessCodeAuthenticationResult.RequestFailed;
                    break;
                }
                manager.setSessionToken(sessionToken);
                // The sign-up screen that follows opens the profile of this attendee
                JSONObject attendee = json.optJSONObject("attendee");
                if (attendee != null) {
                    try {
                        EventsManager.getInstance().setLoggedAttendee(Attendee.attendeeFromJSON(ctx, attendee, null), attendee);
                    } catch (JSONException e) {
                        // An unreadable attendee is logged and skipped; the token already set and
                        // the permissions that follow are still kept.
                        LoggingUtils.logMessage("Attendee of the access code not read", e);
                    }
                }
                // Permissions come from the same response body as the token.
                PermissionsManager.getInstance(ctx).parsePermissions(NetworkingUtils.getPermissionsFromJsonObject(json));
                // The session is the attendee's, who signs up next: not logged in until then.
                ApplicationManager.getAppSharedPreferences(ctx).edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL", true)
                        .putBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFULL", false).putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", false).apply();
                result = AccessCodeAuthenticationResult.Succeeded;
                break;
            // 409 gives AlreadyActivated, 401 and 404 give Failed, and any other status, such as
            // 500, gives RequestFailed.
            case 409:
                result = AccessCodeAuthenticationResult.AlreadyActivated;
                break;
            case 401:
            case 404:
                result = AccessCodeAuthenticationResult.Failed;
                break;
            default:
                result = AccessCodeAuthenticationResult.RequestFailed;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // The enum result goes out as a Serializable extra under BROADCAST_PARAM_RESULT.
        if (context.get() != null) {
            Intent intent = new Intent("BROADCAST_ACCESS_CODE_AUTHENTICATION_FINISHED");
            intent.putExtra("BROADCAST_PARAM_RESULT", result);
            context.get().sendBroadcast(intent);
        }
    }
}
