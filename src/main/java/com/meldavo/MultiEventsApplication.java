/*
 * Application subclass that sets up process-wide state when the app starts and serves it to the
 * rest of the program. At startup it does several things: it installs multidex, stores itself in a
 * static field, stores the application context in a weak reference, configures the analytics
 * tracker and registers the content provider URI. It also writes a fresh random id to shared
 * preferences and creates the map-navigation executor. Other code reaches it through getInstance
 * and getAppContext, and it holds notification and reminder fields that other code fills in. It
 * also keeps two single-thread executors that are re-created on demand after shutdown. It builds
 * storage paths in a chain: getExternalStorageDirectory feeds getExternalStoragePath, which feeds
 * the user-data, content, config, permissions, log and assets paths.
 */
package com.meldavo;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.EventsListActivity;
import com.meldavo.provider.MultiEventContentProvider;
import com.meldavo.utils.FragmentUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MultiEventsApplication extends Application {

    private static MultiEventsApplication multiEventApplication;

    private static WeakReference<Context> weakContext;
    private Tracker mTracker;  //ga tracker

    public String beaconNotificationTitle;
    public String beaconNotificationContent;
    public String beaconNotificationUri;
    public String beaconNotificationUUID;
    public String sessionReminder;
    public String sessionReminderEventIdentifier;
    public String sessionReminderEventName;
    public String sessionReminderEventIcon;
    public String sessionReminderUuid;
    public String pushNotificationMessage;
    public String pushNotificationMeglink;

    private boolean activityVisible;

    private boolean hardwareAccelerated;

    ExecutorService mainExecutorService;
    ExecutorService mapNavigationExecutorService;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Recording the system-created instance here lets getInstance return it; getAppContext
        // relies on weakContext, so it must not be called before this runs.
        multiEventApplication = this;
        weakContext = new WeakReference<Context>(getApplicationContext());
        // The tracker depends on the current event's analytics key; if that key is empty, mTracker
        // stays null and only gets created by a later getDefaultTracker call.
        initializeGoogleAnalytics();
        MultiEventContentProvider.addContentProviderURI();
        // A new random id is generated on every process start and overwrites the one stored
        // before.
        generateFlurryUserId();
        // Only the map executor is created eagerly; the main executor is created lazily by
        // getMainExecutorService.
        mapNavigationExecutorService = Executors.newSingleThreadExecutor();
    }

    public static MultiEventsApplication getInstance() {
        if (multiEventApplication == null){
            multiEventApplication = new MultiEventsApplication();
        }
        return multiEventApplication;
    }

    public static Context getAppContext() {
        return weakContext.get();
    }

    /**
     * Returns a single-thread executor, so submitted tasks run one at a time in order; after a
     * shutdown, a new executor replaces the old one rather than rejecting new work.
     */
    public ExecutorService getMapNavigationExecutorService(){
        if (mapNavigationExecutorService == null || mapNavigationExecutorService.isShutdown()){
            mapNavigationExecutorService = Executors.newSingleThreadExecutor();
        }
        return mapNavigationExecutorService;
    }

    public void shutdownNowMapNavigationExecutorService(){
        if (mapNavigationExecutorService != null && !mapNavigationExecutorService.isShutdown()) {
            // shutdownNow interrupts the running task and discards queued ones; the next
            // getMapNavigationExecutorService call builds a fresh executor.
            mapNavigationExecutorService.shutdownNow();
        }
    }

    public ExecutorService getMainExecutorService(){
        if (mainExecutorService == null || mainExecutorService.isShutdown()){
            mainExecutorService = Executors.newSingleThreadExecutor();
        }
        return mainExecutorService;
    }

    /**
     * Same contract as the map executor: running work is interrupted, queued work is dropped, and
     * getMainExecutorService recreates the executor afterwards.
     */
    public void shutdownMainExecutorService(){
        if (mainExecutorService != null && !mainExecutorService.isShutdown()) {
            mainExecutorService.shutdownNow();
        }
    }

    public void generateFlurryUserId(){
        String flurryUserId = UUID.randomUUID().toString();
        ApplicationManager.getAppSharedPreferences(this).edit().putString("FLURRY_ID", flurryUserId).apply();
    }

    /**
     * Returns 0 when the package info lookup fails, so 0 means the version could not be read.
     */
    public int currentVersionCode(Context context){
        int currentVersion = 0;
        try {
            currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return currentVersion;
    }

    private GoogleAnalytics getGoogleAnalyticsInstance(){
        return GoogleAnalytics.getInstance(this);
    }

    /**
     * Synchronized so that concurrent first calls create a single tracker; while the key is empty
     * it returns null and retries on each later call, so a key configured later still yields a
     * tracker.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null){
            String key = CurrentEventConfigurationProvider.getGoogleAnalyticsKey();
            if (!TextUtils.isEmpty(key)) {
                mTracker = getGoogleAnalyticsInstance().newTracker(key);
            }
        }
        return mTracker;
    }

    private void initializeGoogleAnalytics() {
        try {
            // The dispatch period is in seconds, so locally stored hits are sent in batches every
            // 30 minutes.
            getGoogleAnalyticsInstance().setLocalDispatchPeriod(1800);
            mTracker = getDefaultTracker();
            if (mTracker != null) {
                mTracker.enableExceptionReporting(true);
                mTracker.enableAdvertisingIdCollection(false);
                mTracker.enableAutoActivityTracking(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBeaconNotificationContent(String beaconNotificationContent) {
        this.beaconNotificationContent = beaconNotificationContent;
    }

    public void setBeaconNotificationTitle(String beaconNotificationTitle) {
        this.beaconNotificationTitle = beaconNotificationTitle;
    }

    public String getBeaconNotificationUri() {
        return beaconNotificationUri;
    }

    public void setBeaconNotificationUri(String beaconNotificationUri) {
        this.beaconNotificationUri = beaconNotificationUri;
    }

    public void setBeaconNotificationUUID(String beaconNotificationUUID) {
        this.beaconNotificationUUID = beaconNotificationUUID;
    }

    public boolean isActivityVisible() {
        return activityVisible;
    }

    public void setActivityVisible(boolean value) {
        activityVisible = value;
    }

    /**
     * Reads the flag from the Application reached through the given context, not from this
     * instance; the cast throws ClassCastException if that object is not a MultiEventsApplication.
     */
    public boolean isHardwareAccelerated(Context context) {
        MultiEventsApplication app = (MultiEventsApplication)context.getApplicationContext();
        return app.hardwareAccelerated;
    }

    public void setHardwareAccelerated(Context context, boolean enabled) {
        MultiEventsApplication app = (MultiEventsApplication)context.getApplicationContext();
        app.hardwareAccelerated = enabled;
    }

    /**
     * Only MEDIA_MOUNTED counts as writable, so a read-only mount returns false.
     */
    public boolean isExternalStorageWritable(){
        String state = Environment.getExternalStorageState();
        return state != null && Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks the public path <external storage root>/documents/<package name>; for package "com.a"
     * that is ".../documents/com.a".
     */
    public boolean isApplicationFilesExistsInDocumentsFolder(){
        File f = new File(Environment.getExternalStorageDirectory().getPath() + "/documents/" + getInstance().getApplicationPackage());
        return f.exists();
    }

    public File applicationFileInDocumentsFolder(){
        return new File(Environment.getExternalStorageDirectory().getPath() + "/documents/" + getInstance().getApplicationPackage() + "/");
    }

    public File applicationUserFileInDocumentsFolder(){
        return new File(Environment.getExternalStorageDirectory().getPath() + "/documents/" + getInstance().getApplicationPackage() + "_user_data/");
    }

    /**
     * When external storage is writable, it uses the app-specific external files folder with a
     * trailing slash; otherwise it uses the public documents folder. It returns null when the weak
     * context has been cleared.
     */
    public String getExternalStorageDirectory(){
        Context context = weakContext.get();
        if (context == null){
            return null;
        }
        if (isExternalStorageWritable()){
            return weakContext.get().getExternalFilesDir(null).getAbsolutePath() + "/";
        }else {
            return Environment.getExternalStorageDirectory().getPath() + "/documents/";
        }
    }

    /**
     * Example: a directory of "/x/files/" and package "com.a" give "/x/files/com.a"; the user-data
     * path appends "_user_data/" directly to this, giving a sibling folder "com.a_user_data/"
     * rather than a subfolder.
     */
    public String getExternalStoragePath(){
        return getExternalStorageDirectory() + getInstance().getApplicationPackage();
    }

    public String getExternalUserDataStoragePath(){
        return getExternalStoragePath() + "_user_data/";
    }

    public String getExternalEventContentStoragePath(){
        return getExternalStoragePath() + "/" + "content";
    }

    public String getExternalAppConfigStoragePath(){
        return getExternalStoragePath() + "/" + "config";
    }

    public String getPermissionsStoragePath(){
        return getExternalStoragePath() + "/" + "permissions";
    }

    /**
     * The log path sits inside the content folder, for example "/x/files/com.a/content/log".
     */
    public String getExternalEventLogFilePath() {
        return getExternalEventContentStoragePath() + "/" + "log";
    }

    /**
     * For a current event with identifier "e1" this gives ".../content/e1/assets"; with no current
     * event it gives the content folder with a trailing slash.
     */
    public String getExternalEventAssetsStoragePath(){
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null){
            return getExternalEventContentStoragePath() + "/" + currentEvent.getIdentifier() + "/" + "assets";
        }else {
            return getExternalEventContentStoragePath() + "/";
        }
    }

    public String getApplicationPackage(){
        return getApplicationContext().getPackageName();
    }

    public String getContentProvider(){
        return getInstance().getApplicationPackage() + ".provider.ContentProvider";
    }

    public Uri getContentURI(){
        StringBuilder builder = new StringBuilder();
        builder.append("content://").append(getContentProvider());
        return Uri.parse(builder.toString());
    }

    /**
     * A null activity is ignored. The fragment back stack is cleared and the activity finished
     * first; combining NEW_TASK with CLEAR_TASK then clears the whole task, so EventsListActivity
     * starts as its only activity.
     */
    public void restartApplication(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        FragmentUtils.clearFragmentBackStack(activity);
        activity.finish();
        Intent intent = new Intent(activity, EventsListActivity.class);
        int mFlags = Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK;
        intent.addFlags(mFlags);
        activity.startActivity(intent);
    }
}
