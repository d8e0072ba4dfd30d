/*
 * Posts one NetworkingMessage to the chat server as a private message and records it as sent.
 * performRequest converts the message with ZulipMessage.getZulipMessage, puts the recipient and
 * the URL-encoded content in the query string, and authenticates with Basic email:apiKey.
 * handleResponse checks the status code, updates the stored message and broadcasts, and the
 * post-execute callback then broadcasts the result. The response and result fields carry state
 * between these steps.
 */
package com.meldavo.nativenetworking.communication.zulip;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.artifex.mupdf.AsyncTask;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.nativenetworking.messaging.zulip.ZulipMessage;
import com.meldavo.nativenetworking.messaging.zulip.ZulipUser;
import com.meldavo.service.HttpsNetworkManager;
import com.meldavo.utils.ZulipUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

/**
 * Sends the given message as a private-message POST; on a 2xx response it marks the message sent
 * and updates it in the database.
 */
@Deprecated
public class ZulipSendMessageTask extends AsyncTask<Void, Void, Void>{

    private static Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private WeakReference<Context> context;
    private String email;
    private String apiKey;
    private String eventId;
    /**
     * Changed in place: setSent(true) is applied to this object before it is written back to the
     * database.
     */
    private NetworkingMessage message;
    private HttpResponse sendResponse = null;
    /**
     * Undefined until handleResponse or a failed request sets it.
     */
    private NetworkingConstants.EmailAndPasswordResult result = NetworkingConstants.EmailAndPasswordResult.Undefined;

    public ZulipSendMessageTask(Context context, String email, String apiKey, String eventId, NetworkingMessage message) {
        this.context = new WeakReference<>(context);
        this.email = email;
        this.apiKey = apiKey;
        this.eventId = eventId;
        this.message = message;
    }

    @Override
    protected Void doInBackground(Void... params) {
        signUpOrLoginWithEmailAndPassword();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // The result goes out under BROADCAST_LOGIN_ZULIP_FINISHED, the same action that
        // ZulipLoginTask uses.
        if (context.get() != null) {
            final Intent broadcast = new Intent("BROADCAST_LOGIN_ZULIP_FINISHED");
            broadcast.putExtra("BROADCAST_PARAM_RESULT", result);
            context.get().sendBroadcast(broadcast);
        }
    }

    private void signUpOrLoginWithEmailAndPassword() {
        if (performRequest()) {
            handleResponse();
        }
    }

    /**
     * Returns true without requesting when the context is gone; handleResponse then sees a null
     * response and fails.
     */
    private boolean performRequest() {
        if (context.get() != null) {
            HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit

            String host = ZulipUtils.getHost();
            String loginPassword = this.email + ":" + this.apiKey;
            // Base64.DEFAULT ends its output with a newline, which is removed before the header is
            // set.
            String encodedLoginPassword = Base64.encodeToString(loginPassword.getBytes(), Base64.DEFAULT);
            ZulipMessage messageToSend = ZulipMessage.getZulipMessage(message, context.get());
            String baseUrl = null;
            try {
                // Content is URL-encoded as UTF-8, so "hi there & bye" becomes "hi+there+%26+bye".
                // The recipient id is placed inside square brackets without encoding.
                baseUrl = String.format("%s/api/v1/messages?type=private&&to=[%s]&&content=%s", host, messageToSend.recipient_id, URLEncoder.encode(messageToSend.content, HTTP.UTF_8));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                HttpPost post = new HttpPost(baseUrl);
                StringEntity se = new StringEntity("", HTTP.UTF_8);
                // The empty body is labeled application/json; all message data travels in the URL.
                se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                post.setHeader("Authorization", "Basic " + encodedLoginPassword.replace("\n", ""));
                post.setEntity(se);
                sendResponse = client.execute(post);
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
            if (sendResponse == null) {
                result = NetworkingConstants.EmailAndPasswordResult.RequestFailed;
                return;
            }

            // The body is parsed but the result is ignored; success is decided by the status code
            // alone.
            NetworkingUtils.getJSONObjectFromResponseBody(sendResponse);

            int statusCode = sendResponse.getStatusLine().getStatusCode();
            // Only 2xx counts: 200 and 299 pass, while 199 and 300 fail.
            if (statusCode < 200 || statusCode >= 300) {
                result = NetworkingConstants.EmailAndPasswordResult.RequestFailed;
                return;
            }

            // The database update and the broadcast need the context. Without it the send is
            // reported as failed even though the server accepted it.
            if (context.get() != null) {
                message.setSent(true);
                MessageQueries.getInstance(context.get()).updateNetworkingMessage(message);
                sendBroadcast();
                result = NetworkingConstants.EmailAndPasswordResult.Succeeded;
            } else {
                result = NetworkingConstants.EmailAndPasswordResult.RequestFailed;
            }
        } catch (Exception e) {
            result = NetworkingConstants.EmailAndPasswordResult.RequestFailed;
        }
    }

    /**
     * Same mapping as in the fetch task: user id to user, with the uuid copied from the attendee
     * whose key matches the user's email. Duplicate ids keep the last user.
     */
    public Map<String, ZulipUser> convertArrayToHashMap(ZulipUser[] array, Map<String, Attendee> attendees) {
        Map<String, ZulipUser> map = new HashMap<>();
        for (ZulipUser user : array) {
            if (attendees != null) {
                Attendee attendee = attendees.get(user.email);
                if (attendee != null) {
                    user.setUuid(attendee.getUuid());
                }
            }
            map.put(user.getUser_id(), user);
        }
        return map;
    }

    private void sendBroadcast() {
        // Sent only after a successful send, ahead of the broadcast in onPostExecute.
        final Intent broadcast = new Intent("BROADCAST_CHAT_API_KEY_AVAILABLE");
        broadcast.putExtra("BROADCAST_PARAM_RESULT", result);
        context.get().sendBroadcast(broadcast);
    }
}
