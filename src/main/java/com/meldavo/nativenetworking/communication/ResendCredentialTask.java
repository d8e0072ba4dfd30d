/*
 * Sends one credential resend request on a background thread and broadcasts its outcome. The
 * constructor fixes the endpoint action, the broadcast action and the result enum. doInBackground
 * stores a constant of that enum in result, and onPostExecute then sends it.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;

import com.artifex.mupdf.AsyncTask;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.service.HttpsNetworkManager;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Asks the server to mail a credential again: POST {api}/auth/{action} with the email. 404 means
 * no one has that email. Broadcasts the given action with the caller's result type (Undefined,
 * RequestFailed, Succeeded, EmailNotFound) as BROADCAST_PARAM_RESULT.
 */
abstract class ResendCredentialTask<R extends Enum<R>> extends AsyncTask<Void, Void, Void> {

    private final WeakReference<Context> context;
    private final String email;
    private final String action;
    private final String broadcast;
    private final Class<R> resultType;
    private R result;

    /**
     * The result enum needs constants named Undefined, Succeeded, EmailNotFound and RequestFailed,
     * because each is looked up by name.
     */
    ResendCredentialTask(Context context, String email, String action, String broadcast, Class<R> resultType) {
        this.context = new WeakReference<Context>(context);
        this.email = email;
        this.action = action;
        this.broadcast = broadcast;
        this.resultType = resultType;
        this.result = result("Undefined");
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // With the context gone no request is made, and onPostExecute sends nothing.
        Context ctx = context.get();
        if (ctx == null) {
            return null;
        }
        NativeNetworkingManager manager = NativeNetworkingManager.getInstance(ctx);
        try {
            HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
            // Sets only the connection timeout, 10 seconds.
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
            HttpPost request = new HttpPost(String.format("%s/v1/networks/%s/auth/%s", manager.getApiHost(), manager.getApiKey(), action));
            JSONObject body = new JSONObject();
            // Surrounding spaces are trimmed. With a null email, org.json drops the key and the
            // body is {}.
            body.put("email", email != null ? email.trim() : null);
            StringEntity entity = new StringEntity(body.toString(), "UTF-8");
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            request.setEntity(entity);
            int status = client.execute(request).getStatusLine().getStatusCode();
            // Status 200 gives Succeeded and 404 gives EmailNotFound. Anything else, e.g. 500, and
            // any exception below give RequestFailed.
            result = result(status == 200 ? "Succeeded" : status == 404 ? "EmailNotFound" : "RequestFailed");
        } catch (Exception e) {
            result = result("RequestFailed");
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Reads the weak reference again; if the context was collected meanwhile, no broadcast is
        // sent.
        if (context.get() != null) {
            Intent intent = new Intent(broadcast);
            intent.putExtra("BROADCAST_PARAM_RESULT", result);
            context.get().sendBroadcast(intent);
        }
    }

    private R result(String name) {
        return Enum.valueOf(resultType, name);
    }
}
