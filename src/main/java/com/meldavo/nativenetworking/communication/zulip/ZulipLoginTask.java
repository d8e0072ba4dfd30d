/*
 * Exchanges an email and password for a chat API key in the background. performRequest posts the
 * credentials as a UTF-8 form. handleResponse extracts the key from the JSON body, stores it
 * through NativeNetworkingManager and broadcasts that it is available. The post-execute callback
 * then broadcasts the final result and shows a failure toast for any result other than Succeeded.
 * These steps share the response and result fields, so they depend on running in that order.
 */
package com.meldavo.nativenetworking.communication.zulip;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.artifex.mupdf.AsyncTask;
import com.meldavo.LocalizationManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.service.HttpsNetworkManager;
import com.meldavo.utils.ZulipUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class ZulipLoginTask extends AsyncTask<Void, Void, Void> {

    /**
     * Held weakly; each step checks it and fails or skips its work when the context has been
     * collected.
     */
    private WeakReference<Context> context;
    private String email;
    private String password;
    private HttpResponse response = null;
    /**
     * Starts as Undefined; only handleResponse sets Succeeded.
     */
    private NetworkingConstants.EmailAndPasswordResult result = NetworkingConstants.EmailAndPasswordResult.Undefined;

    public ZulipLoginTask(Context context, String email, String password) {
        this.context = new WeakReference<>(context);
        this.email = email;
        this.password = password;
    }

    @Override
    protected Void doInBackground(Void... params) {
        signUpOrLoginWithEmailAndPassword();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Listeners get the result for every outcome, including failures.
        if (context.get() != null) {
            final Intent broadcast = new Intent("BROADCAST_LOGIN_ZULIP_FINISHED");
            broadcast.putExtra("BROADCAST_PARAM_RESULT", result);
            context.get().sendBroadcast(broadcast);
        }

        final Context ctx = context.get();
        // The toast needs a live context, so it is skipped once the context has been collected.
        if (result != NetworkingConstants.EmailAndPasswordResult.Succeeded && ctx != null) {
            Toast.makeText(ctx, LocalizationManager.getString("chat_login_failed"), Toast.LENGTH_SHORT).show();
        }
    }

    private void signUpOrLoginWithEmailAndPassword() {
        // A request that threw skips parsing, because result is already RequestFailed.
        if (performRequest()) {
            handleResponse();
        }
    }

    private boolean performRequest() {
        if (context.get() != null) {
            HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
            // Only the connection timeout, 10 s, is set here.
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit
            String baseUrl = String.format("%s/api/v1/fetch_api_key", ZulipUtils.getHost());

            try {
                HttpPost post = new HttpPost(baseUrl);
                List<NameValuePair> form = new ArrayList<>();
                form.add(new BasicNameValuePair("username", email));
                // Credentials travel in the POST body as form fields, URL-encoded in UTF-8, not in
                // an Authorization header.
                form.add(new BasicNameValuePair("password", password));
                UrlEncodedFormEntity se = new UrlEncodedFormEntity(form, HTTP.UTF_8);
                post.setEntity(se);
                response = client.execute(post);
            } catch (Exception ex) {
                result = NetworkingConstants.EmailAndPasswordResult.RequestFailed;
                return false;
            }
        }
        return true;
    }

    private void handleResponse() {
        try {
            // Null when the context was gone and no request was made.
            if (response == null) {
                result = NetworkingConstants.EmailAndPasswordResult.RequestFailed;
                Toast.makeText(context.get(), LocalizationManager.getString("chat_login_failed"), Toast.LENGTH_SHORT).show();
                return;
            }
            JSONObject json = NetworkingUtils.getJSONObjectFromResponseBody(response);
            String apiKey = NetworkingUtils.getApiKeyFromJSONObject(json);
            // An empty or absent key, or a collected context, fails the login.
            if (TextUtils.isEmpty(apiKey) || context.get() == null) {
                result = NetworkingConstants.EmailAndPasswordResult.RequestFailed;
                Toast.makeText(context.get(), LocalizationManager.getString("chat_login_failed"), Toast.LENGTH_SHORT).show();
                return;
            }

            // The key is stored before the broadcast goes out, so a listener that reads it after
            // the broadcast finds it.
            NativeNetworkingManager.getInstance(context.get()).setChatApiKey(apiKey);
            sendBroadcast();
            result = NetworkingConstants.EmailAndPasswordResult.Succeeded;
        } catch (Exception e) {
            // Unreadable bodies and exceptions from storing the key end here as RequestFailed.
            result = NetworkingConstants.EmailAndPasswordResult.RequestFailed;
        }
    }

    private void sendBroadcast() {
        // Separate from the login-finished broadcast sent in onPostExecute.
        final Intent broadcast = new Intent("BROADCAST_CHAT_API_KEY_AVAILABLE");
        broadcast.putExtra("BROADCAST_PARAM_RESULT", result);
        context.get().sendBroadcast(broadcast);
    }
}
