package com.meldavo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.packagemanager.PackageManager;

import org.json.JSONObject;

import java.io.File;

/**
 * App-wide settings, those of no single event: the app's preferences and the values of the app
 * configuration (app_configuration.json in the app configuration directory, unpacked there by
 * EventsManager from android_app_config.tar): font style, push and analytics keys, the loading
 * background image and the app-level texts (its "i18n" object, see LocalizationManager).
 */
public class ApplicationManager {

    private static final String APP_CONFIGURATION_FILE = "app_configuration.json";
    private static final String DEFAULT_FONT_STYLE = "Default";

    private static ApplicationManager instance;

    private Context context;
    private JSONObject appConfiguration = new JSONObject();
    private long appConfigurationLastModified = -1;

    private ApplicationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The one instance; it keeps the application context of the latest call.
     */
    public static synchronized ApplicationManager getInstance(Context context) {
        if (instance == null) {
            instance = new ApplicationManager(context);
        } else {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * The instance once some screen has made it, else null; for code that has no context.
     */
    static synchronized ApplicationManager getExistingInstance() {
        return instance;
    }

    public static SharedPreferences getAppSharedPreferences(Context context) {
        return context.getSharedPreferences("APPLICATION_PREFERENCES", Context.MODE_PRIVATE);
    }

    /**
     * Where the push registration (GCM registration id and the SNS endpoint) is kept.
     */
    public static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences("GCM_PREFERENCES", Context.MODE_PRIVATE);
    }

    /**
     * The image the app configuration names under "loading_background_image"; without one, a
     * plain image in the app's primary colour.
     */
    public static Bitmap getLoadingBackgroundImage(Context context) {
        ApplicationManager manager = getInstance(context);
        String fileName = manager.getAppConfiguration().optString("loading_background_image", "");
        if (!fileName.isEmpty()) {
            File file = new File(manager.getAppConfigurationDirectory(), fileName);
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }
        Bitmap plain = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        plain.eraseColor(EventsManager.getInstance().getPrimaryColor());
        return plain;
    }

    public String getAmazonSnsArn() {
        return getAppConfiguration().optString("amazon_sns_arn", "");
    }

    public String getAmazonSnsTopicArn() {
        return getAppConfiguration().optString("amazon_sns_topic_arn", "");
    }

    public String getFlurryKey() {
        return getAppConfiguration().optString("flurry_key", "");
    }

    /**
     * The suffix of the text-size resources and font files the text widgets use: "Default",
     * "Style1", ...
     */
    public String getFontStyle() {
        return getAppConfiguration().optString("font_style", DEFAULT_FONT_STYLE);
    }

    /**
     * The app configuration as last written to disk; read again whenever the file changes, so an
     * installed update shows at once. Empty while there is none.
     */
    public synchronized JSONObject getAppConfiguration() {
        File file = new File(getAppConfigurationDirectory(), APP_CONFIGURATION_FILE);
        long lastModified = file.exists() ? file.lastModified() : 0;
        if (lastModified != appConfigurationLastModified) {
            appConfigurationLastModified = lastModified;
            appConfiguration = new JSONObject();
            if (lastModified != 0) {
                try {
                    appConfiguration = new JSONObject(PackageManager.readFile(file));
                } catch (Exception e) {
                    LoggingUtils.loge("App configuration not readable", e);
                }
            }
        }
        return appConfiguration;
    }

    /**
     * The same folder MultiEventsApplication gives EventsManager: &lt;storage&gt;/&lt;package&gt;/config,
     * where storage is the app's external files folder, or /documents on the external storage when
     * that is not writable.
     */
    private File getAppConfigurationDirectory() {
        String storage;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storage = context.getExternalFilesDir(null).getAbsolutePath() + "/";
        } else {
            storage = Environment.getExternalStorageDirectory().getPath() + "/documents/";
        }
        return new File(storage + context.getPackageName() + "/config");
    }
}
