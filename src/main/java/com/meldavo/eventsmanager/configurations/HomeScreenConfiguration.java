/*
 * Loads an event's home screen colours and its shortcut menu from the "android_home_screen"
 * package. populateConfigurationValues parses required and optional colours and reads the
 * shortcuts array. MenuParser works out the array's format version from its first element; for
 * version 2 that header is stripped, and the rest is parsed into MenuShortcutItem objects.
 * getShortcuts then narrows that list with PermissionsManager when the current event has menu
 * permissions.
 */
package com.meldavo.eventsmanager.configurations;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.meldavo.MultiEventsApplication;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.menu.MenuParser;
import com.meldavo.menu.MenuShortcutItem;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.utils.Utils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeScreenConfiguration extends EventConfiguration {

    private int backgroundColor;
    private int shortcutsBackgroundColor;
    private int shortcutsForegroundColor;

    private String backgroundColorString;
    private String shortcutsBackgroundColorString;
    private String shortcutsForegroundColorString;

    private int version;

    private ArrayList<MenuShortcutItem> shortcutsList = new ArrayList<>();

    public HomeScreenConfiguration(String eventIdentifier) {
        super(eventIdentifier);
        this.packageName = "android_home_screen";
    }

    @Override
    protected void populateConfigurationValues() throws JSONException {

        if (super.configuration != null) {
            JSONObject configurationValues = super.configuration.getJSONObject("config");
            // background_color and shortcuts_background_color are required. A missing key throws
            // JSONException, and a bad colour string makes Color.parseColor throw
            // IllegalArgumentException.
            this.backgroundColorString = configurationValues.getString("background_color");
            this.backgroundColor = Color.parseColor(this.backgroundColorString);

            this.shortcutsBackgroundColorString = configurationValues.getString("shortcuts_background_color");
            this.shortcutsBackgroundColor = Color.parseColor(configurationValues.getString("shortcuts_background_color"));

            // The string is reset to null so callers can tell the foreground colour was not
            // configured. The int is not reset, so it keeps its earlier value, which is 0 on first
            // load.
            this.shortcutsForegroundColorString = null;
            if (configurationValues.has("shortcuts_foreground_color")) {
                this.shortcutsForegroundColorString = configurationValues.getString("shortcuts_foreground_color");
                this.shortcutsForegroundColor = Color.parseColor(configurationValues.getString("shortcuts_foreground_color"));
            }

            JSONArray shortcuts = configurationValues.getJSONArray("shortcuts");

            // setVersion must run before the branch below, which reads the version it stores. The
            // first element must be a JSON object, and an empty array throws JSONException.
            setVersion(shortcuts);
            JSONArray menuItems;

            // For version 2 the first element is a header, so [header, a, b] is parsed as [a, b].
            // For any other version the whole array, first element included, goes to the parser.
            if (version == 2) {
                menuItems = getMenuItemsArrayWithoutVersion(shortcuts);
            } else {
                menuItems = shortcuts;
            }

            this.shortcutsList = MenuParser.parseShortcutItems(menuItems);
        }
    }

    /* ------   START:: Getters ------  */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String getBackgroundColorString() {
        return backgroundColorString;
    }

    public int getShortcutsBackgroundColor() {
        return shortcutsBackgroundColor;
    }

    public int getShortcutsForegroundColor() {
        return shortcutsForegroundColor;
    }

    public String getShortcutsBackgroundColorString() {
        return shortcutsBackgroundColorString;
    }

    public String getShortcutsForegroundColorString() {
        return shortcutsForegroundColorString;
    }

    /**
     * Decoded from home_screen.png on every call; returns null when the package lacks that file.
     */
    public Bitmap getEventLogoImage() {
        File file = PackageManager.getInstance().getFile(this.eventIdentifier, this.packageName, "home_screen.png");
        if (file == null) {
            return null;
        }
        return Utils.getDecodedBitmapFromFile(file.getAbsolutePath());
    }

    private JSONArray getMenuItemsArrayWithoutVersion(JSONArray shortcuts) throws JSONException {
        JSONArray menuItems = new JSONArray();

        // Starts at 1 to skip the header, so a one-element array gives an empty list.
        for (int i = 1; i < shortcuts.length(); i++) {
            menuItems.put(shortcuts.get(i));
        }

        return menuItems;
    }

    private void setVersion(JSONArray shortcuts) throws JSONException {
        JSONObject shortcutsConfigurationValues = shortcuts.getJSONObject(0);
        version = MenuParser.getMenuShortcutsVersion(shortcutsConfigurationValues);
    }

    public ArrayList<MenuShortcutItem> getShortcuts() {
        // Without filtering, the stored list itself is returned. The permission check is redone
        // against the current event on every call.
        ArrayList<MenuShortcutItem> result = shortcutsList;

        Event currentEvent = EventsManager.getInstance().getCurrentEvent();

        PermissionsManager permissionsManager = PermissionsManager.getInstance(MultiEventsApplication.getAppContext());

        if (currentEvent != null && permissionsManager.menuPermissionsExistForEvent(currentEvent.getUuid())) {
            result = permissionsManager.getAccessibleMenuItems(currentEvent, shortcutsList);
        }

        return result;
    }

    public int getVersion() {
        return version;
    }
    /* ------   END:: Getters ------  */
}
