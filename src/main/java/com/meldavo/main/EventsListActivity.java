/*
 * Hosts the app's launch screen, which prepares event data, shows a timed loading overlay and
 * picks the first fragment: the events list, a default event or a login screen. onCreate either
 * wipes storage and extracts bundled content on a first launch or loads events that are already
 * stored, then builds the views and action bar and loads the fragment. Deep links and event-switch
 * intents are routed through handleIntents, from onCreate for non-launcher intents and from
 * onNewIntent for all later ones. Broadcast receivers registered from onStart and removed in
 * onStop react to extraction progress and to session failures. The shared EventsManager
 * singleton's list and login flags drive most branches.
 */
package com.meldavo.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.dialogs.MegDialogManager;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.editprofile.EditProfileFragment;
import com.meldavo.nativenetworking.login.LoginScreenManager;
import com.meldavo.notifications.NotificationLauncher;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.utils.ActionBarUtils;
import com.meldavo.utils.FileUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MeglinkUtils;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;

/**
 * Single activity whose fragment container holds the events list, event, login or edit-profile
 * fragments; the top bar swaps between the toolbar and a title-and-buttons strip depending on the
 * top fragment.
 */
public class EventsListActivity extends BaseActivity {

    // Loading screen
    private View loadingScreenView;
    /**
     * Becomes true only when an overlay is removed, so later onResume calls in the same instance
     * skip showing it again.
     */
    private boolean loadingScreenDisplayed;

    /**
     * Top-bar buttons used only by the edit-profile fragment: switchButton saves and cancelButton
     * cancels.
     */
    private ImageView switchButton;
    private ImageView cancelButton;
    private View buttonContainer;
    private TextView mainTitleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.events_list_activity);

        // The initializing flag brackets event loading and permission loading, so code that checks
        // it during these steps sees the app as still starting up.
        setAppInitializing(true);
        // A first launch wipes existing storage and extracts packaged content; later launches read
        // the already-extracted configuration directly.
        if (isApplicationLaunchedForFirstTime()) {
            performFirstTimeLaunchActions();
        } else {
            loadEvents();
        }

        // initView must run before configureActionBar, which colours buttonContainer.
        initView();

        loadPermissionsFromDisk();

        setAppInitializing(false);

        configureActionBar();

        View v = findViewById(R.id.event_list_main_content_view);
        // Gives the content area the same image as the loading overlay, so the same picture shows
        // around the fragments.
        Drawable drawable = new BitmapDrawable(getResources(), ApplicationManager.getLoadingBackgroundImage(this));

        v.setBackground(drawable);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // The listener is added before loadFragment, so any back stack change that call makes also
        // reaches setTopButtons.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {

                String tag;
                // The top entry's name is read but not passed on; only setTopButtons acts on the
                // change.
                if (fragmentManager.getBackStackEntryCount() >= 1) {
                    tag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                }

                setTopButtons();
            }
        });

        loadFragment();

        // A deep link or an event switch that starts this activity is handled as one that
        // reaches it later.
        if (!Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            handleIntents();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        registerBroadcastReceiversIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();

        displayLoadingScreen();

        if (EventsManager.getInstance().isEventsListEnabled()) {
            NotificationLauncher notificationLauncher = new NotificationLauncher(this);
            notificationLauncher.launch();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);

        handleIntents();
    }

    @Override
    protected void onStop() {
        super.onStop();

        removeLoadingScreenView();
        unregisterBroadcastReceivers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        loadingScreenDisplayed = false;
    }

    /**
     * With two or more back stack entries the current fragment gets the first chance to consume
     * Back through onKey; if it returns true nothing more happens, otherwise the stack is popped.
     * With one entry or none the activity finishes instead of leaving an empty container.
     */
    @Override
    public void onBackPressed() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (fragment != null) {
                    // The key event is created with ACTION_UP so the fragment sees a completed
                    // Back press.
                    boolean dispatchBackPress = !fragment.onKey(getWindow().getDecorView(), KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    if (dispatchBackPress) {
                        super.onBackPressed();
                    }
                }
            } else {
                finish();
            }
        } catch (Exception ex) {

        }
    }

    private void initView() {
        switchButton = findViewById(R.id.switch_button);
        cancelButton = findViewById(R.id.cancel_button);
        buttonContainer = findViewById(R.id.container_page_title);
        mainTitleTextView = findViewById(R.id.main_title);
    }

    /**
     * Loads the dynamic app configuration and then the events, finishing the activity if either
     * step reports failure, and finally refreshes the events' content status flag.
     */
    private void loadEvents() {
        if (!eventsManager.loadDynamicAppConfiguration()) {
            forceFinish();
        }
        if (!eventsManager.prepareEvents()) {
            forceFinish();
        }
        EventsManager.getInstance().updateEventsContentStatusFlag();
    }

    /**
     * With app-level login on, stored permissions mean a signed-in user who goes straight to the
     * events list or default event, and no permissions means the login screen. With login off, the
     * list is shown when it is enabled or on a first launch, since the default event's content may
     * not be extracted yet.
     */
    private void loadFragment() {
        boolean isEventsListEnabled = EventsManager.getInstance().isEventsListEnabled();
        boolean isAppLaunchedForFirstTime = isApplicationLaunchedForFirstTime();

        if (EventsManager.getInstance().isAppLevelLoginEnabled()) {
            NetworkStateManager.getInstance().getCurrentNetworkState();

            if (PermissionsManager.getInstance(this).permissionsExist()) {
                FragmentUtils.openEventsListOrDefaultEvent(this);
            } else {
                LoginScreenManager.getInstance(this).openLoginScreen(this, null);
            }
        } else {
            if (isEventsListEnabled || isAppLaunchedForFirstTime) {
                FragmentUtils.showEventsListFragment(this);
            } else {
                FragmentUtils.launchDefaultEvent(this);
            }
        }
    }

    /**
     * If app-level login has been switched off while a networking fragment is on top, that
     * fragment no longer fits the configuration, so the application restarts; otherwise the top
     * fragment refreshes itself.
     */
    @Override
    public void updateActivity() {
        super.updateActivity();

        BaseFragment fragment = FragmentUtils.getLastFragmentFromStack(this);

        if (!EventsManager.getInstance().isAppLevelLoginEnabled() &&
                fragment != null && FragmentUtils.isNetworkingFragment(fragment)) {

            MultiEventsApplication.getInstance().restartApplication(this);

        } else if (fragment != null) {
            fragment.updateFragment();
        }
    }

    /**
     * Runs only when the first-launch flag is set. If the configuration package extracts, events
     * load at once and the bundled event content is extracted on a background thread so onCreate
     * is not blocked; the extraction receiver below handles the started, finished and failed
     * broadcasts.
     */
    private void performFirstTimeLaunchActions() {
        deleteExistingAppDirectoryStructure();

        if (extractAppConfigurationPackage()) {
            // Events
            loadEvents();

            Thread extractPrebundledEventsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    //Extract bundled content
                    extractBundledEventsContent();
                }
            });
            extractPrebundledEventsThread.start();
        }
    }

    /**
     * Removes the whole external storage directory, so a first launch starts without leftovers
     * from an earlier install.
     */
    private void deleteExistingAppDirectoryStructure() {
        File directoryToBeDeleted = new File(MultiEventsApplication.getInstance().getExternalStoragePath());
        if (directoryToBeDeleted.exists()) {
            FileUtils.deleteRecursive(directoryToBeDeleted);
        }
    }

    /**
     * Marks extraction as in progress before starting it; the flag is cleared by the receiver when
     * the finished broadcast arrives.
     */
    private void extractBundledEventsContent() {
        setAppExtractingBundledEvents(true);
        EventsManager.getInstance().extractBundledEventsContentPackages();
    }

    private void loadPermissionsFromDisk() {
        if (PermissionsManager.getInstance(this).permissionsExist()) {
            PermissionsManager.getInstance(this).loadPermissionsFromDisk();
        }
    }

    /**
     * Installs the toolbar as the action bar, coloured with the configured primary colour and with
     * the title and home icon hidden, so the logo and the fragment's menu items are what the bar
     * shows.
     */
    private void configureActionBar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            toolbar.setVisibility(View.VISIBLE);
            toolbar.findViewById(R.id.toolbar_logo).setVisibility(View.VISIBLE);
        }

        // On KitKat and later the toolbar is pushed down by the status bar height and the status
        // bar tint is given zero alpha, so the bar's colour shows behind the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            toolbar.setPadding(0, ActionBarUtils.getStatusBarHeight(this), 0, 0);

            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setTintColor(Color.parseColor("#00FFFFFF"));
        }

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(eventsManager.getPrimaryColor()));
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        buttonContainer.setBackgroundColor(eventsManager.getPrimaryColor());
    }

    /**
     * Both branches show the overlay once per instance. When the events list and app-level login
     * are both off, no timed removal is scheduled and the overlay stays until onStop removes it;
     * otherwise it is removed 2000 ms after being shown.
     */
    private void displayLoadingScreen() {
        if (!EventsManager.getInstance().isEventsListEnabled() && !EventsManager.getInstance().isAppLevelLoginEnabled()) {
            if (!loadingScreenDisplayed) {
                showLoadingScreenView();
            }
        } else {
            if (!loadingScreenDisplayed) {
                showLoadingScreenView();

                //Remove loading screen after 2 seconds
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeLoadingScreenView();
                    }
                }, 2000); // 2 seconds
            }
        }
    }

    /**
     * Inflates the overlay and adds it on top of the existing content with full-width, full-height
     * layout parameters, so it covers the fragments below.
     */
    private void showLoadingScreenView() {

        loadingScreenView = View.inflate(this, R.layout.main_loading_screen, null);
        ImageView backgroundImage = (ImageView) loadingScreenView.findViewById(R.id.mainBackground);
        backgroundImage.setImageDrawable(new BitmapDrawable(ApplicationManager.getLoadingBackgroundImage(this)));

        addContentView(loadingScreenView, new android.view.ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets the displayed flag whenever an overlay object exists, even if it is not attached; only
     * an attached overlay is detached and the reference cleared.
     */
    private void removeLoadingScreenView() {
        if (loadingScreenView != null) {
            loadingScreenDisplayed = true;
            if (loadingScreenView.getParent() != null) {
                ViewGroup parent = (ViewGroup) loadingScreenView.getParent();

                // The options menu is rebuilt as the overlay goes, so the top fragment's items are
                // shown once the content is visible.
                supportInvalidateOptionsMenu();

                parent.removeView(loadingScreenView);
                loadingScreenView = null;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu creation is delegated to the fragment in the container, wrapped in ActionBarMenu;
        // with no fragment the menu gets only what the superclass adds.
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            fragment.onCreateOptionsMenu(new ActionBarMenu(menu, getResources(), this), getMenuInflater());
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for any item once a fragment exists, whatever the fragment's own handler
     * returns, and false only when the container is empty.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            fragment.onOptionsItemSelected(item);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Routes the current intent by action. Once an event has been launched, the action is set to
     * an empty string, which falls to the default case, so handling the same intent again does
     * nothing.
     */
    private void handleIntents() {
        boolean isEventsListEnabled = EventsManager.getInstance().isEventsListEnabled();
        String action = getIntent().getAction();
        if (action != null) {

            switch (action) {
                // A launcher intent from onNewIntent reopens the events list or default event, but
                // only for a logged-in attendee.
                case Intent.ACTION_MAIN:
                    if (EventsManager.getInstance().getLoggedAttendee() != null) {
                        FragmentUtils.openEventsListOrDefaultEvent(this);
                    }
                    break;
                case Intent.ACTION_VIEW:
                    Uri data = getIntent().getData();
                    if (data != null) {
                        String dataUri = data.toString();
                        // Any URI whose text contains "service" is treated as an authentication
                        // link: the meglink is rebuilt from it and the target event is read from
                        // its eventIdentifier parameter.
                        if (dataUri.contains("service")) {
                            String meglink = MeglinkUtils.reconstructMeglinkWithParametersFromUri(data);
                            String eventId = data.getQueryParameter("eventIdentifier");

                            // Mark authentication as in progress
                            ApplicationManager.getAppSharedPreferences(this).edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", true).apply();

                            Event event = EventsManager.getInstance().getEventWithIdentifier(eventId);
                            // The event is opened directly, and this activity finished, only when
                            // the event exists, app-level login is off, the events list is off and
                            // permissions allow it; every other case goes to the networking
                            // fragment with the meglink.
                            if (event != null && !EventsManager.getInstance().isAppLevelLoginEnabled() &&
                                    !isEventsListEnabled && PermissionsManager.getInstance(this).isEventAccessible(event)) {
                                finish();
                                FragmentUtils.launchEvent(event, this, meglink);
                                getIntent().setAction("");
                            } else {
                                FragmentLauncher.handleNetworkingFragment(this, meglink, null, "", true);
                            }
                        } else {
                            // Any other view link is turned into a meglink and its event
                            // identifier extracted; an unknown identifier leaves the intent
                            // unchanged and launches nothing.
                            String meglink = MeglinkUtils.constructMeglinkWithEventIdentifier(dataUri);
                            String identifier = MeglinkUtils.getEventIdentifierFromMeglink(meglink);

                            Event event = EventsManager.getInstance().getEventWithIdentifier(identifier);
                            if (event != null) {

                                // The activity is finished only when there is no events list to
                                // return to; with the list enabled it stays underneath the
                                // launched event.
                                if (!isEventsListEnabled) {
                                    finish();
                                }

                                if (PermissionsManager.getInstance(this).isEventAccessible(event)) {
                                    FragmentUtils.launchEvent(event, this, meglink);
                                }
                                // The action is cleared even when permissions block the launch, so
                                // the link is not retried.
                                getIntent().setAction("");
                            }
                        }
                    }
                    break;
                case "MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT":
                    String eventMeglink = getIntent().getExtras().getString("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK");
                    // Both forms of the events-list meglink, with and without a trailing slash,
                    // mean stay on the list, so nothing is launched.
                    if (eventMeglink.equals("meglink://events") || eventMeglink.equals("meglink://events/")) {
                        //Events list meglink, do nothing
                    } else {
                        // The event is resolved from the meglink and then looked up again by its
                        // identifier, and this activity finishes before the new event is launched.
                        String identifier = EventsManager.getInstance().getEventFromMeglink(eventMeglink).getIdentifier();
                        // Launch event from meglink
                        Event eventToLaunch = EventsManager.getInstance().getEventWithIdentifier(identifier);
                        finish();
                        FragmentUtils.launchEvent(eventToLaunch, this, eventMeglink);
                        getIntent().setAction("");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * One receiver instance is registered once per filter; a single unregisterReceiver call in
     * unregisterBroadcastReceivers removes all of its registrations.
     */
    @Override
    public void registerBroadcastReceivers() {
        super.registerBroadcastReceivers();

        registerReceiver(extractBunldedEventsBroadcastReceiver, new IntentFilter("BROADCAST_COPY_PREBUNDLED_EVENTS_BUNDLE_FAILED"));
        registerReceiver(extractBunldedEventsBroadcastReceiver, new IntentFilter("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_STARTED"));
        registerReceiver(extractBunldedEventsBroadcastReceiver, new IntentFilter("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FINISHED"));
        registerReceiver(extractBunldedEventsBroadcastReceiver, new IntentFilter("BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FAILED"));

        registerReceiver(networkingBroadcastReceiver, new IntentFilter("BROADCAST_SESSION_TOKEN_INVALID"));
        registerReceiver(networkingBroadcastReceiver, new IntentFilter("BROADCAST_ATTENDEE_NOT_ACTIVATED"));
    }

    /**
     * Exceptions while unregistering, such as for a receiver that was never registered, are logged
     * rather than thrown, so onStop completes.
     */
    @Override
    public void unregisterBroadcastReceivers() {
        super.unregisterBroadcastReceivers();

        try {
            if (extractBunldedEventsBroadcastReceiver != null) {
                unregisterReceiver(extractBunldedEventsBroadcastReceiver);
            }

            if (networkingBroadcastReceiver != null) {
                unregisterReceiver(networkingBroadcastReceiver);
            }
        } catch (Exception ex) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    /**
     * Maps each extraction broadcast to a status code and acts on it: for example
     * "BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FINISHED" gives 1 and leads to the update check or
     * default event. An action outside the four keeps status -1 and matches no case.
     */
    private BroadcastReceiver extractBunldedEventsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            int status = -1;
            switch (action) {
                case "BROADCAST_EXTRACT_PREBUNDLED_EVENTS_STARTED":
                    status = 0;
                    break;
                case "BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FINISHED":
                    status = 1;
                    break;
                case "BROADCAST_COPY_PREBUNDLED_EVENTS_BUNDLE_FAILED":
                    status = 2;
                    break;
                case "BROADCAST_EXTRACT_PREBUNDLED_EVENTS_FAILED":
                    status = 3;
                    break;
            }

            switch (status) {
                case 0:
                    Toast.makeText(context, LocalizationManager.getString("bundled_events_extraction_wait"), Toast.LENGTH_SHORT).show();

                    break;
                // With the list off and app-level login on, nothing is launched here; the login
                // flow already chosen by loadFragment stays in place.
                case 1:
                    setAppExtractingBundledEvents(false);
                    // Clearing the first-launch flag means the next onCreate takes the loadEvents
                    // path instead of wiping and extracting again. It comes first, as the update
                    // check below is skipped during a first launch.
                    setApplicationLaunchedForFirstTime(false);
                    if (EventsManager.getInstance().isEventsListEnabled()) {
                        performAppConfigurationUpdate(false, false);
                    } else {
                        if (!EventsManager.getInstance().isAppLevelLoginEnabled()) {
                            FragmentUtils.launchDefaultEvent(EventsListActivity.this);
                        }
                    }
                    break;
                // Both copy and extract failures are handled alike: with the events list enabled
                // the app moves on to a configuration update, otherwise a dialog is shown whose
                // button force-finishes the app.
                case 2:
                case 3:
                    if (EventsManager.getInstance().isEventsListEnabled()) {
                        setApplicationLaunchedForFirstTime(false);
                        performAppConfigurationUpdate(false, false);
                    } else {
                        MegDialogManager dialogManager = new MegDialogManager(context);
                        dialogManager.showExtractionCrashDialogue(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                forceFinish();
                            }
                        });
                    }
                    break;
            }
        }
    };

    /**
     * An invalid session token logs the user out, while an unactivated attendee is logged out
     * completely; in both cases app-level login forces a restart so the login screen appears
     * again.
     */
    private BroadcastReceiver networkingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("BROADCAST_SESSION_TOKEN_INVALID")) {
                NetworkingUtils.logoutUser(EventsListActivity.this);
                if (EventsManager.getInstance().isAppLevelLoginEnabled()) {
                    MultiEventsApplication.getInstance().restartApplication(EventsListActivity.this);
                }
            } else if (intent.getAction().equals("BROADCAST_ATTENDEE_NOT_ACTIVATED")) {
                NetworkingUtils.logoutUserCompletely(EventsListActivity.this);
                if (EventsManager.getInstance().isAppLevelLoginEnabled()) {
                    MultiEventsApplication.getInstance().restartApplication(EventsListActivity.this);
                }
            }
        }
    };

    /**
     * Called on every back stack change, so the button listeners are always bound to the fragment
     * now on top. The edit-profile fragment gets check and close buttons wired to its save and
     * cancel actions, a localized title strip and a hidden toolbar; any other fragment gets the
     * toolbar back and the strip hidden.
     */
    public void setTopButtons() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        final BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            // The title is updated for every non-null fragment, even when the button views were
            // not found.
            setTitle(fragment.getTitle());
        }
        if (fragment != null && switchButton != null && cancelButton != null) {
            if (fragment instanceof EditProfileFragment) {
                switchButton.setImageResource(R.drawable.we_check);

                switchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditProfileFragment editFragment = (EditProfileFragment) fragment;
                        editFragment.saveAction();
                    }
                });

                switchButton.setVisibility(View.VISIBLE);
                cancelButton.setImageResource(R.drawable.we_close);

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditProfileFragment editFragment = (EditProfileFragment) fragment;
                        editFragment.cancelAction();
                    }
                });

                cancelButton.setVisibility(View.VISIBLE);
                buttonContainer.setVisibility(View.VISIBLE);
                if (toolbar != null) {
                    setSupportActionBar(toolbar);
                    toolbar.setVisibility(View.GONE);
                }
                mainTitleTextView.setText(LocalizationManager.getString("edit_profile"));
                mainTitleTextView.setVisibility(View.VISIBLE);
            } else {
                switchButton.setOnClickListener(null);
                switchButton.setVisibility(View.GONE);

                cancelButton.setVisibility(View.GONE);
                buttonContainer.setVisibility(View.GONE);
                if (toolbar != null) {
                    setSupportActionBar(toolbar);
                    toolbar.setVisibility(View.VISIBLE);
                }
                mainTitleTextView.setVisibility(View.GONE);
            }
        }
    }
}
