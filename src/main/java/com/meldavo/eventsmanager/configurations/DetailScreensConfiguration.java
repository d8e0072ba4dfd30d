/*
 * Holds, for each kind of detail screen, the ordered list of section keys to show, plus two
 * display flags, for an event's "android_detail_screens" package. Each list starts with a built-in
 * order. populateConfigurationValues replaces that order when the configuration JSON carries the
 * matching comma-separated key, and toSegmentsArray does the parsing. Lists keep their current
 * values when a key is absent, while the two flags are reset to their defaults on every call.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailScreensConfiguration extends EventConfiguration {

    /**
     * Default order of sections on the exhibitor screen; the company_tabs key replaces it.
     */
    private String[] exhibitorTabs = {
            "image", "title", "static_buttons", "contact_details",
            "description", "locations", "related_products", "related_people", "related_sessions",
            "related_documents", "related_categories", "brands", "favored_list", "note"};

    private String[] sessionTabs = {
            "image", "title", "static_buttons", "session_info", "survey", "description", "locations",
            "related_companies", "related_people", "related_sessions", "related_documents", "favored_list", "note"};

    private String[] productTabs = {
            "image", "title", "static_buttons", "contact_details", "description",
            "locations", "related_companies", "related_sessions", "related_documents", "favored_list", "note"};

    private String[] personTabs = {
            "image_title", "static_buttons", "survey", "contact_details", "description", "related_sessions",
            "related_documents", "favored_list", "note"};

    private String[] locationTabs = {
            "related_sessions", "static_buttons", "favored_list", "note"};

    /**
     * Replaced from attendee_sections rather than from a key ending in _tabs.
     */
    private String[] attendeesTabs = {
            "ImageAndTitle", "Topics", "NetworkingButtons", "Separator", "Tags", "AboutMe",
            "AboutMyCompany", "AttendeeContactDetails", "LeadRetrieval", "note"};

    private String[] moreTabs = {"image", "title", "contact_details", "description"};

    /**
     * Both flags stay false if no configuration was loaded, even though shading defaults to true
     * once one is.
     */
    private boolean sectionHeaderShadingEnabled;
    private boolean showDescriptionInWebviewEnabled;

    public DetailScreensConfiguration(String eventIdentifier) {
        super(eventIdentifier);
        this.packageName = "android_detail_screens";
    }

    @Override
    protected void populateConfigurationValues() throws JSONException {
        if (super.configuration != null) {
            // A missing "config" object throws JSONException, and each tab key that is present
            // must hold a string.
            JSONObject configurationValues = super.configuration.getJSONObject("config");

            if(configurationValues.has("company_tabs")){
                exhibitorTabs = toSegmentsArray(configurationValues.getString("company_tabs"));
            }

            if(configurationValues.has("session_tabs")){
                sessionTabs = toSegmentsArray(configurationValues.getString("session_tabs"));
            }

            if(configurationValues.has("product_tabs")){
                productTabs = toSegmentsArray(configurationValues.getString("product_tabs"));
            }

            if(configurationValues.has("person_tabs")){
                personTabs = toSegmentsArray(configurationValues.getString("person_tabs"));
            }

            if(configurationValues.has("location_tabs")){
                locationTabs = toSegmentsArray(configurationValues.getString("location_tabs"));
            }

            if(configurationValues.has("attendee_sections")){
                attendeesTabs = toSegmentsArray(configurationValues.getString("attendee_sections"));
            }

            if(configurationValues.has("more_tabs")){
                moreTabs = toSegmentsArray(configurationValues.getString("more_tabs"));
            }

            // Shading defaults on and webview descriptions default off when their keys are
            // missing.
            sectionHeaderShadingEnabled = true;
            if(configurationValues.has("section_header_shading_enabled")){
                sectionHeaderShadingEnabled = configurationValues.getBoolean("section_header_shading_enabled");
            }

            showDescriptionInWebviewEnabled = false;
            if(configurationValues.has("description_in_webview_enabled")){
                showDescriptionInWebviewEnabled = configurationValues.getBoolean("description_in_webview_enabled");
            }
        }
    }

    /* ------  START:: Getters ------  */
    public String[] getExhibitorTabs() {
        // The stored array itself is returned, not a copy, so a caller that edits it changes what
        // later callers see.
        return exhibitorTabs;
    }

    public String[] getSessionTabs() {
        return sessionTabs;
    }

    public String[] getProductTabs() {
        return productTabs;
    }

    public String[] getPersonTabs() {
        return personTabs;
    }

    public String[] getLocationTabs() {
        return locationTabs;
    }

    public String[] getAttendeesTabs() {
        return attendeesTabs;
    }

    public String[] getMoreTabs() {
        return moreTabs;
    }

    public boolean isSectionHeaderShadingEnabled() {
        return sectionHeaderShadingEnabled;
    }

    public boolean isShowDescriptionInWebviewEnabled() {
        return showDescriptionInWebviewEnabled;
    }
    /* ------  END:: Getters ------  */

    /* ------ Static Methods ------  */
    static String[] toSegmentsArray(String value){

        value = value.replaceAll(" ", "");

        return value.split(",");
    }
}
