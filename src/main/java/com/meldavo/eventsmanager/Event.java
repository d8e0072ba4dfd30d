/*
 * Wraps one event's JSON entry, turns its dates into millisecond bounds in the event's time zone,
 * and manages the event's content packages. Typed configurations are created lazily for each
 * package name and cached in a map guarded by the object's lock. Installing a package drops its
 * cached entry, so the next read loads the new files. Content updates run on a new worker thread:
 * updatePackages fetches the published list, downloads each newer package in turn while tracking
 * status and progress in volatile fields, then installs them or discards them all, queuing
 * broadcasts to send afterwards.
 */
package com.meldavo.eventsmanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.eventsmanager.configurations.DataConfiguration;
import com.meldavo.eventsmanager.configurations.DetailScreensConfiguration;
import com.meldavo.eventsmanager.configurations.EulaScreenConfiguration;
import com.meldavo.eventsmanager.configurations.GeneralConfiguration;
import com.meldavo.eventsmanager.configurations.HomeScreenConfiguration;
import com.meldavo.eventsmanager.configurations.TitlebarAdsConfiguration;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * One event of the app configuration, with its content packages on disk and their updates from
 * the content server. Entry in the app configuration's "events" array:
 * uuid, identifier, title, location, start_date and end_date (yyyy-MM-dd, inclusive), timezone,
 * default, coming_soon, mea, list_image, list_landscape_image (files of the app configuration).
 */
public class Event {

    public enum EventAccessibilityStatus {
        Accessible, ComingSoon
    }

    public enum EventContentStatus {
        Undefined, ContentNotOnDevice, Downloading, Extracting, ContentOnDevice
    }

    private final JSONObject values;
    private final TimeZone timeZone;
    private final long startDateMillis;
    private final long endDateMillis;

    /**
     * Cache of loaded configurations keyed by package name, shared between UI threads and the
     * update thread under this object's lock.
     */
    private final Map<String, EventConfiguration> configurations = new HashMap<>();

    /**
     * These are volatile because the update thread writes them while UI code reads them.
     */
    private volatile EventContentStatus contentStatus = EventContentStatus.Undefined;
    private volatile double totalProgress;
    private volatile boolean packageUpdatesInProgress;
    /**
     * 0 means no day has been picked yet.
     */
    private long selectedDay;

    public Event(JSONObject values) {
        this.values = values;
        // A missing timezone key means UTC. TimeZone.getTimeZone falls back to GMT for an unknown
        // id.
        this.timeZone = TimeZone.getTimeZone(values.optString("timezone", "UTC"));
        this.startDateMillis = parseDay(values.optString("start_date"), 0);
        // The end bound is midnight after end_date minus one millisecond, which makes the end day
        // inclusive. An unparsable end date gives 0 - 1 = -1, so such an event counts as past.
        this.endDateMillis = parseDay(values.optString("end_date"), 1) - 1;
    }

    /**
     * Parses the yyyy-MM-dd string as midnight in the event's zone and adds whole days. A parse
     * failure returns 0.
     */
    private long parseDay(String day, int daysToAdd) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(timeZone);
        try {
            Calendar calendar = Calendar.getInstance(timeZone);
            calendar.setTime(format.parse(day));
            calendar.add(Calendar.DAY_OF_MONTH, daysToAdd);
            return calendar.getTimeInMillis();
        } catch (ParseException e) {
            return 0;
        }
    }

    /* ------ Identity ------ */

    public String getUuid() {
        return values.optString("uuid");
    }

    public String getIdentifier() {
        return values.optString("identifier");
    }

    boolean isDefault() {
        return values.optBoolean("default", false);
    }

    @Override
    public boolean equals(Object other) {
        // Events are equal by uuid alone. updatePackages uses this to tell whether this event is
        // the current one.
        return other instanceof Event && getUuid().equals(((Event) other).getUuid());
    }

    @Override
    public int hashCode() {
        return getUuid().hashCode();
    }

    /* ------ Data ------ */

    public boolean isMEAEvent() {
        return values.optBoolean("mea", false);
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public long getStartDateMillis() {
        return startDateMillis;
    }

    public long getEndDateMillis() {
        return endDateMillis;
    }

    public String getStartDate() {
        return formatDay(startDateMillis);
    }

    public String getEndDate() {
        return formatDay(endDateMillis);
    }

    private String formatDay(long millis) {
        // Uses the default locale's medium date style, shown in the event's zone rather than the
        // device's.
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        format.setTimeZone(timeZone);
        return format.format(millis);
    }

    public boolean isUpcoming() {
        // An event stays upcoming through the last millisecond of its end day, so one ending today
        // is not yet past.
        return endDateMillis >= System.currentTimeMillis();
    }

    public boolean isPastEvent() {
        return !isUpcoming();
    }

    public String getListItemTitleText() {
        return values.optString("title");
    }

    public String getListItemLocationText() {
        return values.optString("location");
    }

    public Bitmap getListItemImage() {
        return getAppConfigurationImage(values.optString("list_image", null));
    }

    public Bitmap getListLandscapeImage() {
        return getAppConfigurationImage(values.optString("list_landscape_image", null));
    }

    private Bitmap getAppConfigurationImage(String fileName) {
        File directory = EventsManager.getInstance().getAppConfigurationDirectory();
        // The name, the directory and the file are all checked first, so a missing list image
        // yields null without a decode attempt.
        if (fileName == null || directory == null || !new File(directory, fileName).exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(new File(directory, fileName).getPath());
    }

    /**
     * The EVENT row of the event's database, or an empty set when there is none.
     */
    public ContentValues getSelectedEvent(Context context) {
        ContentValues event = new ContentValues();
        Cursor cursor = context.getContentResolver().query(
                DatabaseUtils.getContentUri(DatabaseEntityHelper.DatabaseEntityAliases.EVENT), null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                DatabaseUtils.copyCursorToContentValues(cursor, event);
            }
            // The cursor is closed whether or not it had a row.
            cursor.close();
        }
        return event;
    }

    /**
     * The day picked in the sessions list; until one is picked, today while the event runs, else
     * its first day.
     */
    public long getSelectedDay(Context context) {
        if (selectedDay != 0) {
            return selectedDay;
        }
        long now = System.currentTimeMillis();
        // During the event this returns the current instant, not midnight. Before the start or
        // after the end it returns the first day.
        return now >= startDateMillis && now <= endDateMillis ? now : startDateMillis;
    }

    public void setSelectedDay(long selectedDay) {
        this.selectedDay = selectedDay;
    }

    /* ------ Status ------ */

    public EventAccessibilityStatus getAccessibilityStatus() {
        return values.optBoolean("coming_soon", false) ? EventAccessibilityStatus.ComingSoon : EventAccessibilityStatus.Accessible;
    }

    public EventContentStatus getContentStatus() {
        return contentStatus;
    }

    void setContentStatus(EventContentStatus contentStatus) {
        this.contentStatus = contentStatus;
    }

    /**
     * Progress of the running download or extraction, 0 to 1.
     */
    public double getTotalProgress() {
        return totalProgress;
    }

    void setTotalProgress(double totalProgress) {
        this.totalProgress = totalProgress;
    }

    /**
     * True when any package of the event is installed.
     */
    boolean isContentOnDevice() {
        // listFiles returns null when the event directory is missing or unreadable, which counts
        // as no content.
        File[] packages = PackageManager.getInstance().getEventDirectory(getIdentifier()).listFiles();
        if (packages != null) {
            for (File folder : packages) {
                // A folder counts only if it has a descriptor and is not an _update folder, since
                // _update folders hold downloads that are not yet installed.
                if (new File(folder, PackageManager.PACKAGE_DESCRIPTOR).exists() && !folder.getName().endsWith("_update")) {
                    return true;
                }
            }
        }
        return false;
    }

    /* ------ Packages ------ */

    /**
     * The loaded configuration of an installed package; kept until the package is replaced.
     */
    public synchronized EventConfiguration getConfiguration(String packageName) {
        // Synchronized because the update thread removes entries while UI threads read them. load
        // runs once per package until its entry is removed.
        EventConfiguration configuration = configurations.get(packageName);
        if (configuration == null) {
            configuration = newConfiguration(packageName);
            configuration.load();
            configurations.put(packageName, configuration);
        }
        return configuration;
    }

    private EventConfiguration newConfiguration(String packageName) {
        switch (packageName) {
            case "android_data":
                return new DataConfiguration(getIdentifier());
            case "android_general":
                return new GeneralConfiguration(getIdentifier());
            case "android_detail_screens":
                return new DetailScreensConfiguration(getIdentifier());
            case "android_eula_screen":
                return new EulaScreenConfiguration(getIdentifier());
            case "android_home_screen":
                return new HomeScreenConfiguration(getIdentifier());
            case "android_titlebar_ads":
                return new TitlebarAdsConfiguration(getIdentifier());
            default:
                // Any other package name gets a plain configuration that holds its raw values.
                return new EventConfiguration.PlainConfiguration(getIdentifier(), packageName);
        }
    }

    synchronized void clearConfigurations() {
        configurations.clear();
    }

    public boolean isPackageUpdatesInProgress() {
        return packageUpdatesInProgress;
    }

    /**
     * Asks the content server whether newer packages are published. Sends
     * BROADCAST_EVENT_UPDATE_CHECKED when there are, else (only when the user asked)
     * BROADCAST_EVENT_NO_UPDATES or BROADCAST_EVENT_UPDATE_ERROR.
     */
    public void checkForContentUpdates(Context context, boolean userTriggered) {
        checkForAndDownloadUpdates(context, false, userTriggered);
    }

    /**
     * Checks on a worker thread and, with download set, downloads and installs every newer
     * package: each is unpacked into its _update folder; android_data of the current event waits
     * there (BROADCAST_EVENT_PACKAGE_UPDATE_READY_TO_INSTALL) until the screen holding its database
     * applies it, the others are installed at once (BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED).
     * Ends with BROADCAST_EVENT_UPDATE_FINISHED, or BROADCAST_EVENT_UPDATE_ERROR.
     */
    public void checkForAndDownloadUpdates(Context context, final boolean download, final boolean userTriggered) {
        final Context appContext = context.getApplicationContext();
        // The flag is checked and set under the lock, so a second call while a run is active
        // returns at once, sending no broadcast.
        synchronized (this) {
            if (packageUpdatesInProgress) {
                return;
            }
            packageUpdatesInProgress = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = EventsManager.getEventSharedPreferences(appContext, getIdentifier());
                // The stored flag is true only while downloading, not during a plain check, and
                // the finally block resets it even if updatePackages throws.
                preferences.edit().putBoolean("CONTENT_UPDATE_IN_PROGRESS", download).apply();
                List<Intent> results = new ArrayList<>();
                try {
                    updatePackages(download, userTriggered, results);
                } finally {
                    preferences.edit().putBoolean("CONTENT_UPDATE_IN_PROGRESS", false).apply();
                    packageUpdatesInProgress = false;
                    // a screen that shows the update's progress (the survey, which reads the flag at
                    // its start) hides it again, also when the check found nothing to install
                    send(appContext, new Intent("BROADCAST_PACKAGE_UPDATE_IN_PROGRESS"));
                }
                // Results are sent after the in-progress flag is cleared, so a receiver that
                // starts another check right away is not turned away.
                for (Intent result : results) {
                    send(appContext, result);
                }
            }
        }).start();
    }

    /**
     * The work of checkForAndDownloadUpdates; adds the broadcasts to send once it is over.
     */
    private void updatePackages(boolean download, boolean userTriggered, List<Intent> results) {
        EventsManager eventsManager = EventsManager.getInstance();
        PackageManager packageManager = PackageManager.getInstance();

        // When the list cannot be fetched or has no packages array, an error is broadcast only if
        // the user asked or a download was requested. A background check stays silent.
        JSONObject published = PackageManager.fetchJSON(eventsManager.getEventPackagesUrl(this), null);
        JSONArray packages = published == null ? null : published.optJSONArray("packages");
        if (packages == null) {
            if (userTriggered || download) {
                results.add(new Intent("BROADCAST_EVENT_UPDATE_ERROR"));
            }
            return;
        }

        List<JSONObject> newer = new ArrayList<>();
        for (int i = 0; i < packages.length(); i++) {
            JSONObject item = packages.optJSONObject(i);
            // A package is newer only when its published version is strictly greater than the
            // installed one. For example, published 5 against installed 5 is skipped.
            if (item != null && item.optInt("version") > packageManager.getInstalledVersion(getIdentifier(), item.optString("name"))) {
                newer.add(item);
            }
        }

        if (newer.isEmpty()) {
            if (userTriggered) {
                results.add(new Intent("BROADCAST_EVENT_NO_UPDATES"));
            }
            return;
        }
        if (!download) {
            results.add(new Intent("BROADCAST_EVENT_UPDATE_CHECKED"));
            return;
        }

        boolean failed = false;
        // Downloading stops at the first failure, so later packages are not fetched at all.
        for (int i = 0; i < newer.size() && !failed; i++) {
            failed = !downloadPackage(newer.get(i), i, newer.size());
        }

        // all or nothing: a failed download installs none of the packages
        for (JSONObject item : newer) {
            String packageName = item.optString("name");
            if (failed) {
                deleteTmpAndUpdatePackageFiles(packageName);
            } else if (packageName.equals("android_data") && equals(eventsManager.getCurrentEvent())) {
                results.add(new Intent("BROADCAST_EVENT_PACKAGE_UPDATE_READY_TO_INSTALL"));
            } else if (applyDownloadedUpdateForPackage(packageName)) {
                // Leftover _tmp and _update files are removed only after that package's install
                // succeeds.
                deleteTmpAndUpdatePackageFiles(packageName);
            }
        }

        // Progress resets and the status is recomputed from disk, so after a failed run the status
        // still shows whether older content is installed.
        totalProgress = 0;
        contentStatus = isContentOnDevice() ? EventContentStatus.ContentOnDevice : EventContentStatus.ContentNotOnDevice;
        results.add(new Intent(failed ? "BROADCAST_EVENT_UPDATE_ERROR" : "BROADCAST_EVENT_UPDATE_FINISHED"));
    }

    private boolean downloadPackage(JSONObject item, int index, final int count) {
        // Each package gets an equal share of the 0-to-1 progress, half for downloading and half
        // for unpacking. With 4 packages, index 2 starts at 0.5, reaches 0.625 when its download
        // ends and 0.75 when it is unpacked.
        final double share = 1.0 / count;
        final double offset = index * share;
        // The size has a floor of 1, so the ratio never divides by zero, and a read count beyond
        // the size is capped at the download half.
        final long size = Math.max(1, item.optLong("size", 1));
        String packageName = item.optString("name");
        PackageManager packageManager = PackageManager.getInstance();
        File update = packageManager.getSubpackageUpdateDirectory(getIdentifier(), packageName);
        // The archive is written next to the update folder, at its path with .tar appended.
        File archive = new File(update.getPath() + ".tar");

        contentStatus = EventContentStatus.Downloading;
        boolean downloaded = PackageManager.download(EventsManager.getInstance().getEventPackageDownloadUrl(this, packageName, item.optInt("version")),
                archive, new PackageManager.ProgressListener() {
                    @Override
                    public void onProgress(long bytesRead) {
                        totalProgress = offset + share * 0.5 * Math.min(1.0, (double) bytesRead / size);
                    }
                });
        if (!downloaded) {
            // A partial archive is removed so that no stale file is left next to the update
            // folder.
            archive.delete();
            return false;
        }

        contentStatus = EventContentStatus.Extracting;
        totalProgress = offset + share * 0.5;
        try {
            // The update folder is cleared first, so files from an earlier unpack never mix with
            // the new ones.
            FileUtils.deleteRecursive(update);
            PackageManager.extractTar(archive, update, null);
            archive.delete();
            // the published version is the one installed, whatever the package says
            if (!packageManager.setVersion(update, item.optInt("version"))) {
                throw new IOException("no " + PackageManager.PACKAGE_DESCRIPTOR);
            }
            totalProgress = offset + share;
            return true;
        } catch (Exception e) {
            LoggingUtils.loge("Package " + packageName + " of " + getIdentifier() + " does not unpack", e);
            // Any unpack or descriptor failure discards this package's _tmp and _update files, and
            // false then stops the download loop.
            packageManager.deleteTmpAndUpdateFiles(getIdentifier(), packageName);
            return false;
        }
    }

    /**
     * Installs the downloaded package waiting in its _update folder; the replaced one stays in
     * _tmp until deleteTmpAndUpdatePackageFiles. Sends BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED.
     */
    public boolean applyDownloadedUpdateForPackage(String packageName) {
        boolean installed;
        // Installing and dropping the cached configuration share the lock with getConfiguration,
        // so no reader can cache the old configuration while the files change.
        synchronized (this) {
            installed = PackageManager.getInstance().installUpdate(getIdentifier(), packageName);
            configurations.remove(packageName);
        }
        if (installed) {
            // The broadcast uses the manager's context, not one passed in, because this is also
            // called from outside the update thread.
            Context context = EventsManager.getInstance().getContext();
            Intent intent = new Intent("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED");
            intent.putExtra("BROADCAST_PARAM_PACKAGE_NAME", packageName);
            send(context, intent);
        }
        return installed;
    }

    public void deleteTmpAndUpdatePackageFiles(String packageName) {
        PackageManager.getInstance().deleteTmpAndUpdateFiles(getIdentifier(), packageName);
    }

    private static void send(Context context, Intent intent) {
        // A null context skips the broadcast instead of failing.
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }
}
