package com.meldavo.permissions;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.meldavo.ApplicationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.menu.MenuShortcutItem;
import com.meldavo.packagemanager.PackageManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The logged attendee's access rights, as the login and the permissions endpoint hand them: an
 * object by event uuid, each entry with "networking" (boolean) and an optional "menu" (the menu
 * meglinks the attendee may open). An event without an entry is not accessible. Until any
 * permissions are stored (no app-level login) everything is accessible. Kept in
 * permissions/permissions.json.
 */
public class PermissionsManager {

    private static PermissionsManager instance;

    private final Context context;
    private JSONObject permissions;

    private PermissionsManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * One instance per application (a new application, as in each test, starts afresh).
     */
    public static synchronized PermissionsManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PermissionsManager(context);
        }
        return instance;
    }

    private File getPermissionsFile() {
        return new File(MultiEventsApplication.getInstance().getPermissionsStoragePath(), "permissions.json");
    }

    public boolean permissionsExist() {
        return getPermissionsFile().exists();
    }

    public synchronized void loadPermissionsFromDisk() {
        try {
            permissions = new JSONObject(PackageManager.readFile(getPermissionsFile()));
        } catch (Exception e) {
            LoggingUtils.loge("Stored permissions not read", e);
        }
    }

    /**
     * Keeps and stores the permissions by event (the login answer's permissions.events).
     */
    public synchronized void parsePermissions(JSONObject eventPermissions) {
        if (eventPermissions == null) {
            return;
        }
        permissions = eventPermissions;
        try {
            PackageManager.writeFile(getPermissionsFile(), eventPermissions.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            LoggingUtils.loge("Permissions not stored", e);
        }
    }

    /**
     * Forgets the stored permissions (logout).
     */
    public synchronized void deletePermissions() {
        permissions = null;
        getPermissionsFile().delete();
    }

    /**
     * Fetches the logged attendee's permissions on a worker thread; when they arrive, stores them
     * and sends BROADCAST_UPDATE_PERMISSIONS_FINISHED, then the current event's content update.
     */
    public void checkForPermissionsUpdates() {
        final String sessionToken = ApplicationManager.getAppSharedPreferences(context).getString("SHARED_PREFERENCE_KEY_SESSION_TOKEN", null);
        if (TextUtils.isEmpty(sessionToken) || TextUtils.isEmpty(EventsManager.getInstance().getNetworkApiHost())) {
            return;
        }
        final String url = EventsManager.getInstance().getPermissionsUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = PackageManager.fetchJSON(url, Collections.singletonMap("X-Session-Token", sessionToken));
                if (answer == null) {
                    return;
                }
                JSONObject wrapped = answer.optJSONObject("permissions");
                JSONObject events = (wrapped == null ? answer : wrapped).optJSONObject("events");
                if (events != null) {
                    parsePermissions(events);
                    context.sendBroadcast(new Intent("BROADCAST_UPDATE_PERMISSIONS_FINISHED"));
                    applyContentPermissionsToCurrentEvent();
                }
            }
        }).start();
    }

    private synchronized JSONObject getEventPermissions(String eventUuid) {
        if (permissions == null && permissionsExist()) {
            loadPermissionsFromDisk();
        }
        return permissions == null || eventUuid == null ? null : permissions.optJSONObject(eventUuid);
    }

    private synchronized boolean hasPermissions() {
        return permissions != null || permissionsExist();
    }

    public boolean isEventAccessible(Event event) {
        return event != null && (!hasPermissions() || getEventPermissions(event.getUuid()) != null);
    }

    public boolean isNetworkingAccessibleForEvent(Event event) {
        if (!hasPermissions()) {
            return true;
        }
        JSONObject eventPermissions = event == null ? null : getEventPermissions(event.getUuid());
        return eventPermissions != null && eventPermissions.optBoolean("networking", false);
    }

    public boolean menuPermissionsExistForEvent(String eventUuid) {
        JSONObject eventPermissions = getEventPermissions(eventUuid);
        return eventPermissions != null && eventPermissions.optJSONArray("menu") != null;
    }

    /**
     * The menu items whose link the event's menu permissions list.
     */
    public ArrayList<MenuShortcutItem> getAccessibleMenuItems(Event event, ArrayList<MenuShortcutItem> menuItems) {
        JSONObject eventPermissions = getEventPermissions(event.getUuid());
        JSONArray menu = eventPermissions == null ? null : eventPermissions.optJSONArray("menu");
        if (menu == null) {
            return menuItems;
        }
        Set<String> allowed = new HashSet<>();
        for (int i = 0; i < menu.length(); i++) {
            allowed.add(menu.optString(i));
        }
        ArrayList<MenuShortcutItem> accessible = new ArrayList<>();
        for (MenuShortcutItem item : menuItems) {
            if (allowed.contains(item.getLocation())) {
                accessible.add(item);
            }
        }
        return accessible;
    }

    /**
     * Tells the screens of the current event to check their content against the permissions and
     * the event's (possibly replaced) database again.
     */
    public void applyContentPermissionsToCurrentEvent() {
        if (EventsManager.getInstance().getCurrentEvent() != null) {
            context.sendBroadcast(new Intent("BROADCAST_UPDATE_CONTENT_PERMISSIONS_FINISHED"));
        }
    }
}
