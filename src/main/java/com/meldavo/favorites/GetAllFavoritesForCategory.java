/*
 * Builds a Volley GET for the favourites of one event, optionally narrowed to an attendee and a
 * category, and while parsing the reply pushes the decoded favourites into the notes, ratings and
 * favourites stores, then signals completion. newRequest assembles the URL, headers and retry
 * policy, and stores category and attendeeUuid on the request. The parse step reads those two
 * fields back to decide whether the data belongs to the logged attendee or to someone else. Both
 * loaders decode the same JSON text with one shared Gson instance, and sendBroadcast runs after
 * either of them, even when parsing failed.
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
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.RatingQueries;
import com.meldavo.user_database.UserDatabaseHelper;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * GET favorites in the current event and hand them over to the managers
 * of the application logic.
 */
public class GetAllFavoritesForCategory extends JsonArrayRequest {

	private static Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	/**
	 * Held weakly so a queued request does not keep the context alive; every use checks get() for
	 * null and skips the work if the context was collected. It is set by newRequest, and parsing
	 * before setContext would throw because the field is still null.
	 */
	private WeakReference<Context> context;
    /**
     * Read during parsing: for another attendee it picks the single list that is handed to a
     * manager.
     */
    private String category;
    /**
     * Compared with the logged attendee's uuid to choose between the own loader and the others
     * loader; a null value always goes to the others loader.
     */
    private String attendeeUuid;

    /**
     * Create a request to sync the favorites from the server and into the local cache.
     * If favorites are found, they are loaded into the matching managers when the response is parsed.
     * @param context the current application context
     * @param category sessions, notes, partners, etc.
     * @return the request to get favorites from the server
     */
    static GetAllFavoritesForCategory newRequest(final Context context,
                                                 final Response.Listener<JSONArray> responseListener,
                                                 final Response.ErrorListener errorListener,
                                                 final String eventId,
                                                 final String attendeeUuid,
                                                 final String category) {

        // Host and network key come from the shared networking singleton, so the request targets
        // whichever network is active when it is built.
        String current_network = NativeNetworkingManager.getInstance(context).getApiHost();
        String current_uuid = NativeNetworkingManager.getInstance(context).getApiKey();
        // Example: host h, key k, event e, attendee a and category notes give
        // h/v1/networks/k/favourites?event_id=e&attendee_id=a&category=notes; a null attendee or
        // category drops that parameter.
        StringBuilder stringBuilder = new StringBuilder(String.format("%s/v1/networks/%s/" +
                "favourites?event_id=%s", current_network, current_uuid, eventId));
        if (attendeeUuid != null) {
            stringBuilder.append(String.format("&attendee_id=%s", attendeeUuid));
        }
        if (category != null) {
            stringBuilder.append(String.format("&category=%s", category));
        }
        String url = stringBuilder.toString();

        GetAllFavoritesForCategory jsonRequest = new GetAllFavoritesForCategory(url, responseListener, errorListener);
        jsonRequest.setContext(context);
        // Stored on the request because the parse step runs later and has no other access to the
        // factory arguments.
        jsonRequest.category = category;
        jsonRequest.attendeeUuid = attendeeUuid;

        // 10 s initial timeout, 2 retries and backoff multiplier 1.0: Volley adds the current
        // timeout times the multiplier on each retry, so the three attempts wait 10 s, 20 s and 40
        // s.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                2,
                1.0F));

        Map<String, String> myHeaders = new HashMap<>();
        // The session token is read once here; a token that changes after this point is not picked
        // up by this request.
        myHeaders.put("X-Session-Token", NativeNetworkingManager
                .getInstance(context).getSessionToken());
        myHeaders.put("Content-type", "application/json");
        jsonRequest.setHeaders(myHeaders);

        return jsonRequest;
    }

    private GetAllFavoritesForCategory(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
        // Caching is off so each sync goes to the server instead of being served from Volley's
        // cache.
        setShouldCache(false);
    }


    @Override
    protected Response<JSONArray> parseNetworkResponseUnpacked(NetworkResponse response) {
        Response<JSONArray> toReturn = null;
        String responseJson = null;
        try {
            // Decodes the raw bytes with the charset named in the Content-Type header;
            // parseCharset falls back to ISO-8859-1 when none is given.
            responseJson = new String(response.processedData, HttpHeaderParser.parseCharset(response.headers));
            // The JSONArray validates the body and feeds the listener; the loaders below read
            // responseJson again with Gson.
            toReturn = Response.success(new JSONArray(responseJson),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            toReturn = Response.error(new ParseError(e));
        } catch (JSONException e) {
            e.printStackTrace();
            // Clearing the text makes both loaders skip their work, yet the broadcast below still
            // fires alongside the error result.
            responseJson = null;
            toReturn = Response.error(new ParseError(e));
        }

        // Own favourites are routed by each entity's category; anyone else's are routed by the
        // requested category. A null attendeeUuid goes to the others branch.
        if (attendeeUuid != null && attendeeUuid.equals(EventsManager.getInstance().getLoggedAttendeeUuid())) {
            loadMyFavoritesFromResponse(responseJson);
        } else {
            loadOthersFavoritesFromResponse(responseJson);
        }

        // Sent after loading on success and on failure alike, so listeners learn that the sync
        // ended either way.
        sendBroadcast();

        return toReturn;
    }

    /**
     * Loads the favorite entities from the response into the notes, ratings and favorites managers
     * @param response the json string response from the server containing all the favorites
     */
    private void loadMyFavoritesFromResponse(String response) {
        // Both a live context and text that parsed as JSON are required; otherwise nothing is
        // loaded.
        if (context.get() != null && response != null) {
            FavoriteEntity[] entities = gson.fromJson(response, FavoriteEntity[].class);
            List<FavoriteEntity> notes = new ArrayList<>();
            List<FavoriteEntity> ratings = new ArrayList<>();
            List<FavoriteEntity> onboarding = new ArrayList<>();
            List<FavoriteEntity> others = new ArrayList<>();

            // Entries are split by their own category, ignoring case; anything that is not notes,
            // ratings or onboarding goes to the general favourites store.
            for (FavoriteEntity entity : entities) {
                if (entity.category.equalsIgnoreCase("notes")) {
                    notes.add(entity);
                } else if (entity.category.equalsIgnoreCase("ratings")) {
                    ratings.add(entity);
                } else if (entity.category.equalsIgnoreCase("onboarding")) {
                    onboarding.add(entity);
                } else {
                    others.add(entity);
                }
            }

            // Each store is called only when its list has entries, so a response with no notes
            // leaves NotesManager untouched.
            if (notes.size() > 0) {
                NotesManager.getInstance(context.get()).loadCurrentEventFavoritesFromList(notes);
            }
            if (ratings.size() > 0) {
                RatingQueries.getInstance(context.get()).loadCurrentEventFavoritesFromList(ratings);
            }
            if (others.size() > 0) {
                FavoritesManager.getInstance(context.get()).loadCurrentEventFavoritesFromList(others);
            }
        }
    }

    /**
     * Unlike the own loader, this hands over at most one list: the one whose name matches the
     * requested category, ignoring case.
     */
    private void loadOthersFavoritesFromResponse(String response) {
        if (context.get() != null && response != null) {

            String loggedAttendeeUuid = EventsManager.getInstance().getLoggedAttendeeUuid();
            FavoriteEntity[] entities = gson.fromJson(response, FavoriteEntity[].class);
            List<FavoriteEntity> notes = new ArrayList<>();
            List<FavoriteEntity> ratings = new ArrayList<>();
            List<FavoriteEntity> onboarding = new ArrayList<>();
            List<FavoriteEntity> sessions = new ArrayList<>();
            List<FavoriteEntity> speakers = new ArrayList<>();
            List<FavoriteEntity> partners = new ArrayList<>();
            List<FavoriteEntity> delegates = new ArrayList<>();
            List<FavoriteEntity> sharedContacts = new ArrayList<>();
            List<FavoriteEntity> globalSharedContacts = new ArrayList<>();

            // Example: category speakers with a response of two notes and one speaker entry passes
            // just that speaker to loadOtherFavoriteSpeakersFromList, and the notes are dropped.
            for (FavoriteEntity entity : entities) {
                if (entity.category.equalsIgnoreCase("notes")) {
                    notes.add(entity);
                } else if (entity.category.equalsIgnoreCase("ratings")) {
                    ratings.add(entity);
                } else if (entity.category.equalsIgnoreCase("onboarding")) {
                    onboarding.add(entity);
                } else if (entity.category.equalsIgnoreCase("sessions")) {
                    sessions.add(entity);
                } else if (entity.category.equalsIgnoreCase("speakers")) {
                    speakers.add(entity);
                } else if (entity.category.equalsIgnoreCase("partners")) {
                    partners.add(entity);
                } else if (entity.category.equalsIgnoreCase("delegates")) {
                    delegates.add(entity);
                } else if (entity.category.equalsIgnoreCase("sharedcontacts")) {
                    // A shared contact is kept only when the logged attendee is its owner
                    // (attendee_uuid) or its target (f_key).
                    if (loggedAttendeeUuid.equalsIgnoreCase(entity.attendee_uuid) ||
                            loggedAttendeeUuid.equalsIgnoreCase(entity.f_key)) {
                        // Load only the shared contacts that involve me: Logged user sending means it's mine
                        sharedContacts.add(entity);
                    }
                } else if (entity.category.equalsIgnoreCase("globalsharedcontacts")) {
                    globalSharedContacts.add(entity);
                }
            }

            // These calls run even when the matching list is empty, so the manager receives an
            // empty list instead of being skipped.
            if ("notes".equalsIgnoreCase(category)) {
                NotesManager.getInstance(context.get()).loadCurrentEventFavoritesFromList(notes);
            }
            if ("ratings".equalsIgnoreCase(category)) {
                RatingQueries.getInstance(context.get()).loadCurrentEventFavoritesFromList(ratings);
            }
            if ("sessions".equalsIgnoreCase(category)) {
                FavoritesManager.getInstance(context.get()).loadOtherFavoriteSessionsFromList(sessions);
            }
            if ("speakers".equalsIgnoreCase(category)) {
                FavoritesManager.getInstance(context.get()).loadOtherFavoriteSpeakersFromList(speakers);
            }
            if ("partners".equalsIgnoreCase(category)) {
                FavoritesManager.getInstance(context.get()).loadOtherFavoritePartnersFromList(partners);
            }
            if ("delegates".equalsIgnoreCase(category)) {
                FavoritesManager.getInstance(context.get()).loadOtherFavoriteDelegatesFromList(delegates);
            }
            if ("sharedcontacts".equalsIgnoreCase(category)) {
                FavoritesManager.getInstance(context.get()).loadOtherFavoriteSharedContactsFromList(sharedContacts);
            }
            if ("globalsharedcontacts".equalsIgnoreCase(category)) {
                FavoritesManager.getInstance(context.get()).loadOtherFavoriteGlobalSharedContactsFromList(globalSharedContacts);
            }
        }
    }
    /**
     * Wraps the context weakly; newRequest calls this before returning the request.
     */
    public void setContext(Context context) {
        this.context = new WeakReference<>(context);
    }

    private void sendBroadcast() {
        if (context.get() != null) {
            // Observers keyed on allFavorites are notified first, then the app-wide broadcast goes
            // out under the same action name the notifications request uses.
            UserDatabaseHelper.getInstance(context.get()).notifyObserversOnUIThread("allFavorites");
            Intent intent = new Intent("BROADCAST_GET_FAVORITES_FINISHED");
            context.get().sendBroadcast(intent);
        }
    }
}
