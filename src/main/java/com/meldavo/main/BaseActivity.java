/*
 * Base activity that boots app-wide services, runs the app configuration update cycle, and turns
 * the app's broadcasts into dialogs, toasts, logouts or restarts. onCreate applies the theme and
 * works out whether this is a first launch, from a preference that is also set again when the
 * version code changes. It then configures the EventsManager singleton and registers the
 * receivers. onResume runs the permission, rating, attendee and update checks, while onStop and
 * onDestroy undo visibility, analytics and receivers. A configuration update is a round trip:
 * performAppConfigurationUpdate asks EventsManager to check, and the STARTED, FINISHED and FAILED
 * broadcasts come back to appConfigurationUpdateBroadcastReceiver, which installs the package or
 * finishes the activity. Three busy flags plus the first-launch preference are the state that
 * keeps these checks from overlapping.
 */
package com.meldavo.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.dialogs.MegDialogManager;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.detail_view.AttendeeDetailsRequest;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.messaging.conversation.ConversationFragment;
import com.meldavo.nativenetworking.messaging.zulip.MessagingManagerZulip;
import com.meldavo.notifications.Crouton;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.push.AmazonPushNotificationService;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.FileUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.StylesAndThemesUtils;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * BaseActivity for the application
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Package-private so subclasses in this package can use it; filled once per instance by
     * setupApplicationManager.
     */
    ApplicationManager applicationManager;
    /**
     * The EventsManager singleton, configured with directories and asset names in
     * setupEventsManager before any extraction or update call uses it.
     */
    EventsManager eventsManager;

    /**
     * Queues and shows the dialogs built from notification broadcasts; it must exist before
     * registerBroadcastReceivers at the end of onCreate, since notificationsBroadcastReceiver uses
     * it.
     */
    private MegDialogManager megDialogManager;

    /**
     * Dialog id that displayDialog matches against; it is the only id that method handles, and any
     * other id does nothing.
     */
    private int RATE_APP = 1;
    /**
     * Created lazily on the first rate prompt and reused afterwards, so repeated delayed posts
     * reach one dialog instead of stacking several.
     */
    private AlertDialog rateAppAlert;

    /**
     * Busy flags read by appConfigurationUpdateCanBePerformed. The first two are set only through
     * their public setters. The third is set when an update starts and cleared when its FINISHED
     * or FAILED broadcast arrives.
     */
    private boolean appInitializing = false;
    private boolean appExtractingBundledEvents = false;
    private boolean appPerformingConfigurationUpdate = false;
    /**
     * Tracks whether the receivers below are currently registered, so
     * registerBroadcastReceiversIfNeeded can skip a second registration.
     */
    private boolean broadcastReceiversRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marked visible before anything else so app-wide code sees a foreground activity during
        // the rest of startup.
        MultiEventsApplication.getInstance().setActivityVisible(true);
        // The theme must be applied before a subclass inflates its layout, so it comes first after
        // super.onCreate.
        setApplicationTheme();

        setHardwareAccelerated();

        // This reads the flag before setApplicationCodeVersion runs. An upgrade therefore sets the
        // flag but does not clear the Documents folder during this same onCreate.
        if (isApplicationLaunchedForFirstTime()) {
            checkAndDeleteFilesInDocumentsFolder();
        }

        LoggingUtils.setupAirbrake(this);

        setApplicationCodeVersion();

        // Both managers must be set up before startAmazonSnsService and onResume, which read
        // configuration through them.
        setupApplicationManager();
        setupEventsManager();

        startAmazonSnsService();

        updateAndroidSecurityProvider(this);

        megDialogManager = new MegDialogManager(this);

        // Receivers are registered here and removed in onStop; nothing in onResume registers them
        // again.
        registerBroadcastReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();

        MultiEventsApplication.getInstance().setActivityVisible(true);

        // Only checks for permission updates when permissions are already stored; the result comes
        // back later as BROADCAST_UPDATE_PERMISSIONS_FINISHED to networkingBroadcastReceiver.
        if (PermissionsManager.getInstance(this).permissionsExist()) {
            PermissionsManager.getInstance(this).checkForPermissionsUpdates();
        }

        displayRateThisAppDialog();

        fetchAttendeeLoggedAttendeeDetails();

        NativeNetworkingManager.getInstance(this).registerDeviceToNetworking();

        // Not a user action and not an extraction failure, so the guard in
        // performAppConfigurationUpdate decides whether a check runs on this resume.
        performAppConfigurationUpdate(false, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The analytics session starts here and ends in onStop, one session per visible stretch of
        // the activity.
        startFlurry();
    }

    @Override
    protected void onStop() {
        super.onStop();

        MultiEventsApplication.getInstance().setActivityVisible(false);

        FlurryAgent.onEndSession(this);

        // Receivers are off while the activity is stopped, so broadcasts sent then, including
        // configuration update results, do not reach this activity.
        unregisterBroadcastReceivers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Usually runs after onStop has already unregistered everything; the catch in
        // unregisterBroadcastReceivers absorbs the error this raises.
        unregisterBroadcastReceivers();

        // Dismissing the reused rate dialog here keeps its window from outliving the activity.
        if (rateAppAlert != null) {
            rateAppAlert.dismiss();
        }

        MultiEventsApplication.getInstance().setActivityVisible(false);
        Crouton.cancelAllCroutons();
    }

    /**
     * The preference defaults to true, so a fresh install counts as a first launch until something
     * writes false. Only installAppConfigurationUpdate writes false, after an install that
     * followed an extraction failure.
     */
    public void setApplicationLaunchedForFirstTime(boolean applicationLaunchedForFirstTime) {
        ApplicationManager.getAppSharedPreferences(this).edit().putBoolean("APPLICATION_LAUNCHED_FIRST_TIME", applicationLaunchedForFirstTime).apply();
    }

    public boolean isApplicationLaunchedForFirstTime() {
        return ApplicationManager.getAppSharedPreferences(this).getBoolean("APPLICATION_LAUNCHED_FIRST_TIME", true);
    }

    public void displayDialog(int dialogId) {
        // Wraps the activity in a Holo dialog theme so the prompt looks the same whatever app
        // theme setApplicationTheme chose.
        ContextThemeWrapper cw = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog_NoActionBar);

        AlertDialog.Builder builder = new AlertDialog.Builder(cw);

        if (dialogId == RATE_APP) {
            // The title fills the app name into the localized format string.
            builder.setTitle(String.format(LocalizationManager.getString("rate_app_prompt_title"), getResources().getString(R.string.app_name)))
                    .setMessage(LocalizationManager.getString("rate_app_prompt_message"))
                    .setCancelable(false)
                    .setNegativeButton(LocalizationManager.getString("rate_app_prompt_rate"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // Choosing rate turns the prompt off for good before opening the
                                // store page. If no app can handle the market URI, the exception
                                // is caught and the dialog is still dismissed.
                                ApplicationManager.getAppSharedPreferences(BaseActivity.this).edit().putBoolean("SHOW_RATE_DIALOG", false).apply();
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(LocalizationManager.getString("rate_app_prompt_later"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Later resets the launch counter to zero, so the prompt comes back
                            // only after the configured number of further resumes.
                            ApplicationManager.getAppSharedPreferences(BaseActivity.this).edit().putInt("APPLICATION_RATE_APP_LAUNCH_COUNTER", 0).apply();
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(LocalizationManager.getString("rate_app_prompt_cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // This button also turns the prompt off permanently, without opening
                            // the store.
                            ApplicationManager.getAppSharedPreferences(BaseActivity.this).edit().putBoolean("SHOW_RATE_DIALOG", false).apply();
                            dialog.dismiss();
                        }
                    });
            // The builder is rebuilt on every call, but only the first one becomes the dialog;
            // later calls reuse that instance.
            if (rateAppAlert == null) {
                rateAppAlert = builder.create();
            }
            // The isShowing check stops a second delayed post from showing the same dialog twice.
            // isFinishing avoids showing a window on an activity that is going away during the 20
            // second delay.
            if (!rateAppAlert.isShowing() && !isFinishing()) {
                rateAppAlert.show();
            }
        }
    }

    public boolean extractAppConfigurationPackage() {
        // Extracts the bundled configuration package with true as its argument. On failure it
        // starts a download flagged as both user-triggered and extraction-failed and returns
        // false, so the caller knows the bundled configuration is not in place yet.
        if (!eventsManager.extractAppConfigurationPackage(true)) {
            performAppConfigurationUpdate(true, true);
            return false;
        }

        return true;
    }

    /**
     * Skipped on a first launch and while another update, initialization, bundled extraction or
     * event content download is running. Every onResume calls this, so the guard is what stops
     * checks from overlapping. The download that stands in for a bundled package that could not
     * be extracted runs during the first launch's initialization, so it passes the guard.
     */
    public void performAppConfigurationUpdate(boolean actionTriggeredByUser, boolean actionTriggeredByExtractionFail) {
        // Java evaluates this as failure OR (not first launch AND guard passes). For example, with
        // failure=false, a first launch and the guard passing, nothing runs; with failure=true,
        // the check runs even while another update is in progress.
        if (actionTriggeredByExtractionFail || !isApplicationLaunchedForFirstTime() && appConfigurationUpdateCanBePerformed()) {
            // Set before the asynchronous check starts, so another onResume that comes before the
            // STARTED broadcast already sees the update as busy.
            appPerformingConfigurationUpdate = true;
            EventsManager.getInstance().checkAndDownloadAppConfigurationUpdates(actionTriggeredByUser, actionTriggeredByExtractionFail);
        }
    }

    public void setAppInitializing(boolean appInitializing) {
        this.appInitializing = appInitializing;
    }

    public void setAppExtractingBundledEvents(boolean appExtractingBundledEvents) {
        this.appExtractingBundledEvents = appExtractingBundledEvents;
    }

    /**
     * All four conditions must be idle: this activity's update, initialization, bundled
     * extraction, and EventsManager's event content download or extraction.
     */
    public boolean appConfigurationUpdateCanBePerformed() {
        return !isAppPerformingConfigurationUpdate() && !isAppInitializing() && !isAppExtractingBundledEvents() && !EventsManager.getInstance().eventContentIsBeingDownloadedOrExtracted();
    }

    public boolean isAppPerformingConfigurationUpdate() {
        return appPerformingConfigurationUpdate;
    }

    private boolean isAppInitializing() {
        return appInitializing;
    }

    private boolean isAppExtractingBundledEvents() {
        return appExtractingBundledEvents;
    }

    /**
     * Hook that installAppConfigurationUpdate calls after a successful install; it is empty here,
     * so subclasses override it to refresh their screens.
     */
    public void updateActivity() {
        /*
         * Update activities when a configuration update is finished.
         */
    }

    /**
     * Registers the receivers unless they are still registered since onCreate: a second
     * registration would deliver each broadcast twice, and unregistering first would miss those
     * that the app's worker threads send in between.
     */
    protected void registerBroadcastReceiversIfNeeded() {
        if (!broadcastReceiversRegistered) {
            registerBroadcastReceivers();
        }
    }

    public void registerBroadcastReceivers() {
        // Set before the calls, so the flag reads true even if a registration below throws.
        broadcastReceiversRegistered = true;
        // The same receiver objects are registered several times with different filters. Android
        // adds each filter to that receiver, so one unregisterReceiver call per receiver removes
        // all of them.
        registerAppReceiver(androidConnectivityManagerBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerAppReceiver(networkStateBroadcastReceiver, new IntentFilter("BROADCAST_NETWORK_STATE_CHANGED"));
        registerAppReceiver(appConfigurationUpdateBroadcastReceiver, new IntentFilter("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_STARTED"));
        registerAppReceiver(appConfigurationUpdateBroadcastReceiver, new IntentFilter("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED"));
        registerAppReceiver(appConfigurationUpdateBroadcastReceiver, new IntentFilter("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED"));
        registerAppReceiver(networkingBroadcastReceiver, new IntentFilter("BROADCAST_UPDATE_PERMISSIONS_FINISHED"));
        registerAppReceiver(networkingBroadcastReceiver, new IntentFilter("BROADCAST_SESSION_TOKEN_INVALID"));
        registerAppReceiver(networkingBroadcastReceiver, new IntentFilter("BROADCAST_ATTENDEE_NOT_ACTIVATED"));
        registerAppReceiver(notificationsBroadcastReceiver, new IntentFilter("MULTI_EVENT_LAUNCH_EVENTS_LIST"));
        registerAppReceiver(notificationsBroadcastReceiver, new IntentFilter("MULTI_EVENT_PUSH_NOTIFICATION_INTENT_ACTION"));
        registerAppReceiver(notificationsBroadcastReceiver, new IntentFilter("SINGLE_EVENT_PUSH_NOTIFICATION_INTENT_ACTION"));
        registerAppReceiver(notificationsBroadcastReceiver, new IntentFilter("sessionReminderMessageReceived"));
        registerAppReceiver(notificationsBroadcastReceiver, new IntentFilter("BROADCAST_MESSAGE_RECEIVED"));
        registerAppReceiver(notificationsBroadcastReceiver, new IntentFilter("BROADCAST_NETWORKING_MEETING_RECEIVED"));
        registerAppReceiver(notificationsBroadcastReceiver, new IntentFilter("BROADCAST_NETWORKING_MEETING_REMINDER_RECEIVED"));
        registerAppReceiver(notificationsBroadcastReceiver, new IntentFilter("BROADCAST_NETWORKING_SESSION_REMINDER_RECEIVED"));
        registerAppReceiver(notificationsBroadcastReceiver, new IntentFilter("BROADCAST_NETWORKING_SCAN_SUCCESSFUL"));
        registerAppReceiver(notificationsBroadcastReceiver, new IntentFilter("BROADCAST_NETWORKING_SCAN_FAILED"));
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions, which are plain
        // strings, to the receivers.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void unregisterBroadcastReceivers() {
        // Cleared first, so registerBroadcastReceiversIfNeeded will register again even if an
        // unregister call below fails.
        broadcastReceiversRegistered = false;
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, as when onDestroy follows onStop. The first such failure ends the block and
        // only a log message is written.
        try {
            if (androidConnectivityManagerBroadcastReceiver != null) {
                unregisterReceiver(androidConnectivityManagerBroadcastReceiver);
            }
            if (networkStateBroadcastReceiver != null) {
                unregisterReceiver(networkStateBroadcastReceiver);
            }
            if (appConfigurationUpdateBroadcastReceiver != null) {
                unregisterReceiver(appConfigurationUpdateBroadcastReceiver);
            }
            if (networkingBroadcastReceiver != null) {
                unregisterReceiver(networkingBroadcastReceiver);
            }
            if (notificationsBroadcastReceiver != null) {
                unregisterReceiver(notificationsBroadcastReceiver);
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    public void updateAndroidSecurityProvider(Activity activity) {
        try {
            // Updates the platform security provider through Google Play services, synchronously
            // on the calling thread.
            ProviderInstaller.installIfNeeded(activity);
        } catch (GooglePlayServicesRepairableException e) {
            // A repairable Play services problem is passed to the Play services error dialog
            // helper with request code 0. A missing Play services install is only logged, and
            // startup carries on either way.
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), activity, 0 /* request code */);
        } catch (GooglePlayServicesNotAvailableException e) {
            LoggingUtils.loge("SecurityException Google Play Services not available. " + e.getMessage(), e);
        }
    }

    public void forceFinish() {
        // Sets the first-launch flag again so the next start goes through the first-launch path,
        // with no update check on resume and a fresh Documents folder check, before the activity
        // closes.
        setApplicationLaunchedForFirstTime(true);
        finish();
    }

    private void setApplicationTheme() {
        int theme = StylesAndThemesUtils.getApplicationStyle();
        // A value of -1 means no configured style, so the activity keeps the theme from its
        // manifest.
        if (theme != -1) {
            setTheme(theme);
        }
    }

    private void setHardwareAccelerated() {
        try {
            // Reads the flag constant by reflection and sets it with itself as the mask. If the
            // field cannot be read, the exception is printed and the application is not told that
            // acceleration is on.
            Field FLAG_HARDWARE_ACCELERATED_FIELD = WindowManager.LayoutParams.class.getField("FLAG_HARDWARE_ACCELERATED");
            int FLAG_HARDWARE_ACCELERATED = FLAG_HARDWARE_ACCELERATED_FIELD.getInt(null);
            getWindow().setFlags(FLAG_HARDWARE_ACCELERATED, FLAG_HARDWARE_ACCELERATED);
            MultiEventsApplication.getInstance().setHardwareAccelerated(this, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkAndDeleteFilesInDocumentsFolder() {
        // Deletes the app and user folders in the shared Documents folder only when they exist and
        // external storage is writable. This runs only on a first launch, so a new install or
        // upgrade does not pick up stale files.
        if (MultiEventsApplication.getInstance().isApplicationFilesExistsInDocumentsFolder()) {
            if (MultiEventsApplication.getInstance().isExternalStorageWritable()) {
                FileUtils.deleteRecursive(MultiEventsApplication.getInstance().applicationFileInDocumentsFolder());
                FileUtils.deleteRecursive(MultiEventsApplication.getInstance().applicationUserFileInDocumentsFolder());
                // The flag is already true on this path; writing it again keeps the first-launch
                // state after the cleanup.
                setApplicationLaunchedForFirstTime(true);
            }
        }
    }

    private void setupApplicationManager() {
        if (applicationManager == null) {
            // Uses the application context so the singleton does not hold on to this activity.
            applicationManager = ApplicationManager.getInstance(getApplicationContext());
        }
    }

    private void setupEventsManager() {
        // Runs on every activity creation; each time the singleton gets the application context,
        // the external storage directories and the asset archive names to extract from.
        eventsManager = EventsManager.getInstance();
        eventsManager.setContext(getApplicationContext());
        eventsManager.setAppConfigurationDirectory(new File(MultiEventsApplication.getInstance().getExternalAppConfigStoragePath()));
        eventsManager.setEventsContentDirectory(new File(MultiEventsApplication.getInstance().getExternalEventContentStoragePath()));
        eventsManager.setEventsContentBundleFilePathInAssets("android_events_content.tar");
        eventsManager.setEventsConfigurationPackageFilePathInAssets("android_app_config.tar");
    }

    private void setApplicationCodeVersion() {
        // Defaults to 0 when nothing is stored. Any difference from the running version code, up
        // or down, stores the new code and marks a first launch, so an upgrade skips resume-time
        // update checks until that flag is cleared.
        int previousVersionCode = ApplicationManager.getAppSharedPreferences(this).getInt("APPLICATION_CODE_VERSION", 0);
        int actualVersionCode = MultiEventsApplication.getInstance().currentVersionCode(this);

        if (previousVersionCode != actualVersionCode) {
            ApplicationManager.getAppSharedPreferences(this).edit().putInt("APPLICATION_CODE_VERSION", actualVersionCode).apply();
            setApplicationLaunchedForFirstTime(true);
        }
    }

    private void displayRateThisAppDialog() {
        // The prompt needs both the rating feature enabled in configuration and the user not
        // having answered rate or cancel before.
        boolean showRateThisAppDialog = EventsManager.getInstance().isAppRatingEnabled();

        boolean rateDialog = ApplicationManager.getAppSharedPreferences(this).getBoolean("SHOW_RATE_DIALOG", true);

        if (showRateThisAppDialog && rateDialog) {
            int rateAppCounter = ApplicationManager.getAppSharedPreferences(this).getInt("APPLICATION_RATE_APP_LAUNCH_COUNTER", 0);
            // Counts resumes, not process launches: each onResume adds one while the prompt is
            // allowed.
            rateAppCounter = rateAppCounter + 1;
            ApplicationManager.getAppSharedPreferences(this).edit().putInt("APPLICATION_RATE_APP_LAUNCH_COUNTER", rateAppCounter).apply();
            // For example, with getAppRatingNoOfUses returning 5, resumes one to four only count
            // up and the fifth schedules the dialog. Later resumes keep scheduling until the user
            // answers, which displayDialog absorbs because it reuses one dialog.
            if (rateAppCounter >= EventsManager.getInstance().getAppRatingNoOfUses()) {
                // The no-argument Handler binds to the looper of the calling thread, which is the
                // main thread in onResume. The dialog appears 20000 ms, that is 20 seconds, later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        displayDialog(RATE_APP);
                    }
                }, 20000);
            }
        }
    }

    private void startAmazonSnsService() {
        String SenderId = ApplicationManager.getInstance(this).getAmazonSnsArn();
        String TopicArn = ApplicationManager.getInstance(this).getAmazonSnsTopicArn();

        // The push service starts only when both the sender ARN and the topic ARN are configured.
        if (!TextUtils.isEmpty(SenderId) && !TextUtils.isEmpty(TopicArn)) {
            Intent intent = new Intent(this, AmazonPushNotificationService.class);
            startService(intent);
        }
    }

    private void startFlurry() {
        String FlurryAPIKey = ApplicationManager.getInstance(this).getFlurryKey();

        // Without a configured key, no session is started and no event or user id is sent.
        if (!TextUtils.isEmpty(FlurryAPIKey)) {
            FlurryAgent.onStartSession(this, FlurryAPIKey);
            FlurryAgent.onEvent("Activity Started " + getClass().getSimpleName());

            // An empty string is passed as the user id when no id is stored.
            String flurryId = ApplicationManager.getAppSharedPreferences(this).getString("FLURRY_ID", "");
            FlurryAgent.setUserId(flurryId);
        }
    }

    private void installAppConfigurationUpdate(boolean actionTriggeredByExtractionFail) {
        // Three steps that must run in this order: extract the downloaded package, load the
        // dynamic configuration from it, then prepare events. A failure at any step calls
        // forceFinish, which closes the activity and marks the next start as a first launch.
        if (!EventsManager.getInstance().extractAppConfigurationPackage(false)) {
            forceFinish();
            return;
        }
        if (!eventsManager.loadDynamicAppConfiguration()) {
            forceFinish();
            return;
        }
        if (!eventsManager.prepareEvents()) {
            forceFinish();
            return;
        }

        EventsManager.getInstance().updateEventsContentStatusFlag();

        // Only an install that replaced a failed bundled extraction ends the first-launch state,
        // which lets later onResume calls run update checks.
        if (actionTriggeredByExtractionFail) {
            setApplicationLaunchedForFirstTime(false);
        }

        updateActivity();
    }

    /*
     BroadcastReceivers definition
    */

    /*android Connectivity manage receivers*/
    private BroadcastReceiver androidConnectivityManagerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passes the connectivity broadcast, with the application context, to
            // NetworkStateManager, which tracks the previous and current network state.
            NetworkStateManager.getInstance().updateNetworkState(intent, context.getApplicationContext());
        }
    };

    private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkStateManager.NetworkState currentNetworkState = NetworkStateManager.getInstance().getCurrentNetworkState();
            // Acts only on an Offline to Online change. An Online to Online update, or a drop to
            // Offline, leaves the messaging connection as it is.
            if (NetworkStateManager.getInstance().getPreviousNetworkState() == NetworkStateManager.NetworkState.Offline && currentNetworkState == NetworkStateManager.NetworkState.Online) {
                if (EventsManager.getInstance().isNetworkingAttendeeManagementEnabled()) {
                    MessagingManagerZulip.getInstance(getApplicationContext()).connectToMessagingServerImmediate();
                }
            }
        }
    };

    /*Application configuration broadcast receiver*/
    private BroadcastReceiver appConfigurationUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                case "BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_STARTED":
                    // Also marks the update as busy when the check was started by some other
                    // caller, so the guard holds for this activity too.
                    appPerformingConfigurationUpdate = true;
                    break;

                case "BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED":
                    // Missing extras read as false, so a FINISHED broadcast without the update
                    // flag only clears the busy state.
                    boolean isUpdateAvailable = intent.getBooleanExtra("BROADCAST_PARAM_ACTION_UPDATE_EXISTS", false);

                    boolean actionTriggeredByExtractionFail = intent.getExtras().getBoolean("BROADCAST_PARAM_ACTION_TRIGGERED_BY_EXTRACTION_FAIL", false);

                    if (isUpdateAvailable) {
                        // The install runs on the receiver's thread before the busy flag is
                        // cleared, so no new check can begin while the install is still in
                        // progress.
                        installAppConfigurationUpdate(actionTriggeredByExtractionFail);
                    }
                    appPerformingConfigurationUpdate = false;
                    break;

                case "BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED":
                    boolean actionTriggeredByUser = intent.getExtras().getBoolean("BROADCAST_PARAM_ACTION_TRIGGERED_BY_USER", false);
                    boolean actionTriggeredByExtractionFail2 = intent.getExtras().getBoolean("BROADCAST_PARAM_ACTION_TRIGGERED_BY_EXTRACTION_FAIL", false);

                    // Only checks the user asked for get an error toast, posted to the main
                    // looper; automatic checks fail silently.
                    if (actionTriggeredByUser) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, LocalizationManager.getString("app_update_error"), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    // A failed download that was meant to replace a failed bundled extraction
                    // leaves the app with no configuration, so the activity is closed and the next
                    // start is treated as a first launch.
                    if (actionTriggeredByExtractionFail2) {
                        forceFinish();
                    }

                    appPerformingConfigurationUpdate = false;
                    break;
            }
        }
    };

    private BroadcastReceiver networkingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs once a permission update finishes and checks that the current event and its
            // networking features are still allowed.
            if (intent.getAction().equals("BROADCAST_UPDATE_PERMISSIONS_FINISHED")) {
                Event currentEvent = EventsManager.getInstance().getCurrentEvent();

                // With no current event selected, the user is sent to the events list or the
                // default event, and the access checks below are skipped.
                if (currentEvent == null) {
                    EventsManager.getEventSharedPreferences(BaseActivity.this);
                    if (EventsManager.getInstance().getCurrentEvent() != null) {
                        EventsManager.getInstance().getCurrentEvent().getIdentifier();
                    }

                    FragmentUtils.openEventsListOrDefaultEvent(BaseActivity.this);

                    return;
                }

                boolean isAppLevelLoginEnabled = EventsManager.getInstance().isAppLevelLoginEnabled();
                boolean isNetworkingAttendeeManagementEnabled = EventsManager.getInstance().isNetworkingAttendeeManagementEnabled();

                // Event access is checked only when app-level login and networking attendee
                // management are both enabled.
                boolean appLevelLoginAccessibility = isAppLevelLoginEnabled && isNetworkingAttendeeManagementEnabled;
                if (appLevelLoginAccessibility) {

                    if (!PermissionsManager.getInstance(BaseActivity.this).isEventAccessible(currentEvent)) {

                        Toast.makeText(BaseActivity.this, LocalizationManager.getString("event_not_accessible"), Toast.LENGTH_LONG).show();

                        // Without an events list there is nowhere else to go, so the user is
                        // logged out and the app restarts. With a list, only this activity closes.
                        if (!EventsManager.getInstance().isEventsListEnabled()) {
                            NetworkingUtils.logoutUser(BaseActivity.this);
                            MultiEventsApplication.getInstance().restartApplication(BaseActivity.this);
                        } else {
                            finish();
                        }

                        return;
                    }
                }

                // Losing networking access logs the user out but keeps them on the current screen.
                if (!PermissionsManager.getInstance(BaseActivity.this).isNetworkingAccessibleForEvent(currentEvent)) {
                    Toast.makeText(BaseActivity.this, LocalizationManager.getString("networking_not_accessible"), Toast.LENGTH_SHORT).show();
                    NetworkingUtils.logoutUser(BaseActivity.this);
                }
            }
        }
    };

    private BroadcastReceiver notificationsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Each branch reads its extras and passes them to the dialog manager; an action not
            // listed here does nothing.
            if (intent.getAction().equals("MULTI_EVENT_LAUNCH_EVENTS_LIST")) {

                String megLink = intent.getStringExtra("MULTI_EVENT_LAUNCH_EVENTS_LIST_MEGLINK");

                megDialogManager.showChangeEventDialog(megLink);

            } else if (intent.getAction().equals("SINGLE_EVENT_PUSH_NOTIFICATION_INTENT_ACTION") ||
                    intent.getAction().equals("MULTI_EVENT_PUSH_NOTIFICATION_INTENT_ACTION")) {
                String message = intent.getStringExtra("PUSH_NOTIFICATION_MESSAGE_EXTRA");
                String megLink = intent.getStringExtra("PUSH_NOTIFICATION_MEGLINK_EXTRA");

                // A push without message text shows no dialog.
                if (!TextUtils.isEmpty(message)) {
                    megDialogManager.addPushNotificationDialog(message, megLink, true);
                }

            } else if (intent.getAction().equals("BROADCAST_MESSAGE_RECEIVED")) {
                String senderUuid = intent.getStringExtra("BROADCAST_PARAM_RESULT");
                String eventUuid = intent.getStringExtra("BROADCAST_SECOND_PARAM_RESULT");
                String messageText = intent.getStringExtra("BROADCAST_THIRD_PARAM_RESULT");

                BaseFragment currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);

                boolean isUserInConversationFragment = false;

                // A new message shows no dialog when the open conversation is already with its
                // sender. For example, a senderUuid of "AB12" matches a participant uuid of
                // "ab12", because the comparison ignores case.
                if (currentFragment instanceof ConversationFragment) {
                    Attendee remoteParticipant = ((ConversationFragment) currentFragment).getRemoteParticipant();

                    if (remoteParticipant != null && senderUuid.equalsIgnoreCase(remoteParticipant.getUuid())) {
                        isUserInConversationFragment = true;
                    }
                }

                boolean showMessageNotifications = !isUserInConversationFragment;

                if (showMessageNotifications) {
                    megDialogManager.addNetworkingMessageNotificationDialog(senderUuid, eventUuid, messageText, true);
                }

            } else if (intent.getAction().equals("BROADCAST_NETWORKING_MEETING_RECEIVED")) {
                String fromAttendee = intent.getStringExtra("BROADCAST_PARAM_RESULT");
                // A missing meeting id reads as 0.
                int meetingId = intent.getIntExtra("BROADCAST_SECOND_PARAM_RESULT", 0);
                String eventIdentifier = intent.getStringExtra("BROADCAST_THIRD_PARAM_RESULT");

                megDialogManager.addNetworkingMeetingMessageDialog(fromAttendee, meetingId, eventIdentifier, true);

            } else if (intent.getAction().equals("BROADCAST_NETWORKING_MEETING_REMINDER_RECEIVED")) {
                String eventIdentifier = intent.getStringExtra("BROADCAST_PARAM_RESULT");
                // The second extra is read but not used; only the event identifier and message go
                // to the reminder dialog.
                intent.getStringExtra("BROADCAST_SECOND_PARAM_RESULT");
                String message = intent.getStringExtra("BROADCAST_THIRD_PARAM_RESULT");

                BaseFragment currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);

                megDialogManager.addReminderNotification(eventIdentifier, message);

            } else if (intent.getAction().equals("BROADCAST_NETWORKING_SESSION_REMINDER_RECEIVED")) {
                String eventIdentifier = intent.getStringExtra("BROADCAST_PARAM_RESULT");
                intent.getStringExtra("BROADCAST_SECOND_PARAM_RESULT");
                String message = intent.getStringExtra("BROADCAST_THIRD_PARAM_RESULT");

                BaseFragment currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);

                megDialogManager.addReminderNotification(eventIdentifier, message);

            } else if (intent.getAction().equals("sessionReminderMessageReceived")) {
                // The session reminder carries its text in the standard EXTRA_TEXT field,
                // alongside the session uuid and its event identifier.
                String message = intent.getStringExtra(android.content.Intent.EXTRA_TEXT);
                String sessionUUID = intent.getStringExtra("NOTIFICATION_SESSION_UUID");
                String megLink = intent.getStringExtra("NOTIFICATION_SESSION_EVENT_IDENTIFIER");

                megDialogManager.addSessionNotificationDialog(message, sessionUUID, megLink, true);

            } else if (intent.getAction().equals("BROADCAST_NETWORKING_SCAN_SUCCESSFUL")) {
                String attendeeUUID = intent.getStringExtra("BROADCAST_PARAM_RESULT");

                megDialogManager.showScanSuccessfulMessage(attendeeUUID);

            } else if (intent.getAction().equals("BROADCAST_NETWORKING_SCAN_FAILED")) {

                megDialogManager.showScanFailedMessage();
            }
        }
    };

    private void fetchAttendeeLoggedAttendeeDetails() {
        // Only runs when networking attendee management is enabled. A known uuid leads to a direct
        // details request; otherwise NativeNetworkingManager fetches the logged attendee from the
        // server.
        if (EventsManager.getInstance().isNetworkingAttendeeManagementEnabled()) {
            //fetch user info
            //user must be logged and if not fetch details from server for logged login id
            String loggedAttendeeUuid = EventsManager.getInstance().getLoggedAttendeeUuid();
            if (loggedAttendeeUuid != null) {
                // On success, observers of "allAttendees" are notified on the UI thread so screens
                // reload the stored attendee data.
                AttendeeDetailsRequest requestAttendeeDetailsRequest = AttendeeDetailsRequest.newRequest(getApplicationContext(), loggedAttendeeUuid, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(Request<JSONObject> request, JSONObject object, Response<JSONObject> response) {
                        // Information sent to observers on UI thread so information will be ready to display.
                        UserDatabaseHelper.getInstance(getApplicationContext()).notifyObserversOnUIThread("allAttendees");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(Request request, VolleyError error) {
                        // Errors are ignored
                    }
                });
                // The request is queued on the shared Volley queue; this method returns at once
                // and the listeners run when the response arrives.
                VolleyNetworkQueue.getInstance(getApplicationContext()).sendJSONRequest(requestAttendeeDetailsRequest);
            } else {
                // No attendee uuid known yet: fetch the logged attendee details from the server
                NativeNetworkingManager.getInstance(BaseActivity.this).fetchLoggedAttendeeDetailsFromServer(false);
            }
        }
    }
}
