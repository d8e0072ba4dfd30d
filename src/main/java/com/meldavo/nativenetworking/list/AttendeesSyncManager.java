package com.meldavo.nativenetworking.list;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.user_database.UserDatabaseHelper;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendeesSyncManager {

    // Object used to interact with database.
    private final UserDatabaseHelper dbHelper;

    // Network queue to handle volley requests.
    private final VolleyNetworkQueue queue;

    // Used for starting database operations not on UI thread.
    private Runnable loadSectionInfoRunnable = new Runnable() {
        @Override
        public void run() {
            // Sorting by DISPLAY_ORDER sends the section requests in display order.
            Cursor c = dbHelper.query(
                    "ATTENDEE_SECTIONS",
                    " order by DISPLAY_ORDER"
            );

            String currentEventUuid = null;
            if (EventsManager.getInstance().getCurrentEvent() != null) {
                currentEventUuid = EventsManager.getInstance().getCurrentEvent().getUuid();
            }

            if (c != null && c.moveToFirst() && currentEventUuid != null) {
                // Store column indexes.
                int indexLabel = c.getColumnIndex("LABEL");
                int indexEventUuid = c.getColumnIndex("EVENT_UUID");
                int indexETag = c.getColumnIndex("ETAG");

                // Extract data from Cursor for all sections.
                String label;
                String eTag;
                String eventUuid;
                do {
                    label = c.getString(indexLabel);
                    eTag = c.getString(indexETag);
                    eventUuid = c.getString(indexEventUuid);

                    // Send request for section content of the current event.
                    if (eventUuid != null && eventUuid.equalsIgnoreCase(currentEventUuid)) {
                        sendAttendeeSectionContentRequest(label, eTag);
                    }
                } while (c.moveToNext());
            }
            if (c != null) {
                c.close();
            }
            // Every section is queued, or none is (no sections or no current event): the count
            // that this thread held is released. With nothing queued the finish step runs now, so
            // listeners hear about the sync ending.
            decreaseAttendeesRequestCounter();
        }
    };

    // Tag used to cancel all network requests for the same attendees sync event.
    private Object runningTag;

    // Controls whether we need to refresh attendees list again once current request has finished.
    private boolean refreshAgainOnceFinished;

    // Private instance of singleton.
    private static AttendeesSyncManager instance;

    // Singleton instance getter.
    public static AttendeesSyncManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AttendeesSyncManager.class) {
                if (instance == null) {
                    VolleyNetworkQueue queue = VolleyNetworkQueue.getInstance(context);
                    UserDatabaseHelper dbHelper = UserDatabaseHelper.getInstance(context);
                    instance = new AttendeesSyncManager(context, queue, dbHelper);
                }
            }
        }

        return instance;
    }

    // Syncs attendees with the server.
    public void sync() {
        Attendee loggedAttendee = EventsManager.getInstance().getLoggedAttendee();
        final Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        // A non-null runningTag means a sync is already in flight, so a second call does nothing.
        if (runningTag == null && loggedAttendee != null && currentEvent != null &&
                weakContext != null && currentEvent.getUuid() != null) {

            // Init attendees request.
            Request request = AttendeeInfoRequest.newRequest(weakContext.get(),
                    currentEvent.getUuid(),
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(Request<JSONArray> request, JSONArray response,
                                               Response<JSONArray> networkResponse) {
                            // The tag is cleared on success and on error alike. Otherwise sync()
                            // would ignore every later call. The section refresh runs either way.
                            runningTag = null;

                            // Fetch section content.
                            startSectionsRefreshAsync();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(Request request, VolleyError error) {
                            runningTag = null;

                            // Fetch section content.
                            startSectionsRefreshAsync();
                        }
                    }
            );

            if (request != null) {
                // Tag our request so we can cancel it.
                request.setTag(request.hashCode());
                // cancelSyncs() cancels by this tag, which is the request's own hash code.
                runningTag = request.getTag();
            }

            queue.sendJSONRequest(request);
        }
    }

    // Cancels all currently running attendees syncs.
    public void cancelSyncs() {
        if (runningTag != null) {
            queue.cancelAllWithTag(runningTag);
        }
        // The tag is cleared even when nothing was running, so the next sync() can start.
        runningTag = null;
    }

    private int counter;
    private WeakReference<Context> weakContext;

    private AttendeesSyncManager(Context context, VolleyNetworkQueue queue,
                                 UserDatabaseHelper dbHelper) {
        // The application context is kept, not the caller's context. It is held weakly, so get()
        // may return null later.
        weakContext = new WeakReference<Context>(context.getApplicationContext());
        this.dbHelper = dbHelper;
        this.queue = queue;
    }

    private synchronized void decreaseAttendeesRequestCounter() {
        counter--;

        if (counter <= 0) {
            counter = 0;

            if (refreshAgainOnceFinished) {
                // The flag is cleared before calling sync(), so the extra refresh runs once and
                // does not loop.
                refreshAgainOnceFinished = false;
                sync();
            }

            doOnAllFinished();
        }
    }

    /**
     * Called when all requests were done processing.
     */
    private void doOnAllFinished() {
        // Callers run on the section-loading thread or in request callbacks, so observers are
        // notified on the UI thread.
        UserDatabaseHelper.getInstance(weakContext.get()).notifyObserversOnUIThread("allAttendees");

        if (weakContext != null && weakContext.get() != null) {
            NativeNetworkingManager.getInstance(weakContext.get()).fetchLoggedAttendeeMatchingScore();
        }

        // Store that this sync finished.
        EventsManager.getEventSharedPreferences(weakContext.get()).edit().putBoolean(
                "SHARED_PREFERENCE_BROADCAST_SYNC_FINISHED", true).apply();

        // Notify currently opened activity that this sync finished.
        Intent i = new Intent("BROADCAST_SYNC_FINISHED");
        // The result is always true, because failed section requests also count as finished.
        i.putExtra("BROADCAST_PARAM_RESULT", true);

        // Send the broadcast
        if (weakContext != null && weakContext.get() != null) {
            weakContext.get().sendBroadcast(i);
        }
    }

    /**
     * Called when the attendee info request has finished.
     */
    private void startSectionsRefreshAsync() {
        // The loading thread holds one count until it has queued every section, so replies that
        // come in meanwhile cannot bring the count to zero.
        synchronized (this) {
            counter = 1;
        }

        // Start filling things up on a separate thread.
        Thread thread = new Thread(loadSectionInfoRunnable);
        // Every refresh starts a new thread, so the database query stays off the UI thread.
        thread.start();
    }

    /**
     * Called when section info is parsed from database.
     *
     * @param label contains section label.
     * @param eTag  contains section eTag.
     */
    private void sendAttendeeSectionContentRequest(String label, String eTag) {
        if (queue != null && weakContext.get() != null) {
            // The count goes up before the request is queued. Each request's success or error
            // callback lowers it exactly once, so the finish step runs only after the last reply.
            // For example, three sections make 3, then 2, 1 and 0.
            synchronized (this) {
                counter++;
            }
            Event currentEvent = EventsManager.getInstance().getCurrentEvent();
            if (currentEvent != null && currentEvent.getUuid() != null) {
                Request<JSONObject> request =
                        AttendeeSectionContentRequest.newRequest(weakContext.get(),
                                label,
                                eTag,
                                currentEvent.getUuid(),
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(Request<JSONObject> request, JSONObject response,
                                                           Response<JSONObject> networkResponse) {
                                        decreaseAttendeesRequestCounter();
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(Request request, VolleyError error) {
                                        decreaseAttendeesRequestCounter();
                                    }
                                },
                                this.hashCode()
                        );

                queue.sendJSONRequest(request);
            }
        }
    }
}
