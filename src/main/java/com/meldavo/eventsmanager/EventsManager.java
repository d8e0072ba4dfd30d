/*
 * Holds one lazily created instance that keeps the parsed app configuration, the list of events
 * built from it, the current event and the logged attendee, and exposes app flags and networking
 * values read from that configuration with defaults. The context, directories and asset paths must
 * be set first, because extraction, broadcasts and preferences all rely on them. A typical start
 * unpacks the configuration archive with extractAppConfigurationPackage, parses it with
 * loadDynamicAppConfiguration, then builds the events with prepareEvents, which also refreshes the
 * current event and the filtered lists. Bundled event content and configuration updates are
 * handled on worker threads, which report progress through broadcasts, and a downloaded update
 * waits on disk until it is extracted.
 */
package com.meldavo.eventsmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;

import com.meldavo.ApplicationManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.utils.FileUtils;
import com.meldavo.utils.MeglinkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app configuration (events, app flags, colours, networking hosts and keys), the events it
 * lists, the current event and the logged attendee.
 * <p>
 * The app configuration is the tar android_app_config.tar (bundled in the assets, updates from
 * the content server) holding app_configuration.json and the images it names; it is unpacked into
 * the app configuration directory. The events' content packages (bundled:
 * android_events_content.tar, one folder per event identifier) go to the events content
 * directory, see PackageManager.
 * <p>
 * All content-server URLs are built here, from the networking "api_host" and "api_key".
 */
public class EventsManager {

    /**
     * An unpacked archive that lacks this file at its top level is rejected by
     * extractAppConfigurationPackage, and the existing directory is kept.
     */
    private static final String APP_CONFIGURATION_FILE = "app_configuration.json";

    /**
     * Created on first use by getInstance and then shared for the life of the process.
     */
    private static EventsManager instance;

    /**
     * Stays null until setContext is called; until then send drops broadcasts and the attendee
     * methods skip preferences.
     */
    private Context context;
    /**
     * Its path is also the base for two siblings: the staging directory with "_new" appended and
     * the update archive with "_update.tar" appended.
     */
    private File appConfigurationDirectory;
    private File eventsContentDirectory;
    private String eventsContentBundleFilePathInAssets;
    private String eventsConfigurationPackageFilePathInAssets;

    /**
     * Starts empty, so the flags return their defaults and prepareEvents returns false until a
     * configuration has been loaded.
     */
    private JSONObject appConfiguration = new JSONObject();
    /**
     * Only prepareEvents replaces this list, and it does so as a whole rather than editing it.
     */
    private List<Event> events = new ArrayList<>();
    /**
     * Written only by filterEvents, together with tempPastEvents.
     */
    private List<Event> tempUpComingEvents = new ArrayList<>();
    private List<Event> tempPastEvents = new ArrayList<>();
    private Event currentEvent;
    private Attendee loggedAttendee;

    /**
     * Volatile because the extraction thread writes it while other threads read it through
     * eventContentIsBeingDownloadedOrExtracted.
     */
    private volatile boolean extractingBundledContent;

    /**
     * Synchronized so that two threads calling it for the first time cannot create two instances.
     */
    public static synchronized EventsManager getInstance() {
        if (instance == null) {
            instance = new EventsManager();
        }
        return instance;
    }

    /* ------ Setup ------ */

    public void setContext(Context context) {
        // Keeps the application context, so the long-lived singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    Context getContext() {
        return context;
    }

    public void setAppConfigurationDirectory(File appConfigurationDirectory) {
        this.appConfigurationDirectory = appConfigurationDirectory;
    }

    File getAppConfigurationDirectory() {
        return appConfigurationDirectory;
    }

    public void setEventsContentDirectory(File eventsContentDirectory) {
        this.eventsContentDirectory = eventsContentDirectory;
        PackageManager.getInstance().setEventsContentDirectory(eventsContentDirectory);
    }

    public void setEventsContentBundleFilePathInAssets(String eventsContentBundleFilePathInAssets) {
        this.eventsContentBundleFilePathInAssets = eventsContentBundleFilePathInAssets;
    }

    public void setEventsConfigurationPackageFilePathInAssets(String eventsConfigurationPackageFilePathInAssets) {
        this.eventsConfigurationPackageFilePathInAssets = eventsConfigurationPackageFilePathInAssets;
    }

    public static SharedPreferences getEventSharedPreferences(Context context) {
        Event event = getInstance().getCurrentEvent();
        // Without a current event the name becomes "EVENT_PREFERENCES_" with an empty suffix, and
        // every such call shares that one file.
        return getEventSharedPreferences(context, event == null ? "" : event.getIdentifier());
    }

    static SharedPreferences getEventSharedPreferences(Context context, String eventIdentifier) {
        return context.getSharedPreferences("EVENT_PREFERENCES_" + eventIdentifier, Context.MODE_PRIVATE);
    }

    /**
     * The current event's notes: entity uuid to note text.
     */
    public static SharedPreferences getEventNotesSharedPreferences(Context context) {
        Event event = getInstance().getCurrentEvent();
        // Follows the same naming rule, so without a current event all notes go to the
        // "EVENT_NOTES_" file with an empty suffix.
        return context.getSharedPreferences("EVENT_NOTES_" + (event == null ? "" : event.getIdentifier()), Context.MODE_PRIVATE);
    }

    /* ------ App configuration ------ */

    private File getAppConfigurationUpdateFile() {
        // For example, a directory at /data/cfg gives the update file /data/cfg_update.tar, placed
        // next to the directory rather than inside it.
        return new File(appConfigurationDirectory.getPath() + "_update.tar");
    }

    /**
     * Unpacks the bundled app configuration (fromAssets) or the downloaded update into the app
     * configuration directory, replacing what is there only once the whole archive is unpacked.
     */
    public boolean extractAppConfigurationPackage(boolean fromAssets) {
        // The archive is unpacked into a sibling staging directory, which is wiped first so that
        // leftovers from an interrupted run cannot mix in.
        File unpacked = new File(appConfigurationDirectory.getPath() + "_new");
        FileUtils.deleteRecursive(unpacked);
        // Try-with-resources closes the stream for either source, the asset or the update file.
        try (InputStream in = fromAssets ? context.getAssets().open(eventsConfigurationPackageFilePathInAssets)
                : new FileInputStream(getAppConfigurationUpdateFile())) {
            PackageManager.extractTar(in, unpacked, null);
        } catch (Exception e) {
            LoggingUtils.loge("App configuration package not extracted", e);
            FileUtils.deleteRecursive(unpacked);
            return false;
        }
        // This check runs before anything existing is deleted, so an archive without the
        // configuration file changes nothing.
        if (!new File(unpacked, APP_CONFIGURATION_FILE).exists()) {
            FileUtils.deleteRecursive(unpacked);
            return false;
        }
        // The old directory and the update archive are removed only after the new content has
        // proved valid; the rename decides the result.
        FileUtils.deleteRecursive(appConfigurationDirectory);
        getAppConfigurationUpdateFile().delete();
        return unpacked.renameTo(appConfigurationDirectory);
    }

    public boolean loadDynamicAppConfiguration() {
        try {
            // The field is replaced only when reading and parsing both succeed; on an exception
            // the previous configuration stays in use.
            appConfiguration = new JSONObject(PackageManager.readFile(new File(appConfigurationDirectory, APP_CONFIGURATION_FILE)));
            return true;
        } catch (Exception e) {
            LoggingUtils.loge("App configuration not loaded", e);
            return false;
        }
    }

    /**
     * Builds the events of the loaded configuration. The current event, when still listed, is
     * replaced by its new entry.
     */
    public boolean prepareEvents() {
        // When there is no "events" array the method returns false and leaves the current list and
        // current event untouched.
        JSONArray entries = appConfiguration.optJSONArray("events");
        if (entries == null) {
            return false;
        }
        List<Event> prepared = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            // optString returns "" for a missing key, so entries without a uuid or identifier, and
            // elements that are not objects, are skipped.
            if (entry != null && !TextUtils.isEmpty(entry.optString("uuid")) && !TextUtils.isEmpty(entry.optString("identifier"))) {
                prepared.add(new Event(entry));
            }
        }
        // This runs before events is replaced, so getEventWithUuid still searches the old list and
        // each new event inherits its predecessor's content status.
        for (Event event : prepared) {
            Event previous = getEventWithUuid(event.getUuid());
            if (previous != null) {
                event.setContentStatus(previous.getContentStatus());
            }
        }
        events = prepared;
        // The current event is re-pointed to the new object that has the same uuid; if it is no
        // longer listed, the old object stays current.
        if (currentEvent != null) {
            Event current = getEventWithUuid(currentEvent.getUuid());
            if (current != null) {
                currentEvent = current;
            }
        }
        // A null query matches every event, so the temp lists are rebuilt with the full new list.
        filterEvents(null);
        return true;
    }

    /**
     * Events that are downloading or extracting keep their status; every other event is set from
     * whether its content is on the device.
     */
    public void updateEventsContentStatusFlag() {
        for (Event event : events) {
            if (event.getContentStatus() != Event.EventContentStatus.Downloading && event.getContentStatus() != Event.EventContentStatus.Extracting) {
                event.setContentStatus(event.isContentOnDevice() ? Event.EventContentStatus.ContentOnDevice : Event.EventContentStatus.ContentNotOnDevice);
            }
        }
    }

    /**
     * Unpacks the bundled events content into the events content directory (run on a worker
     * thread). Sends BROADCAST_EXTRACT_PREBUNDLED_EVENTS_STARTED, then _FINISHED, or
     * BROADCAST_COPY_PREBUNDLED_EVENTS_BUNDLE_FAILED when the bundle cannot be read and
     * BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FAILED when it does not unpack.
     */
    public void extractBundledEventsContentPackages() {
        // Set first, and cleared by the outer finally, so every return path, including the early
        // one, resets it.
        extractingBundledContent = true;
        try {
            send(new Intent("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_STARTED"));
            InputStream in;
            try {
                in = context.getAssets().open(eventsContentBundleFilePathInAssets);
            } catch (Exception e) {
                LoggingUtils.loge("Bundled events content not found", e);
                // This return still passes through the outer finally, which clears the flag.
                send(new Intent("BROADCAST_COPY_PREBUNDLED_EVENTS_BUNDLE_FAILED"));
                return;
            }
            // Each event is marked Extracting while the tar unpacks, and this is also what the
            // busy check sees.
            for (Event event : events) {
                event.setContentStatus(Event.EventContentStatus.Extracting);
            }
            // Wraps the already opened stream so that try-with-resources closes it.
            try (InputStream stream = in) {
                PackageManager.extractTar(stream, eventsContentDirectory, null);
            } catch (Exception e) {
                LoggingUtils.loge("Bundled events content not extracted", e);
                send(new Intent("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FAILED"));
                return;
            } finally {
                // Runs on both success and failure: cached configurations are dropped and statuses
                // are reset to Undefined, so updateEventsContentStatusFlag recomputes every event
                // from disk instead of skipping the ones still marked Extracting.
                for (Event event : events) {
                    event.clearConfigurations();
                    event.setContentStatus(Event.EventContentStatus.Undefined);
                }
                updateEventsContentStatusFlag();
            }
            // Sent only when the tar unpacked; the failure path returned before this point.
            send(new Intent("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FINISHED"));
        } finally {
            extractingBundledContent = false;
        }
    }

    /**
     * Asks the content server on a worker thread for a newer app configuration and downloads it.
     * Sends BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_STARTED, then _FINISHED (extra
     * BROADCAST_PARAM_ACTION_UPDATE_EXISTS: a downloaded update waits for
     * extractAppConfigurationPackage(false)) or _FAILED.
     */
    public void checkAndDownloadAppConfigurationUpdates(final boolean actionTriggeredByUser, final boolean actionTriggeredByExtractionFail) {
        // Sent on the caller's thread, before the worker starts.
        send(new Intent("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_STARTED"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The installed version is 0 when the configuration has no "version".
                int installed = appConfiguration.optInt("version", 0);
                // Without an api host no request is made, and the null result counts as a failure.
                JSONObject published = TextUtils.isEmpty(getNetworkApiHost()) ? null : PackageManager.fetchJSON(getAppConfigurationUrl(), null);
                boolean failed = published == null;
                // Only a strictly higher version counts; for example, installed 4 and published 5
                // downloads 5.tar, while published 4 finishes with no update.
                boolean updateExists = !failed && published.optInt("version", 0) > installed;
                if (updateExists) {
                    // A failed download turns the outcome into FAILED even though an update
                    // exists.
                    failed = !PackageManager.download(getAppConfigurationDownloadUrl(published.optInt("version")), getAppConfigurationUpdateFile(), null);
                }

                Intent intent = new Intent(failed ? "BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED"
                        : "BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED");
                // True only when a newer version was found and its download succeeded.
                intent.putExtra("BROADCAST_PARAM_ACTION_UPDATE_EXISTS", updateExists && !failed);
                intent.putExtra("BROADCAST_PARAM_ACTION_TRIGGERED_BY_USER", actionTriggeredByUser);
                intent.putExtra("BROADCAST_PARAM_ACTION_TRIGGERED_BY_EXTRACTION_FAIL", actionTriggeredByExtractionFail);
                send(intent);
            }
        }).start();
    }

    public boolean eventContentIsBeingDownloadedOrExtracted() {
        // The bundled extraction counts as busy even before any event has been marked Extracting.
        if (extractingBundledContent) {
            return true;
        }
        for (Event event : events) {
            if (event.getContentStatus() == Event.EventContentStatus.Downloading || event.getContentStatus() == Event.EventContentStatus.Extracting) {
                return true;
            }
        }
        return false;
    }

    private void send(Intent intent) {
        // Without a context the broadcast is silently dropped.
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    /* ------ Content server URLs ------ */

    String getAppConfigurationUrl() {
        return getNetworkApiHost() + "/v1/networks/" + getNetworkApiKey() + "/app_configuration";
    }

    String getAppConfigurationDownloadUrl(int version) {
        // For version 5 this appends "/5.tar" to the configuration URL.
        return getAppConfigurationUrl() + "/" + version + ".tar";
    }

    String getEventPackagesUrl(Event event) {
        return getNetworkApiHost() + "/v1/networks/" + getNetworkApiKey() + "/events/" + event.getUuid() + "/packages";
    }

    String getEventPackageDownloadUrl(Event event, String packageName, int version) {
        // For example, package "agenda" at version 3 gives
        // ".../events/<uuid>/packages/agenda/3.tar".
        return getEventPackagesUrl(event) + "/" + packageName + "/" + version + ".tar";
    }

    public String getPermissionsUrl() {
        return getNetworkApiHost() + "/v1/networks/" + getNetworkApiKey() + "/permissions";
    }

    /* ------ Events ------ */

    /**
     * All events: the upcoming ones by start date, then the past ones, latest first.
     */
    public List<Event> getEvents() {
        // Only events that isUpcoming or isPastEvent accepts are included, each in its own part.
        List<Event> sorted = new ArrayList<>();
        for (Event event : events) {
            if (event.isUpcoming()) {
                sorted.add(event);
            }
        }
        sorted.sort((a, b) -> Long.compare(a.getStartDateMillis(), b.getStartDateMillis()));
        int upcoming = sorted.size();
        for (Event event : events) {
            if (event.isPastEvent()) {
                sorted.add(event);
            }
        }
        // The subList view sorts only the past part in place; for example, upcoming starts 3,1 and
        // past starts 2,5 come out as 1,3,5,2.
        sorted.subList(upcoming, sorted.size()).sort((a, b) -> Long.compare(b.getStartDateMillis(), a.getStartDateMillis()));
        return sorted;
    }

    /**
     * The events whose title or location contains the query (all with an empty one), upcoming
     * first; the two parts are kept as the temp lists that the events list counts its sections by.
     */
    public List<Event> filterEvents(String query) {
        // A null or blank query becomes "", which every text contains, so all events pass.
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.getDefault());
        List<Event> upcoming = new ArrayList<>();
        List<Event> past = new ArrayList<>();
        for (Event event : getEvents()) {
            // Title and location are joined with a space before lower-casing, so one query can
            // match across both, for example title "Expo" and location "Berlin" match "o b".
            String text = (event.getListItemTitleText() + " " + event.getListItemLocationText()).toLowerCase(Locale.getDefault());
            if (text.contains(needle)) {
                (event.isUpcoming() ? upcoming : past).add(event);
            }
        }
        // The parts keep the order of getEvents: upcoming by start date, past latest first.
        tempUpComingEvents = upcoming;
        tempPastEvents = past;
        List<Event> result = new ArrayList<>(upcoming);
        result.addAll(past);
        return result;
    }

    public List<Event> getTempUpComingEvents() {
        return tempUpComingEvents;
    }

    public List<Event> getTempPastEvents() {
        return tempPastEvents;
    }

    public Event getCurrentEvent() {
        return currentEvent;
    }

    public void setCurrentEvent(Event currentEvent) {
        this.currentEvent = currentEvent;
    }

    /**
     * The event marked "default", else the first one.
     */
    public Event getDefaultEvent() {
        // Returns the first event marked default, in configuration order.
        for (Event event : events) {
            if (event.isDefault()) {
                return event;
            }
        }
        // Returns null only when there are no events at all.
        return events.isEmpty() ? null : events.get(0);
    }

    public Event getEventWithIdentifier(String identifier) {
        for (Event event : events) {
            // The match is exact and case-sensitive, and the first event in list order wins.
            if (event.getIdentifier().equals(identifier)) {
                return event;
            }
        }
        return null;
    }

    public Event getEventWithUuid(String uuid) {
        for (Event event : events) {
            if (event.getUuid().equals(uuid)) {
                return event;
            }
        }
        return null;
    }

    public Event getEventFromMeglink(String meglink) {
        // Returns null when the link's identifier matches no listed event.
        return getEventWithIdentifier(MeglinkUtils.getEventIdentifierFromMeglink(meglink));
    }

    /**
     * Access by app-level login and attendee management, as the permissions manager has it.
     */
    public boolean isEventAccessible(Event event) {
        return PermissionsManager.getInstance(context).isEventAccessible(event);
    }

    /* ------ Current event times ------ */

    public boolean isCurrentEventRunningNow() {
        long now = System.currentTimeMillis();
        // Both bounds are inclusive, and it is false without a current event.
        return currentEvent != null && now >= currentEvent.getStartDateMillis() && now <= currentEvent.getEndDateMillis();
    }

    /**
     * Whether the time falls on today, in the current event's time zone.
     */
    public boolean isCurrentDay(long millis) {
        // The calendar uses the current event's time zone, or the device zone without an event; it
        // is cloned before setTimeInMillis, so today keeps the present time.
        Calendar day = Calendar.getInstance(currentEvent == null ? TimeZone.getDefault() : currentEvent.getTimeZone());
        Calendar today = (Calendar) day.clone();
        day.setTimeInMillis(millis);
        // Year and day of year are compared in that zone; for example, 23:30 and 00:30 the next
        // day differ.
        return day.get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }

    public long getEventStartTimeInMillis() {
        return currentEvent == null ? 0 : currentEvent.getStartDateMillis();
    }

    /**
     * Days from the first to the last moment of the current event (2.99 for three days).
     */
    public float getTotalEventDays() {
        if (currentEvent == null) {
            return 0;
        }
        // The float cast avoids integer division; an event from day 1 at 00:00 to day 3 at 23:59
        // gives (259200000 - 60000) / 86400000, about 2.9993.
        return (currentEvent.getEndDateMillis() - currentEvent.getStartDateMillis()) / (float) (24 * 60 * 60 * 1000);
    }

    /* ------ Logged attendee ------ */

    public Attendee getLoggedAttendee() {
        // The attendee is restored from preferences on first use; if parsing fails it stays null
        // and the restore is tried again on the next call.
        if (loggedAttendee == null && context != null) {
            String stored = ApplicationManager.getAppSharedPreferences(context).getString("SHARED_PREF_LOGGED_ATTENDEE", null);
            if (stored != null) {
                try {
                    loggedAttendee = Attendee.attendeeFromJSON(context, new JSONObject(stored), null);
                } catch (JSONException e) {
                    LoggingUtils.loge("Stored attendee does not parse", e);
                }
            }
        }
        return loggedAttendee;
    }

    public String getLoggedAttendeeUuid() {
        Attendee attendee = getLoggedAttendee();
        return attendee == null ? null : attendee.getUuid();
    }

    public String getLoggedAttendeeChatUser() {
        return context == null ? null : ApplicationManager.getAppSharedPreferences(context).getString("SHARED_PREF_CHAT_USER", null);
    }

    public void setLoggedAttendee(Attendee attendee, JSONObject attendeeJSON) {
        // The in-memory attendee is always replaced; with a null JSON the stored copy stays as it
        // was.
        loggedAttendee = attendee;
        if (context != null && attendeeJSON != null) {
            ApplicationManager.getAppSharedPreferences(context).edit().putString("SHARED_PREF_LOGGED_ATTENDEE", attendeeJSON.toString()).apply();
        }
    }

    public void clearLoggedAttendee() {
        loggedAttendee = null;
        if (context != null) {
            ApplicationManager.getAppSharedPreferences(context).edit().remove("SHARED_PREF_LOGGED_ATTENDEE").apply();
        }
    }

    public void clearMatchingScores() {
        if (context != null) {
            ApplicationManager.getAppSharedPreferences(context).edit().remove("HIGHEST_MATCHING_SCORE").apply();
        }
    }

    /* ------ App flags ------ */

    public boolean isEventsListEnabled() {
        // A missing key means enabled, as for home_button_visible; the other flags default to
        // false.
        return appConfiguration.optBoolean("events_list_enabled", true);
    }

    public boolean isAppEventsListEnabled() {
        return isEventsListEnabled();
    }

    public boolean isAppLevelLoginEnabled() {
        return appConfiguration.optBoolean("app_level_login_enabled", false);
    }

    public boolean isNetworkingAttendeeManagementEnabled() {
        return appConfiguration.optBoolean("networking_attendee_management_enabled", false);
    }

    public boolean isHomeButtonVisibleInApp() {
        return appConfiguration.optBoolean("home_button_visible", true);
    }

    public boolean isKMApp() {
        return appConfiguration.optBoolean("km_app", false);
    }

    public String getAppType() {
        // Returns null when the key is missing or JSON null; any other value comes back as its
        // string form.
        return appConfiguration.isNull("app_type") ? null : appConfiguration.optString("app_type");
    }

    public boolean isAppRatingEnabled() {
        return appConfiguration.optBoolean("app_rating_enabled", false);
    }

    public int getAppRatingNoOfUses() {
        // Defaults to 10 uses when the key is missing.
        return appConfiguration.optInt("app_rating_no_of_uses", 10);
    }

    public int getPrimaryColor() {
        // Color.parseColor throws IllegalArgumentException when the configured string is not a
        // colour it accepts.
        return Color.parseColor(appConfiguration.optString("primary_color", "#0074c8"));
    }

    /* ------ Networking ------ */

    private String getNetworking(String key) {
        JSONObject networking = appConfiguration.optJSONObject("networking");
        // Returns null when there is no networking object, the key is missing or the value is JSON
        // null; other values come back as strings.
        return networking == null || networking.isNull(key) ? null : networking.optString(key);
    }

    public String getNetworkApiHost() {
        return getNetworking("api_host");
    }

    public String getNetworkApiKey() {
        return getNetworking("api_key");
    }

    public String getNetworkXmppHost() {
        return getNetworking("xmpp_host");
    }

    public int getNetworkXmppPort() {
        String port = getNetworking("xmpp_port");
        // A missing or empty port gives 0, while a value that is not numeric makes parseInt throw
        // NumberFormatException.
        return TextUtils.isEmpty(port) ? 0 : Integer.parseInt(port);
    }

    public String getNetworkingXingCallBackUrl() {
        return getNetworking("xing_callback_url");
    }

    public String getNetworkingLinkedinCallBackUrl() {
        return getNetworking("linkedin_callback_url");
    }

    public String getNetworkingFacebookCallBackUrl() {
        return getNetworking("facebook_callback_url");
    }

    public String getNetworkingLinkedInMeUrlBase() {
        return getNetworking("linkedin_me_url_base");
    }

    public String getNetworkingFacebookMeUrlBase() {
        return getNetworking("facebook_me_url_base");
    }

    public String getXingConsumerKey() {
        return getNetworking("xing_consumer_key");
    }

    public String getXingConsumerSecretKey() {
        return getNetworking("xing_consumer_secret");
    }

    public String getLinkedinConsumerKey() {
        return getNetworking("linkedin_consumer_key");
    }

    public String getLinkedinConsumerSecretKey() {
        return getNetworking("linkedin_consumer_secret");
    }

    public String getFacebookConsumerKey() {
        return getNetworking("facebook_consumer_key");
    }

    public String getFacebookConsumerSecretKey() {
        return getNetworking("facebook_consumer_secret");
    }
}
