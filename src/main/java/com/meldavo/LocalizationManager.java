package com.meldavo;

import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;

import org.json.JSONObject;

/**
 * The app's texts by key. A key is looked up in the current event's i18n package (the "config"
 * object of android_i18n), then in the "i18n" object of the app configuration, which also serves
 * the screens shown before an event is open. A key found in neither comes back unchanged, which
 * callers rely on to tell a missing text (SurveyQuestion) and to show something readable.
 */
public class LocalizationManager {

    public static final String I18N_PACKAGE = "android_i18n";

    public static String getString(String key) {
        if (key == null) {
            return null;
        }

        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null) {
            JSONObject eventTexts = currentEvent.getConfiguration(I18N_PACKAGE).getConfigurationValues();
            if (eventTexts.has(key)) {
                return eventTexts.optString(key);
            }
        }

        ApplicationManager applicationManager = ApplicationManager.getExistingInstance();
        if (applicationManager != null) {
            JSONObject appTexts = applicationManager.getAppConfiguration().optJSONObject("i18n");
            if (appTexts != null && appTexts.has(key)) {
                return appTexts.optString(key);
            }
        }

        return key;
    }
}
