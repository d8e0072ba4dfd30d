/*
 * Reads an event's general settings from the "android_general" package configuration: feature
 * flags, a display name, a link, theme colours and the order of favourites-list tabs.
 * populateConfigurationValues first resets each flag, string and colour to a built-in default,
 * then overrides it when its key is present. Each call therefore starts fresh, except for the tab
 * order, which keeps its previous value when its key is absent. Colour strings are turned into
 * packed ARGB ints with Color.parseColor at load time, and the image helpers fetch and decode
 * package files on every call.
 */
package com.meldavo.eventsmanager.configurations;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.utils.Utils;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralConfiguration extends EventConfiguration {
    private boolean deleteMyFavoritesEnabled;
    private boolean documentsListIconsEnabled;
    private boolean searchInDescriptionsEnabled;
    private boolean rssImagesEnabled;
    private boolean ngnMyplanSyncEnabled;
    private String serokiUrl;
    /**
     * Kept alongside primaryColor so callers can get the colour as the text it was configured
     * with; the default is "#0074c8".
     */
    private String primaryColorString;
    private int primaryColor;
    private int secondaryColor;
    private int fontColor;
    private int backgroundColor;
    private boolean actionBarIconEnabled;
    private boolean favoritesFilterEnabled;
    /**
     * Default favourites tab order, used until favorites_list_tab_order is read. toSegmentsArray
     * upper-cases configured values, so they match the case of these constants.
     */
    private String[] favoritesListTabsOrderArray = {"BOOTH", "SESSION", "DOCUMENT", "PRODUCT", "PERSON","BRAND","ATTENDEES_COLLECTION"};
    private boolean exhibitorsLocationFilterEnabled;
    private String displayName;
    private boolean isNetworkingMeetingsEnabled;
    private boolean isNetworkingMessagesEnabled;

    public GeneralConfiguration(String eventIdentifier) {
        super(eventIdentifier);
        this.packageName = "android_general";
    }

    /**
     * Rewrites entries in place, so the stored array itself is changed and returned. A configured
     * "session_related" arrives as "SESSION_RELATED", and equalsIgnoreCase still matches it; for
     * example ["BOOTH","SESSION_RELATED"] is returned as ["BOOTH","SESSION"].
     */
    public String[] getFavoritesListTabsOrderArray() {
        // Entries named session_related are shown as SESSION
        for (int i = 0; i < favoritesListTabsOrderArray.length; i++) {
            if (favoritesListTabsOrderArray[i].equalsIgnoreCase("session_related")) {
                favoritesListTabsOrderArray[i] = "SESSION";
            }
        }
        return favoritesListTabsOrderArray;
    }

    @Override
    protected void populateConfigurationValues() throws JSONException {
        if (super.configuration != null) {
            // A missing "config" object throws JSONException. If no configuration is loaded at
            // all, fields keep Java defaults: false flags, null strings, zero colours and the
            // built-in tab order.
            JSONObject configurationValues = super.configuration.getJSONObject("config");

            this.displayName = "";
            if (configurationValues.has("display_name")) {
                this.displayName = configurationValues.getString("display_name");
            }

            this.deleteMyFavoritesEnabled = false;
            if (configurationValues.has("favorites_notes_deletion_enabled")) {
                this.deleteMyFavoritesEnabled = configurationValues.getBoolean("favorites_notes_deletion_enabled");
            }

            this.actionBarIconEnabled = false;
            if (configurationValues.has("action_bar_icon_enabled")) {
                this.actionBarIconEnabled = configurationValues.getBoolean("action_bar_icon_enabled");
            }

            this.documentsListIconsEnabled = true;
            if (configurationValues.has("documents_list_icons_enabled")) {
                this.documentsListIconsEnabled = configurationValues.getBoolean("documents_list_icons_enabled");
            }

            this.searchInDescriptionsEnabled = true;
            if (configurationValues.has("search_in_description_enabled")) {
                this.searchInDescriptionsEnabled = configurationValues.getBoolean("search_in_description_enabled");
            }

            this.rssImagesEnabled = true;
            if (configurationValues.has("news_list_icons_enabled")) {
                this.rssImagesEnabled = configurationValues.getBoolean("news_list_icons_enabled");
            }

            this.ngnMyplanSyncEnabled = false;
            if (configurationValues.has("ngn_sync_enabled")) {
                this.ngnMyplanSyncEnabled = configurationValues.getBoolean("ngn_sync_enabled");
            }

            this.serokiUrl = "";
            if (configurationValues.has("seroki_link")) {
                this.serokiUrl = configurationValues.getString("seroki_link");
            }

            this.primaryColorString = "#0074c8";
            // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws
            // IllegalArgumentException on text it cannot parse. That exception leaves every
            // setting after the failing colour unset in this call.
            this.primaryColor = Color.parseColor(this.primaryColorString);
            if (configurationValues.has("primary_event_color")) {
                this.primaryColorString = configurationValues.getString("primary_event_color");
                // The string and the int are both taken from the configured value, so the two
                // forms agree.
                this.primaryColor = Color.parseColor(configurationValues.getString("primary_event_color"));
            }

            this.secondaryColor = Color.parseColor("#f6ce3c");
            if (configurationValues.has("secondary_event_color")) {
                this.secondaryColor = Color.parseColor(configurationValues.getString("secondary_event_color"));
            }

            // White is the default for both the font colour and the background colour.
            this.fontColor = Color.parseColor("#ffffff");
            if (configurationValues.has("default_font_color")) {
                this.fontColor = Color.parseColor(configurationValues.getString("default_font_color"));
            }

            this.backgroundColor = Color.parseColor("#ffffff");
            if (configurationValues.has("default_background_color")) {
                this.backgroundColor = Color.parseColor(configurationValues.getString("default_background_color"));
            }

            this.favoritesFilterEnabled = false;
            if (configurationValues.has("favorites_filter_enabled")) {
                this.favoritesFilterEnabled = configurationValues.getBoolean("favorites_filter_enabled");
            }

            // For example, "booth, session_related" is stored as ["BOOTH","SESSION_RELATED"].
            // Nothing resets this array first, so an absent key keeps the earlier order.
            if (configurationValues.has("favorites_list_tab_order")) {
                this.favoritesListTabsOrderArray = toSegmentsArray(configurationValues.getString("favorites_list_tab_order"));
            }

            this.exhibitorsLocationFilterEnabled = false;
            if (configurationValues.has("location_filter_enabled")) {
                this.exhibitorsLocationFilterEnabled = configurationValues.getBoolean("location_filter_enabled");
            }

            // Networking meetings and messaging are both on unless the configuration turns them
            // off.
            this.isNetworkingMeetingsEnabled = true;
            if (configurationValues.has("meetings_enabled")) {
                this.isNetworkingMeetingsEnabled = configurationValues.getBoolean("meetings_enabled");
            }

            this.isNetworkingMessagesEnabled = true;
            if (configurationValues.has("messaging_enabled")) {
                this.isNetworkingMessagesEnabled = configurationValues.getBoolean("messaging_enabled");
            }
        }
    }

    /**
     * Decodes the image from disk on every call, and returns null when the package has no
     * icon.png.
     */
    public Bitmap getEventIcon() {
        File file = PackageManager.getInstance().getFile(this.eventIdentifier, this.packageName, "icon.png");
        if (file == null) {
            return null;
        }
        return Utils.getDecodedBitmapFromFile(file.getAbsolutePath());
    }

    /**
     * Uses the same lookup as getEventIcon but returns the absolute path, so the caller loads the
     * file itself.
     */
    public String getEventIconFilePath() {
        File file = PackageManager.getInstance().getFile(this.eventIdentifier, this.packageName, "icon.png");
        if (file == null) {
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Looks up main_menu_logo.png the same way, and returns null when the package lacks it.
     */
    public Bitmap getMainMenuLogoImage() {
        File file = PackageManager.getInstance().getFile(this.eventIdentifier, this.packageName, "main_menu_logo.png");
        if (file == null) {
            return null;
        }
        return Utils.getDecodedBitmapFromFile(file.getAbsolutePath());
    }

    /* ------ START:: Getters ------  */
    public boolean isDeleteMyFavoritesEnabled() {
        return deleteMyFavoritesEnabled;
    }

    public boolean isDocumentsListIconsEnabled() {
        return documentsListIconsEnabled;
    }

    public boolean isSearchInDescriptionsEnabled() {
        return searchInDescriptionsEnabled;
    }

    public boolean isRssImagesEnabled() {
        return rssImagesEnabled;
    }

    public boolean isNgnMyplanSyncEnabled() {
        return ngnMyplanSyncEnabled;
    }

    public String getSerokiUrl() {
        return serokiUrl;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public String getPrimaryColorString() {
        return primaryColorString;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public int getFontColor() {
        return fontColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isActionBarIconEnabled() {
        return actionBarIconEnabled;
    }

    public boolean isFavoritesFilterEnabled() {
        return favoritesFilterEnabled;
    }

    public boolean isExhibitorLocationFilterEnabled() {
        return exhibitorsLocationFilterEnabled;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isNetworkingMeetingsEnabled() {
        return isNetworkingMeetingsEnabled;
    }

    public boolean isNetworkingMessagesEnabled() {
        return isNetworkingMessagesEnabled;
    }

    /* ------ END:: Getters ------  */

    /* ------ Static Methods ------  */
    static String[] toSegmentsArray(String value) {

        // Upper-cases with Locale.ROOT so the result does not depend on the device locale, then
        // removes every space and splits on commas. "booth, Session" gives ["BOOTH","SESSION"],
        // and an empty value gives one empty entry.
        value = value.toUpperCase(Locale.ROOT).replaceAll(" ", "");

        return value.split(",");
    }
}
