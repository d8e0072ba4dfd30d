/*
 * Runs the GET on a background thread with a 10 s connect timeout and the session token as
 * X-Session-Token. It keeps the response text only for a 200 answer whose body has an availability
 * key, then broadcasts from onPostExecute on the main thread. result doubles as the success flag:
 * an exception, another status or a missing key leaves it null and produces the failure broadcast.
 * getUrl is shared with AttendeeMeetingsAvailabilityFragment, which posts its saves to the same
 * address.
 */
package com.meldavo.nativenetworking.availability;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.service.HttpsNetworkManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

/**
 * Fetches the logged attendee's meeting availability at the current event,
 * GET H/v1/networks/K/events/E/availability, answered with {"availability": {"event_time_spans":
 * [{start_time, end_time, interval}], "blocked_time_spans": [{start_time, end_time}]}} (seconds).
 * Broadcasts BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER with the JSON text as
 * BROADCAST_PARAM_RESULT, or BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE
 * otherwise.
 */
public class FetchLoggedAttendeeMeetingsAvailabilityFromServerTask extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private String result;

    public FetchLoggedAttendeeMeetingsAvailabilityFromServerTask(Context context) {
        // Only the application context is kept, so the task holds no activity while the request
        // runs.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
            HttpGet get = new HttpGet(getUrl(context));
            get.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());
            HttpResponse response = client.execute(get);
            JSONObject json = NetworkingUtils.getJSONObjectFromResponseBody(response);
            // All three checks must pass. For example, a 200 whose body lacks availability still
            // ends in the failure broadcast.
            if (response.getStatusLine().getStatusCode() == 200 && json != null && json.has("availability")) {
                result = json.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** The logged attendee's availability at the current event; AttendeeMeetingsAvailabilityFragment saves to it. */
    static String getUrl(Context context) {
        NativeNetworkingManager manager = NativeNetworkingManager.getInstance(context);
        // getCurrentEvent() is dereferenced directly, so a current event must be set before the
        // URL is built.
        return String.format("%s/v1/networks/%s/events/%s/availability", manager.getApiHost(), manager.getApiKey(),
                EventsManager.getInstance().getCurrentEvent().getUuid());
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Intent intent;
        // A broadcast is sent in both cases, so the receiver always gets an answer: either the
        // JSON or the failure action.
        if (result != null) {
            intent = new Intent("BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER");
            intent.putExtra("BROADCAST_PARAM_RESULT", result);
        } else {
            intent = new Intent("BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE");
        }
        context.sendBroadcast(intent);
    }
}
