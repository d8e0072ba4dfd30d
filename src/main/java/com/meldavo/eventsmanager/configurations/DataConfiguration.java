/*
 * Resolves which SQLite database file in an event's "android_data" package should be opened.
 * populateConfigurationValues reads the listed files and the language settings from the inherited
 * configuration JSON. getDatabaseName combines them with the device language to pick a file name,
 * and getFile, getDatabasePath, getDatabaseFile and databaseExist all resolve that name through
 * PackageManager. The list of available databases is shared state: when it is empty, the plain
 * "database.sqlite" name is used.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.utils.Utils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataConfiguration extends EventConfiguration {

    String defaultDatabaseName;
    String defaultLanguage;

    ArrayList<String> availableDatabases = new ArrayList<>();

    public DataConfiguration(String eventIdentifier) {
        super(eventIdentifier);
        this.packageName = "android_data";
    }

    @Override
    protected void populateConfigurationValues() throws JSONException {

        if (super.configuration != null) {
            // The local array shadows the field of the same name, so the field must be reached
            // through this. Each entry is cast to String, so a non-string entry throws
            // ClassCastException.
            JSONArray availableDatabases = super.configuration.getJSONArray("files");
            for(int i=0; i<availableDatabases.length();i++){
                this.availableDatabases.add((String) availableDatabases.get(i));
            }

            JSONObject configurationValues = super.configuration.getJSONObject("config");
            // Default
            this.defaultLanguage = "";
            this.defaultDatabaseName = "database.sqlite";

            // A language map also requires default_language, and a missing key throws
            // JSONException. Without a map the file list is emptied, so getDatabaseName falls back
            // to the unlocalised name.
            if(configurationValues.has("available_languages")){
                JSONObject availableLanguages = configurationValues.getJSONObject("available_languages");
                this.defaultLanguage = configurationValues.getString("default_language");
                this.defaultDatabaseName = availableLanguages.getString(this.defaultLanguage);
            }else{
                this.availableDatabases.clear();
            }
        }
    }

    /**
     * Returns false both when the package has no file for the chosen name and when the resolved
     * file is not on disk.
     */
    public boolean databaseExist() {
        String databasePath = this.getDatabasePath();
        if (databasePath == null) {
            return false;
        }
        File file = new File(databasePath);
        return file.exists();
    }


    public String getDefaultLanguage(){
        return this.defaultLanguage;
    }
    public ArrayList<String> getAvailableDatabases(){
        return this.availableDatabases;
    }
    public String getDefaultDatabaseName() {
        return this.defaultDatabaseName;
    }


    public String getDatabasePath(){
        // Shortcut
        File file = this.getFile();
        return file != null ? file.getPath() : null;
    }

    public File getDatabaseFile(){
        // Shortcut
        return this.getFile();
    }

    /**
     * With default language "en", device language "de" and files
     * ["database_de.sqlite","database_en.sqlite"], the candidates are "database_de.sqlite" and
     * "database_en.sqlite". The device one is listed, so it wins. The default-language name is
     * returned without being checked against the list.
     */
    public String getDatabaseName(){
        String deviceLanguage = "";
        String databaseFileName = "database.sqlite";
        if(this.getAvailableDatabases().size()>0) {
            deviceLanguage = databaseFileName.replace("database", "database_" + Utils.getDeviceDefaultLanguage());
            databaseFileName = databaseFileName.replace("database", "database_" + this.defaultLanguage);

            if (this.getAvailableDatabases().contains(deviceLanguage)) {
                databaseFileName = deviceLanguage;
            }
        }
        return databaseFileName;
    }

    public File getFile(){
        File file = PackageManager.getInstance().getFile(this.eventIdentifier, this.packageName, this.getDatabaseName());
        if (file == null) {
            return null;
        }

        return file;
    }
}
