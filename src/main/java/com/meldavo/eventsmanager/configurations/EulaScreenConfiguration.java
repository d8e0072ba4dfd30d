/*
 * Reports whether an end-user licence screen is enabled for an event, and finds its eula.html page
 * in the event's "android_eula_screen" package through PackageManager.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.packagemanager.PackageManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class EulaScreenConfiguration extends EventConfiguration {

    private boolean enabled;

    public EulaScreenConfiguration(String eventIdentifier) {
        super(eventIdentifier);
        this.packageName = "android_eula_screen";
    }

    @Override
    protected void populateConfigurationValues() throws JSONException {
        if (super.configuration != null) {
            JSONObject configurationValues = super.configuration.getJSONObject("config");
            // The "enabled" key is required, and a missing key throws JSONException. If no
            // configuration was loaded, enabled stays false.
            this.enabled = configurationValues.getBoolean("enabled");
        }
    }

    /* ------ START:: Getters ------  */
    public boolean isEnabled() {
        return enabled;
    }

    public File getFile() {
        // Returns null when the package manager has no such file.
        File file = PackageManager.getInstance().getFile(this.eventIdentifier, this.packageName, "eula.html");
        if (file == null) {
            return null;
        }
        return file;
    }

    /* ------ END:: Getters ------  */
}
