/*
 * Answers questions about the current event's configuration through static getters. Each getter
 * looks up the current event on every call, so the answers follow whichever event is current.
 * Typed package configurations come from Event.getConfiguration and are cast to their classes,
 * while other packages are read as raw JSON through values, and their files through file and
 * image. Each getter substitutes a fixed default when there is no event or no loaded package,
 * which is why some features are on unless turned off and others off unless turned on.
 */
package com.meldavo.eventsmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.meldavo.ApplicationManager;
import com.meldavo.eventsmanager.configurations.DataConfiguration;
import com.meldavo.eventsmanager.configurations.DetailScreensConfiguration;
import com.meldavo.eventsmanager.configurations.EulaScreenConfiguration;
import com.meldavo.eventsmanager.configurations.GeneralConfiguration;
import com.meldavo.eventsmanager.configurations.HomeScreenConfiguration;
import com.meldavo.eventsmanager.configurations.TitlebarAdsConfiguration;
import com.meldavo.packagemanager.PackageManager;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * The current event's configuration values, from its packages. Without a current event, or
 * without the package, each value is its default; the event colour then is the app's.
 * <p>
 * The packages without a configuration class of their own are read as they are:
 * android_loading_screen (enabled, duration in s; loading_screen.png), android_splash_screen
 * (enabled, duration, link; splash_screen.png), android_welcome_video (enabled;
 * welcome_video.mp4), android_event_password (enabled, value, case_sensitive),
 * android_documents_password (value, case_sensitive), android_map, android_lists and
 * android_bottom_banner_ads (link; banner.png); the analytics key is android_general's
 * google_analytics_key.
 */
public class CurrentEventConfigurationProvider {

    /**
     * Returns null both without a current event and when the event's configuration has nothing
     * loaded (its configuration field is null), so callers need a single null check.
     * Event.getConfiguration itself always returns an object, creating it on first use.
     */
    private static EventConfiguration configuration(String packageName) {
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event == null) {
            return null;
        }
        EventConfiguration configuration = event.getConfiguration(packageName);
        return configuration.configuration == null ? null : configuration;
    }

    private static JSONObject values(String packageName) {
        EventConfiguration configuration = configuration(packageName);
        // An empty JSONObject makes every opt call fall back to the default its caller passes. For
        // example, without the loading screen package the duration reads as 2.
        return configuration == null ? new JSONObject() : configuration.getConfigurationValues();
    }

    private static File file(String packageName, String fileName) {
        Event event = EventsManager.getInstance().getCurrentEvent();
        // Asks the package manager for the file inside the current event's package. Without an
        // event it returns null.
        return event == null ? null : PackageManager.getInstance().getFile(event.getIdentifier(), packageName, fileName);
    }

    private static Bitmap image(String packageName, String fileName) {
        File file = file(packageName, fileName);
        // BitmapFactory.decodeFile returns null for a file it cannot decode, so callers also get
        // null for an unreadable image.
        return file == null ? null : BitmapFactory.decodeFile(file.getPath());
    }

    private static GeneralConfiguration general() {
        // The cast holds because Event creates a GeneralConfiguration for this package name; the
        // other typed helpers rely on the same mapping.
        return (GeneralConfiguration) configuration("android_general");
    }

    private static DetailScreensConfiguration detailScreens() {
        EventConfiguration configuration = configuration("android_detail_screens");
        // A configuration built with a null identifier supplies the default tab lists, so the tab
        // getters below always have an object to ask.
        return configuration == null ? new DetailScreensConfiguration(null) : (DetailScreensConfiguration) configuration;
    }

    private static TitlebarAdsConfiguration titlebarAds() {
        return (TitlebarAdsConfiguration) configuration("android_titlebar_ads");
    }

    private static HomeScreenConfiguration homeScreen() {
        return (HomeScreenConfiguration) configuration("android_home_screen");
    }

    /* ------ General ------ */

    public static int getEventPrimaryColor() {
        GeneralConfiguration general = general();
        return general == null ? EventsManager.getInstance().getPrimaryColor() : general.getPrimaryColor();
    }

    public static String getEventPrimaryColorString() {
        GeneralConfiguration general = general();
        // The fallback colour is formatted as six hex digits with alpha dropped: 0xFF3366CC &
        // 0xffffff gives "#3366cc".
        return general == null ? String.format("#%06x", EventsManager.getInstance().getPrimaryColor() & 0xffffff) : general.getPrimaryColorString();
    }

    public static int getEventFontColor() {
        GeneralConfiguration general = general();
        // Without the general package, font colour defaults to white and the display name to an
        // empty string.
        return general == null ? Color.WHITE : general.getFontColor();
    }

    public static String getEventDisplayName() {
        GeneralConfiguration general = general();
        return general == null ? "" : general.getDisplayName();
    }

    public static boolean isNetworkingMeetingsEnabled() {
        GeneralConfiguration general = general();
        // Meetings, messages and the list icon flags default to enabled when the general package
        // is absent. The exhibitor location filter, favourite deletion and the action bar icon
        // default to disabled.
        return general == null || general.isNetworkingMeetingsEnabled();
    }

    public static boolean isNetworkingMessagesEnabled() {
        GeneralConfiguration general = general();
        return general == null || general.isNetworkingMessagesEnabled();
    }

    public static boolean isExhibitorLocationFilterEnabled() {
        GeneralConfiguration general = general();
        return general != null && general.isExhibitorLocationFilterEnabled();
    }

    public static boolean isDeleteFavoritesEnabled() {
        GeneralConfiguration general = general();
        return general != null && general.isDeleteMyFavoritesEnabled();
    }

    public static boolean isDocumentListIconsEnabled() {
        GeneralConfiguration general = general();
        return general == null || general.isDocumentsListIconsEnabled();
    }

    public static boolean isNewsListIconsEnabled() {
        GeneralConfiguration general = general();
        return general == null || general.isRssImagesEnabled();
    }

    public static boolean isActionBarIconEnabled() {
        GeneralConfiguration general = general();
        return general != null && general.isActionBarIconEnabled();
    }

    public static String[] getFavoritesListTabsOrderArray() {
        GeneralConfiguration general = general();
        // With no general package, a configuration built with a null identifier provides the
        // default tab order.
        return (general == null ? new GeneralConfiguration(null) : general).getFavoritesListTabsOrderArray();
    }

    /**
     * Asked at application start too, before any event is current: null then.
     */
    public static String getGoogleAnalyticsKey() {
        // A null fallback makes a missing key return null rather than an empty string.
        return values("android_general").optString("google_analytics_key", null);
    }

    public static String getDefaultLanguageId() {
        // The cast relies on Event mapping android_data to DataConfiguration. There is no default
        // language without that package.
        DataConfiguration data = (DataConfiguration) configuration("android_data");
        return data == null ? null : data.getDefaultLanguage();
    }

    /* ------ Detail screens ------ */

    public static String[] getDetailScreensExhibitorTabs() {
        return detailScreens().getExhibitorTabs();
    }

    public static String[] getDetailScreensPersonTabs() {
        return detailScreens().getPersonTabs();
    }

    public static String[] getDetailScreensProductTabs() {
        return detailScreens().getProductTabs();
    }

    public static String[] getDetailScreensSessionTabs() {
        return detailScreens().getSessionTabs();
    }

    public static String[] getDetailScreensLocationTabs() {
        return detailScreens().getLocationTabs();
    }

    public static String[] getDetailScreensAttendeesTabs() {
        return detailScreens().getAttendeesTabs();
    }

    public static String[] getDetailScreensMoreTabs() {
        return detailScreens().getMoreTabs();
    }

    public static boolean isSectionHeaderShadingEnabled() {
        EventConfiguration configuration = configuration("android_detail_screens");
        // Shading defaults to enabled when the package is absent. This checks the loaded
        // configuration directly instead of using the default object.
        return configuration == null || ((DetailScreensConfiguration) configuration).isSectionHeaderShadingEnabled();
    }

    public static boolean isShowDescriptionInWebviewEnabled() {
        return detailScreens().isShowDescriptionInWebviewEnabled();
    }

    /* ------ EULA ------ */

    public static boolean isEulaEnabled() {
        EulaScreenConfiguration eula = (EulaScreenConfiguration) configuration("android_eula_screen");
        // Enabled only when the flag is set and the package also has a file. getEulaFilePath
        // likewise returns null when either the package or its file is missing.
        return eula != null && eula.isEnabled() && eula.getFile() != null;
    }

    public static String getEulaFilePath() {
        EulaScreenConfiguration eula = (EulaScreenConfiguration) configuration("android_eula_screen");
        return eula == null || eula.getFile() == null ? null : eula.getFile().getPath();
    }

    /* ------ Title-bar and banner ads ------ */

    public static boolean isTitleBarAdsEnabled() {
        TitlebarAdsConfiguration ads = titlebarAds();
        return ads != null && ads.isEnabled();
    }

    public static String[] getTitleBarAdsDisplayOrder() {
        TitlebarAdsConfiguration ads = titlebarAds();
        // Without the ads package the display order is an empty array, never null.
        return ads == null ? new String[0] : ads.getDisplayOrder();
    }

    public static ArrayList<TitlebarAdsConfiguration.TitlebarAdItem> getTitleBarAdsList() {
        TitlebarAdsConfiguration ads = titlebarAds();
        // An empty list is returned both without the package and when it has no ad list, so
        // callers can iterate without checks.
        return ads == null || ads.getTitlebarAdsList() == null ? new ArrayList<TitlebarAdsConfiguration.TitlebarAdItem>()
                : ads.getTitlebarAdsList().getTitleBarAdItems();
    }

    public static String getBottomBannerAdsLink() {
        return values("android_bottom_banner_ads").optString("link", "");
    }

    public static Bitmap getBottomBannerAdsImage() {
        return image("android_bottom_banner_ads", "banner.png");
    }

    /* ------ Home screen ------ */

    public static int getHomeScreenShortcutsForegroundColor() {
        HomeScreenConfiguration homeScreen = homeScreen();
        // An unset foreground colour string falls back to white before the parsed colour is read.
        // The string getters below return null instead.
        return homeScreen == null || homeScreen.getShortcutsForegroundColorString() == null ? Color.WHITE : homeScreen.getShortcutsForegroundColor();
    }

    public static String getHomeScreenShortcutsForegroundColorString() {
        HomeScreenConfiguration homeScreen = homeScreen();
        return homeScreen == null ? null : homeScreen.getShortcutsForegroundColorString();
    }

    public static String getHomeScreenShortcutsBackgroundColorString() {
        HomeScreenConfiguration homeScreen = homeScreen();
        return homeScreen == null ? null : homeScreen.getShortcutsBackgroundColorString();
    }

    /* ------ Loading screen, splash screen, welcome video ------ */

    public static boolean isLoadingScreenEnabled() {
        return values("android_loading_screen").optBoolean("enabled", false);
    }

    public static Bitmap getLoadingScreenImage() {
        return image("android_loading_screen", "loading_screen.png");
    }

    /**
     * The loading screen image as a background, else the app's loading background.
     */
    public static Drawable getLoadingScreenImage(Context context) {
        Bitmap bitmap = getLoadingScreenImage();
        if (bitmap == null) {
            bitmap = ApplicationManager.getLoadingBackgroundImage(context);
        }
        // Returns null when neither the package image nor the app's loading background is
        // available.
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    public static int getLoadingScreenDuration() {
        // When unset, the duration defaults to 2 s for the loading screen and 3 s for the splash
        // screen.
        return values("android_loading_screen").optInt("duration", 2);
    }

    public static boolean isSplashScreenEnabled() {
        return values("android_splash_screen").optBoolean("enabled", false);
    }

    public static Bitmap getSplashScreenImage() {
        return image("android_splash_screen", "splash_screen.png");
    }

    public static int getSplashScreenDuration() {
        return values("android_splash_screen").optInt("duration", 3);
    }

    public static String getSplashScreenLink() {
        return values("android_splash_screen").optString("link", "");
    }

    public static boolean isWelcomeVideoEnabled() {
        // Reports enabled only when the flag is set and a video file path is also available.
        return values("android_welcome_video").optBoolean("enabled", false) && getWelcomeVideoFilePath() != null;
    }

    public static String getWelcomeVideoFilePath() {
        File file = file("android_welcome_video", "welcome_video.mp4");
        return file == null ? null : file.getPath();
    }

    /* ------ Passwords ------ */

    public static boolean isEventPasswordEnabled() {
        return values("android_event_password").optBoolean("enabled", false);
    }

    public static String getEventPasswordValue() {
        return values("android_event_password").optString("value", "");
    }

    public static boolean isEventPasswordCaseSensitiveEnabled() {
        // Both passwords are case-sensitive unless the package turns this off. The event password
        // is also off unless its package enables it.
        return values("android_event_password").optBoolean("case_sensitive", true);
    }

    public static String getDocumentsPasswordValue() {
        return values("android_documents_password").optString("value", "");
    }

    public static boolean isDocumentsPasswordCaseSensitiveEnabled() {
        return values("android_documents_password").optBoolean("case_sensitive", true);
    }

    /* ------ Map ------ */

    public static boolean isMapExhibitorLogosEnabled() {
        // The map features default to enabled, and the exhibitor logo zoom level to 1, when
        // android_map is absent.
        return values("android_map").optBoolean("exhibitor_logos_enabled", true);
    }

    public static boolean isMapNavigationEnabled() {
        return values("android_map").optBoolean("navigation_enabled", true);
    }

    public static boolean isMapExhibitorInfoEnabled() {
        return values("android_map").optBoolean("exhibitor_info_enabled", true);
    }

    public static boolean isFavoritesNavigationEnabled() {
        return values("android_map").optBoolean("favorites_navigation_enabled", true);
    }

    public static boolean isMapFavoritesEnabled() {
        return values("android_map").optBoolean("favorites_enabled", true);
    }

    public static int getMapExhibitorLogoZoomLevel() {
        return values("android_map").optInt("exhibitor_logo_zoom_level", 1);
    }

    /* ------ Lists ------ */

    public static boolean isSessionsTimetableScreenEnabled() {
        // The timetable and sub-sessions-in-location flags default to off; the star, date selector
        // and speakers flags default to on.
        return values("android_lists").optBoolean("sessions_timetable_enabled", false);
    }

    public static boolean isShowStarInListEnabled() {
        return values("android_lists").optBoolean("star_in_list_enabled", true);
    }

    public static boolean isShowDateSelectorEnabled() {
        return values("android_lists").optBoolean("date_selector_enabled", true);
    }

    public static boolean isShowSubsessionsInLocationEnabled() {
        return values("android_lists").optBoolean("subsessions_in_location_enabled", false);
    }

    public static boolean isShowSpeakersInListEnabled() {
        return values("android_lists").optBoolean("speakers_in_list_enabled", true);
    }
}
