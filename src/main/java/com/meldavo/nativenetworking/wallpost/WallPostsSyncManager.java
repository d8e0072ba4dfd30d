/*
 * Starts wall post downloads for one event through the shared Volley queue and reports failures by
 * broadcasting BROADCAST_WALLPOST_UPDATE_FAILED. One instance is kept for the current event, and
 * getInstance builds a new one when a different non-null event uuid is passed.
 * fetchWallPostsWithTimeLimit throttles fetchWallPosts using a timestamp kept in shared
 * preferences. isRunning marks a list fetch that is still in flight.
 */
package com.meldavo.nativenetworking.wallpost;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldavo.ApplicationManager;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.wallpost.requests.GetAllWallPostsRequest;
import com.meldavo.nativenetworking.wallpost.requests.GetWallPostRequest;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class WallPostsSyncManager {
    private static WallPostsSyncManager instance = null;

    /**
     * Holds the application context weakly; each request and each broadcast reads it through
     * get().
     */
    private WeakReference<Context> weakContext;
    private String currentEventUuid;
    private boolean isRunning;
    private final VolleyNetworkQueue queue;

    private WallPostsSyncManager(Context context, VolleyNetworkQueue queue, String currentEventUuid){
        weakContext = new WeakReference<>(context.getApplicationContext());

        this.queue = queue;
        this.currentEventUuid = currentEventUuid;
        this.isRunning = false;
    }


    /**
     * The event check ignores case and is repeated under the lock, so a thread that waited does
     * not rebuild an instance another thread just made. A null eventUuid returns the existing
     * instance, or on first use creates one whose event is null.
     */
    public static WallPostsSyncManager getInstance(Context context, String eventUuid){
        if(instance == null || (eventUuid != null && !eventUuid.equalsIgnoreCase(instance.currentEventUuid))){
            synchronized(WallPostsSyncManager.class) {
                if (instance == null || (eventUuid != null && !eventUuid.equalsIgnoreCase(instance.currentEventUuid))) {

                    VolleyNetworkQueue queue = VolleyNetworkQueue.getInstance(context);
                    instance = new WallPostsSyncManager(context, queue, eventUuid);
                }
            }
        }

        return instance;
    }

    private void sendRefreshFailedBroadcast(){
        Intent wallPostUpdateFailedIntent = new Intent("BROADCAST_WALLPOST_UPDATE_FAILED");
        weakContext.get().sendBroadcast(wallPostUpdateFailedIntent);
    }

    /**
     * isRunning is set before sending and cleared by either callback. Only the error path
     * broadcasts, and the success listener does not read the returned array.
     */
    public void fetchWallPosts(){
        if(queue != null && weakContext.get() != null){
            isRunning = true;
        }

        queue.sendJSONRequest(GetAllWallPostsRequest.createRequest(weakContext.get().getApplicationContext(), currentEventUuid, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(Request<JSONArray> request, JSONArray response, Response<JSONArray> wrappedResponse) {
                isRunning = false;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(Request request, VolleyError error) {
                isRunning = false;
                sendRefreshFailedBroadcast();
            }
        }));
    }

    public void fetchWallPost(String wallPostUuid){
        // Requests one post of the current event; the only callback effect is the failed-refresh
        // broadcast on error.
        queue.sendJSONRequest(GetWallPostRequest.createRequest(weakContext.get().getApplicationContext(), currentEventUuid, wallPostUuid, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(Request<JSONObject> request, JSONObject response, Response<JSONObject> wrappedResponse) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(Request request, VolleyError error) {
                sendRefreshFailedBroadcast();
            }
        }));
    }

    /**
     * Fetches only when more than 30 seconds have passed since the stored time, e.g. a call 20 s
     * after it does nothing and one 31 s after it fetches. A missing preference reads as 0, so the
     * first call always fetches.
     */
    public void fetchWallPostsWithTimeLimit(){
        long lastFetchTime;
        final long fetchLimit = TimeUnit.SECONDS.toMillis(30);

        SharedPreferences sharedPreferences = ApplicationManager.getAppSharedPreferences(weakContext.get());
        lastFetchTime = sharedPreferences.getLong("SHARED_PREFERENCE_LAST_WALLPOST_FETCH_TIME", 0);

        if(lastFetchTime + fetchLimit < System.currentTimeMillis()){
            fetchWallPosts();
            // The time is recorded when the request is sent, not when it finishes, so a failed
            // fetch still blocks fetches for the next 30 seconds.
            sharedPreferences.edit().putLong("SHARED_PREFERENCE_LAST_WALLPOST_FETCH_TIME", System.currentTimeMillis()).apply();
        }
    }
}
