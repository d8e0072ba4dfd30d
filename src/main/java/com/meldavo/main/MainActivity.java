/*
 * Main screen of the event app, which drives startup and routes screen-level UI to whichever
 * fragment is current. onCreate wires the views, drawer, action bar and bottom bar, starts
 * networking sync when it is enabled, and schedules a notifications worker. onResume applies any
 * waiting data package, then either shows the EULA or enters loadingSequence, a re-entrant chain:
 * show a loading or splash overlay, build the screens in startupOperations, then after the overlay
 * time go through welcome video and authentication before removing the overlay. Broadcast
 * receivers react to package installs, permission updates and new messages. The top buttons,
 * bottom bar, title and floating buttons are rebuilt from the BaseFragment in fragment_container
 * whenever the back stack or title changes.
 */
package com.meldavo.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.Survey;
import com.meldavo.dialogs.AuthenticationDialog;
import com.meldavo.dialogs.ShareContactQRCodeDialog;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoriteEntity;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.fragments.WelcomeVideoFragment;
import com.meldavo.interfaces.DrawerToggleProvider;
import com.meldavo.interfaces.OnAdsTitleBarListener;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.map.navigation.NavigationUtils;
import com.meldavo.menu.MenuFragment;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.communication.CheckMatchingAvailableRequest;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.nativenetworking.detail_view.AttendeeDetailViewFragment;
import com.meldavo.nativenetworking.detail_view.SurveyDetailViewFragment;
import com.meldavo.nativenetworking.editprofile.EditProfileFragment;
import com.meldavo.nativenetworking.list.AllAttendeeContentCursorLoader;
import com.meldavo.nativenetworking.list.AttendeesSyncManager;
import com.meldavo.nativenetworking.list.AttendeesTabFragment;
import com.meldavo.nativenetworking.list.MyLeadsListFragment;
import com.meldavo.nativenetworking.list.MyLeadsTabFragment;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.messaging.zulip.MessagingManagerZulip;
import com.meldavo.nativenetworking.profilematching.ProfileMatchingHolderView;
import com.meldavo.nativenetworking.wallpost.WallPostsSyncManager;
import com.meldavo.notifications.NotificationLauncher;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.provider.MultiEventContentProvider;
import com.meldavo.service.DownloadMapAssetsService;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.ActionBarUtils;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.KMShortcutsManager;
import com.meldavo.utils.Meglink;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.NotificationsWorker;
import com.meldavo.utils.SaveMapBinariesToInternalStorage;
import com.meldavo.utils.ShareContactUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.FloatingActionsMenu;
import com.meldavo.widget.MegTextView;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.jivesoftware.smack.android.AndroidSmackInitializer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener only to record taps on the splash overlay, OnAdsTitleBarListener to
 * slide the ads title bar on scroll, and DrawerToggleProvider through getDrawerToggle.
 */
public class MainActivity extends BaseActivity implements OnClickListener, OnAdsTitleBarListener, DrawerToggleProvider
{
	/**
	 * Current attendee check-in filter. The popup sets it from the clicked row position through
	 * CheckedInFilter.valueOf, both filter adapters compare its getValue() with a row position to
	 * highlight that row, and each change is announced with a BROADCAST_CHECKED_IN_FILTER_CHANGED
	 * broadcast.
	 */
	public AllAttendeeContentCursorLoader.CheckedInFilter checkedInFilter = AllAttendeeContentCursorLoader.CheckedInFilter.ALL;
	private static final int PERMISSION_REQUESTS = 1;

	private ViewGroup mainContentLayout;
	private View bottomActionBar;
	private ViewGroup containerPageTitle;
	private ImageButton bottomActionBarLeftButton, bottomActionBarRightButton;
	private Spinner bottomActionBarSpinner;
	private View loadingScreenView;
	/**
	 * Keeps the Handler created by showLoadingScreenDialog so that onStop can drop its pending
	 * polling runnable.
	 */
	private Handler loadingScreenHandler;

	private DrawerLayout drawerLayout;
	private View leftDrawerView;
	private View shortcutsLayoutView, shortcutsBarShadow;
	private ActionBarDrawerToggle drawerToggle;

	/**
	 * Dialog ids for displayDialog. DIALOG_EULA (5), CHECK_UPDATE (2) and AUTHENTICATE (6) must
	 * stay distinct, because displayDialog picks its branch by comparing against each in turn.
	 */
	private final int DIALOG_EULA = 5;
	private int CHECK_UPDATE = 2;
	private int AUTHENTICATE = 6;

	/**
	 * Static single-thread executor, so NotificationsWorker runs one at a time. onCreate replaces
	 * it and onDestroy shuts it down; a second activity instance would overwrite the shared
	 * reference.
	 */
	public static ExecutorService notificationsWorkerExecutorService;

	/**
	 * Dimming layer behind the expanded floating menu; handed to
	 * floatingActionsMenu.initMainButtons in onCreate.
	 */
	private View darkGlass;
	private Button skipButton;

	/**
	 * Three title-bar buttons whose icons, listeners and visibility are reassigned by
	 * setTopButtons for each fragment type.
	 */
	private ImageView switchButton, filterButton, cancelButton;

	private FloatingActionsMenu floatingActionsMenu;
	private View unReadView;

	/**
	 * Set true by startupOperations or by StartupHandler, and read by the polling runnable on
	 * loadingScreenHandler. It is volatile so that a write from another thread is seen there.
	 * onResume resets it to false before each loadingSequence, so the overlay waits for startup
	 * again.
	 */
	volatile boolean loadingSequenceComplete;

	private MegTextView mainTitleTextView;
	private View titleBarView;
	/**
	 * Set by onClick when the splash overlay is tapped. loadingSequence reads it and clears it
	 * once, then opens the configured splash link.
	 */
	private boolean didClickSplash;
	/**
	 * First gate of loadingSequence. While false, the next call shows the overlay. onStop clears
	 * it, so every return from the background starts from the overlay again.
	 */
	private boolean loadingScreenDisplayed;
	/**
	 * While true, onCreateOptionsMenu returns false, so no menu or bottom bar is built under the
	 * overlay.
	 */
	private boolean loadingScreenIsBeingDisplayed = false;

	/**
	 * used to decide if loading background or splash should be used
	 */
	private boolean loadingScreenFromBackground = true;
	/**
	 * Cached visibility of the page title text. It starts true, so the showPageTitleBar(false)
	 * call in onCreate really hides the title.
	 */
	private boolean isNavigationToolbarVisible = true;
	/**
	 * Guards against stacking the home fragment twice. loadViews, fetchMatchingAvailableProfile,
	 * the error listener and the different-event link path all check it before opening home.
	 */
	private boolean homeScreenOpened = false;
	private Toolbar mToolbar;


	/**
	 * Broadcast receiver for events content updates
	 */
    private BroadcastReceiver eventContentUpdatesBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the first action is compared case-insensitively; the others use exact equals.
            // The same receiver instance is registered once for each of these actions.
            if (intent.getAction().equalsIgnoreCase("BROADCAST_EVENT_PACKAGE_UPDATE_READY_TO_INSTALL"))
            {
                // Installs only when a downloaded package is actually waiting, so a repeated ready
                // broadcast after an install does nothing.
                if (DatabaseUtils.downloadedDataPackageIsWaitingToBeInstalled())
                {
                    applyDownloadedDataPackage();
                }
            }
            else
            	if (intent.getAction().equals("BROADCAST_EVENT_UPDATE_FINISHED"))
            	{
                    // nothing to do when the update finished
            	}
            	else
            		if (intent.getAction().equals("BROADCAST_EVENT_UPDATE_ERROR"))
            		{
            			Toast.makeText(MainActivity.this, LocalizationManager.getString("error_updating"), Toast.LENGTH_SHORT).show();
            		}
            		else
            			if (intent.getAction().equals("BROADCAST_EVENT_NO_UPDATES"))
            			{
            				Toast.makeText(MainActivity.this, LocalizationManager.getString("no_updates_found"), Toast.LENGTH_SHORT).show();
            			}
        			else
        				if (intent.getAction().equals("BROADCAST_EVENT_UPDATE_CHECKED"))
        				{
        					// CHECK_UPDATE makes displayDialog call checkForAndDownloadUpdates on
        					// the current event, so a finished check leads straight to a download.
        					displayDialog(CHECK_UPDATE);
        				}
        	    		else
        	    			if (intent.getAction().equals("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED"))
        	    			{
        	    				// new data package(s) was installed - restore user data and update Action Bar if neccessary
        	    				String updatedPackage = intent.getStringExtra("BROADCAST_PARAM_PACKAGE_NAME");
        	    				// The BROADCAST_PARAM_PACKAGE_NAME extra picks the refresh. Other
        	    				// package names fall through and only the floating buttons are
        	    				// reset below.
        	    				switch (updatedPackage)
        	    				{
        	    					// refresh the logo image and custom menu entries
        	    					case "android_general":
        	    						// Posted through mHandler, so the drawer and action bar
        	    						// are rebuilt after this onReceive returns.
        	    						updateActionBarAfterPackageUpdate();
        	    						break;

        	    					// refresh titlebar ads content
        	    					case "android_titlebar_ads":
    			    					updateTitleBarAdsAfterPackageUpdate();
        	    						break;

        	    					// restore user data
        	    					case "android_data":
        	    						// Re-copies preselected favorites for the logged attendee
        	    						// from the newly installed data database.
        	    						FavoritesManager.getInstance(context).copyCurrentEventPreselectedFavoritesFromDB(EventsManager.getInstance().getLoggedAttendeeUuid());
        	    						break;
        	    				}

                                // check to see if newly installed package contains custom floating buttons for current fragment
                                floatingActionsMenu.resetFloatingButtonsForFragment();
        	    			}
						else if (intent.getAction().equals("BROADCAST_UPDATE_UI"))
						{
							// The command string travels in an extra keyed "android_general", not
							// in the action.
							String param = intent.getStringExtra("android_general");
							if (param.equals("BROADCAST_DISABLE_NAVIGATION_BAR"))
							{
								showPageTitleBar(false);
							}
							else if (param.equals("BROADCAST_ENABLE_NAVIGATION_BAR"))
							{
								showPageTitleBar(true);
							}
						}
        }
    };

	/**
	 * Broadcast receiver for permissions content update
	 */
	private BroadcastReceiver permissionsContentBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Content permissions changed; FragmentUtils reacts to them with this activity as
            // context.
            if (intent.getAction().equalsIgnoreCase("BROADCAST_UPDATE_CONTENT_PERMISSIONS_FINISHED"))
            {
            	FragmentUtils.handleContentPermissionsUpdate(MainActivity.this);
            }
        }
    };

	/**
	 * Broadcast receiver for not read messages
	 */
	private BroadcastReceiver notReadBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each of these four actions can change the unread count, so each one refreshes the
            // badge and the floating buttons.
            if (intent.getAction().equalsIgnoreCase("BROADCAST_GET_READ_NOTIFICATIONS_FINISHED") ||
					intent.getAction().equalsIgnoreCase("BROADCAST_MESSAGE_RECEIVED") ||
					intent.getAction().equalsIgnoreCase("BROADCAST_NETWORKING_SESSION_REMINDER_RECEIVED") ||
					intent.getAction().equalsIgnoreCase("BROADCAST_NETWORKING_MEETING_REMINDER_RECEIVED"))
            {
            	setNotRead();
				floatingActionsMenu.resetFloatingButtonsForFragment();
            }
        }
    };

    /**
     * Order matters here: setContentView and initViewReferences must run before the configure
     * methods, which use the view fields. loadingScreenFromBackground is forced to false so that
     * the first overlay after creation uses the loading image path in showLoadingScreenDialog.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		initViewReferences();
        loadingScreenFromBackground = false;

		// User values are copied from the previous database only when the current one can be read.
		// Map binaries are written to disk once per event, tracked by the
		// EVENT_LAUNCHED_FIRST_TIME flag in the event preferences.
		if (DatabaseUtils.isDatabaseReadable(this)) {
			DatabaseUtils.copyUserValuesFromPreviousToCurrentDatabase(this);
			if (EventsManager.getEventSharedPreferences(getApplicationContext()).getBoolean("EVENT_LAUNCHED_FIRST_TIME", true)) {
				saveMapBinariesToDisk();
				EventsManager.getEventSharedPreferences(getApplicationContext()).edit().putBoolean("EVENT_LAUNCHED_FIRST_TIME", false).apply();
			}
		}

		// configureActionBarAppearance(false) installs the toolbar as the support action bar.
		// Later title styling calls getSupportActionBar(), so it has to be set up first.
		configureBottomActionBar();
	    configureDrawerLayout();
		configureActionBarAppearance(false);

		// Attendee networking is started only when it is enabled for the event: the XMPP library
		// is initialised, attendees are synced and wall posts are fetched for the current event
		// uuid.
		if (EventsManager.getInstance().isNetworkingAttendeeManagementEnabled()) {
			// Initialize Smack
			new AndroidSmackInitializer().initialize();
			/*
			* Sync the Android internal attendees DB with the Backend
			*/
			AttendeesSyncManager.getInstance(this).sync();

			/*
			* Fetch all of the wall posts from the backend
			*/
			WallPostsSyncManager wallPostsSyncManager = WallPostsSyncManager.getInstance(this, EventsManager.getInstance().getCurrentEvent().getUuid());
			wallPostsSyncManager.fetchWallPosts();

		}

		// don't show ads title bar during startup sequence
        hideAdsTitleBar();
        // Hides the page title text during startup; BROADCAST_UPDATE_UI can show it again.
        showPageTitleBar(false);


		// Runs on every back-stack change. The name of the top entry picks the floating buttons
		// (null when the stack is empty), and the unread badge, title and top buttons are
		// refreshed together.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
                String fragmentName = null;
                if (getSupportFragmentManager().getBackStackEntryCount() >= 1) {
                    fragmentName = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
                }
				floatingActionsMenu.setFloatingButtonsForFragmentIfNeeded(fragmentName);
				setNotRead();
				setTitle();
			}
		});

		// The floating menu needs darkGlass to dim the screen when it expands.
		floatingActionsMenu.initMainButtons(darkGlass);

        // Fades the floating menu out over 400 ms when the keyboard opens and back when it closes.
        // Visibility is switched to GONE or VISIBLE only at the end of each animation.
        KeyboardVisibilityEvent.setEventListener(
                this,
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        if (isOpen) {
                            ObjectAnimator anim = ObjectAnimator.ofFloat(floatingActionsMenu, "alpha",
                                    1f, 0f).setDuration(400);

                            anim.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    floatingActionsMenu.setVisibility(View.GONE);
                                }
                            });
                            anim.start();
                        } else {
                            ObjectAnimator anim = ObjectAnimator.ofFloat(floatingActionsMenu, "alpha",
                                    0f, 1f).setDuration(400);

                            anim.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    floatingActionsMenu.setVisibility(View.VISIBLE);
                                }
                            });
                            anim.start();
                        }
                    }
                });

        // The skip button takes the event primary color as its background. setTopButtons later
        // chooses the text color and whether it is clickable.
        skipButton.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());

        skipButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        displaySkipDialog();
                    }
                });

        skipButton.setText(LocalizationManager.getString("skip_button_text"));

        // Created before the delayed runnable below can submit work to it.
        notificationsWorkerExecutorService = Executors.newSingleThreadExecutor();

        // After 5000 ms a NotificationsWorker runs on the single-thread executor. The worker is
        // handed mHandler, so any message it sends is handled by StartupHandler.handleMessage.
        // onDestroy removes this callback if it has not fired yet.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new NotificationsWorker(MainActivity.this, mHandler).
                        executeOnExecutor(MainActivity.notificationsWorkerExecutorService);
            }
        }, 5000);
	}

	/**
	 * Casts each view to the widget type the rest of the class expects. Must run after
	 * setContentView, or every lookup returns null.
	 */
	private void initViewReferences() {
		mainContentLayout = (ViewGroup) findViewById(R.id.main_content_layout);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		containerPageTitle = (ViewGroup) findViewById(R.id.container_page_title);
		mainTitleTextView = (MegTextView) findViewById(R.id.main_title);
		bottomActionBar = findViewById(R.id.bottomActionBar);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		titleBarView = findViewById(R.id.titleBarView);
		leftDrawerView = findViewById(R.id.left_drawer);
		bottomActionBarSpinner = (Spinner) findViewById(R.id.bottomActionBarSpinner);
		bottomActionBarLeftButton = (ImageButton) findViewById(R.id.bottomActionLeftIcon);
		bottomActionBarRightButton = (ImageButton) findViewById(R.id.bottomActionRightIcon);

		shortcutsLayoutView = findViewById(R.id.shortcutsBar);
		shortcutsBarShadow = findViewById(R.id.shortcutsBarShadow);

		floatingActionsMenu = (FloatingActionsMenu) findViewById(R.id.floating_right_action_buttons);
		switchButton = (ImageView) findViewById(R.id.switch_button);
		filterButton = (ImageView) findViewById(R.id.filter_button);
		cancelButton = (ImageView) findViewById(R.id.cancel_button);
		darkGlass = findViewById(R.id.home_screen_dark_glass_background);
        skipButton = (Button) findViewById(R.id.skipButton);
		unReadView = findViewById(R.id.unread_view);
	}

	/**
	 * Receivers are registered before anything that may broadcast. An unreadable database resets
	 * the stored package version and shows a toast, then any waiting package is applied before
	 * startup continues.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
        registerBroadcastReceiversIfNeeded();

		if (!DatabaseUtils.isDatabaseReadable(this))
		{
			DatabaseUtils.resetDataPackageVersion();
			Toast.makeText(this, LocalizationManager.getString("database_error"), Toast.LENGTH_SHORT).show();
		}

		// check to see if a new data package has been downloaded
		applyNewDataPackage();

        // Obtains the user database singleton up front.
        UserDatabaseHelper.getInstance(this);

		// Cleared on every resume so that the polling runnable in showLoadingScreenDialog waits
		// for a fresh startupOperations.
		loadingSequenceComplete = false;
		// Until the EULA is accepted, startup waits for the dialog; its accept button calls
		// loadingSequence.
		if (shouldDisplayEULA())
		{
			this.displayDialog(DIALOG_EULA);
		}
		else
		{
			loadingSequence();
		}

        // With a current event, content updates and the app configuration update are checked on
        // each resume; both are called with false for their flags.
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event != null) {
			// check for content updates
			event.checkForContentUpdates(this, false);

			// check for app configuration updates
			performAppConfigurationUpdate(false, false);
		}
	}

    /**
     * Connects to the messaging server each time the activity becomes visible; onStop disconnects.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // Connecting to messaging server
        MessagingManagerZulip.getInstance(this).connectToMessagingServerImmediate();
    }

    /**
     * Stops the pending overlay polling and clears loadingScreenDisplayed, so the next onResume
     * shows the overlay again and reruns startup. The overlay view is also detached here.
     */
    @Override
	protected void onStop()
	{
		super.onStop();
		removeDialog(1);
		if (loadingScreenHandler != null)
		{
			loadingScreenHandler.removeCallbacksAndMessages(null);
		}
		loadingScreenDisplayed = false;
	    removeLoadingScreenView();
        // Disconnecting from messaging server; the receivers go with the instance, and onStart
        // builds a new one.
        MessagingManagerZulip.getInstance(this).disconnect(true);
	}

	/**
	 * Tears down in order: receivers, the map navigation and main executors, the shared Volley
	 * queue, the messaging connection, then favorites.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
        unregisterBroadcastReceivers();
		MultiEventsApplication.getInstance().shutdownNowMapNavigationExecutorService();
		MultiEventsApplication.getInstance().shutdownMainExecutorService();
		VolleyNetworkQueue.clearInstance();

        try
        {
            MessagingManagerZulip.getInstance(this).disconnect(true);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        FavoritesManager.onDestroy();

        // Pending mHandler callbacks are removed before shutdownNow, so the delayed runnable from
        // onCreate cannot submit work to a stopped executor, which would be rejected.
        if (notificationsWorkerExecutorService != null) {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }

            notificationsWorkerExecutorService.shutdownNow();
        }
    }

	/**
	 * loadViews puts the drawer MenuFragment on the back stack, so with two or fewer entries the
	 * last content screen is showing and back closes the activity. With more entries the current
	 * fragment may consume the key; only when onKey returns false is the entry popped. Any
	 * exception, such as a failed cast to BaseFragment, leaves the press unhandled.
	 */
	@Override
	public void onBackPressed() {
		try
		{
			int count = this.getSupportFragmentManager().getBackStackEntryCount();
	
			if (count > 2)
			{
				BaseFragment fragment = (BaseFragment) getSupportFragmentManager()
						.findFragmentById(R.id.fragment_container);
				// let the fragment handle the back key first
				if (fragment != null && !fragment.onKey(getWindow().getDecorView(), KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))
				{
					super.onBackPressed();
				}
			}
			else
			{
				// last back will close the activity
				finishMainActivity();
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Resets loading_screen_displayed so that the next launch treats the loading screen as not yet
	 * shown; showLoadingScreenDialog reads this flag when both loading and splash screens are
	 * enabled.
	 */
	private void finishMainActivity()
	{
		EventsManager.getEventSharedPreferences(this).edit().putBoolean("loading_screen_displayed", false).apply();
		this.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// add tracking
		String uuid = EventsManager.getEventSharedPreferences(this).getString("uuid", null);
		String alias = EventsManager.getEventSharedPreferences(this).getString("alias", null);

		// Request codes RESULT_EXPORT, RESULT_EXPORT_XML and 12345 only log analytics. 8765 must match
		// openQRCodeScanner. resultCode is not checked, and a null intent is skipped.
		if (requestCode == FavoritesManager.RESULT_EXPORT)
		{
			LoggingUtils.logInAnalytics("export_favorites|");
		}

		if (requestCode == FavoritesManager.RESULT_EXPORT_XML)
		{
			LoggingUtils.logInAnalytics("export_favorites_xml|");
		}
		if (requestCode == 12345)
		{
			if (alias != null && uuid != null)
			{
				LoggingUtils.logInAnalytics("sent_email|meglink://" + alias + "/" + uuid);
			}
			else
			{
				LoggingUtils.logInAnalytics("sent_email");
			}
		}
		// Each scanned code in the QRCODES list is checked and added as a shared contact one by
		// one.
		if (requestCode == 8765 && intent != null && intent.getStringArrayListExtra("QRCODES") != null) {
			for (String code : intent.getStringArrayListExtra("QRCODES"))
				addAttendeeUuidToSharedContacts(code);
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

    /**
     * setIntent makes later getIntent calls in handleIntents and loadViews see the new intent
     * rather than the launching one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntents();
    }
	
	/**
	 * Every title passes through configureActionBarTitleAppearance, which recolors it and
	 * collapses the floating menu.
	 */
	@Override
	public void setTitle(CharSequence title)
	{
		super.setTitle(title);
		configureActionBarTitleAppearance(title);
	}

	/**
	 * Takes the title from the fragment in fragment_container and rebuilds the top buttons with
	 * fromSetTitle true, which makes the skip button tappable on the survey screen.
	 */
	public void setTitle() {
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		if (fragment != null)
		{
			setTitle(fragment.getTitle());
			configureActionBarTitleAppearance(fragment.getTitle());
			setTopButtons(fragment, true);
		}
	}

	/**
	 * Used to add switch and filter button to specific fragments
	 * @param fragment current fragment
	 * @param fromSetTitle it is invoked if change is from fragments
	 */
	public void setTopButtons(BaseFragment fragment, boolean fromSetTitle) {
		// Each fragment branch sets the visibility of all three buttons, so buttons from the
		// previous screen never stay on. The else branch also drops the switch listener.
		if (switchButton != null && cancelButton != null) {
			// Switch button set
			if (fragment instanceof ProfileMatchingHolderView) {
				switchButton.setImageResource(R.drawable.we_list_view);
				switchButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						FragmentUtils.openAttendeesListScreen(MainActivity.this);
					}
				});
				switchButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.GONE);
				filterButton.setVisibility(View.GONE);
			} else if (fragment instanceof AttendeesTabFragment) {
				// Admins get an add-attendee button that opens the profile editor for a new random
				// UUID; other users get a switch to the swipe matching screen.
				if (NativeNetworkingManager.getInstance(this).isLoggedAttendeeAdmin()) {
					switchButton.setImageResource(R.drawable.we_add_attendee);
					switchButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							FragmentUtils.openEditProfileScreen(
									MainActivity.this,
									false,
									false,
									null,
									UUID.randomUUID().toString());
						}
					});
				} else {
					switchButton.setImageResource(R.drawable.we_swipe_view);
					switchButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							FragmentUtils.openProfileMatchingScreen(MainActivity.this);
						}
					});
				}
				switchButton.setVisibility(View.VISIBLE);
				// Filter button set
				filterButton.setImageResource(R.drawable.we_fishbowl);
				filterButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view)
					{
						openCheckedInFilter(view);
					}
				});
				filterButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.GONE);
			} else if (fragment instanceof MyLeadsListFragment) {
				// On the leads list, the switch button scans codes (the results come back in
				// onActivityResult as 8765) and the filter button shows this user's own share
				// code.
				switchButton.setImageResource(R.drawable.qr_code);
				switchButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						MainActivity.this.openQRCodeScanner();
					}
				});

				switchButton.setVisibility(View.VISIBLE);

				filterButton.setImageResource(R.drawable.we_polaroid);
				filterButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						MainActivity.this.openShareQrCodeDialog();
					}
				});

				filterButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.GONE);
			} else if (fragment instanceof MyLeadsTabFragment) {
				switchButton.setImageResource(R.drawable.we_download);
				switchButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
                        // Exports the shared contacts as CSV from the leads tab.
                        ShareContactUtils.exportSharedContactsToCSV(MainActivity.this);
					}
				});
				switchButton.setVisibility(View.VISIBLE);
				filterButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
			} else if (fragment instanceof EditProfileFragment) {
				// The edit-profile buttons call saveAction and cancelAction on the fragment that
				// was current when the listeners were set.
				switchButton.setImageResource(R.drawable.we_check);
				switchButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						((EditProfileFragment)fragment).saveAction();
					}
				});
				switchButton.setVisibility(View.VISIBLE);
				cancelButton.setImageResource(R.drawable.we_close);
				cancelButton.setOnClickListener(new OnClickListener() {
					@Override
                    public void onClick(View view) {
                        ((EditProfileFragment)fragment).cancelAction();
					}
				});
				cancelButton.setVisibility(View.VISIBLE);
				filterButton.setVisibility(View.GONE);
			} else if (fragment instanceof AttendeeDetailViewFragment) {
				// Edit always opens the logged attendee's own uuid, so the button is shown only
				// when the detail view holds the user's own profile.
				switchButton.setImageResource(R.drawable.we_edit);
				switchButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						FragmentUtils.openEditProfileScreen(
								MainActivity.this,
								false,
								false,
								null,
								EventsManager.getInstance().getLoggedAttendee().getUuid());
					}
				});
				if (((AttendeeDetailViewFragment) fragment).isMyProfileLoaded()) {
					switchButton.setVisibility(View.VISIBLE);
				} else {
					switchButton.setVisibility(View.GONE);
				}
				cancelButton.setVisibility(View.GONE);
				filterButton.setVisibility(View.GONE);
			} else {
				switchButton.setOnClickListener(null);
				switchButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				filterButton.setVisibility(View.GONE);
			}
			// Skip-flag key is "matching_displayed" + event identifier + logged attendee uuid;
			// identifier "ev1" and uuid "a9" give "matching_displayed" followed by "ev1a9".
			// Without a current event the identifier is null and string concatenation writes
			// "null" in its place. displaySkipDialog writes this key and loadViews reads it.
			Event event = EventsManager.getInstance().getCurrentEvent();
			String eventIdentifier = null;

			if (event != null) {
				eventIdentifier = event.getIdentifier();
			}

			if (fragment instanceof SurveyDetailViewFragment &&
					!EventsManager.getEventSharedPreferences(this).getBoolean("matching_displayed" +
							eventIdentifier + EventsManager.getInstance().getLoggedAttendeeUuid(), false)) {
				// From a direct call, the skip button is shown with no click listener and text in
				// the primary color. Only the setTitle path attaches the skip dialog and uses
				// white text.
				if (!fromSetTitle) {
					skipButton.setOnClickListener(null);
					skipButton.setTextColor(CurrentEventConfigurationProvider.
							getEventPrimaryColor());
					skipButton.setVisibility(View.VISIBLE);

				} else {
					skipButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							displaySkipDialog();
						}
					});
					skipButton.setTextColor(Color.WHITE);
					skipButton.setVisibility(View.VISIBLE);
				}
			} else {
				// On any other screen, or once the survey was skipped, the skip button is hidden.
				skipButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Brings the drawer indicator in line with the drawer's current open or closed state once the
	 * activity is set up.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}

	/**
	 * Rebuilt whenever the menu is invalidated, which happens on drawer open and close and when
	 * the overlay is removed. The bottom bar is reset first: the spinner is enabled, and both
	 * icons are cleared and disabled. A fragment that implements OnCreateBottomBarListener and
	 * returns true from onCreateBottomBar keeps the bar visible; in every other case it is hidden.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if(loadingScreenIsBeingDisplayed)
		{
			// no menu while the loading screen is shown
			return false;
		}

		if (drawerLayout.isDrawerOpen(leftDrawerView))
		{
			BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.left_drawer);
		}
		else
		{
            BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			if (bottomActionBar != null)
			{
				if (bottomActionBarSpinner != null)
				{
					bottomActionBarSpinner.setEnabled(true);
				}

				if (bottomActionBarLeftButton != null)
				{
					bottomActionBarLeftButton.setImageResource(0);
					bottomActionBarLeftButton.setEnabled(false);
				}

				if (bottomActionBarRightButton != null)
				{
					bottomActionBarRightButton.setImageResource(0);
					bottomActionBarRightButton.setEnabled(false);
				}

				if (fragment instanceof OnCreateBottomBarListener && ((OnCreateBottomBarListener) fragment).onCreateBottomBar(bottomActionBar))
				{
					bottomActionBar.setVisibility(View.VISIBLE);
				}
				else
				{
					bottomActionBar.setVisibility(View.GONE);
				}
			}
        }

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Only the drawer toggle is handled here; the keyboard is hidden whenever the drawer icon
	 * acts. Other items return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (drawerToggle.onOptionsItemSelected(item))
		{
			Utils.hideKeyBoard(this, drawerLayout.getWindowToken());
			return true;
		}
		return false;
	}

	/**
	 * Shared by both bottom bar buttons. The clicked view id is passed to the current fragment, so
	 * the fragment tells the buttons apart by id.
	 */
	final View.OnClickListener bottomActionBarListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View item)
		{
            BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);

			if (fragment instanceof OnCreateBottomBarListener)
			{
				((OnCreateBottomBarListener) fragment).onBottomBarItemClick(item.getId());
			}
		}
	};

	/**
	 * The overlay uses this as its click listener only when a splash image is shown; the tap is
	 * acted on later in loadingSequence.
	 */
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.mainLoadingScreen)
		{
			didClickSplash = true;
		}
	}

	/**
	 * Called from the title-bar-logos runnable once ads are configured; it hides the ads bar until
	 * scrolling shows it.
	 */
	private void configureAndStartTitleBar()
	{
        hideAdsTitleBar();
	}

    /**
     * Order matters: old shortcut views are cleared and the bar shown before the layout view is
     * attached and the shortcut views are customized.
     */
    protected void loadShortcutsBar()
	{
		KMShortcutsManager.getInstance(this).clearShortcutViews();
        KMShortcutsManager.getInstance(this).showShortcutsBar();

        shortcutsLayoutView.setBackgroundDrawable(KMShortcutsManager.getInstance(this).getDefautlShortcutBackground());
		KMShortcutsManager.getInstance(this).setShortcutsLayoutView(shortcutsLayoutView);
		KMShortcutsManager.getInstance(this).customizeKMShortcutViews();
	}

	/**
	 * The Holo dialog builder is created for every id, but only the EULA branch uses it.
	 * AUTHENTICATE and EULA both re-enter loadingSequence when the user goes on, and both end the
	 * activity when the user backs out.
	 */
	@Override
	public void displayDialog(int dialogId)
	{
		super.displayDialog(dialogId);
		AlertDialog.Builder builder = null;
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog_NoActionBar);
		builder = new AlertDialog.Builder(contextThemeWrapper);
		if (dialogId == AUTHENTICATE)
		{
			// The dialog is not cancelable, so onCancel fires only if the dialog cancels itself;
			// it then finishes the activity. Dismissal re-enters loadingSequence, which checks
			// authenticationRequired again.
			AuthenticationDialog dialog =  new AuthenticationDialog(this);
			dialog.setCancelable(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					dialog.dismiss();
					finishMainActivity();
				}
			});

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					dialog.dismiss();
					loadingSequence();
				}
			});

			if (!dialog.isShowing() && !isFinishing())
			{
				dialog.show();
			}
		}
		else
			if (dialogId == CHECK_UPDATE)
			{
				Event currentEvent = EventsManager.getInstance().getCurrentEvent();
				if (currentEvent != null)
				{
					currentEvent.checkForAndDownloadUpdates(getApplicationContext(), true, false);
				}
			}
			else
				if (dialogId == DIALOG_EULA)
				{
					// The EULA text is loaded from a local file into a WebView. The back key
					// finishes the activity but returns false, accept stores eulaAccepted and
					// continues startup, and reject finishes.
					WebView webView = new WebView(this);
					webView.loadUrl("file://" + CurrentEventConfigurationProvider.getEulaFilePath());
					builder.setTitle(LocalizationManager.getString("end_user_acceptance_license"));
					builder.setView(webView)
							.setCancelable(false)
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
									if (i == KeyEvent.KEYCODE_BACK)
									{
										finishMainActivity();
									}
									return false;
								}
							})
							.setPositiveButton(LocalizationManager.getString("i_accept"), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int id)
								{
									EventsManager.getEventSharedPreferences(MainActivity.this).edit().putBoolean("eulaAccepted", true).apply();
									loadingSequence();
								}
							})
							.setNegativeButton(LocalizationManager.getString("reject"), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int id)
								{
									finishMainActivity();
								}
							});
					AlertDialog alert = builder.create();
	
					if (!alert.isShowing() && !isFinishing())
					{
						alert.show();
					}
				}
	}

	/**
	 * && binds tighter than ||, so the app restarts when app-level login is required and the user
	 * is not logged in, or when the current event is no longer accessible. Otherwise only the top
	 * fragment refreshes.
	 */
	@Override
	public void updateActivity()
	{
		super.updateActivity();
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		BaseFragment fragment = FragmentUtils.getLastFragmentFromStack(this);

		if (EventsManager.getInstance().isAppLevelLoginEnabled() && !NativeNetworkingManager.getInstance(this).userIsLogged()
				|| currentEvent != null && !EventsManager.getInstance().isEventAccessible(currentEvent))
		{
            MultiEventsApplication.getInstance().restartApplication(this);
		}
		else
			if (fragment != null)
			{
				fragment.updateFragment();
			}
	}

	/**
	 * Only ACTION_VIEW links are handled. A URL containing "service" is read as an authorization
	 * callback whose authorizationCode is used for a LinkedIn import; any other URL is turned into
	 * a meglink and opens its event.
	 */
	private void handleIntents() {
		boolean isEventListEnabled = EventsManager.getInstance().isEventsListEnabled();
		String action = getIntent().getAction();
		if (action != null)
		{
			switch (action)
			{
				case Intent.ACTION_VIEW:
					Uri data = getIntent().getData();
					if (data != null)
					{
						String url = data.toString();
						String meglink;

						if (url.contains("service")) {
							Hashtable<String, String> megLinkParams = MeglinkUtils.getMegLinkParameters(MeglinkUtils.reconstructMeglinkWithParametersFromUri(data));
							if(megLinkParams != null) {
								String authorizationCode = megLinkParams.get("authorizationCode");
								NativeNetworkingManager.getInstance(this).loginAndImportWithLinkedIn(this, authorizationCode, NativeNetworkingManager.NetworkingAuthenticationType.IMPORT);
							}
						} else {
							meglink = MeglinkUtils.constructMeglinkWithEventIdentifier(url);

							String eventIdentifier = MeglinkUtils.getEventIdentifierFromMeglink(meglink);
							Event event = EventsManager.getInstance().getEventWithIdentifier(eventIdentifier);

							if (event != null) {
								// Without an event list this activity finishes before the linked
								// event is launched.
								if (!isEventListEnabled) {
									finish();
								}

								if (PermissionsManager.getInstance(this).isEventAccessible(event)) {
									FragmentUtils.launchEvent(event, this, meglink);
								}

								// Clearing the action stops the same link from being handled
								// again. The action is kept when no event matches the identifier.
								getIntent().setAction("");
							}
						}
					}
					break;
			}
		}
	}

    /**
     * One receiver instance is registered once for each action. Each registration adds a filter,
     * and a single unregisterReceiver call removes all of them.
     */
    @Override
	public void registerBroadcastReceivers()
    {
    	super.registerBroadcastReceivers();

    	// permissions content
    	registerAppReceiver(permissionsContentBroadcastReceiver,
    			new IntentFilter("BROADCAST_UPDATE_CONTENT_PERMISSIONS_FINISHED"));

    	// events packages and content updates

    	// data package
    	registerAppReceiver(eventContentUpdatesBroadcastReceiver,
    			new IntentFilter("BROADCAST_EVENT_PACKAGE_UPDATE_READY_TO_INSTALL"));

    	registerAppReceiver(eventContentUpdatesBroadcastReceiver,
				new IntentFilter("BROADCAST_EVENT_UPDATE_CHECKED"));
    	registerAppReceiver(eventContentUpdatesBroadcastReceiver,
				new IntentFilter("BROADCAST_EVENT_UPDATE_FINISHED"));
    	registerAppReceiver(eventContentUpdatesBroadcastReceiver,
				new IntentFilter("BROADCAST_EVENT_NO_UPDATES"));
    	registerAppReceiver(eventContentUpdatesBroadcastReceiver,
				new IntentFilter("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED"));
    	registerAppReceiver(eventContentUpdatesBroadcastReceiver,
				new IntentFilter("BROADCAST_EVENT_UPDATE_ERROR"));
		registerAppReceiver(eventContentUpdatesBroadcastReceiver, new IntentFilter("BROADCAST_UPDATE_UI"));

		registerAppReceiver(notReadBroadcastReceiver, new IntentFilter("BROADCAST_GET_READ_NOTIFICATIONS_FINISHED"));
		registerAppReceiver(notReadBroadcastReceiver, new IntentFilter("BROADCAST_MESSAGE_RECEIVED"));
		registerAppReceiver(notReadBroadcastReceiver, new IntentFilter("BROADCAST_NETWORKING_SESSION_REMINDER_RECEIVED"));
		registerAppReceiver(notReadBroadcastReceiver, new IntentFilter("BROADCAST_NETWORKING_MEETING_REMINDER_RECEIVED"));
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
    	// RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to these receivers.
    	ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * unregisterReceiver throws for a receiver that is not registered. Because all three calls
     * share one try, the first failure skips the rest and is only logged.
     */
    @Override
	public void unregisterBroadcastReceivers()
    {
    	super.unregisterBroadcastReceivers();

    	try
    	{
    		if (eventContentUpdatesBroadcastReceiver != null)
    		{
    			unregisterReceiver(eventContentUpdatesBroadcastReceiver);
    		}
    		if (permissionsContentBroadcastReceiver != null)
    		{
    			unregisterReceiver(permissionsContentBroadcastReceiver);
    		}
    		if (notReadBroadcastReceiver != null)
    		{
    			unregisterReceiver(notReadBroadcastReceiver);
    		}
    	}
    	catch (Exception ex)
    	{
    		LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
    	}
    }

	/**
	 * An AsyncTask can execute only once, so a new task is created when none exists or the last
	 * one has FINISHED. While one is pending or running, the call does nothing.
	 */
	private void saveMapBinariesToDisk()
	{ 
		if (saveMapBinariesToInternalStorageTask != null)
		{
			if (saveMapBinariesToInternalStorageTask.getStatus() == AsyncTask.Status.FINISHED)
			{
				saveMapBinariesToInternalStorageTask = new SaveMapBinariesToInternalStorage(this);
				saveMapBinariesToInternalStorageTask.execute();
			}
		}
		else
		{
			saveMapBinariesToInternalStorageTask = new SaveMapBinariesToInternalStorage(this);
		    saveMapBinariesToInternalStorageTask.execute();
		}
	}

	/**
	 * The EULA is shown only when the event enables it and eulaAccepted is still false in the
	 * event preferences.
	 */
	private boolean shouldDisplayEULA() {
		boolean isEulaEnabled =
				CurrentEventConfigurationProvider.isEulaEnabled();
		boolean hasUserAcceptedEula =
				EventsManager.getEventSharedPreferences(this).getBoolean("eulaAccepted", false);
		return isEulaEnabled && !hasUserAcceptedEula;
	}

	private void sendCheckedInFilterChangeNotification() {
		Intent intent = new Intent("BROADCAST_CHECKED_IN_FILTER_CHANGED");
		sendBroadcast(intent);
	}

	/**
	 * The popup is 150 dp wide. Non-admins see the three-row limited list and admins the four-row
	 * list. The clicked position becomes the filter, the change is broadcast, and the popup
	 * closes.
	 */
	private void openCheckedInFilter(View view) {
		final ListPopupWindow popupWindow = new ListPopupWindow(this);
		popupWindow.setAnchorView(view);
		popupWindow.setWidth(Utils.dpToPx(150));
		if (!NativeNetworkingManager.getInstance(this).isLoggedAttendeeAdmin()) {
			popupWindow.setAdapter(createLimitedFilterArrayAdapter(this));
		} else {
			popupWindow.setAdapter(createFilterArrayAdapter(this));
		}
		popupWindow.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(
							AdapterView<?> adapterView,
							View view,
							int position,
							long id) {
						checkedInFilter = AllAttendeeContentCursorLoader.CheckedInFilter.valueOf(position);
						sendCheckedInFilterChangeNotification();

						popupWindow.dismiss();
					}
				});
		popupWindow.show();
	}

	/**
	 * The scanner result comes back through onActivityResult under this request code.
	 */
	private void openQRCodeScanner() {
		Intent intent = new Intent(this, ScannerActivity.class);
		startActivityForResult(intent, 8765);
	}

	private void openShareQrCodeDialog() {
		ShareContactQRCodeDialog dialog = new ShareContactQRCodeDialog();
		dialog.show(this.getSupportFragmentManager(), "shareQRCode");
	}

	/**
	 * A scanned uuid is accepted only if that attendee exists in the local attendee database. It
	 * is then pushed as a "sharedcontacts" favorite for the current event and logged attendee,
	 * with the scan time in milliseconds as the value. Unknown codes show an error dialog.
	 */
	private void addAttendeeUuidToSharedContacts(String uuid)
	{
		if (uuid == null)
			return;
		if (AttendeeQueries.getInstance(this).getAttendee(uuid) != null) {
			FavoriteEntity entity = new FavoriteEntity();
			entity.event_uuid = EventsManager.getInstance().getCurrentEvent().getUuid();
			entity.attendee_uuid = EventsManager.getInstance().getLoggedAttendeeUuid();
			entity.category = "sharedcontacts";
			entity.f_key = uuid;
			entity.f_value = String.valueOf(System.currentTimeMillis());

			FavoritesManager.getInstance(this).pushFavoriteToBackend(entity);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(LocalizationManager.getString("share_error_title"));
			builder.setMessage(LocalizationManager.getString("wrong_qrcode"))
					.setCancelable(false)
					.setNegativeButton(LocalizationManager.getString("close"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();

			if (!alert.isShowing() && !isFinishing()) {
				alert.show();
			}
		}
	}

	/**
	 * Rows are recycled, so every getView sets both colors again. The row whose position equals
	 * checkedInFilter.getValue() takes colors[position] for its text and icon, and the others are
	 * black. With filter value 2, the third row is tinted colorPrimaryGray. Each row view is
	 * tagged with its position.
	 */
	private ArrayAdapter<String> createFilterArrayAdapter(final FragmentActivity context) {
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.attendee_filter_spinner_item, R.id.sort_text, checkinFilters) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				view.setTag(position);
				TextView tv = (TextView) view.findViewById(R.id.sort_text);
				if (tv != null) {
					tv.setVisibility(View.VISIBLE);
					tv.setText(checkinFilters[position]);

					if (position == checkedInFilter.getValue()) {
						tv.setTextColor(ContextCompat.getColor(MainActivity.this, colors[position]));
					} else {
						tv.setTextColor(ContextCompat.getColor(context, android.R.color.black));
					}
				}

				ImageView iv = (ImageView) view.findViewById(R.id.sort_icon);

				if (iv != null) {
					iv.setVisibility(View.VISIBLE);
					// The icon is set only for positions inside checkinIcons.
					if (position < checkinIcons.length) {
						iv.setImageResource(checkinIcons[position]);
					}

					if (position == checkedInFilter.getValue()) {
						iv.setColorFilter(ContextCompat.getColor(MainActivity.this, colors[position]));
					} else {
						iv.setColorFilter(ContextCompat.getColor(context, android.R.color.black));
					}
				}

				return view;
			}
		};
		return spinnerArrayAdapter;
	}

	/**
	 * Create and return array adapter for a user that is not an admin
	 * @param context
	 * @return
	 */
	private ArrayAdapter<String> createLimitedFilterArrayAdapter(final FragmentActivity context) {
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, R.layout.attendee_filter_spinner_item, R.id.sort_text, checkinLimitedFilters) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				view.setTag(position);
				TextView tv = (TextView) view.findViewById(R.id.sort_text);
				if (tv != null) {
					tv.setVisibility(View.VISIBLE);
					tv.setText(checkinLimitedFilters[position]);

					if (position == checkedInFilter.getValue()) {
						tv.setTextColor(ContextCompat.getColor(MainActivity.this, colorsLimited[position]));
					} else {
						tv.setTextColor(ContextCompat.getColor(context, android.R.color.black));
					}
				}

				ImageView iv = (ImageView) view.findViewById(R.id.sort_icon);

				if (iv != null) {
					iv.setVisibility(View.VISIBLE);
					if (position < checkinLimitedIcons.length) {
						iv.setImageResource(checkinLimitedIcons[position]);
					}

					if (position == checkedInFilter.getValue()) {
						iv.setColorFilter(ContextCompat.getColor(MainActivity.this, colorsLimited[position]));
					} else {
						iv.setColorFilter(ContextCompat.getColor(context, android.R.color.black));
					}
				}

				return view;
			}
		};
		return spinnerArrayAdapter;
	}


	// Filter icons list
	final int[] checkinIcons = new int[] { R.drawable.we_check, R.drawable.we_check, R.drawable.we_check, R.drawable.we_check};
	// Filter desc list
	final String[] checkinFilters = new String[] {
			LocalizationManager.getString("all"),
			LocalizationManager.getString("checked_in_filter"),
			LocalizationManager.getString("not_checked_in_filter"),
			LocalizationManager.getString("checked_out_filter")
	};
	// Filter icon color list
	final int[] colors = new int[] {
			R.color.accept_color,
			R.color.accept_color,
			R.color.colorPrimaryGray,
			R.color.decline_color
	};


	/**
	 * The limited icons, labels and colors must have the same length as each other; getView
	 * indexes labels and colors by position without a bound check.
	 */
	final int[] checkinLimitedIcons = new int[] { R.drawable.we_check, R.drawable.we_check, R.drawable.we_check};

	/**
	 * These labels are read from LocalizationManager when the activity object is constructed, so
	 * they keep the language that was active then.
	 */
	final String[] checkinLimitedFilters = new String[] {
			LocalizationManager.getString("all"),
			LocalizationManager.getString("online_filter"),
			LocalizationManager.getString("offline_filter")
	};

	final int[] colorsLimited = new int[] {
			R.color.accept_color,
            R.color.accept_color,
			R.color.colorPrimaryGray
	};

	private void updateTitleBarAdsAfterPackageUpdate()
	{
	}

    /**
     * Runs after the current receive returns. configureDrawerLayout builds a new toggle that
     * replaces the drawer listener, and configureActionBarAppearance(true) only recolors the title
     * container.
     */
    private void updateActionBarAfterPackageUpdate()
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// reset the side menu options
				configureDrawerLayout();
				// reset the action bar logo image
				configureActionBarAppearance(true);
			}
		 });
	}

    /**
     * Only when ads are enabled and the bar is hidden: it is made visible, moved up by its own
     * height and animated down by the same amount. With a 120 px bar it starts at -120 and ends at
     * 0.
     */
    @Override
    public void onUpScrolling()
	{
		if (CurrentEventConfigurationProvider.isTitleBarAdsEnabled() && titleBarView.getVisibility() == View.GONE)
		{
            showAdsTitleBar();
			titleBarView.setTranslationY(-titleBarView.getHeight());
			titleBarView.animate().translationYBy(titleBarView.getHeight());
        }
    }

    /**
     * Only when ads are enabled and the bar is showing: a slide up by its height starts and the
     * bar is hidden at once.
     */
    @Override
    public void onDownScrolling()
	{
		if (CurrentEventConfigurationProvider.isTitleBarAdsEnabled() && titleBarView.getVisibility() != View.GONE)
    	{
			titleBarView.animate().translationYBy(-titleBarView.getHeight());
			hideAdsTitleBar();
        }
    }

    /**
     * Does nothing unless title bar ads are enabled for the event, so the ads bar keeps its layout
     * visibility otherwise.
     */
    @Override
    public void hideAdsTitleBar()
    {
    	if (CurrentEventConfigurationProvider.isTitleBarAdsEnabled())
    	{
    		titleBarView.setVisibility(View.GONE);
    	}
    }

    @Override
    public void showAdsTitleBar()
    {
    	if (CurrentEventConfigurationProvider.isTitleBarAdsEnabled())
    	{
    		titleBarView.setVisibility(View.VISIBLE);
    	}
    }

	/**
	 * Returns the current toggle; configureDrawerLayout replaces it when it runs again after a
	 * package update.
	 */
	public ActionBarDrawerToggle getDrawerToggle()
	{
		return drawerToggle;
	}

	/**
	 * Opens a screen right away, then asks the backend for the matching survey. If
	 * matchingDisplayed is false and an attendee is logged in, the first local survey opens;
	 * otherwise home opens once. newSurveyIsBeingDisplayed is true exactly when no local survey
	 * uuid was used (surveyUuid stayed null). The request path is apiHost, then
	 * v1/networks/apiKey/events/eventUuid/matching_survey. Nothing happens without a current
	 * event.
	 */
	public void fetchMatchingAvailableProfile(final boolean matchingDisplayed) {
		String apiHost = NativeNetworkingManager.getInstance(this).getApiHost();
		String apiKey = NativeNetworkingManager.getInstance(this).getApiKey();

		boolean newSurveyIsBeingDisplayed;

		Event event = EventsManager.getInstance().getCurrentEvent();
		if (event != null) {
			String surveyUuid = null;
			if (!matchingDisplayed && EventsManager.getInstance().getLoggedAttendee() != null) {
				surveyUuid = Survey.getFirstSurveyUUID(this);
				FragmentUtils.openSurveyScreen(this, surveyUuid, null);
			} else {
				if (!homeScreenOpened) {
					FragmentUtils.openHomeScreeenFragment(this);
					homeScreenOpened = true;
				}
			}

			newSurveyIsBeingDisplayed = surveyUuid == null;
			String url = String.format("%s/v1/networks/%s/events/%s/matching_survey", apiHost, apiKey, event.getUuid());
			CheckMatchingAvailableRequest request = new CheckMatchingAvailableRequest(getApplicationContext(),
					Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(Request r, JSONObject response, Response res) {
					LoggingUtils.logd("Response JSON " + response);

					if (response == null) {
						return;
					}

					// A missing matching_survey_uuid key leaves the empty string, which the next
					// check treats as no matching survey.
					String matchingSurveyUuid = "";

					try {
						matchingSurveyUuid = response.getString("matching_survey_uuid");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (TextUtils.isEmpty(matchingSurveyUuid)) {
						return;
					}

					// A returned uuid is stored as the default survey before any screen is opened.
					Utils.saveSurveyAsDefault(MainActivity.this.getApplicationContext(),
							matchingSurveyUuid);

					// When matching is still pending, the matching survey opens only if no local
					// survey was opened and an attendee is logged in. When matching was already
					// shown, home opens unless it is already open. This path does not set
					// homeScreenOpened.
					if (!matchingDisplayed) {
						if (newSurveyIsBeingDisplayed && EventsManager.getInstance().getLoggedAttendee() != null) {
							FragmentUtils.openSurveyScreen(MainActivity.this, matchingSurveyUuid, null);
						}
					} else {
						if (!homeScreenOpened) {
							FragmentUtils.openHomeScreeenFragment(MainActivity.this);
						}
					}
				}
			},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(Request r, VolleyError e) {
							// On a failed request the status code is logged when a response
							// exists, and home opens unless it is already open.
							NetworkResponse response = e.networkResponse;
							LoggingUtils.logd("Response json ERROR fetchMatchingAvailableProfile " + e.getMessage());
							if (response != null) {
								LoggingUtils.logd("Status code: " + response.statusCode);
							}

							if (!homeScreenOpened) {
								FragmentUtils.openHomeScreeenFragment(MainActivity.this);
							}
						}
					}
			);
			VolleyNetworkQueue.getInstance(this).sendJSONRequest(request);
		}
	}

	/**
	 * Continue just closes the dialog. "Now" opens home and writes the matching skip flag for this
	 * event and attendee, so the survey screen stops showing the skip button and loadViews treats
	 * the survey as done. Showing the dialog also stores true under the logged attendee's email as
	 * the key.
	 */
	private void displaySkipDialog()
	{
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog_NoActionBar);
		AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
		builder.setTitle(LocalizationManager.getString("skip_dialog_title"));
		builder.setMessage(LocalizationManager.getString("skip_dialog_content"))
				.setCancelable(false)
				.setPositiveButton(LocalizationManager.getString("skip_dialog_continue"), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				})
				.setNegativeButton(LocalizationManager.getString("skip_dialog_now"), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						FragmentUtils.openHomeScreeenFragment(MainActivity.this);
						Event event = EventsManager.getInstance().getCurrentEvent();
						String eventIdentifier = null;

						if (event != null) {
							eventIdentifier = event.getIdentifier();
						}

						EventsManager.getEventSharedPreferences(MainActivity.this)
								.edit()
								.putBoolean("matching_displayed" +
										eventIdentifier + EventsManager.getInstance().
										getLoggedAttendeeUuid(), true)
								.apply();
					}
				});
		AlertDialog alert = builder.create();

		if (!alert.isShowing() && !isFinishing())
		{
			alert.show();
			EventsManager.getEventSharedPreferences(this).edit().putBoolean(EventsManager.getInstance().getLoggedAttendee().getEmail(),
					true).apply();
		}
	}

	/**
	 * Called again after each step. The first call shows the overlay. Later calls come from the
	 * overlay polling runnable, the welcome video dismiss, the authentication dismiss and the EULA
	 * accept, and each runs the next pending step in order: welcome video, authentication, then
	 * removing the overlay. Each of the first two steps calls back here when it closes, so the
	 * chain goes on until none is pending.
	 */
	private void loadingSequence() {
		if (!loadingScreenDisplayed) {
			loadingScreenDisplayed = true;
			showLoadingScreenDialog();
		} else if (WelcomeVideoFragment.shouldDisplayWelcomeVideo(this)) {
			showWelcomeVideo();
		} else if (AuthenticationDialog.authenticationRequired(this)) {
			displayDialog(AUTHENTICATE);
		} else if (loadingScreenView != null) {
			removeLoadingScreenView();
			// A splash tap recorded during the overlay opens the configured splash link once.
			if (didClickSplash) {
				didClickSplash = false;
				FragmentLauncher.handleMeglink(
						this,
						null, CurrentEventConfigurationProvider.getSplashScreenLink(),
						0, null);
			}
			loadingScreenView = null;
		}
	}

	/**
	 * Picks the overlay from two config flags and loadingScreenFromBackground. With neither screen
	 * enabled, or only the loading screen, a return from the background gets duration 0 and no
	 * image, so no overlay. With the splash enabled, the background path shows the tappable
	 * splash; when both are enabled, the splash is also used once loading_screen_displayed is set.
	 * A fresh start shows the loading image (or the app loading background when the loading screen
	 * is off), records loading_screen_displayed and flips loadingScreenFromBackground to true.
	 * Configured durations are seconds times 1000; the default is 3000 ms.
	 */
	private void showLoadingScreenDialog()
	{
		loadingScreenIsBeingDisplayed = true;
		int duration = 3000;
        Bitmap splashBitmap = null;
        MainActivity clickListener = null;
		final boolean isLoadingScreenDisplayed = EventsManager.getEventSharedPreferences(this).getBoolean("loading_screen_displayed", false);

		if (!CurrentEventConfigurationProvider.isLoadingScreenEnabled() && !CurrentEventConfigurationProvider.isSplashScreenEnabled())
		{
			if (loadingScreenFromBackground)
			{
				duration = 0;
			}
			else
			{
                splashBitmap = ApplicationManager.getLoadingBackgroundImage(getApplicationContext());
				EventsManager.getEventSharedPreferences(this).
						edit().
						putBoolean("loading_screen_displayed", true).
						apply();

				loadingScreenFromBackground = true;
			}
		}
		else
		{
			if (!CurrentEventConfigurationProvider.isLoadingScreenEnabled() && CurrentEventConfigurationProvider.isSplashScreenEnabled())
			{
				if (loadingScreenFromBackground)
				{
					splashBitmap = CurrentEventConfigurationProvider.getSplashScreenImage();
					duration = CurrentEventConfigurationProvider.getSplashScreenDuration() * 1000;
					clickListener = this;
				}
				else
				{
					splashBitmap = ApplicationManager.getLoadingBackgroundImage(getApplicationContext());

					EventsManager.getEventSharedPreferences(this).edit().putBoolean("loading_screen_displayed", true).apply();
					loadingScreenFromBackground = true;
				}
			}
			else
			{
				if (CurrentEventConfigurationProvider.isLoadingScreenEnabled() && CurrentEventConfigurationProvider.isSplashScreenEnabled())
				{
					if (loadingScreenFromBackground || isLoadingScreenDisplayed)
					{
						splashBitmap = CurrentEventConfigurationProvider.getSplashScreenImage();
						duration = CurrentEventConfigurationProvider.getSplashScreenDuration() * 1000;
						clickListener = this;
					}
					else
					{
						splashBitmap = CurrentEventConfigurationProvider.getLoadingScreenImage();
						duration = CurrentEventConfigurationProvider.getLoadingScreenDuration() * 1000;

						EventsManager.getEventSharedPreferences(this).edit().putBoolean("loading_screen_displayed", true).apply();
						loadingScreenFromBackground = true;
					}
				}
				else
					if (CurrentEventConfigurationProvider.isLoadingScreenEnabled() && !CurrentEventConfigurationProvider.isSplashScreenEnabled())
					{
						if (loadingScreenFromBackground)
						{
							duration = 0;
						}
						else
						{
							splashBitmap = CurrentEventConfigurationProvider.getLoadingScreenImage();
							duration = CurrentEventConfigurationProvider.getLoadingScreenDuration() * 1000;

							EventsManager.getEventSharedPreferences(this).edit().putBoolean("loading_screen_displayed", true).apply();
							loadingScreenFromBackground = true;
						}
					}
				}
			}

        // The overlay is added on top of the content and takes focus. The first focus change
        // removes its own listener and posts startupOperations to the view's queue, so startup
        // runs once, after the overlay is attached.
        if (splashBitmap != null)
		{
			loadingScreenView = View.inflate(this, R.layout.main_loading_screen, null);
			ImageView image = (ImageView) loadingScreenView.findViewById(R.id.mainBackground);
			image.setImageDrawable(new BitmapDrawable(splashBitmap));

			loadingScreenView.setFocusable(true);
			loadingScreenView.setFocusableInTouchMode(true);
			addContentView(loadingScreenView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); 

			loadingScreenView.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View view, boolean hasFocus)
				{
					loadingScreenView.setOnFocusChangeListener(null);
				    loadingScreenView.post(new Runnable() 
				    {
				        public void run() 
				        {
				        	startupOperations();
				        }
				    });
				}
			});

			loadingScreenView.requestFocus();
			loadingScreenView.setOnClickListener(clickListener);
	
	
			// This local Handler hides the mHandler field and is kept in loadingScreenHandler for
			// onStop. After the duration, the runnable continues the sequence if startup is done,
			// or checks again every 500 ms. For example, with a duration of 3000 ms and startup
			// finished at 3200 ms, the check at 3000 ms fails and the one at 3500 ms proceeds.
			final Handler mHandler = new Handler();
			loadingScreenHandler = mHandler;
			final int finalDuration = duration;  
	
	        // Create runnable for posting
	        Runnable mUpdateResults = new Runnable() 
	        {
	            public void run() 
	            {
	                if (loadingSequenceComplete)
	                {
	                	loadingSequence();
	                }
	                else
	                {
	                	mHandler.postDelayed(this, 500);
	                }
	            }
	        };
	
	        mHandler.postDelayed(mUpdateResults, finalDuration);  
		}
		else
		{
			// With no image there is no overlay, so the flag is cleared at once and the menu can
			// be built.
			loadingScreenIsBeingDisplayed = false;
		}
	}

	/**
	 * Invalidating the menu makes onCreateOptionsMenu, which returned false while the overlay was
	 * shown, run again and build the bottom bar.
	 */
	private void removeLoadingScreenView()
	{
		if (loadingScreenView != null)
		{
			loadingScreenIsBeingDisplayed = false;

			if (loadingScreenView.getParent() != null) {
				if (loadingScreenView != null) {
					ViewGroup playerLayout = (ViewGroup) loadingScreenView.getParent();
					supportInvalidateOptionsMenu();
					playerLayout.removeView(loadingScreenView);
				}
			}
		}
	}

	/**
	 * Skips the install while the event still has package updates in progress or nothing is
	 * waiting.
	 */
	private void applyNewDataPackage()
	{
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if (currentEvent != null && !currentEvent.isPackageUpdatesInProgress()
				&& DatabaseUtils.downloadedDataPackageIsWaitingToBeInstalled())
		{
			applyDownloadedDataPackage();
		}
	}

	/**
	 * Order matters. User data is copied into the new databases while the current one is still
	 * open. Map navigation is stopped and the provider database closed before the package is
	 * swapped in, then reopened and permissions reapplied. On success the temporary files are
	 * deleted and map binaries saved again; otherwise the previous package is restored. Map
	 * navigation is reinitialised in both cases because it was shut down above.
	 */
	private void applyDownloadedDataPackage()
	{
		LoggingUtils.logd("inside applyDownloadedDataPackage");

		// keep the user data in the databases of the new data package
		if (DatabaseUtils.isDatabaseReadable(this)
				&& !DatabaseUtils.copyUserDataOnAllAvailableLanguageUpdateDatabases(this))
		{
			LoggingUtils.logi("APPLY LOG: Failed to copy user data from current database to new data package databases!");
		}

		MultiEventsApplication.getInstance().shutdownNowMapNavigationExecutorService();
		MultiEventContentProvider.closeDatabase(this);

		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if (currentEvent != null)
		{
			boolean packageApplied = currentEvent.applyDownloadedUpdateForPackage("android_data");
			MultiEventContentProvider.openDatabase(this);
			PermissionsManager.getInstance(this).applyContentPermissionsToCurrentEvent();

			if (packageApplied && DatabaseUtils.isDatabaseReadable(this))
			{
				currentEvent.deleteTmpAndUpdatePackageFiles("android_data");
				saveMapBinariesToDisk();
				LoggingUtils.logi("APPLY LOG: Data package successfully applied and new database is readable.");
			}
			else
			{
				DatabaseUtils.restoreDataPackageAfterUnsuccessfulUpdate(this);
				LoggingUtils.logi("APPLY LOG: Data package failed to be applied or database is corrupted!");
			}
		}

		NavigationUtils.initializeMapNavigation(this, true);
	}

	/**
	 * loadViews must finish before loadingSequenceComplete is set, because the polling runnable
	 * takes that flag to mean the screens are built.
	 */
	void startupOperations()
	{
        loadViews();

        loadingSequenceComplete = true;

        NotificationLauncher notificationLauncher = new NotificationLauncher(this);
        notificationLauncher.launch();
	}

    /**
     * Dismissing the video records EVENT_WELCOME_VIDEO_DISPLAYED and re-enters loadingSequence.
     * Errors while showing the dialog, such as showing it after the state was saved, are printed.
     */
    private void showWelcomeVideo() {
        try {
            DialogFragment newFragment = WelcomeVideoFragment.
                    newInstance(
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    EventsManager.getEventSharedPreferences(MainActivity.this)
                                            .edit()
                                            .putBoolean("EVENT_WELCOME_VIDEO_DISPLAYED", true)
                                            .apply();
                                    loadingSequence();
                                }
                            }
                    );

            newFragment.show(getSupportFragmentManager(),
                    "EVENT_WELCOME_VIDEO_DISPLAYED");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A floating menu of type -1 always hides the badge. Otherwise the badge shows when the
     * current event has at least one unread message or notification, and the count is 0 without an
     * event.
     */
    public void setNotRead()
    {
        if (floatingActionsMenu != null && floatingActionsMenu.getMenuType() == -1) {
            unReadView.setVisibility(View.GONE);
            return;
        }

		int unreadNotifications = 0;

        Event currentEvent = EventsManager.getInstance().getCurrentEvent();

        if (currentEvent != null) {
			unreadNotifications = MessageQueries.getInstance(this).countUnreadMessagesAndNotifications(currentEvent);
        }

		if (unReadView != null)
        {
			unReadView.setVisibility(unreadNotifications > 0 ? View.VISIBLE : View.GONE);
        }
    }

	/**
	 * Full setup runs only when refreshContent is false: the toolbar becomes the support action
	 * bar, it is padded below the status bar on API 19 and later, and home/up is enabled for the
	 * drawer icon. The page title container is recolored in both cases.
	 */
	private void configureActionBarAppearance(boolean refreshContent)
	{
		if (!refreshContent)
		{
			if (mToolbar != null)
			{
				setSupportActionBar(mToolbar);
			}

			if (Build.VERSION.SDK_INT >= 19) {
				// place the toolbar below status bar
				mToolbar.setPadding(0, ActionBarUtils.getStatusBarHeight(this), 0, 0);
				// set blank transparent tint for status bar
				SystemBarTintManager tintManager = new SystemBarTintManager(this);
				tintManager.setStatusBarTintEnabled(true);
				tintManager.setTintColor(Color.parseColor("#00FFFFFF"));
			}

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
        containerPageTitle.setBackgroundDrawable(new ColorDrawable(CurrentEventConfigurationProvider.getEventPrimaryColor()));
	}

	/**
	 * With an app type set, the bottom bar gets new RelativeLayout params pinning it to the parent
	 * bottom, which replace its layout params. Both buttons share one listener, and the spinner
	 * position goes to the current fragment.
	 */
	private void configureBottomActionBar()
	{
		// pin the bottom action bar to the bottom of its parent
		if (EventsManager.getInstance().getAppType() != null)
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			bottomActionBar.setLayoutParams(lp);
		}

		bottomActionBarLeftButton.setOnClickListener(bottomActionBarListener);
		bottomActionBarRightButton.setOnClickListener(bottomActionBarListener);

		bottomActionBarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l)
			{
                BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);

				if (fragment instanceof OnCreateBottomBarListener)
				{
					((OnCreateBottomBarListener)fragment).onBottomBarSpinnerItemSelected(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{
			}
		});
	}

	/**
	 * Each call creates a new toggle and installs it as the drawer listener. Opening and closing
	 * invalidate the menu so the bottom bar is recomputed, and tell the current fragment.
	 */
	private void configureDrawerLayout()
	{
	    int icon = CurrentEventConfigurationProvider.getEventFontColor() == Color.WHITE ?
	    		R.drawable.ic_drawer :
	    		R.drawable.ic_drawer_dark;

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0)
		{
			@Override
			public void onDrawerClosed(View drawerView)
			{
				super.onDrawerClosed(drawerView);
				supportInvalidateOptionsMenu();
				BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
				if (fragment != null)
				{
					fragment.onDrawerClosed(drawerView);
				}
			}

			@Override
			public void onDrawerOpened(View drawerView)
			{
				super.onDrawerOpened(drawerView);

				FavoritesManager favoritesManager = FavoritesManager.getInstance(MainActivity.this);
				// A menu refresh broadcast is sent on open only if favorites were modified since
				// the last check.
				if (favoritesManager.isFavoritesModified())
				{
					FragmentUtils.sendRefreshMenuBroadcast(MainActivity.this);
				}

				supportInvalidateOptionsMenu();
				BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
				if (fragment != null) {
					fragment.onDrawerOpened(drawerView);
				}
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				// The content follows the drawer: a 300 px drawer at offset 0.5 shifts the content
				// 150 px.
				float xPosition = leftDrawerView.getWidth() * slideOffset;
				mainContentLayout.setTranslationX(xPosition);
			}
		};

		drawerToggle.setDrawerIndicatorEnabled(true);
		drawerToggle.setDrawerSlideAnimationEnabled(true);
		drawerLayout.setDrawerListener(drawerToggle);

		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);
	}

	/**
	 * Titles containing "/", "(" and ")" are rebuilt from their plain text, which drops earlier
	 * spans. The whole title is made white and the part from after "(" up to "/" gets the accept
	 * color: "Sessions (3/10)" colors just the "3". If "/" comes before "(", setSpan throws, the
	 * exception is caught, and only the white span stays. Other titles are returned with their
	 * spans.
	 */
	private SpannableStringBuilder getCompleteTitle(CharSequence coloredTitle)
	{
		String title = coloredTitle.toString();
		SpannableStringBuilder spannable = new SpannableStringBuilder(coloredTitle);

		if (title != null && title.contains("/") && title.contains("(") && title.contains(")"))
		{
			try
			{
				spannable = new SpannableStringBuilder(title);
			}
			catch (Exception ex)
			{
				return spannable;
			}

            try
            {
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan
						(ContextCompat.getColor(this, R.color.accept_color)),
                        title.indexOf("(") + 1, title.indexOf("/"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            catch (Exception ex)
            {
            }
		}

		return spannable;
	}

	/**
	 * A null title falls back to the current action bar title. The toolbar logo is hidden, the
	 * event font color and count coloring are applied, the navigation icon is tinted white and the
	 * bar gets the primary color. The floating menu collapses on every title change.
	 */
	private void configureActionBarTitleAppearance(CharSequence title)
	{
        if (title == null)
        {
        	title = getSupportActionBar().getTitle();
        }

        if (getSupportActionBar() != null && title != null)
        {
           getSupportActionBar().setDisplayShowTitleEnabled(true);

           if (mToolbar != null)
           {
                mToolbar.findViewById(R.id.toolbar_logo).setVisibility(View.GONE);
           }

             // setting the title text accordingly
           title = ColorUtils.getEventFontColoredText(title.toString());

           getSupportActionBar().setTitle(getCompleteTitle(title));

            if (mToolbar.getNavigationIcon() != null)
               mToolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

            // start by setting the primary event color
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(CurrentEventConfigurationProvider.getEventPrimaryColor()));
        }

		if (floatingActionsMenu != null) {
			floatingActionsMenu.collapse();
		}
	}

	/**
	 * Acts only when the requested state differs from the cached one and both views exist.
	 */
	private void showPageTitleBar(boolean show) {
		if (isNavigationToolbarVisible != show && containerPageTitle != null && mainTitleTextView != null) {
			mainTitleTextView.setVisibility(show ? View.VISIBLE : View.GONE);
			isNavigationToolbarVisible = show;
		}
	}

	/**
	 * The first run only posts the same runnable to mHandler; the second run, on mHandler's
	 * thread, loads the shortcuts. The flag stays false afterwards, so a later direct run on the
	 * same instance loads at once.
	 */
	private Runnable newShortcutBar()
	{
		return new Runnable()
		{
			boolean outsideThread = true;

			@Override
			public void run()
			{
				// If call from outside of the handler post this runnable to the handler thread
				// and avoid executing this code
				if (outsideThread)
				{
					outsideThread = false;
					mHandler.post(this);
				}
				else
				{
					loadShortcutsBar();
				}
			}
		};
	}
	
	/**
	 * Same two-step pattern as newShortcutBar. The title bar starts only when ads are enabled and
	 * the display order has a first entry that is not the empty string.
	 */
	Runnable newLoadTitleBarLogos()
	{
		return new Runnable()
		{
			boolean outsideThread = true;

			@Override
			public void run()
			{
				// If call from outside of the handler post this runnable to the handler thread
				// and avoid executing this code
				if (outsideThread)
				{
					outsideThread = false;
					mHandler.post(this);
				}
				else
				{
					if (CurrentEventConfigurationProvider.isTitleBarAdsEnabled() &&
							CurrentEventConfigurationProvider.getTitleBarAdsDisplayOrder().length > 0 &&
							!CurrentEventConfigurationProvider.getTitleBarAdsDisplayOrder()[0].equals(""))
					{
						configureAndStartTitleBar();
					}
				}
			}
		};
	}

	//To prevent memory leak in StartupHandler
	private static class StartupHandler extends Handler {
		/**
		 * A weak reference, so a message still queued here does not keep a destroyed activity in
		 * memory.
		 */
		private WeakReference<MainActivity> weakReference;

		public StartupHandler(MainActivity mainActivity) {
			this.weakReference = new WeakReference<>(mainActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = weakReference.get();

			if (activity != null) {
				activity.loadingSequenceComplete = true;

				NotificationLauncher notificationLauncher = new NotificationLauncher(activity);
				notificationLauncher.launch();
			}
		}
	}

	/**
	 * Created during field initialisation, before onCreate runs, so onCreate and the runnables can
	 * use it. It is bound to the thread that constructs the activity.
	 */
	private final Handler mHandler = new StartupHandler(this);
	/**
	 * Kept so saveMapBinariesToDisk can tell whether a save is still running.
	 */
	SaveMapBinariesToInternalStorage saveMapBinariesToInternalStorageTask;

	/**
	 * Runs each time startup repeats, so the whole back stack is popped synchronously first. The
	 * drawer MenuFragment goes onto the back stack, which is why onBackPressed treats two entries
	 * as the last screen.
	 */
	void loadViews()
	{
		SharedPreferences preferences = EventsManager.getEventSharedPreferences(this);

		if (preferences.getBoolean("app_opened_for_first_time", true))
		{
			preferences.edit().putBoolean("app_opened_for_first_time", false).apply();
		}

		while (getSupportFragmentManager().getBackStackEntryCount() > 0)
		{
			getSupportFragmentManager().popBackStackImmediate();
		}

		MenuFragment fragment = new MenuFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.left_drawer, fragment).addToBackStack(null).commit();

		// KM apps show the shortcuts bar under the action bar.
		if (EventsManager.getInstance().isKMApp()) {
			newShortcutBar().run();
		}
		
		boolean surveyDone = false;
		Event event = EventsManager.getInstance().getCurrentEvent();
		String eventIdentifier = null;

		if (event != null) {
			eventIdentifier = event.getIdentifier();
		}

		// surveyDone is the stored skip flag for this event and attendee, or false when none is
		// stored.
		if (EventsManager.getEventSharedPreferences(getApplicationContext()).
				contains("matching_displayed" +
						eventIdentifier + EventsManager.getInstance().getLoggedAttendeeUuid())) {
			surveyDone = EventsManager.getEventSharedPreferences(getApplicationContext()).
					getBoolean("matching_displayed" +
							eventIdentifier + EventsManager.getInstance().getLoggedAttendeeUuid(), false);

		} else {
			surveyDone = false;
		}
		// A logged attendee who has not yet seen the profile editor gets it first, told to
		// continue to home if the survey is done or to surveys otherwise. Without the editor, a
		// pending survey goes through fetchMatchingAvailableProfile and a finished one opens home
		// directly.
		if (!ApplicationManager.getAppSharedPreferences(getApplicationContext()).
				getBoolean("EDIT_PROFILE_SHOWN" + EventsManager.getInstance().
						getLoggedAttendeeUuid(), false)
				&& EventsManager.getInstance().getLoggedAttendee() != null) {
			String openSurvey = Meglink.SURVEYS;
			if (surveyDone) {
				openSurvey = "home_screen";
			}
			FragmentUtils.openEditProfileScreen(
					MainActivity.this,
					false,
					false,
					openSurvey,
					EventsManager.getInstance().getLoggedAttendee().getUuid());
		} else {
			if (!surveyDone) {
				fetchMatchingAvailableProfile(surveyDone);
			} else {
				FragmentUtils.openHomeScreeenFragment(this);
				homeScreenOpened = true;
			}
		}

		//start map binaries download service
		Intent intent = new Intent(this, DownloadMapAssetsService.class);
		startService(intent);

		// Opening a different event needs its meglink in the extras. The action is cleared so it
		// is handled once. Home goes beneath the link, so that the matching-survey answer, which
		// opens Home unless homeScreenOpened is set, does not cover the linked screen.
		if(getIntent().getAction() != null && getIntent().getAction().equals("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT")) {
			if (!homeScreenOpened) {
				FragmentUtils.openHomeScreeenFragment(this);
				homeScreenOpened = true;
			}
			// Precondition: the intent must carry extras with the meglink, because getExtras() is
			// dereferenced directly.
			FragmentLauncher.handleMeglink(MainActivity.this, "", getIntent().getExtras().getString("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK"), 0, null);
			getIntent().setAction("");
		}
	}
}
