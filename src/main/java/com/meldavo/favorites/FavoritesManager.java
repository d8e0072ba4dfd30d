/*
 * Holds the current event's favorites in one in-memory map, shared through a lazily created
 * instance, and keeps that map in step with the backend and with per-entity JSON files on disk.
 * The fetch methods queue Volley requests whose callbacks here are mostly empty, while the public
 * load methods pass lists of FavoriteEntity to two private loaders that file ordinary favorites
 * under the owning attendee's uuid and shared contacts under a category name. Adding or removing
 * an item edits the map, sets favoritesModified and starts a post or delete AsyncTask.
 * storeFavoritesAndNotesToDisk later snapshots the map on the main thread, writes it in the
 * background, and clears the flag only after a write with no failure and no pending request. The
 * two private loaders and the snapshot synchronize on this instance; the other readers and writers
 * do not.
 */
package com.meldavo.favorites;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.Session;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.SessionQueries;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesManager {

    /**
     * Category names passed to the fetch requests. sessions, speakers, partners, delegates,
     * sharedcontacts and globalsharedcontacts are also compared, ignoring case, with
     * FavoriteEntity.category when responses are filtered, and the two shared-contact names double
     * as outer keys of the favorites map.
     */
    public static final String sessions = "sessions";
    public static final String delegates = "delegates";
    public static final String partners = "partners";
    public static final String speakers = "speakers";
    public static final String ratings = "ratings";
    public static final String sharedcontacts = "sharedcontacts";
    public static final String globalsharedcontacts = "globalsharedcontacts";
    public static final String meetingremindernotifications = "meeting-reminder-notifications";
    public static final String meetingnotifications = "meeting-notifications";
    public static final String pushnotifications = "push-notifications";
    public static final String sessionnotifications = "session-notifications";
    public static final String viewednotifications = "viewed-notifications";

    /**
     * The single shared instance built by getInstance; onDestroy sets it back to null, so the next
     * getInstance starts with an empty map.
     */
    private static FavoritesManager sInstance;
    /**
     * Suffix appended to an entity's string form to name its file in the current event's folder.
     * For example, SESSION plus this suffix gives SESSION_favorites.json when the enum keeps its
     * default string form.
     */
    private String FAVORITES_FILE_NAME = "_favorites.json";
    /**
     * Aliases checked by entityCanBeAddedToFavorites, which drops BRAND from its copy before
     * checking, so BRAND is listed here yet never accepted there.
     */
    private String[] canBeFavoriteEntities = {
            DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES.name(),
            DatabaseEntityHelper.DatabaseEntityAliases.BOOTH.name(),
            DatabaseEntityHelper.DatabaseEntityAliases.SESSION.name(),
            DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT.name(),
            DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT.name(),
            DatabaseEntityHelper.DatabaseEntityAliases.PERSON.name(),
            DatabaseEntityHelper.DatabaseEntityAliases.PEOPLE.name(),
            DatabaseEntityHelper.DatabaseEntityAliases.MODERATOR.name(),
            DatabaseEntityHelper.DatabaseEntityAliases.SPEAKER.name(),
            DatabaseEntityHelper.DatabaseEntityAliases.RELATED_MODERATORS.name(),
            DatabaseEntityHelper.DatabaseEntityAliases.TOP_SPONSOR.name(),
            DatabaseEntityHelper.DatabaseEntityAliases.BRAND.name()};
    /**
     * Entities that get a favorites file on each disk write; every one of them also appears in
     * canBeFavoriteEntities.
     */
    private String[] favoriteEntities = {
            DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES.name(),
            DatabaseEntityHelper.DatabaseEntityAliases.BOOTH.name(),
            DatabaseEntityHelper.DatabaseEntityAliases.SESSION.name(),
            DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT.name(),
            DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT.name(),
            DatabaseEntityHelper.DatabaseEntityAliases.PERSON.name(),
            DatabaseEntityHelper.DatabaseEntityAliases.BRAND.name()};

    /**
     * The outer key is an attendee uuid for ordinary favorites, or the sharedcontacts or
     * globalsharedcontacts name for shared contacts. The inner map is keyed by the item's f_key,
     * except for shared contacts the logged attendee received, which are keyed by the sender's
     * attendee_uuid. Favorites of several attendees sit side by side, which is why most queries
     * take an attendee id.
     */
    private HashMap<String, HashMap<String, FavoriteEntity>> favorites = new HashMap<>();

    /**
     * Weak, so the long-lived singleton does not keep a Context alive; get() can return null, and
     * the broadcast and the post and delete helpers check for that before use.
     */
    private WeakReference<Context> context;

    /**
     * The last disk write task started, kept so storeFavoritesToDisk can tell whether a write is
     * still running.
     */
    private StoreFavoritesToDiskTask storeFavoritesToDiskTask;

    private NotesManager notesManager;
    /**
     * Set by adds, removes, deleteFavorites and the DB copy; the load methods leave it alone. It
     * stays true until a write completes without failure and without a pending request, and
     * storeFavoritesToDisk does nothing while it is false.
     */
    private boolean favoritesModified = false;
    /**
     * Marks that a store was asked for while a write was running. onPostExecute of that write
     * consumes it and starts one more write, so several requests made during one write collapse
     * into a single follow-up.
     */
    private boolean storeFavoritesPending = false;

    public static final int RESULT_EXPORT = 1234;

    public static final int RESULT_EXPORT_XML = 1235;

    /**
     * Keeps only a weak reference to the given context and takes the NotesManager instance for it;
     * getInstance always passes the application context here.
     */
    public FavoritesManager(Context context) {
        this.context = new WeakReference<>(context);
        setNotesManager(NotesManager.getInstance(context));
    }

    /**
     * The first call builds the instance from the caller's application context. Later calls return
     * that instance and ignore their argument, so the context stays fixed until onDestroy.
     */
    public static FavoritesManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FavoritesManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Only drops the static reference. Nothing is written to disk or sent to the backend, so
     * favorites that were changed but not yet stored are not kept by this call.
     */
    public static void onDestroy() {
        sInstance = null;
    }

    //**************************** Favorites Settings ************************************

    public NotesManager getNotesManager() {
        return notesManager;
    }

    public void setNotesManager(NotesManager notesManager) {
        this.notesManager = notesManager;
    }

    public boolean isFavoritesModified() {
        return favoritesModified;
    }

    public boolean isDeleteFavoritesEnabled() {
        return CurrentEventConfigurationProvider.isDeleteFavoritesEnabled();
    }

    public boolean isMapFavoritesEnabled() {
        return CurrentEventConfigurationProvider.isMapFavoritesEnabled();
    }

    /**
     * The tab order comes from the current event configuration; addAttendeesToFavorites decides
     * whether an attendee tab is appended for this attendee.
     */
    public String[] getFavoriteEntitiesArray(String attendeeUuid) {
        return addAttendeesToFavorites(CurrentEventConfigurationProvider.getFavoritesListTabsOrderArray(), attendeeUuid);
    }

    /**
     * Appends an "ATTENDEES" tab only when networking attendee management is on, the
     * user is logged in, and the attendee has at least one favorite or note. For example, SESSION,
     * BOOTH becomes SESSION, BOOTH, ATTENDEES.
     */
    private String[] addAttendeesToFavorites(String[] entitiesArray, String attendeeUuid) {
        if (context != null && EventsManager.getInstance().isNetworkingAttendeeManagementEnabled() && NativeNetworkingManager.getInstance(context.get()).isUserLoggedIn()) {
            // getInstance returns this same object unless onDestroy cleared the static reference
            // in between.
            FavoritesManager favoritesManager = FavoritesManager.getInstance(context.get());
            int favoritesCount = favoritesManager.getFavoritesCountForEntity(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, attendeeUuid);
            int notesCount = NotesManager.getInstance(context.get()).getNotesCountForEntity(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES);
            if (favoritesCount > 0 || notesCount > 0) {
                // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before
                // the add. The input array is left unchanged and a new, longer array is returned.
                List<String> entitiesList = new ArrayList<>(Arrays.asList(entitiesArray));
                entitiesList.add("ATTENDEES");
                entitiesArray = new String[entitiesList.size()];
                entitiesList.toArray(entitiesArray);
            }
        }
        return entitiesArray;
    }

    //********************************** Network Calls *************************************

    public void fetchAndLoadFavoritesFromNetwork(Context context, String backendEventID, String backendAttendeeId) {
        // Queues thirteen independent requests and returns at once. Responses can arrive in any
        // order, so nothing here may assume one category is loaded before another. The only
        // handlers wired in this class are the DB fallback on a failed my-favorites request and
        // the broadcast after viewed notifications.
        fetchAllMyFavorites(context, backendEventID, backendAttendeeId);
        fetchAllMeetingReminderNotifications(context, backendEventID, backendAttendeeId);
        fetchAllSessionNotifications(context, backendEventID, backendAttendeeId);
        fetchAllPushNotifications(context, backendEventID, backendAttendeeId);
        fetchAllMeetingNotifications(context, backendEventID, backendAttendeeId);
        fetchAllViewedNotifications(context, backendEventID, backendAttendeeId);
        fetchAllSessionsFavorites(context, backendEventID);
        fetchAllRatingsFavorites(context, backendEventID);
        fetchAllDelegatesFavorites(context, backendEventID);
        fetchAllSpeakersFavorites(context, backendEventID);
        fetchAllPartnersFavorites(context, backendEventID);
        fetchAllSharedContactFavorites(context, backendEventID);
        fetchAllGlobalSharedContactsFavorites(context, backendEventID);
    }

    public void fetchAllMyFavorites(Context context, String backendEventID, String backendAttendeeId) {
        // Passes the attendee id and a null category, unlike the per-category fetches below. The
        // success handler is empty; on error, the DB preselected favorites are copied in instead.
        GetAllFavoritesForCategory getAllFavoritesRequest = GetAllFavoritesForCategory
                .newRequest(context.getApplicationContext(),
                        (bundle, jsonObject, status) -> {
                        },
                        (error, code) -> copyCurrentEventPreselectedFavoritesFromDB(backendAttendeeId),
                        backendEventID, backendAttendeeId,null);
        VolleyNetworkQueue.getInstance(context).sendJSONRequest(getAllFavoritesRequest);
    }

    public void fetchAllSessionsFavorites(Context context, String backendEventID) {
        // Category fetches pass a null attendee id and one category name, and both handlers are
        // empty. The six methods that follow have the same shape with another name.
        GetAllFavoritesForCategory getAllSessionsFavoritesRequest = GetAllFavoritesForCategory
                .newRequest(context.getApplicationContext(),
                        (bundle, jsonObject, status) -> {
                        }, (error, code) -> {
                        },
                        backendEventID, null, sessions);
        VolleyNetworkQueue.getInstance(context).sendJSONRequest(getAllSessionsFavoritesRequest);
    }

    public void fetchAllDelegatesFavorites(Context context, String backendEventID) {
        GetAllFavoritesForCategory getAllSessionsFavoritesRequest = GetAllFavoritesForCategory
                .newRequest(context.getApplicationContext(),
                        (bundle, jsonObject, status) -> {
                        }, (error, code) -> {
                        },
                        backendEventID, null, delegates);
        VolleyNetworkQueue.getInstance(context).sendJSONRequest(getAllSessionsFavoritesRequest);
    }

    public void fetchAllSpeakersFavorites(Context context, String backendEventID) {
        GetAllFavoritesForCategory getAllSessionsFavoritesRequest = GetAllFavoritesForCategory
                .newRequest(context.getApplicationContext(),
                        (bundle, jsonObject, status) -> {
                        }, (error, code) -> {
                        },
                        backendEventID, null, speakers);
        VolleyNetworkQueue.getInstance(context).sendJSONRequest(getAllSessionsFavoritesRequest);
    }

    public void fetchAllPartnersFavorites(Context context, String backendEventID) {
        GetAllFavoritesForCategory getAllSessionsFavoritesRequest = GetAllFavoritesForCategory
                .newRequest(context.getApplicationContext(),
                        (bundle, jsonObject, status) -> {
                        }, (error, code) -> {
                        },
                        backendEventID, null, partners);
        VolleyNetworkQueue.getInstance(context).sendJSONRequest(getAllSessionsFavoritesRequest);
    }

    public void fetchAllSharedContactFavorites(Context context, String backendEventID) {
        GetAllFavoritesForCategory getAllSessionsFavoritesRequest = GetAllFavoritesForCategory
                .newRequest(context.getApplicationContext(),
                        (bundle, jsonObject, status) -> {
                        }, (error, code) -> {
                        },
                        backendEventID, null, sharedcontacts);
        VolleyNetworkQueue.getInstance(context).sendJSONRequest(getAllSessionsFavoritesRequest);
    }

    public void fetchAllGlobalSharedContactsFavorites(Context context, String backendEventID) {
        GetAllFavoritesForCategory getAllSessionsFavoritesRequest = GetAllFavoritesForCategory
                .newRequest(context.getApplicationContext(),
                        (bundle, jsonObject, status) -> {
                        }, (error, code) -> {
                        },
                        backendEventID, null, globalsharedcontacts);
        VolleyNetworkQueue.getInstance(context).sendJSONRequest(getAllSessionsFavoritesRequest);
    }

    public void fetchAllRatingsFavorites(Context context, String backendEventID) {
        GetAllFavoritesForCategory getAllSessionsFavoritesRequest = GetAllFavoritesForCategory
                .newRequest(context.getApplicationContext(),
                        (bundle, jsonObject, status) -> {
                        }, (error, code) -> {
                        },
                        backendEventID, null, ratings);
        VolleyNetworkQueue.getInstance(context).sendJSONRequest(getAllSessionsFavoritesRequest);
    }

    public void fetchAllSessionNotifications(Context context, String backendEventID, String backendAttendeeId) {
        // Notification fetches pass both the event id and the attendee id with a notification
        // category; only fetchAllViewedNotifications attaches a success handler.
        GetAllNotificationsForCategory getAllNotificationsForCategoryRequest = GetAllNotificationsForCategory
                .newRequest(context.getApplicationContext(),
                        (bundle, jsonObject, status) -> {
                        }, (error, code) -> {
                        },
                        backendEventID, backendAttendeeId, sessionnotifications);
        VolleyNetworkQueue.getInstance(context).sendJSONRequest(getAllNotificationsForCategoryRequest);
    }

    public void fetchAllMeetingNotifications(Context context, String backendEventID, String backendAttendeeId) {
        GetAllNotificationsForCategory getAllNotificationsForCategoryRequest = GetAllNotificationsForCategory
                .newRequest(context.getApplicationContext(),
                        (bundle, jsonObject, status) -> {
                        }, (error, code) -> {
                        },
                        backendEventID, backendAttendeeId, meetingnotifications);
        VolleyNetworkQueue.getInstance(context).sendJSONRequest(getAllNotificationsForCategoryRequest);
    }

    public void fetchAllMeetingReminderNotifications(Context context, String backendEventID, String backendAttendeeId) {
        GetAllNotificationsForCategory getAllNotificationsForCategoryRequest = GetAllNotificationsForCategory
                .newRequest(context.getApplicationContext(),
                        (bundle, jsonObject, status) -> {
                        }, (error, code) -> {
                        },
                        backendEventID, backendAttendeeId, meetingremindernotifications);
        VolleyNetworkQueue.getInstance(context).sendJSONRequest(getAllNotificationsForCategoryRequest);
    }
    public void fetchAllPushNotifications(Context context, String backendEventID, String backendAttendeeId) {
        GetAllNotificationsForCategory getAllNotificationsForCategoryRequest = GetAllNotificationsForCategory
                .newRequest(context.getApplicationContext(),
                        (bundle, jsonObject, status) -> {
                        }, (error, code) -> {
                        },
                        backendEventID, backendAttendeeId, pushnotifications);
        VolleyNetworkQueue.getInstance(context).sendJSONRequest(getAllNotificationsForCategoryRequest);
    }

    public void fetchAllViewedNotifications(Context context, String backendEventID, String backendAttendeeId) {
        // On success it broadcasts BROADCAST_GET_READ_NOTIFICATIONS_FINISHED so listeners know
        // viewed notifications were fetched; errors are ignored.
        GetAllNotificationsForCategory getAllNotificationsForCategoryRequest = GetAllNotificationsForCategory
                .newRequest(context.getApplicationContext(),
                        (bundle, jsonObject, status) -> sendViewedNotificationsBroadcast(),
                        (error, code) -> {
                        },
                        backendEventID, backendAttendeeId, viewednotifications);
        VolleyNetworkQueue.getInstance(context).sendJSONRequest(getAllNotificationsForCategoryRequest);
    }

    private void sendViewedNotificationsBroadcast () {
        // The referent can be gone because context is weak; in that case nothing is sent.
        if (context.get() != null) {
            Intent notificationsIntent = new Intent("BROADCAST_GET_READ_NOTIFICATIONS_FINISHED");
            context.get().sendBroadcast(notificationsIntent);
        }
    }
    /**
     * Copies PEOPLE rows whose my-plan column equals 1 into the logged attendee's favorites, with
     * category PEOPLE and f_value "true", then marks the map modified and starts a disk store. A
     * row whose uuid is already a favorite of the logged attendee is left untouched, so an
     * existing entry is not overwritten.
     */
    public void copyCurrentEventPreselectedFavoritesFromDB(String attendeeUuid) {
        if (context != null) {
            String filterString = EntityColumns.MY_PLAN + "= 1";
            HashMap<String, HashMap<String, FavoriteEntity>> jsonObjectToAdd = new HashMap<>();
            if (favorites != null) {
                List<String> attendeeUuids = new ArrayList<>(favorites.keySet());
                for (String key : attendeeUuids) {
                    jsonObjectToAdd.put(key, favorites.get(key));
                }
            }
            // Column order matters: the loop reads UUID from index 1 and TIMESTAMP from index 2,
            // so reordering this projection would change what those getString calls return.
            String[] attendeesProjection = {EntityColumns._ID, EntityColumns.UUID, EntityColumns.TIMESTAMP};
            Cursor myPlanCursor = DBQueriesProvider.getQueryForEntity(context.get(), DatabaseEntityHelper.DatabaseEntityAliases.PEOPLE, attendeesProjection, filterString, null).toCursor(context.get());
            if (myPlanCursor != null) {
                while (myPlanCursor.moveToNext()) {
                    String uuid = myPlanCursor.getString(1);
                    String createdAt = myPlanCursor.getString(2);
                    TextUtils.isEmpty(createdAt);
                    // The check uses the logged attendee, the same uuid the new entry is filed
                    // under below.
                    if (!this.itemIsInFavorites(DatabaseEntityHelper.DatabaseEntityAliases.PEOPLE, uuid, EventsManager.getInstance().getLoggedAttendeeUuid())) {
                        FavoriteEntity favoriteToPutLocally = new FavoriteEntity();
                        // getCurrentEvent() is dereferenced with no null check, so a current event
                        // must be set whenever this runs, including when it runs from the fetch
                        // error handler.
                        favoriteToPutLocally.event_uuid = EventsManager.getInstance().getCurrentEvent().getUuid();
                        favoriteToPutLocally.attendee_uuid = EventsManager.getInstance().getLoggedAttendeeUuid();
                        favoriteToPutLocally.f_key = uuid;
                        favoriteToPutLocally.f_value = "true";
                        favoriteToPutLocally.category = DatabaseEntityHelper.DatabaseEntityAliases.PEOPLE.name();
                        // kept in the favourites map, by attendee and then item as everywhere else
                        HashMap<String, FavoriteEntity> attendeeItems = favorites.get(favoriteToPutLocally.attendee_uuid);
                        if (attendeeItems == null) {
                            attendeeItems = new HashMap<>();
                            favorites.put(favoriteToPutLocally.attendee_uuid, attendeeItems);
                        }
                        attendeeItems.put(uuid, favoriteToPutLocally);
                    }
                }
                // The cursor is closed after the loop, only when the query produced one.
                myPlanCursor.close();
            }
            // Set even when no row was added, so the store below still writes whatever the map
            // holds.
            favoritesModified = true;
            storeFavoritesAndNotesToDisk();
        }
    }
    /************************************ Favorites Network Calls **************************************/
    public void storeFavoritesAndNotesToDisk() {
        // Favorites are stored first, then notes. The favorites write runs as an AsyncTask, so
        // this returns before the file is written.
        storeFavoritesToDisk();
        getNotesManager().storeNotesToDisk();
    }

    /**
     * The item is filed under its own attendee_uuid and f_key, replacing any earlier favorite with
     * the same key; the entity argument is only tested for null. Nothing is written to disk here;
     * the modified flag makes the next storeFavoritesAndNotesToDisk write it.
     */
    public void addItemToFavorites(DatabaseEntityHelper.DatabaseEntityAliases entity, FavoriteEntity item) {
        if (entity != null && favorites != null) {
            HashMap<String, FavoriteEntity> backendAttendeeIdItems = favorites.get(item.attendee_uuid);
            if (backendAttendeeIdItems == null) {
                backendAttendeeIdItems = new HashMap<>();
            }
            backendAttendeeIdItems.put(item.f_key, item);
            // Needed because a newly created inner map is not in the outer map until it is put;
            // for an existing map this put only replaces it with itself.
            favorites.put(item.attendee_uuid, backendAttendeeIdItems);
            favoritesModified = true;
            // Sent to the backend right away, whatever the disk state.
            pushFavoriteToBackend(item);
        }
    }

    public void removeItemFromFavorites(DatabaseEntityHelper.DatabaseEntityAliases entityAlias, String uuid, String backendAttendeeId) {
        // The alias is resolved first, and one that resolves to null leaves everything unchanged
        // and sends nothing. Beyond that, the entity does not limit which favorite is removed: the
        // uuid alone selects it.
        DatabaseEntityHelper.DatabaseEntityAliases entity = DatabaseEntityHelper.resolveToDatabaseEntity(entityAlias.name());
        if (entity != null && favorites != null) {
            HashMap<String, FavoriteEntity> backendAttendeeIdItems = favorites.get(backendAttendeeId);

            FavoriteEntity favorite = null;
            if (backendAttendeeIdItems != null) {
                favorite = backendAttendeeIdItems.get(uuid);
            }

            if (favorite != null) {
                backendAttendeeIdItems.remove(uuid);
            }

            if (backendAttendeeIdItems != null && backendAttendeeIdItems.size() == 0) {
                // An emptied inner map is swapped for a new empty one, so the attendee key stays
                // present with no items.
                favorites.put(backendAttendeeId, new HashMap<>());
            }

            // Set even when the uuid was not a favorite. The delete request goes out only for an
            // entry that was found, because deleteFavoriteOnBackend ignores null.
            favoritesModified = true;
            deleteFavoriteOnBackend(favorite);
        }
    }

    public void deleteFavorites() {
        // Clears every attendee's favorites and the shared-contact entries alike. Nothing is sent
        // to the backend, and the disk changes only on the next store.
        favorites.clear();
        favoritesModified = true;
    }

    public void deleteFavoriteOnBackend(FavoriteEntity favoriteToDelete) {
        // Each call starts its own AsyncTask with the application context; a missing context
        // referent or a null favorite sends nothing.
        if (context.get() != null && favoriteToDelete != null) {
            DeleteFavoriteTask deleteFavoriteTask = new DeleteFavoriteTask(context.get().getApplicationContext(), favoriteToDelete);
            deleteFavoriteTask.execute();
        }
    }

    public void pushFavoriteToBackend(FavoriteEntity favoriteToPush) {
        if (context.get() != null && favoriteToPush != null) {
            PostFavoriteTask postFavoriteTask = new PostFavoriteTask(context.get().getApplicationContext(), favoriteToPush);
            postFavoriteTask.execute();
        }
    }

    /************************************ Favorites Queries **************************************/

    public int getFavoritesCount(String loggedAttendeeId) {
        // Counts every key under the attendee, whatever its category; an unknown attendee gives 0.
        return getFavoriteUuids(loggedAttendeeId).size();
    }

    /**
     * Returns 0 for an attendee with no map. The entity must be non-null because its name is
     * resolved for every entry.
     */
    public int getFavoritesCountForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity, String backendAttendeeId) {
        int count = 0;
        Map<String, FavoriteEntity> backendAttendeeIdItems = favorites.get(backendAttendeeId);
        if (backendAttendeeIdItems != null) {
            for (FavoriteEntity favorite : backendAttendeeIdItems.values()) {
                // Categories are resolved to their entity, so "sessions" (list) and "SESSION"
                // (detail view) both count for SESSION. Entries with a null category are never counted.
                if (favorite != null && favorite.category != null && DatabaseEntityHelper.resolveToDatabaseEntity(favorite.category) == DatabaseEntityHelper.resolveToDatabaseEntity(entity.name())) {
                    count++;
                }
            }
        }
        return count;
    }

    public String getFavoriteUuidsStringForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity, String backendAttendeeId) {
        // Both query builders here pass the attendee's inner map as it is, which is null for an
        // attendee with no favorites; the resolved entity may differ from the alias given.
        DatabaseEntityHelper.DatabaseEntityAliases dbEntity = DatabaseEntityHelper.resolveToDatabaseEntity(entity.name());
        return DBQueriesProvider.getFavoriteUuidsStringForEntity(dbEntity, favorites.get(backendAttendeeId));
    }

    /**
     * Builds an SQL filter that matches every other attendee holding itemUuid among their
     * favorites. For example, if attendees A and B, neither of them logged in, hold it, the result
     * is ATTENDEES.UUID='A' OR ATTENDEES.UUID='B'. A logged attendee uuid must be set, because
     * every match is compared with it.
     */
    public String getAllAttendeeUuidsThatFavoredQuery(String itemUuid) {
        String loggedAttendeeUuid = EventsManager.getInstance().getLoggedAttendeeUuid();
        StringBuilder filterString = new StringBuilder("");
        if (favorites != null) {
            // Each inner map holds a key only once, so each outer entry adds at most one term;
            // outer entries keyed by a shared-contact category are scanned as well.
            for (HashMap<String, FavoriteEntity> attendeesThatFavoredItem : favorites.values()) {
                if (attendeesThatFavoredItem.keySet().contains(itemUuid)) {
                    FavoriteEntity favorite = attendeesThatFavoredItem.get(itemUuid);
                    if (favorite != null && !loggedAttendeeUuid.equalsIgnoreCase(favorite.attendee_uuid)) {
                        if (filterString.length() != 0) {
                            filterString.append(" OR ");
                        }
                        filterString.append(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES.name());
                        filterString.append(".");
                        filterString.append("UUID");
                        filterString.append("=");
                        filterString.append("'");
                        // quotes are doubled so the value stays inside the SQL literal
                        filterString.append(String.valueOf(favorite.attendee_uuid).replace("'", "''"));
                        filterString.append("'");
                    }
                }
            }
        }
        // With no match, the filter becomes ATTENDEES.UUID='' instead of an empty string, so it
        // can still be placed into a WHERE clause.
        if (filterString.length() < 1) {
            filterString.append(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES.name());
            filterString.append(".");
            filterString.append("UUID");
            filterString.append("=");
            filterString.append("''");
        }
        return filterString.toString();
    }

    public ArrayList<String> getFavoriteUuids(String loggedAttendeeId) {
        // Always returns a new list, empty when the attendee has no map, so callers can modify it
        // without touching the favorites.
        ArrayList<String> uuids = new ArrayList<>();
        if (favorites != null) {
            HashMap<String, FavoriteEntity> backendAttendeeIdItems = favorites.get(loggedAttendeeId);
            if (backendAttendeeIdItems == null) {
                backendAttendeeIdItems = new HashMap<>();
            }
            uuids.addAll(backendAttendeeIdItems.keySet());
        }
        return uuids;
    }

    public List<String> getFavoriteUuidsForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity, String backendAttendeeId) {
        List<String> uuids = new ArrayList<>();
        // A null entity or an unknown attendee gives an empty list; a favorite matches only when
        // its category and the entity resolve to the same alias.
        if (entity != null && favorites != null) {
            HashMap<String, FavoriteEntity> backendAttendeeIdItems = favorites.get(backendAttendeeId);
            if (backendAttendeeIdItems != null) {
                for (FavoriteEntity favorite : backendAttendeeIdItems.values()) {
                    // resolved as in getFavoritesCountForEntity, so "sessions" and "SESSION" both match
                    if (favorite != null && favorite.category != null && DatabaseEntityHelper.resolveToDatabaseEntity(favorite.category) == DatabaseEntityHelper.resolveToDatabaseEntity(entity.name())) {
                        uuids.add(favorite.f_key);
                    }
                }
            }
        }
        return uuids;
    }

    public List<String> getFavoriteSessions(String backendAttendeeId) {
        List<String> uuids = new ArrayList<>();
        HashMap<String, FavoriteEntity> backendAttendeeIdItems = favorites.get(backendAttendeeId);
        if (backendAttendeeIdItems != null) {
            for (FavoriteEntity favorite : backendAttendeeIdItems.values()) {
                // The raw category is compared with "sessions" or "session", ignoring case,
                // instead of being resolved. A category that resolves to SESSION under another
                // spelling is therefore not returned here, unlike in getFavoriteUuidsForEntity.
                if (favorite != null && favorite.category != null && (favorite.category.equalsIgnoreCase(sessions) || favorite.category.equalsIgnoreCase("session"))) {
                    uuids.add(favorite.f_key);
                }
            }
        }
        return uuids;
    }

    public String getFavoriteUuidsQueryForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity, String backendAttendeeId) {
        DatabaseEntityHelper.DatabaseEntityAliases dbEntity = DatabaseEntityHelper.resolveToDatabaseEntity(entity.name());
        return DBQueriesProvider.getFavoriteUuidsQueryForEntity(dbEntity, favorites.get(backendAttendeeId));
    }

    /**
     * Checks if the uuid is into the favorites list
     *
     * @param entity     the entity
     * @param uuid       the id of the item
     * @param attendeeId the id of the attendee that has the favorite item
     * @return boolean true if the item is into the favorites list, otherwise false
     */
    public boolean itemIsInFavorites(DatabaseEntityHelper.DatabaseEntityAliases entity, String uuid, String attendeeId) {
        // The entity argument is not consulted: a key present under the attendee in any category
        // returns true.
        if (favorites != null) {
            HashMap<String, FavoriteEntity> backendAttendeeIdItems = favorites.get(attendeeId);
            if (backendAttendeeIdItems != null) {
                return backendAttendeeIdItems.containsKey(uuid);
            }
        }
        return false;
    }

    /**
     * The long argument is a database time value, not a uuid. Returns the first favorite session
     * of this attendee whose window contains that time, or null.
     */
    public Object myAttendedSessionAtTime(String loggedUserId, long uuid) {
        // An attendee with no map, or with no session favorites, gives null without querying the
        // database.
        HashMap<String, FavoriteEntity> backendAttendeeIdItems = favorites.get(loggedUserId);
        List<String> mySessionsUuids = new ArrayList<>();
        if (backendAttendeeIdItems != null) {
            for (FavoriteEntity favorite : backendAttendeeIdItems.values()) {
                // "sessions" (list) and "SESSION" (detail view) are both session favourites
                if (DatabaseEntityHelper.resolveToDatabaseEntity(favorite.category) == DatabaseEntityHelper.DatabaseEntityAliases.SESSION) {
                    mySessionsUuids.add(favorite.f_key);
                }
            }
            if (mySessionsUuids.size() > 0)
                for (Session session : SessionQueries.getInstance(context.get()).getAllFavoriteSessions(mySessionsUuids)) {
                    // The queried time is parsed again on every pass, though its value does not
                    // change within the loop.
                    long inviteeTime = DateTimeUtils.parseDatabaseTimeToCalendar(uuid).getTimeInMillis();
                    // The start is rounded down to a multiple of 60000 while the end is used as it
                    // is. For example, a start of 36045300 becomes floor(600.755) * 60000 =
                    // 36000000, so a time of 36010000 already counts as inside.
                    long dateStartTime = DateTimeUtils.parseDatabaseTimeToCalendar((long) (Math.floor(session.startTime / 60000.0) * 60000.0)).getTimeInMillis();
                    long dateEndTime = DateTimeUtils.parseDatabaseTimeToCalendar(session.endTime).getTimeInMillis();
                    if ((dateStartTime <= inviteeTime) && dateEndTime > inviteeTime) {
                        return session;
                    }
                }
        }
        return null;
    }

    /**
     * Same matching rule as myAttendedSessionAtTime: the minute-floored start is inclusive and the
     * end is exclusive.
     */
    public Object inviteeSessionAtTime(String loggedUserId, long uuid) {
        HashMap<String, FavoriteEntity> backendAttendeeIdItems = favorites.get(loggedUserId);
        List<String> mySessionsUuids = new ArrayList<>();
        if (backendAttendeeIdItems != null) {
            for (FavoriteEntity favorite : backendAttendeeIdItems.values()) {
                // "sessions" (list) and "SESSION" (detail view) are both session favourites
                if (DatabaseEntityHelper.resolveToDatabaseEntity(favorite.category) == DatabaseEntityHelper.DatabaseEntityAliases.SESSION) {
                    mySessionsUuids.add(favorite.f_key);
                }
            }
            // getAllFavoriteSessions gives null for an empty list, so it is asked only for some
            if (mySessionsUuids.size() > 0)
            for (Session session : SessionQueries.getInstance(context.get()).getAllFavoriteSessions(mySessionsUuids)) {
                long inviteeTime = DateTimeUtils.parseDatabaseTimeToCalendar(uuid).getTimeInMillis();
                // Rounded as in myAttendedSessionAtTime, so a start of 36045300 is compared as
                // 36000000, while the end stays exclusive and unrounded.
                long dateStartTime = DateTimeUtils.parseDatabaseTimeToCalendar((long) (Math.floor(session.startTime / 60000.0) * 60000.0)).getTimeInMillis();
                long dateEndTime = DateTimeUtils.parseDatabaseTimeToCalendar(session.endTime).getTimeInMillis();
                if ((dateStartTime <= inviteeTime) && dateEndTime > inviteeTime) {
                    return session;
                }
            }
        }
        return null;
    }

    /************************************ Favorites Helpers **************************************/

    /**
     * Checks if the input entity is part of the list of entities that can be added to favorites
     */
    public boolean entityCanBeAddedToFavorites(DatabaseEntityHelper.DatabaseEntityAliases entity) {
        // A fresh copy is taken on each call, so removing BRAND never alters the field. For
        // example, SESSION and TOP_SPONSOR give true and BRAND gives false. The entity must be
        // non-null because its name is read.
        List<String> entitiesThatCanBeAddedToFavorites = new ArrayList<>(Arrays.asList(canBeFavoriteEntities));
        entitiesThatCanBeAddedToFavorites.remove(DatabaseEntityHelper.DatabaseEntityAliases.BRAND.name());
        return entitiesThatCanBeAddedToFavorites.contains(entity.name());
    }

    /************************************ Favorites Load Responses **************************************/

    public void loadCurrentEventFavoritesFromList(List<FavoriteEntity> items) {
        // Loads the items whose category resolves to an entity that can be a favourite ("sessions",
        // "person", "booth", "product", "delegates" ...); seats, notes, ratings and notifications
        // resolve to none.
        for (FavoriteEntity item : items) {
            // Each accepted item is loaded on its own as a one-element list. An item whose
            // category resolves to null, or to an alias this class rejects such as BRAND, is
            // skipped. Loading does not set favoritesModified, so loaded items reach the disk only
            // when another change sets the flag before a store.
            DatabaseEntityHelper.DatabaseEntityAliases itemEntity = DatabaseEntityHelper.resolveToDatabaseEntity(item.category);
            if (itemEntity != null && entityCanBeAddedToFavorites(itemEntity)) {
                loadCurrentEventFavoritesFromResponseForEntity(itemEntity, Collections.singletonList(item));
            }
        }
    }

    public void loadOtherFavoriteSessionsFromList(List<FavoriteEntity> items) {
        List<FavoriteEntity> entityItems = new ArrayList<>();
        for (FavoriteEntity item : items) {
            // The category must be non-null here, since equalsIgnoreCase is called on it; only
            // items named "sessions", ignoring case, are kept.
            if (item.category.equalsIgnoreCase(sessions)) {
                entityItems.add(item);
            }
        }
        // The resolved alias only has to be non-null for the loader to act; items are still filed
        // under their own attendee_uuid and f_key.
        loadCurrentEventFavoritesFromResponseForEntity(DatabaseEntityHelper.resolveToDatabaseEntity(sessions), entityItems);
    }

    public void loadOtherFavoriteSpeakersFromList(List<FavoriteEntity> items) {
        List<FavoriteEntity> entityItems = new ArrayList<>();
        for (FavoriteEntity item : items) {
            if (item.category.equalsIgnoreCase(speakers)) {
                entityItems.add(item);
            }
        }
        // Speakers are loaded with the alias resolved from "people". As with sessions, the alias
        // only gates the load and does not change where items are stored.
        loadCurrentEventFavoritesFromResponseForEntity(DatabaseEntityHelper.resolveToDatabaseEntity("people"), entityItems);
    }

    public void loadOtherFavoritePartnersFromList(List<FavoriteEntity> items) {
        List<FavoriteEntity> entityItems = new ArrayList<>();
        for (FavoriteEntity item : items) {
            if (item.category.equalsIgnoreCase(partners)) {
                entityItems.add(item);
            }
        }
        // Partners use the alias resolved from "booths", only as the non-null gate.
        loadCurrentEventFavoritesFromResponseForEntity(DatabaseEntityHelper.resolveToDatabaseEntity("booths"), entityItems);
    }

    public void loadOtherFavoriteDelegatesFromList(List<FavoriteEntity> items) {
        List<FavoriteEntity> entityItems = new ArrayList<>();
        for (FavoriteEntity item : items) {
            if (item.category.equalsIgnoreCase(delegates)) {
                entityItems.add(item);
            }
        }
        // Delegates use the alias resolved from "attendees", only as the non-null gate.
        loadCurrentEventFavoritesFromResponseForEntity(DatabaseEntityHelper.resolveToDatabaseEntity("attendees"), entityItems);
    }

    public void loadOtherFavoriteSharedContactsFromList(List<FavoriteEntity> items) {
        List<FavoriteEntity> entityItems = new ArrayList<>();
        for (FavoriteEntity item : items) {
            if (item.category.equalsIgnoreCase(sharedcontacts)) {
                entityItems.add(item);
            }
        }
        // Shared contacts skip the attendee grouping and are filed under the sharedcontacts key by
        // loadCurrentEventFavoritesForCategory.
        loadCurrentEventFavoritesForCategory(sharedcontacts, entityItems);
    }
    public void loadOtherFavoriteGlobalSharedContactsFromList(List<FavoriteEntity> items) {
        List<FavoriteEntity> entityItems = new ArrayList<>();
        for (FavoriteEntity item : items) {
            if (item.category.equalsIgnoreCase(globalsharedcontacts)) {
                entityItems.add(item);
            }
        }
        // Filed like shared contacts, but under the globalsharedcontacts key.
        loadCurrentEventFavoritesForCategory(globalsharedcontacts, entityItems);
    }

    /**
     * Stores the given favorites in memory, grouped by the attendee each favorite belongs to
     *
     * @param entity        the DatabaseEntityAliases for the entity; nothing is loaded if it is null
     * @param favorite_uuid the favorites to load
     */
    private synchronized void loadCurrentEventFavoritesFromResponseForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity, List<FavoriteEntity> favorite_uuid) {
        if (entity != null && favorite_uuid != null) {
            for (FavoriteEntity item : favorite_uuid) {
                // Synchronized on this manager, the same lock the disk task takes when it copies
                // the map, so a copy never sees a half-done load. Entries are merged: existing
                // keys for the attendee are replaced and the others are kept.
                HashMap<String, FavoriteEntity> backendAttendeeIdItems = favorites.get(item.attendee_uuid);
                if (backendAttendeeIdItems == null) {
                    backendAttendeeIdItems = new HashMap<>();
                }
                backendAttendeeIdItems.put(item.f_key, item);
                favorites.put(item.attendee_uuid, backendAttendeeIdItems);
            }
        }
    }

    private synchronized void loadCurrentEventFavoritesForCategory(String category, List<FavoriteEntity> favorites_shared_contacts) {
        // A logged attendee uuid is required, because every item is compared with it. Each item is
        // filed under the other party's uuid. With logged attendee L, an item with attendee_uuid L
        // and f_key B is keyed B, and one with attendee_uuid A and f_key L is keyed A. An item
        // with attendee_uuid A and f_key B is kept only when its category is globalsharedcontacts,
        // and is then keyed B.
        String loggedAttendeeUuid = EventsManager.getInstance().getLoggedAttendeeUuid();
        if ((category != null) && (favorites_shared_contacts != null)) {
            for (FavoriteEntity sharedcontact : favorites_shared_contacts) {
                HashMap<String, FavoriteEntity> backendAttendeeIdItems = favorites.get(category);
                if (backendAttendeeIdItems == null) {
                    backendAttendeeIdItems = new HashMap<>();
                }
                if (loggedAttendeeUuid.equalsIgnoreCase(sharedcontact.attendee_uuid)) {
                    backendAttendeeIdItems.put(sharedcontact.f_key, sharedcontact);
                } else if (loggedAttendeeUuid.equalsIgnoreCase(sharedcontact.f_key)) {
                    backendAttendeeIdItems.put(sharedcontact.attendee_uuid, sharedcontact);
                } else if (globalsharedcontacts.equalsIgnoreCase(sharedcontact.category)) {
                    backendAttendeeIdItems.put(sharedcontact.f_key, sharedcontact);
                }
                // The category key is put even when an item was dropped, so a non-empty list
                // always leaves a map for the category and merges into what it already held.
                favorites.put(category, backendAttendeeIdItems);
            }
            // An empty list replaces whatever the category held with an empty map, marking it as
            // loaded with nothing.
            if (favorites_shared_contacts.size() == 0) {
                favorites.put(category, new HashMap<>());
            }
        }
    }

    /************************************ Favorites General **************************************/

    public HashMap<String, FavoriteEntity> getFavoriteForCategory(String category) {
        // Returns the live inner map, not a copy, or null when the category was never loaded; a
        // caller's changes to it change the favorites.
        return favorites.get(category);
    }

    /**
     * Check if a shared contact exists between the logged attendee and the other attendee, in either direction.
     *
     * @return boolean true if such a shared contact exists, otherwise false
     */
    public boolean isSharedContactEnabled(String otherAttendeeUuid) {
        // A logged attendee uuid is required. The entries are scanned instead of looked up because
        // the key can be either party, depending on who shared.
        String loggedAttendeeUuid = EventsManager.getInstance().getLoggedAttendeeUuid();
        HashMap<String, FavoriteEntity> sharedcontacts = getFavoriteForCategory(FavoritesManager.sharedcontacts);
        if (sharedcontacts != null) {
            for (FavoriteEntity sharedCon : sharedcontacts.values()) {
                if ((loggedAttendeeUuid.equalsIgnoreCase(sharedCon.attendee_uuid) && otherAttendeeUuid.equalsIgnoreCase(sharedCon.f_key)) ||
                        (loggedAttendeeUuid.equalsIgnoreCase(sharedCon.f_key) && otherAttendeeUuid.equalsIgnoreCase(sharedCon.attendee_uuid))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get the shared contact favorite object both ways
     *
     * @return FavoriteEntity if there is a shared contact favorite with the other attendee, otherwise null
     */
    public FavoriteEntity getSharedContactIfPresent(String otherAttendeeUuid) {
        // Uses the same two-way scan as isSharedContactEnabled and returns the first matching
        // entry instead of a flag.
        String loggedAttendeeUuid = EventsManager.getInstance().getLoggedAttendeeUuid();
        HashMap<String, FavoriteEntity> sharedcontacts = getFavoriteForCategory(FavoritesManager.sharedcontacts);
        if (sharedcontacts != null) {
            for (FavoriteEntity sharedCon : sharedcontacts.values()) {
                if ((loggedAttendeeUuid.equalsIgnoreCase(sharedCon.attendee_uuid) && otherAttendeeUuid.equalsIgnoreCase(sharedCon.f_key)) ||
                        (loggedAttendeeUuid.equalsIgnoreCase(sharedCon.f_key) && otherAttendeeUuid.equalsIgnoreCase(sharedCon.attendee_uuid))) {
                    return sharedCon;
                }
            }
        }
        return null;
    }
    public boolean isGlobalSharedContactEnabled(String loggedAttendeeUuid) {
        // Keys here are set by loadCurrentEventFavoritesForCategory: the entry's f_key, or its
        // attendee_uuid when f_key is the logged attendee. The keys are scanned rather than looked
        // up so the match ignores case. A matching entry counts as enabled unless its f_value is
        // "false" in any case, so "true" or "1" give true and "FALSE" gives false.
        HashMap<String, FavoriteEntity> sharedcontacts = getFavoriteForCategory(FavoritesManager.globalsharedcontacts);
        if (sharedcontacts != null) {
            for (String attendeeUuid : sharedcontacts.keySet()) {
                if (loggedAttendeeUuid.equalsIgnoreCase(attendeeUuid)) {
                    FavoriteEntity globalSharedContact = sharedcontacts.get(attendeeUuid);
                    if (globalSharedContact != null && (!globalSharedContact.f_value.equalsIgnoreCase("false"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /************************************ Favorites Disk Storage **************************************/

    private void storeFavoritesToDisk() {
        // This does nothing unless the modified flag is set. At most one write task runs at a
        // time, and a call made while a write is still running is repeated once that write ends.
        if (isFavoritesModified()) {
            if (storeFavoritesToDiskTask != null) {
                // An AsyncTask instance executes only once, so a finished task is replaced by a
                // new one rather than executed again.
                if (storeFavoritesToDiskTask.getStatus() == AsyncTask.Status.FINISHED) {
                    storeFavoritesToDiskTask = new StoreFavoritesToDiskTask();
                    storeFavoritesToDiskTask.execute();
                } else {
                    storeFavoritesPending = true;
                }
            } else {
                storeFavoritesToDiskTask = new StoreFavoritesToDiskTask();
                storeFavoritesToDiskTask.execute();
            }
        }
    }

    /**
     * Reads one entity's file into a JSONObject; a missing file, no current event or any read
     * error gives the empty object created above.
     */
    private JSONObject getFavoriteJsonObjectForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity) {
        JSONObject entityFavorites = new JSONObject();
        try {
            File entityFavoritesFile = getCurrentEventFavoritesFileForEntity(entity);
            if (entityFavoritesFile != null) {
                entityFavorites = FileUtils.getJSONObjectFromJSONFile(entityFavoritesFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entityFavorites;
    }

    private File getCurrentEventFavoritesFileForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity) {
        String appState = MultiEventsApplication.getInstance().getExternalUserDataStoragePath();
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null) {
            String eventID = currentEvent.getIdentifier();
            // The parent path is the storage path and the event identifier joined as strings, with
            // no separator inserted between them.
            File entityFavoritesFile = new File(appState + eventID, String.valueOf(entity) + FAVORITES_FILE_NAME);
            // A missing file gives null, so writers create the file first, as
            // writeAllEntitiesFavoritesToFile does.
            if (!entityFavoritesFile.exists()) {
                return null;
            }

            return entityFavoritesFile;
        }
        return null;
    }

    /**
     * Flattens every inner map into one object from f_key to f_value, dropping the outer keys.
     * When two attendees share an f_key, the entry iterated last, in HashMap order, wins. An entry
     * that makes put throw is printed and skipped.
     */
    private JSONObject getJsonObjectFromHashMap(HashMap<String, HashMap<String, FavoriteEntity>> entityFavoritesMap) {
        JSONObject jsonObject = new JSONObject();
        for (String backendAttendeeID : entityFavoritesMap.keySet()) {
            for (FavoriteEntity favorite : entityFavoritesMap.get(backendAttendeeID).values()) {
                try {
                    jsonObject.put(favorite.f_key, favorite.f_value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonObject;
    }

    /************************************ Favorites Async Classes **************************************/

    public class StoreFavoritesToDiskTask extends AsyncTask<Void, Void, Void> {

        /**
         * Snapshot taken in onPreExecute, so changes made during the write are not in these files
         * and wait for the next write.
         */
        private JSONObject favoritesJson;
        /**
         * Set on the background thread and read in onPostExecute; AsyncTask makes writes done in
         * doInBackground visible to onPostExecute.
         */
        private boolean writeFailed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The map is copied here on the main thread, locked against the network responses that
            // load into it on Volley's threads; only this copy is written.
            synchronized (FavoritesManager.this) {
                if (favorites != null) {
                    favoritesJson = getJsonObjectFromHashMap(favorites);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread and writes only the snapshot, not the live map.
            writeAllEntitiesFavoritesToFile();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A store asked for while this write ran starts a new write now. Otherwise the flag is
            // cleared on the main thread after every entity file has been written, unless one failed.
            if (storeFavoritesPending) {
                storeFavoritesPending = false;
                // The new task takes a fresh snapshot, so changes made while the finished write
                // ran are included.
                storeFavoritesToDiskTask = new StoreFavoritesToDiskTask();
                storeFavoritesToDiskTask.execute();
            } else if (!writeFailed) {
                // A failed write leaves the flag true, so the next store call writes again.
                FavoritesManager.this.favoritesModified = false;
            }
        }

        private void writeAllEntitiesFavoritesToFile() {
            // For each name in favoriteEntities, the file is created if needed and written only
            // when the helper reports success; a false result skips that entity without any error.
            List<String> favoriteEntitiesList = Arrays.asList(favoriteEntities);
            for (String entity : favoriteEntitiesList) {
                boolean favoritesFileIsCreated = JsonStorageUtils.createFavoritesOrNotesJsonFileForCurrentEventForEntity(entity, FAVORITES_FILE_NAME);
                if (favoritesFileIsCreated) {
                    // The name is turned back into an alias for the file lookup.
                    writeFavoritesToFile(DatabaseEntityHelper.resolveToDatabaseEntity(entity));
                }
            }
        }

        private void writeFavoritesToFile(DatabaseEntityHelper.DatabaseEntityAliases entity) {
            // Relies on the file made by the creation step, because the lookup returns null for a
            // missing file.
            File favoritesFile = getCurrentEventFavoritesFileForEntity(entity);
            String fileName = favoritesFile.getAbsolutePath();

            if (favorites != null) {
                // Every entity's file receives this same snapshot, which holds each favorite's
                // f_key and f_value across all attendees and categories.
                JSONObject jsonObject = favoritesJson;
                FileWriter file = null;
                try {
                    // A FileWriter opened with only a name truncates the file, so each write
                    // replaces the previous content.
                    file = new FileWriter(fileName);
                    file.write(jsonObject.toString());
                    System.out.println("Successfully Copied Favorite JSON Object to " + entity + " File...");
                    file.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any write or close failure sets writeFailed, which keeps favoritesModified
                    // true so a later store tries again.
                    writeFailed = true;
                } finally {
                    if (file != null) {
                        try {
                            // Closed in finally, so the handle is released even when write or
                            // flush failed.
                            file.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            writeFailed = true;
                        }
                    }
                }
            }
        }
    }

}
