/*
 * Runs a background GET for the signed-in attendee's own record and turns the reply into local
 * state and one broadcast. doInBackground sends the session token, plus the stored attendee's etag
 * as If-None-Match so the server can answer 304. It then maps the HTTP status onto the flag
 * fields. onPostExecute reads those flags and fetchedAttendee on the main thread. When a record
 * was parsed it keeps survey answers, saves chat credentials, replaces the logged attendee in
 * EventsManager and may connect messaging, then sends the broadcast. AsyncTask runs onPostExecute
 * after doInBackground, which is why the fields can carry results between threads without locking.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldavo.ApplicationManager;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.detail_view.AttendeeDetailsRequest;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.messaging.zulip.MessagingManagerZulip;
import com.meldavo.service.HttpsNetworkManager;
import com.meldavo.utils.Utils;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchLoggedAttendeeDetailsFromServerTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    /**
     * May be null; then no If-None-Match header is sent and the server has no etag to answer 304
     * against.
     */
    private Attendee loggedAttendee;
    private boolean taskTriggeredByEditProfile;

    private SharedPreferences preferences;

    private HttpResponse response;
    /**
     * Set only after a 200 whose body parses, so on 304 or failure it stays null and onPostExecute
     * skips every storage step.
     */
    private Attendee fetchedAttendee;
    private JSONObject fetchedAttendeeJSON;

    /**
     * Picks the failure branch of onPostExecute; set by a request exception, a null response, any
     * status but 200 or 304, or a JSON parse error in processResponse.
     */
    private boolean communicationFailed;
    private boolean sessionTokenInvalid;
    private boolean attendeeNotActivated;
    private boolean attendeeContentNotModified;

    /**
     * The fetched attendee's etag will be compared with the loggedAttendee's,
     * if the attendee content has not been modified on backend, fetchedAttendee
     * will be null.
     *
     * @param loggedAttendee Attendee previously stored in EventsManager
     * @param context Context
     */
    public FetchLoggedAttendeeDetailsFromServerTask(Attendee loggedAttendee, Context context, boolean taskTriggeredByEditProfile) {
        this.loggedAttendee = loggedAttendee;
        this.context = context;
        this.taskTriggeredByEditProfile = taskTriggeredByEditProfile;

        this.preferences = ApplicationManager.getAppSharedPreferences(context);
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (performRequest())
            checkResponse();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (fetchedAttendee != null && context != null) {
            // Keeps locally stored survey answers when the server payload has none. For example, a
            // fetched attendee with a null payload whose uuid matches a local row inherits that
            // row's payload before being stored.
            if (fetchedAttendee.getSurveyAnswerJsonPayload() == null) {
                Attendee attendee = AttendeeQueries.getInstance(context).getAttendee(fetchedAttendee.getUuid());
                if (attendee != null) {
                    fetchedAttendee.setSurveyAnswerJsonPayload(attendee.getSurveyAnswerJsonPayload());
                }
            }

            String loggedAttendeeString = preferences.getString("SHARED_PREF_LOGGED_ATTENDEE", null);
            // This replaces whatever checkResponse set. For a 200, the unchanged/changed broadcast
            // therefore depends on this string comparison and not on the HTTP status. With nothing
            // stored yet, it counts as modified.
            attendeeContentNotModified = loggedAttendeeString != null
                    && (fetchedAttendeeJSON != null
                    && loggedAttendeeString.equals(fetchedAttendeeJSON.toString()));

            // Runs before setLoggedAttendee, so chat credentials are already in preferences when
            // the new attendee is published.
            saveChatUserAndPassword(fetchedAttendeeJSON);

            EventsManager.getInstance().setLoggedAttendee(fetchedAttendee, fetchedAttendeeJSON);

            if (!taskTriggeredByEditProfile) {
                // if login successful open Zulip chat
                MessagingManagerZulip messagingManagerZulip = MessagingManagerZulip.getInstance(context);
                // Only on sign-in style runs; an edit-profile refresh leaves the messaging
                // connection as it is.
                messagingManagerZulip.connectToMessagingServerImmediate();
            }
        }

        Intent intent;

        if (!communicationFailed) {
            if (attendeeContentNotModified)
                intent = new Intent("BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_UNCHANGED");
            else
                intent = new Intent("BROADCAST_LOGGED_ATTENDEE_DETAILS_FETCHED_FROM_SERVER");

            // Added only on the success branch; failure intents carry no extras.
            intent.putExtra("BROADCAST_PARAM_TASK_TRIGGERED_BY_EDIT_PROFILE", taskTriggeredByEditProfile);
            // After a sign-in inside a running event, the attendee's favourites are loaded as the
            // event's launch loads them, so that a plan sync compares the server with them.
            if (!taskTriggeredByEditProfile && EventsManager.getInstance().getCurrentEvent() != null) {
                FavoritesManager.getInstance(context).fetchAndLoadFavoritesFromNetwork(context, EventsManager.getInstance().getCurrentEvent().getUuid(), EventsManager.getInstance().getLoggedAttendeeUuid());
            }
        }
        else {
            // Only one status is seen per run, so at most one of these two flags is set and the
            // order only decides the fallback.
            if (sessionTokenInvalid)
                intent = new Intent("BROADCAST_SESSION_TOKEN_INVALID");
            else if (attendeeNotActivated)
                intent = new Intent("BROADCAST_ATTENDEE_NOT_ACTIVATED");
            else
                intent = new Intent("BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_FAILURE");
        }

        context.sendBroadcast(intent);
    }

    private boolean performRequest() {
        HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
        // Only the connect timeout, 10000 ms, is set here.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
        String auth = NativeNetworkingManager.getInstance(context).getApiHost();
        String eventUuid = NativeNetworkingManager.getInstance(context).getApiKey();

        try{
            // With host H and key K this builds
            // H/v1/networks/K/me?chat&include_chat_password=true. The include_chat_password flag
            // goes with the chat_password field that saveChatUserAndPassword reads.
            String url = String.format("%s/v1/networks/%s/me?chat&include_chat_password=true", auth, eventUuid);
            HttpGet get = new HttpGet(url);

            get.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());

            if (loggedAttendee != null)
                get.setHeader("If-None-Match", loggedAttendee.getEtag());

            // Any exception, such as a timeout, marks failure and returns false, so checkResponse
            // is skipped.
            response =  client.execute(get);
            return true;
        }
        catch (Exception exc) {
            communicationFailed = true;
            exc.printStackTrace();
            return false;
        }
    }

    private void checkResponse() {
        try {
            if (response == null) {
                communicationFailed = true;
                System.err.println("Received null response in FetchLoggedAttendeeDetailsFromServerTask request.");
                return;
            }

            int statusCode = response.getStatusLine().getStatusCode();

            switch (statusCode) {
                case 200:
                    processResponse(response);
                    break;
                case 304:
                    // fetchedAttendee stays null, so onPostExecute goes straight to the UNCHANGED
                    // broadcast.
                    attendeeContentNotModified = true;
                    break;
                case 401:
                    communicationFailed = true;
                    sessionTokenInvalid = true;
                    System.err.println("Received response with status 401 (session token not sent) in FetchLoggedAttendeeDetailsFromServerTask request.");
                    break;
                case 403:
                    communicationFailed = true;
                    attendeeNotActivated = true;
                    System.err.println("Received response with status 403 (attendee not activated) in FetchLoggedAttendeeDetailsFromServerTask.");
                    break;
                default:
                    // Any other code, such as 500, falls through to the generic failure broadcast.
                    communicationFailed = true;
                    System.err.println(String.format("Received response with unknown status code (%s) in FetchLoggedAttendeeDetailsFromServerTask request.", statusCode));
            }

        }
        catch (Exception exc) {
            // Also catches what processResponse throws outside its own JSON handling. For example,
            // a 200 without an ETag header makes getFirstHeader return null, and getValue on it
            // throws.
            communicationFailed = true;
            exc.printStackTrace();
        }
    }

    private void processResponse(HttpResponse response) {
        Header header = response.getFirstHeader("ETag");
        String newEtag = header.getValue();

        fetchedAttendeeJSON = NetworkingUtils.getJSONObjectFromResponseBody(response);

        try {
            // The new etag goes into the attendee, so the next run sends it as If-None-Match.
            fetchedAttendee = Attendee.attendeeFromJSON(context, fetchedAttendeeJSON, newEtag);
        } catch (JSONException exc) {
            communicationFailed = true;
            exc.printStackTrace();
        }
    }

    private void saveChatUserAndPassword(JSONObject json) {
        if (json == null) return;
        // Unwraps an "attendee" wrapper object if there is one; if that read fails, json stays the
        // outer object and the fields are looked up there.
        if (json.has("attendee")) {
            try {
                json = json.getJSONObject("attendee");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String chatUser = Utils.getStringFromJSON(json, "chat_user");
        String chatPassword =Utils.getStringFromJSON(json, "chat_password");

        // Two separate editors, each applied asynchronously, so the two values are not written as
        // one atomic change.
        preferences.edit().putString("SHARED_PREF_CHAT_USER", chatUser).apply();
        preferences.edit().putString("SHARED_PREF_CHAT_PASSWORD", chatPassword).apply();
    }

    private void fetchAttendeeDetails() {
        if (fetchedAttendee != null) { // force load attendee details if attendee found in list
            AttendeeDetailsRequest request = AttendeeDetailsRequest.newRequest(
                    context.getApplicationContext(),
                    fetchedAttendee.getUuid(),
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(Request<JSONObject> request, JSONObject response, Response<JSONObject> cachedResponse) {
                            //NOOP
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(Request request, VolleyError error) {
                            //NOOP
                        }
                    });

            VolleyNetworkQueue.getInstance(context.getApplicationContext()).sendJSONRequest(request);
        }
    }

}
