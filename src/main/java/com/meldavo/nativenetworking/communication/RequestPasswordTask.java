package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;

import com.artifex.mupdf.AsyncTask;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants.PasswordResendResult;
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
 * Asks the server to mail a new password to the account with this email (forgotten password):
 * POST {api}/auth/password_resend. 404 means no account has that email. Broadcasts
 * BROADCAST_PASSWORD_RESEND_FINISHED.
 */
public class RequestPasswordTask extends AsyncTask<Void, Void, Void> {

    private final WeakReference<Context> context;
    private final String email;
    private PasswordResendResult result = PasswordResendResult.Undefined;

    public RequestPasswordTask(Context context, String email) {
        this.context = new WeakReference<Context>(context);
        this.email = email;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Context ctx = context.get();
        if (ctx == null) {
            return null;
        }
        NativeNetworkingManager manager = NativeNetworkingManager.getInstance(ctx);
        try {
            HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
            HttpPost request = new HttpPost(String.format("%s/v1/networks/%s/auth/password_resend", manager.getApiHost(), manager.getApiKey()));
            JSONObject body = new JSONObject();
            body.put("email", email != null ? email.trim() : null);
            StringEntity entity = new StringEntity(body.toString(), "UTF-8");
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            request.setEntity(entity);
            int status = client.execute(request).getStatusLine().getStatusCode();
            result = status == 200 ? PasswordResendResult.Succeeded
                    : status == 404 ? PasswordResendResult.EmailNotFound : PasswordResendResult.RequestFailed;
        } catch (Exception e) {
            result = PasswordResendResult.RequestFailed;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (context.get() != null) {
            Intent intent = new Intent("BROADCAST_PASSWORD_RESEND_FINISHED");
            intent.putExtra("BROADCAST_PARAM_RESULT", result);
            context.get().sendBroadcast(intent);
        }
    }
}
