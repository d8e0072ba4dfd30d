/*
 * Builds the list of title bar ads for an event from its "android_titlebar_ads" package.
 * populateConfigurationValues reads the enabled flag and a comma-separated display_order. For each
 * distinct non-empty type in that order, it looks up the type's entry under "ads", decodes its
 * image from the package and stores the link and duration in a TitlebarAdItem. TitlebarAdsList
 * holds the items together with a parallel list of their type IDs, which is what keeps duplicates
 * out.
 */
package com.meldavo.eventsmanager.configurations;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TitlebarAdsConfiguration extends EventConfiguration {

    private boolean enabled;
    private String[] displayOrder;
    private TitlebarAdsList titlebarAdsList;

    public TitlebarAdsConfiguration(String eventIdentifier) {
        super(eventIdentifier);
        this.packageName = "android_titlebar_ads";
    }

    @Override
    protected void populateConfigurationValues() throws JSONException {
        if (super.configuration != null) {
            JSONObject configurationValues = super.configuration.getJSONObject("config");
            this.enabled = configurationValues.getBoolean("enabled");

            // display_order is optional, and the empty array stops the check below from reading
            // past the end.
            this.displayOrder = new String[0];
            if(configurationValues.has("display_order")){
                this.displayOrder = toSegmentsArray(configurationValues.getString("display_order"));
            }

            // A fresh list is made on each load, so repeated loads do not pile up ads. The list
            // stays null if no configuration was loaded.
            this.titlebarAdsList = new TitlebarAdsList();

            // An empty display_order value splits to [""], so the first-entry test skips the ads
            // lookup in that case, as well as when ads are disabled.
            if(this.enabled && this.displayOrder.length>0 && !this.displayOrder[0].equals("")){

                JSONObject adsConfiguration = configurationValues.getJSONObject("ads");

                for(String type: Arrays.asList(this.displayOrder)){
                    // Skips types already added and empty ones, so "top, side, top" and
                    // "top,,side" each yield ads for top and side only.
                    if(!this.titlebarAdsList.getShortcutIDs().contains(type) && !TextUtils.isEmpty(type)){

                        // A type with no entry under "ads" throws JSONException, and an entry that
                        // is not a JSON object fails the cast.
                        JSONObject titlebarAdsConfiguration = (JSONObject) adsConfiguration.get(type);

                        Bitmap adFile = null;
                        if(titlebarAdsConfiguration.has("filename")){
                            // The image is decoded now, during loading. It stays null when no
                            // filename is given or the package lacks the file.
                            adFile = this.getTitleBarItemImage(titlebarAdsConfiguration.getString("filename"));
                        }

                        String link = "";
                        if(titlebarAdsConfiguration.has("link")){
                            link = titlebarAdsConfiguration.getString("link");
                        }

                        int duration = 0;
                        if(titlebarAdsConfiguration.has("duration")){
                            // The duration is read as a string and parsed, so a non-numeric value
                            // throws NumberFormatException; a missing duration means 0.
                            duration = Integer.parseInt(titlebarAdsConfiguration.getString("duration"));
                        }

                        TitlebarAdItem adItem = new TitlebarAdItem(type, adFile, link, duration);
                        // The ID is added together with the item, so the two lists stay in the
                        // same order and the duplicate check above sees it.
                        this.titlebarAdsList.addShortcutID(type);
                        this.titlebarAdsList.addShortcut(adItem);
                    }
                }
            }
        }
    }

    /* ------ START:: Getters ------  */
    public String[] getDisplayOrder() {
        return displayOrder;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public TitlebarAdsList getTitlebarAdsList() {
        return this.titlebarAdsList;
    }

    public Bitmap getTitleBarItemImage(String filename) {
        File file = PackageManager.getInstance().getFile(this.eventIdentifier, this.packageName, filename);
        if (file == null) {
            return null;
        }
        return Utils.getDecodedBitmapFromFile(file.getAbsolutePath());
    }

    /* ------ END:: Getters ------  */

    static String[] toSegmentsArray(String value) {
        // Lower-cases with Locale.ROOT, removes spaces and splits on commas, so "Top, Side" gives
        // ["top","side"]. The keys under "ads" must therefore be lower case to be found.
        value = value.toLowerCase(Locale.ROOT).replaceAll(" ", "");

        return value.split(",");
    }

    /**
     * A non-static inner class, so each instance belongs to a configuration instance. Its adders
     * are private but reachable from the enclosing class, which is where the list gets filled.
     */
    public class TitlebarAdsList {
        private ArrayList<TitlebarAdItem> titlebarAdItems;
        private ArrayList<String> titlebadAdItemIds;

        public TitlebarAdsList() {
            this.titlebarAdItems = new ArrayList<>();
            this.titlebadAdItemIds = new ArrayList<>();
        }

        private void addShortcut(TitlebarAdItem shortcutItem) {
            this.titlebarAdItems.add(shortcutItem);
        }

        private void addShortcutID(String id) {
            this.titlebadAdItemIds.add(id);
        }

        public ArrayList<TitlebarAdItem> getTitleBarAdItems() {
            return this.titlebarAdItems;
        }

        public ArrayList<String> getShortcutIDs() {
            return this.titlebadAdItemIds;
        }
    }

    public class TitlebarAdItem {
        private String id;
        private Bitmap adFile;
        private String link;
        private int duration;

        public TitlebarAdItem(String id, Bitmap adFile, String link, int duration) {
            this.id = id;
            this.adFile = adFile;
            this.link = link;
            this.duration = duration;
        }

        public String getId() {
            return id;
        }

        public Bitmap getAdFile() {
            return adFile;
        }

        public String getLink() {
            return link;
        }

        public int getDuration() {
            return duration;
        }

    }
}
