/*
 * Builds a Volley GET against the same favourites endpoint and, while parsing the reply, turns
 * each entry into a message stored by MessageManager; viewed-notifications entries instead mark an
 * existing message as read. newRequest assembles the URL, headers and retry policy. The parse step
 * checks that the body is a JSON array, hands the text to the loader, then broadcasts completion.
 * If the body cannot be decoded or parsed, the method returns an error at once, so nothing is
 * stored and no broadcast goes out.
 */
package com.meldavo.favorites;

import android.content.Context;
import android.content.Intent;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.meldavo.message.GenericMessage;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.message.MessageManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * GET notifications in the current event and store them as messages
 * in the MessageManager.
 */
public class GetAllNotificationsForCategory extends JsonArrayRequest {

	private static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	private WeakReference<Context> context;
    private String category;
    private String attendeeUuid;
    /**
     * Expects created_at with milliseconds and a numeric offset such as +0100 for the Z part.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private GetAllNotificationsForCategory(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        setShouldCache(false);
    }

    /**
     * Create a request to sync the notifications from the server and into the local cache.
     * If notifications are found, they are stored as messages when the response is parsed.
     * @param context the current application context
     * @param category the notification category to request
     * @return the request to get notifications from the server
     */
    static GetAllNotificationsForCategory newRequest(final Context context,
                                                     final Response.Listener<JSONArray> responseListener,
                                                     final Response.ErrorListener errorListener,
                                                     final String eventId,
                                                     final String attendeeUuid,
                                                     final String category) {

        String current_network = NativeNetworkingManager.getInstance(context).getApiHost();
        String current_uuid = NativeNetworkingManager.getInstance(context).getApiKey();
        // Same URL shape as the favourites request, so the server is asked for favourites filtered
        // by the given category.
        StringBuilder stringBuilder = new StringBuilder(String.format("%s/v1/networks/%s/" +
                "favourites?event_id=%s", current_network, current_uuid, eventId));
        if (attendeeUuid != null) {
            stringBuilder.append(String.format("&attendee_id=%s", attendeeUuid));
        }
        if (category != null) {
            stringBuilder.append(String.format("&category=%s", category));
        }
        String url = stringBuilder.toString();

        GetAllNotificationsForCategory jsonRequest = new GetAllNotificationsForCategory(url, responseListener, errorListener);
        jsonRequest.setContext(context);
        jsonRequest.category = category;
        jsonRequest.attendeeUuid = attendeeUuid;

        // At most three attempts, waiting 10 s, 20 s and 40 s, since each retry adds the current
        // timeout times 1.0.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                2,
                1.0F));

        Map<String, String> myHeaders = new HashMap<>();
        myHeaders.put("X-Session-Token", NativeNetworkingManager
                .getInstance(context).getSessionToken());
        myHeaders.put("Content-type", "application/json");
        jsonRequest.setHeaders(myHeaders);

        return jsonRequest;
    }


    @Override
    protected Response<JSONArray> parseNetworkResponseUnpacked(NetworkResponse response) {
        Response<JSONArray> toReturn = null;
        String responseJson = null;
        try {
            responseJson = new String(response.processedData, HttpHeaderParser.parseCharset(response.headers));
            toReturn = Response.success(new JSONArray(responseJson),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Returning here skips loading and the broadcast, unlike the favourites request, which
            // still broadcasts on error.
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }

        loadNotificationsFromResponse(responseJson);

        sendBroadcast();

        return toReturn;
    }

    private void loadNotificationsFromResponse(String response) {
        if (context.get() != null && response != null) {
            FavoriteEntity[] entities = gson.fromJson(response, FavoriteEntity[].class);
            for (FavoriteEntity entity : entities) {
                // viewed-notifications entries carry the message key in f_key and an integer in
                // f_value; a non-numeric f_value or any failure in markAsRead is swallowed, and
                // the loop moves on to the next entry.
                if (entity.category.equalsIgnoreCase("viewed-notifications")) {
                    try {
                        MessageManager.getInstance(context.get()).markAsRead(entity.f_key,Integer.parseInt(entity.f_value));
                    }catch (Exception e){}
                } else {
                    // Every other category becomes a new stored message.
                    insertMessageForFavorite(entity);
                }
            }
        }
    }

    public void setContext(Context context) {
        this.context = new WeakReference<>(context);
    }

    private void sendBroadcast() {
        if (context.get() != null) {
            // Uses the same action as the favourites request, so a receiver cannot tell which of
            // the two finished.
            Intent intent = new Intent("BROADCAST_GET_FAVORITES_FINISHED");
            context.get().sendBroadcast(intent);
        }
    }

    /**
     * Returns the value of storeMessage; the message key is the entity's f_key and its text is
     * f_value.
     */
    private long insertMessageForFavorite(FavoriteEntity entity) {
        boolean isLoggedAttendee = false;
        // Compared ignoring case; the logged attendee's uuid must be non-null here, or this call
        // throws.
        if (EventsManager.getInstance().getLoggedAttendeeUuid().equalsIgnoreCase(entity.attendee_uuid)) {
            isLoggedAttendee = true;
        }

        NetworkingMessage message = new NetworkingMessage(entity.f_key);
        message.setEventUuid(entity.event_uuid);
        message.setIncoming(!isLoggedAttendee);
        message.setRemoteParticipantUuid(entity.attendee_uuid);
        message.setSent(true);
        message.setIncoming(true);
        message.setText(entity.f_value);
        try {
            // If created_at does not match the pattern, the error is printed and no date is set
            // here; the message is still stored.
            message.setDateTime(format.parse(entity.created_at));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Example: meeting-reminder-notifications maps to TYPE_MEETING_REMINDER, while an unlisted
        // category such as news falls through to TYPE_PUSH.
        if (entity.category.equalsIgnoreCase("meeting-notifications")) {
            message.setType(GenericMessage.TYPE_MEETING);
        } else if (entity.category.equalsIgnoreCase("meeting-reminder-notifications")) {
            message.setType(GenericMessage.TYPE_MEETING_REMINDER);
        } else if (entity.category.equalsIgnoreCase("session-notifications")) {
            message.setType(GenericMessage.TYPE_SESSION_REMINDER);
        } else {
            message.setType(GenericMessage.TYPE_PUSH);
        }

        return MessageManager.getInstance(context.get()).storeMessage(message);
    }
}
