package com.meldavo.eventsmanager;

import com.meldavo.logging.LoggingUtils;
import com.meldavo.packagemanager.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration of one of an event's packages: the package.json of the installed package,
 * whose "config" object (and, for android_data, "files" array) the subclasses turn into values.
 * A subclass sets packageName in its constructor; load() then reads the file and populates.
 */
public abstract class EventConfiguration {

    protected String packageName;
    protected String eventIdentifier;
    protected JSONObject configuration;

    public EventConfiguration(String eventIdentifier) {
        this.eventIdentifier = eventIdentifier;
    }

    protected abstract void populateConfigurationValues() throws JSONException;

    /**
     * Reads the installed package.json and populates the values. Without the package the
     * configuration stays null and the subclass keeps its defaults. False when the file cannot be
     * read or its values do not parse.
     */
    public boolean load() {
        configuration = PackageManager.getInstance().readPackageDescriptor(
                PackageManager.getInstance().getSubpackageDirectory(eventIdentifier, packageName));
        try {
            populateConfigurationValues();
            return true;
        } catch (JSONException | RuntimeException e) {
            LoggingUtils.loge("Configuration of " + packageName + " for " + eventIdentifier + " does not parse", e);
            return false;
        }
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * The package's "config" object, or an empty one without the package; for the values that no
     * subclass holds.
     */
    public JSONObject getConfigurationValues() {
        JSONObject values = configuration == null ? null : configuration.optJSONObject("config");
        return values == null ? new JSONObject() : values;
    }

    /**
     * A configuration that keeps the package's values as they are, for the packages without a
     * subclass of their own.
     */
    static class PlainConfiguration extends EventConfiguration {
        PlainConfiguration(String eventIdentifier, String packageName) {
            super(eventIdentifier);
            this.packageName = packageName;
        }

        @Override
        protected void populateConfigurationValues() {
        }
    }
}
