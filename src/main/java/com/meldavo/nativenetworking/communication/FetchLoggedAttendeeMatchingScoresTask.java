/*
 * Runs a background GET for the signed-in attendee's matching scores. A 200 body is parsed into a
 * uuid-to-score map plus minimum and maximum, and these are loaded into the local attendee list
 * from the background thread. onPostExecute then broadcasts with the same action names as the
 * attendee-details task, chosen from the same status flags. The context is held weakly, and the
 * broadcast is skipped once it is gone.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.meldavo.favorites.JsonStorageUtils;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MatchingScore;
import com.meldavo.service.HttpsNetworkManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;

public class FetchLoggedAttendeeMatchingScoresTask extends AsyncTask<Void, Void, Void> {
    /**
     * Weak so the task does not keep an Activity alive; each use calls get() again, because the
     * referent can disappear between calls.
     */
    private WeakReference<Context> context;
    private Attendee loggedAttendee;

    private HttpResponse response;
    private JSONArray returnObjectArray;
    /**
     * Filled from index 0 of the array returned by matchingScoresFromJSON; minScore and maxScore
     * come from indices 1 and 2 and are passed with it.
     */
    private HashMap<String, MatchingScore> matchingScores;
    private int minScore;
    private int maxScore;

    private boolean communicationFailed;
    private boolean sessionTokenInvalid;
    private boolean attendeeNotActivated;
    private boolean attendeeContentNotModified;

    public FetchLoggedAttendeeMatchingScoresTask(Attendee loggedAttendee, Context context) {
        this.loggedAttendee = loggedAttendee;
        this.context = new WeakReference<>(context);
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

        Intent intent;

        // Reuses the details task's action names, so any receiver of those actions also fires when
        // scores finish loading.
        if (!communicationFailed) {
            if (attendeeContentNotModified)
                intent = new Intent("BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_UNCHANGED");
            else
                intent = new Intent("BROADCAST_LOGGED_ATTENDEE_DETAILS_FETCHED_FROM_SERVER");
        }
        else {
            if (sessionTokenInvalid)
                intent = new Intent("BROADCAST_SESSION_TOKEN_INVALID");
            else if (attendeeNotActivated)
                intent = new Intent("BROADCAST_ATTENDEE_NOT_ACTIVATED");
            else
                intent = new Intent("BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_FAILURE");
        }

        if (context.get() != null)
            context.get().sendBroadcast(intent);
    }

    private boolean performRequest() {
        HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);

        try{
            // With host H and key K the URL is H/v1/networks/K/my_matching_scores; no
            // If-None-Match is sent here.
            String url = String.format("%s/v1/networks/%s/my_matching_scores", NativeNetworkingManager.getInstance(context.get()).getApiHost(), NativeNetworkingManager.getInstance(context.get()).getApiKey());
            HttpGet get = new HttpGet(url);
            get.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context.get()).getSessionToken());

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
                    // Leads to the UNCHANGED broadcast; no scores are loaded.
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
                    communicationFailed = true;
                    System.err.println(String.format("Received response with unknown status code (%s) in FetchLoggedAttendeeDetailsFromServerTask request.", statusCode));
            }

        }
        catch (Exception exc) {
            communicationFailed = true;
            exc.printStackTrace();
        }
    }

    private void processResponse(HttpResponse response) {
        try {
            returnObjectArray = NetworkingUtils.getJSONArrayFromResponseBody(response);

            if (returnObjectArray != null) {
                // The local array shadows the field of the same name; this.returnObjectArray is
                // the parsed JSON. A cast failure on the three entries below is caught and counts
                // as a failure.
                Object[] returnObjectArray = JsonStorageUtils.matchingScoresFromJSON(this.returnObjectArray, loggedAttendee.getUuid());
                matchingScores = (HashMap) returnObjectArray[0];
                minScore = (Integer) returnObjectArray[1];
                maxScore = (Integer) returnObjectArray[2];

                if (matchingScores != null && context.get() != null) {
                    // Runs inside doInBackground, so the database load stays off the main thread.
                    AttendeeQueries.getInstance(context.get()).loadMatchingScoresToAttendeeList(matchingScores, minScore, maxScore);
                }
            }
        } catch (Exception exc) {
            // Covers parse, cast and database errors alike; all of them produce the generic
            // failure broadcast.
            communicationFailed = true;
            exc.printStackTrace();
        }
    }

}
