package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;

import com.artifex.mupdf.AsyncTask;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants.AccessCodeResendResult;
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
 * Asks the server to send an attendee's access code again: POST {api}/auth/access_code_resend
 * with the attendee's email. 404 means no attendee has that email. Broadcasts
 * BROADCAST_ACCESS_CODE_RESEND_FINISHED.
 */
public class RequestAccessCodeTask extends AsyncTask<Void, Void, Void> {

    private final WeakReference<Context> context;
    private final String email;
    private AccessCodeResendResult result = AccessCodeResendResult.Undefined;

    public RequestAccessCodeTask(Context context, String emailAccessCodeIdentifier) {
        this.context = new WeakReference<Context>(context);
        this.email = emailAccessCodeIdentifier;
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
            HttpPost request = new HttpPost(String.format("%s/v1/networks/%s/auth/access_code_resend", manager.getApiHost(), manager.getApiKey()));
            JSONObject body = new JSONObject();
            body.put("email", email != null ? email.trim() : null);
            StringEntity entity = new StringEntity(body.toString(), "UTF-8");
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            request.setEntity(entity);
            int status = client.execute(request).getStatusLine().getStatusCode();
            result = status == 200 ? AccessCodeResendResult.Succeeded
                    : status == 404 ? AccessCodeResendResult.EmailNotFound : AccessCodeResendResult.RequestFailed;
        } catch (Exception e) {
            result = AccessCodeResendResult.RequestFailed;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (context.get() != null) {
            Intent intent = new Intent("BROADCAST_ACCESS_CODE_RESEND_FINISHED");
            intent.putExtra("BROADCAST_PARAM_RESULT", result);
            context.get().sendBroadcast(intent);
        }
    }
}
