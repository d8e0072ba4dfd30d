/*
 * Reads the endpoint and the session token in the constructor and makes the request in
 * doInBackground with a 10 s connect timeout. Nothing is reported back: a status of 300 or above
 * is only logged at debug level, and an exception is only logged. REGISTER sends a JSON body
 * holding platform and endpoint_arn. UNREGISTER puts the endpoint into the query string of a
 * DELETE. Both requests carry the token captured in the constructor as X-Session-Token, not
 * whatever token is current when the request runs.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.artifex.mupdf.AsyncTask;
import com.meldavo.ApplicationManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.service.HttpsNetworkManager;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Tells the networking server which push endpoint (the Amazon SNS endpoint this device
 * registered) belongs to the logged attendee, so that messages and meeting requests reach this
 * device: REGISTER posts it to {api}/devices, UNREGISTER (logout) deletes it there. Without a push
 * endpoint or a session nothing is sent.
 */
public class NetworkingDeviceTask extends AsyncTask<Void, Void, Void> {

    /**
     * REGISTER builds a POST. Any other value builds the DELETE.
     */
    public enum ACTION {
        REGISTER,
        UNREGISTER
    }

    /**
     * Held weakly: if the context is gone before the work starts, the task ends without sending
     * anything.
     */
    private final WeakReference<Context> context;
    private final ACTION action;
    // Read now: on logout the session is dropped right after this task is started.
    private final String endpointArn;
    private final String sessionToken;

    public NetworkingDeviceTask(Context context, ACTION action) {
        this.context = new WeakReference<Context>(context);
        this.action = action;
        this.endpointArn = ApplicationManager.getAppSharedPreferences(context).getString("SHARED_PREFERENCES_AMAZON_PUSH_NOTIFICATION_ARN", null);
        this.sessionToken = NativeNetworkingManager.getInstance(context).getSessionToken();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Context ctx = context.get();
        if (ctx == null) {
            return null;
        }
        NativeNetworkingManager manager = NativeNetworkingManager.getInstance(ctx);
        // If either value is null or empty, nothing is sent and nothing is logged.
        if (TextUtils.isEmpty(endpointArn) || TextUtils.isEmpty(sessionToken)) {
            return null;
        }
        String devicesUrl = String.format("%s/v1/networks/%s/devices", manager.getApiHost(), manager.getApiKey());
        try {
            HttpUriRequest request;
            if (action == ACTION.REGISTER) {
                HttpPost post = new HttpPost(devicesUrl);
                JSONObject body = new JSONObject();
                body.put("platform", "android");
                body.put("endpoint_arn", endpointArn);
                StringEntity entity = new StringEntity(body.toString(), "UTF-8");
                entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                post.setEntity(entity);
                request = post;
            } else {
                // Uri.encode percent-encodes characters such as ':' and '/', so the endpoint
                // survives as a single query value.
                request = new HttpDelete(devicesUrl + "?endpoint_arn=" + Uri.encode(endpointArn));
            }
            request.setHeader("X-Session-Token", sessionToken);
            HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
            int status = client.execute(request).getStatusLine().getStatusCode();
            // Only statuses of 300 and above are logged, and the task never retries, whatever the
            // outcome.
            if (status >= 300) {
                LoggingUtils.logd("Device " + action + " answered " + status);
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Device " + action + " failed", e);
        }
        return null;
    }
}
