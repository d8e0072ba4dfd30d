/*
 * Static helpers that switch the current event, open screens by building meglink strings and
 * handing them to FragmentLauncher, download documents, and manage the fragment back stack of a
 * FragmentActivity. Event switching updates EventsManager first, then reopens the content
 * database, resets per-event shared preferences, starts network fetches of favorites and seats,
 * and finally starts MainActivity or EventsListActivity. The screen openers only compose the link,
 * title and previous link; routing happens in FragmentLauncher. The stack helpers inspect the
 * fragment in R.id.fragment_container and pop entries. The broadcast senders emit the action
 * strings that other components listen for.
 */
package com.meldavo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DBQuery;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.favorites.SeatManager;
import com.meldavo.fragments.DocumentDownloadProgressFragment;
import com.meldavo.fragments.WebviewFragment;
import com.meldavo.homescreen.CardSliceFragment;
import com.meldavo.listview.EventsListFragment;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.map.MapUtils;
import com.meldavo.map.navigation.NavigationUtils;
import com.meldavo.message.InboxFragment;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.availability.AttendeeMeetingsAvailabilityFragment;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.detail_view.AttendeeDetailViewFragment;
import com.meldavo.nativenetworking.editprofile.EditProfileFragment;
import com.meldavo.nativenetworking.list.AttendeesListFragment;
import com.meldavo.nativenetworking.list.AttendeesSyncManager;
import com.meldavo.nativenetworking.login.AccessCodeAuthenticationFragment;
import com.meldavo.nativenetworking.login.LoginScreenManager;
import com.meldavo.nativenetworking.login.LoginSocialFragment;
import com.meldavo.nativenetworking.login.SignupFragment;
import com.meldavo.nativenetworking.meeting.MeetingDetailViewFragment;
import com.meldavo.nativenetworking.meeting.MeetingsListFragment;
import com.meldavo.nativenetworking.messaging.conversation.ConversationFragment;
import com.meldavo.nativenetworking.wallpost.WallPost;
import com.meldavo.nativenetworking.wallpost.WallPostComment;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.provider.MultiEventContentProvider;

import java.util.Iterator;
import java.util.List;

public class FragmentUtils {

    /**
     * Makes event the current event and relaunches MainActivity for it; a null event does nothing.
     * Map navigation is reset with true only when an existing current event differs from the new
     * one, so calling this after setCurrentEvent(event) passes false.
     */
    public static void launchEvent(Event event, Context context,String meglink) {
        if (event != null) {
            Event currentEvent = EventsManager.getInstance().getCurrentEvent();
            if (currentEvent == null) {
                NavigationUtils.initializeMapNavigation(context, false);
            } else {
                NavigationUtils.initializeMapNavigation(context, !currentEvent.equals(event));
            }
            // The current event is set before the database is closed and reopened, so the reopen
            // and the permission pass that follows both run after the switch.
            EventsManager.getInstance().setCurrentEvent(event);

            AttendeesSyncManager.getInstance(context).cancelSyncs();
            MultiEventContentProvider.closeDatabase(context);
            MultiEventContentProvider.openDatabase(context);
            PermissionsManager.getInstance(context).applyContentPermissionsToCurrentEvent();

            // The stored UUID of the last launched event lets the XMPP fetch time survive a
            // relaunch of the same event. Because equalsIgnoreCase(null) is false, the first
            // launch, with nothing stored, also clears it.
            String previousSelectedEventUuid = ApplicationManager.getAppSharedPreferences(context)
                    .getString("SHARED_PREFERENCE_PREVIOUS_EVENT", null);

            if (!event.getUuid().equalsIgnoreCase(previousSelectedEventUuid)) {
                ApplicationManager.getAppSharedPreferences(context).edit().remove("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME").apply();
            }
            // The users-fetched flag is removed on every launch, even for the same event, while
            // the XMPP time is removed only on an event change.
            ApplicationManager.getAppSharedPreferences(context).edit().putString("SHARED_PREFERENCE_PREVIOUS_EVENT", event.getUuid()).apply();
            ApplicationManager.getAppSharedPreferences(context).edit().remove("SHARED_PREFERENCE_USERS_FETCHED").apply();

            String loggedAttendeeUuid = EventsManager.getInstance().getLoggedAttendeeUuid();

            FavoritesManager.getInstance(context).fetchAndLoadFavoritesFromNetwork(context, event.getUuid(), loggedAttendeeUuid);
            SeatManager.getInstance(context, loggedAttendeeUuid).fetchMySavedSeats(context, event.getUuid(), loggedAttendeeUuid);
        
            Intent intent = new Intent(context, MainActivity.class);
            // With a meglink, MainActivity receives it through the open-different-event action.
            // Without one, and with the events list disabled, the caller is finished two seconds
            // later; that branch casts context to Activity, so callers must pass an Activity
            // there.
            if(!TextUtils.isEmpty(meglink)) {
                intent.setAction("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT");
                intent.putExtra("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK", meglink);

            }else {
                if (!EventsManager.getInstance().isEventsListEnabled()) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Close the launching activity once the new one has had time to start
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((Activity)context).finish();
                        }
                    }, 2000L);
                }
            }
            context.startActivity(intent);
        }

    }

    /**
     * Opens the default event only when it exists and PermissionsManager reports it accessible.
     * The activity is finished two seconds after MainActivity is started.
     */
    public static void launchDefaultEvent(final FragmentActivity activity) {
        Event defaultEvent = EventsManager.getInstance().getDefaultEvent();
        if (defaultEvent != null && PermissionsManager.getInstance(activity).isEventAccessible(defaultEvent)) {
            // Setting the current event here means launchEvent sees it as unchanged and
            // initializes map navigation with false.
            EventsManager.getInstance().setCurrentEvent(defaultEvent);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            }, 2000L);
            launchEvent(defaultEvent, activity,null);
        }
    }

    /**
     * Asks any receiver of the launch-events-list action to open the list; meglink is sent as an
     * extra and may be null.
     */
    public static void sendBroadcastToLaunchEventsList(Context context,String meglink) {
        Intent intent = new Intent("MULTI_EVENT_LAUNCH_EVENTS_LIST");
        intent.putExtra("MULTI_EVENT_LAUNCH_EVENTS_LIST_MEGLINK", meglink);
        context.sendBroadcast(intent);
    }

    /**
     * Starts EventsListActivity with the meglink in the open-different-event action, then finishes
     * the caller two seconds later. The context is cast to MainActivity, so only a MainActivity
     * may call this.
     */
    public static void launchEventsList(final Context context,String meglink) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)context).finish();
            }
        }, 2000L);

        Intent intent = new Intent(context, EventsListActivity.class);
        intent.setAction("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT");
        intent.putExtra("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK", meglink);
        context.startActivity(intent);
    }

    /**
     * Routes the home-screen collection link through FragmentLauncher, titled with the current
     * event's display name.
     */
    public static void openHomeScreeenFragment(final FragmentActivity activity) {
        FragmentLauncher.handleMeglink(activity, CurrentEventConfigurationProvider.getEventDisplayName(), "meglink://home_screen/collection", 0,null);
    }

    /**
     * The file name is the last "/"-separated part of the URL, and the MIME type is always the one
     * Android maps to "pdf", whatever the URL ends with.
     */
    public static void downloadFile(final FragmentActivity activity, String fileUrl) {
        String fileName = Utils.splitAndGetLast(fileUrl, "/");
        String extension = "pdf";
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);

        DocumentDownloadProgressFragment.openDocument(activity, fileName, fileUrl, fileName, mimeType);
    }

    /**
     * The openers below build networking links and pass a localized title; the boolean last
     * argument is true for list-style screens and false for detail or form screens.
     */
    public static void openAttendeesListScreen(final FragmentActivity activity) {
        FragmentLauncher.handleNetworkingFragment(activity, "meglink://attendees/collection", null, LocalizationManager.getString("menu_section_networking_attendees"), true);
    }

    public static void openWallpostLikesListScreen(final FragmentActivity activity, WallPost wallPost) {
        FragmentLauncher.handleNetworkingFragment(activity, "meglink://networking/wallpost/likes/" + wallPost.getUuid(), null, LocalizationManager.getString("liked_by"), true);
    }

    public static void openWallpostCommentLikesListScreen(final FragmentActivity activity, WallPostComment comment) {
        FragmentLauncher.handleNetworkingFragment(activity, "meglink://networking/wallpost/comment/likes/" + comment.getUuid(), null, LocalizationManager.getString("liked_by"), true);
    }

    public static void openWallPostsListScreen(final FragmentActivity activity) {
        FragmentLauncher.handleNetworkingFragment(activity, "meglink://networking/wallposts", null, LocalizationManager.getString("wallposts"), true);
    }

    /**
     * The post UUID goes in the wallpost_uuid query parameter of the wall-posts link rather than
     * in the path.
     */
    public static void openWallPostsDetailsScreen(final FragmentActivity activity, String uuid) {
        String wallPostDetailsMeglink = "meglink://networking/wallposts?wallpost_uuid=" + uuid;
        FragmentLauncher.handleNetworkingFragment(activity, wallPostDetailsMeglink, null, LocalizationManager.getString("wallpost_details"), true);
    }

    public static void openMeetingsCreateRequestScreen(final FragmentActivity activity, String attendeeUuid) {
        FragmentLauncher.handleNetworkingFragment(activity, "meglink://networking/create_meeting?attendee_uuid=" + attendeeUuid, null, LocalizationManager.getString("meeting_creation_confirmation"), false);
    }

    public static void openMeetingsCreateRequestWithRedirectScreen(final FragmentActivity activity, String attendeeUuid) {
        FragmentLauncher.handleNetworkingFragment(activity, "meglink://networking/create_meeting_with_redirect?attendee_uuid=" + attendeeUuid, null, LocalizationManager.getString("meeting_creation_confirmation"), false);
    }

    /**
     * Passes attendeeUuid as the link argument and returns the fragment FragmentLauncher reports
     * for it.
     */
    public static BaseFragment openAttendeesDetailViewScreen(final FragmentActivity activity, String attendeeUuid) {
        return FragmentLauncher.handleNetworkingFragment(activity, attendeeUuid, null, "", false);
    }

    /**
     * Does nothing when no attendee is logged in; otherwise opens that attendee's own detail link.
     */
    public static void openMyProfileScreen(FragmentActivity activity, String previousMeglink) {
        Attendee attendee = EventsManager.getInstance().getLoggedAttendee();
        if (attendee != null) {
            String attendeeMeglink = "meglink://attendees/" + attendee.getUuid();
            FragmentLauncher.handleNetworkingFragment(activity, attendeeMeglink, previousMeglink, "", false);
        }
    }
    public static void openEditProfileScreen(final FragmentActivity activity, boolean isNetworkingMeetingsEnabled, boolean isNewProfile, String previousMeglink, String attendeeUuid) {
        FragmentLauncher.handleNetworkingFragment(activity, "meglink://networking/edit_profile?showAttendeesList=" + isNewProfile + "&isNetworkingMeetingsEnabled=" + isNetworkingMeetingsEnabled + "&attendeeUuid=" + attendeeUuid, previousMeglink, "", false);
    }

    public static void openSurveyScreen(final FragmentActivity activity, String surveyUuid, String questionUuid) {
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event != null && surveyUuid != null) {
            String surveyMeglink = String.format("meglink://events/%s/surveys/%s", event.getUuid(), surveyUuid);
            if (!TextUtils.isEmpty(questionUuid)) {
                surveyMeglink = String.format("meglink://events/%s/surveys/%s/question/%s", event.getUuid(), surveyUuid, questionUuid);
            }

            // The survey link is passed both as the target and as the previous link.
            FragmentLauncher.handleNetworkingFragment(activity, surveyMeglink, surveyMeglink, LocalizationManager.getString("menu_section_networking_surveys"), false);
        }
    }

    public static void openProfileMatchingScreen(final FragmentActivity activity) {
        FragmentLauncher.handleMeglink(activity, LocalizationManager.getString("menu_section_networking_profile_matching"), "meglink://match_making/collection",0, null);
    }

    /**
     * Boolean.toString yields "true" or "false" in the showAttendeesList parameter.
     */
    public static void openAvailabilityScreen(FragmentActivity activity, boolean showAttendeesList, String previousMeglink) {
        FragmentLauncher.handleNetworkingFragment(activity, "meglink://networking/availability?showAttendeesList=" + Boolean.toString(showAttendeesList), previousMeglink, LocalizationManager.getString("attendee_details_button_title_availability"), false);
    }

    /**
     * The conversation link doubles as the previous link, as in the survey opener.
     */
    public static void openConversationScreen(final FragmentActivity activity, String attendeeUuid) {
        String conversationMeglink = "meglink://networking/conversation?attendee_uuid=" + attendeeUuid;
        FragmentLauncher.handleNetworkingFragment(activity, conversationMeglink, conversationMeglink, LocalizationManager.getString("screen_title_conversation"), false);
    }

    public static void openInboxScreen(final FragmentActivity activity) {
        FragmentLauncher.handleNetworkingFragment(activity, "meglink://networking/inbox", null, "", false);
    }

    public static void openMeetingDetailViewScreen(final FragmentActivity activity, String meetingUuid) {
        FragmentLauncher.handleNetworkingFragment(activity, "meglink://networking/meetings?meeting_uuid=" + meetingUuid, null, "", false);
    }

    public static void openMeetingListView(final FragmentActivity activity){
        FragmentLauncher.handleNetworkingFragment(activity, "meglink://networking/meetings", null, "", false);
    }

    public static void openSessionsListView(final FragmentActivity activity){
        FragmentLauncher.handleMeglink(activity, CurrentEventConfigurationProvider.getEventDisplayName(), "meglink://sessions/collection",0,null);
    }

    /**
     * The session link takes the entity UUID after the upper-case SESSION path segment.
     */
    public static void openSessionView(final FragmentActivity activity, String entityUuid){
        String sessionMeglink = "meglink://SESSION/" + entityUuid;
        FragmentLauncher.handleMeglink(activity, CurrentEventConfigurationProvider.getEventDisplayName(), sessionMeglink,0,null);
    }

    /**
     * With the events list enabled, shows it in this activity. Otherwise the default event becomes
     * current and is either launched or, when a login is required, replaced by the login screen.
     */
    public static void openEventsListOrDefaultEvent(final FragmentActivity activity) {
        if (EventsManager.getInstance().isEventsListEnabled()) {
            showEventsListFragment(activity);
        } else {
            Event defaultEvent = EventsManager.getInstance().getDefaultEvent();
            EventsManager.getInstance().setCurrentEvent(defaultEvent);

            Event event = EventsManager.getInstance().getCurrentEvent();
            // The ternary binds last: when app-level login, attendee management and a current
            // event are all present, login is needed exactly when the event is not accessible;
            // otherwise shouldLogin is false.
            boolean shouldLogin = EventsManager.getInstance().isAppLevelLoginEnabled() && EventsManager.getInstance().isNetworkingAttendeeManagementEnabled()
                    && event != null ? !PermissionsManager.getInstance(activity).isEventAccessible(event) : false;

            if (shouldLogin) {
                // The user is logged out before the login screen opens, and it returns to the
                // attendees collection.
                NetworkingUtils.logoutUser(activity);
                LoginScreenManager.getInstance(activity).openLoginScreen(activity, "meglink://attendees/collection");
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                }, 2000L);
                launchEvent(defaultEvent, activity,null);
            }
        }
    }

    /**
     * commitNow runs the replacement synchronously, so the container is already hosting the list
     * when its layout parameters are read just after.
     */
    public static void showEventsListFragment(FragmentActivity activity) {
        EventsListFragment fragment = new EventsListFragment();
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.fragment_container, fragment).commitNow();

        FrameLayout frameLayout = (FrameLayout) activity.findViewById(R.id.fragment_container);
        ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
        // Margins are zeroed only for LinearLayout or RelativeLayout parameters; other parent
        // types keep theirs. Setting the parameters back makes the change take effect.
        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams cardviewParams = (LinearLayout.LayoutParams) params;
            cardviewParams.setMargins(0, 0, 0, 0);
        }
        if (params instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams cardviewParams = (RelativeLayout.LayoutParams) params;
            cardviewParams.setMargins(0, 0, 0, 0);
        }
        frameLayout.setLayoutParams(params);
    }

    /**
     * Unlike downloadFile, the caller supplies both the display name and the local file name; the
     * MIME type is still the "pdf" one.
     */
    public static void downloadPdfDocument(FragmentActivity activity, String documentName, String url, String sessionPdfFileName) {
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");
        DocumentDownloadProgressFragment.openDocument(activity, documentName, url, sessionPdfFileName, mimeType);
    }

    /**
     * Loads the first document row for the UUID and does nothing when none is found.
     */
    public static void downloadDocumentFromUuid(final FragmentActivity activity, String documentUuid) {
        DBQuery dbQuery = DBQueriesProvider.getDocumentFirstRowQuery(activity, documentUuid);
        ContentValues documentContentValues = dbQuery.toContentValues(activity);

        if (documentContentValues != null) {
            String title = documentContentValues.getAsString(EntityColumns.TITLE);
            String urlOfDocument = documentContentValues.getAsString(EntityColumns.DOCUMENT.FILE_FULL_URL);
            String file = documentContentValues.getAsString(EntityColumns.DOCUMENT.FILE_FULL_URL);

            // The extension comes from the URL and is lower-cased. The local name is the URL with
            // "?", "%" and ":" removed plus that extension, so "doc.PDF" becomes "doc.PDF.pdf"
            // with MIME type from "pdf".
            String extension = MimeTypeMap.getFileExtensionFromUrl(file);
            extension = extension.toLowerCase();
            file = file.replace("?", "");
            file = file.replace("%", "");
            file = file.replace(":", "");
            file = file + "." + extension;

            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);

            DocumentDownloadProgressFragment.openDocument(activity, title, urlOfDocument, file, mimeType);
        }
    }

    public static boolean isMeglinkFromCurrentEvent(String megLink) {
        boolean result = true;

        if(megLink != null) {
            if(megLink.contains("events")) {
                Event currentEvent = EventsManager.getInstance().getCurrentEvent();
                if (currentEvent == null) {
                    return true;
                } else {
                    String eventIdentifier = currentEvent.getIdentifier();
                    if(eventIdentifier != null) {
                        if (megLink.contains(eventIdentifier)) {
                            return true;
                        }
                    }

                    // When the identifier is null, no exception applies, so any events link gives
                    // false.
                    result = false;
                    if(eventIdentifier != null) {
                        if(megLink.equals("meglink://events") || megLink.equals("meglink://events/")) {
                            result = true;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Pops one entry only if the stack has any, then flushes pending transactions whether or not
     * something was popped.
     */
    public static void removeLastFragmentFromStack(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }

        fragmentManager.executePendingTransactions();
    }

    /**
     * Pops the top entry only when the fragment in the container is a networking fragment; the
     * container fragment is cast to BaseFragment.
     */
    public static void removeLastNetworkingFragmentFromStack(FragmentActivity activity) {
        BaseFragment baseFragment = (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if(baseFragment != null) {
            if (isNetworkingFragment(baseFragment)) {
                removeLastFragmentFromStack(activity);
            }
        }
    }

    /**
     * As soon as any networking fragment is found among the manager's fragments, the whole back
     * stack is cleared, including entries that are not networking ones.
     */
    public static void removeAllNetworkingFragmentsFromStack(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        if(fragments != null){
            Iterator<Fragment> iterator = fragments.iterator();
            while (iterator.hasNext()) {
                Fragment fragment = iterator.next();
                if(fragment != null) {
                    if (isNetworkingFragment((BaseFragment) fragment)) {
                        clearFragmentBackStack(activity);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Checks the fragment against the login, sign-up, profile, messaging, availability, attendee
     * and meeting fragment types.
     */
    public static boolean isNetworkingFragment(BaseFragment fragment) {
        return fragment != null && (fragment instanceof SignupFragment
                || fragment instanceof LoginSocialFragment || fragment instanceof AccessCodeAuthenticationFragment
                || fragment instanceof EditProfileFragment || fragment instanceof InboxFragment
                || fragment instanceof ConversationFragment)
                || fragment instanceof AttendeeMeetingsAvailabilityFragment
                || fragment instanceof AttendeeDetailViewFragment || fragment instanceof AttendeesListFragment
                || fragment instanceof MeetingDetailViewFragment || fragment instanceof MeetingsListFragment;
    }

    /**
     * Returns whatever fragment currently fills the container, or null when the container is
     * empty.
     */
    public static BaseFragment getLastFragmentFromStack(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        BaseFragment baseFragment = (BaseFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        return baseFragment;
    }

    /**
     * Pops entries one at a time until the count reaches zero. Any exception ends the loop and is
     * discarded, so the stack can stay partly popped.
     */
    public static void clearFragmentBackStack(FragmentActivity activity) {
        if(activity == null) {
            return;
        }
        try{
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        while (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
        }catch (Exception e){}
    }

    /**
     * Re-checks each BaseFragment after a permission change. Fragments earlier in the list are
     * updated first; reaching a map fragment or one whose link DatabaseUtils finds inaccessible
     * clears the whole stack and stops the loop.
     */
    public static void handleContentPermissionsUpdate(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (!(fragment instanceof BaseFragment)) {
                continue;
            }

            BaseFragment baseFragment = (BaseFragment) fragment;
            String megLink = baseFragment.getFragmentMegLink();

            if (MapUtils.isMapFragment(fragment) || !DatabaseUtils.isMeglinkAccessible(activity, megLink)) {
                clearFragmentBackStack(activity);
                break;
            }
            // Card-slice fragments pass the access check but are not asked to update.
            if (baseFragment instanceof CardSliceFragment) {
                continue;
            }

            baseFragment.updateFragment();
        }
    }

    /**
     * Pops the top entry only when the container holds a WebviewFragment.
     */
    public static void removeLastWebviewNetworkingFragmentFromStack(FragmentActivity activity) {
        BaseFragment baseFragment = (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (baseFragment instanceof WebviewFragment) {
            removeLastFragmentFromStack(activity);
        }
    }

    /**
     * Edit mode means the container shows the profile editor or the availability screen.
     */
    public static boolean isEditModeEnabled(FragmentActivity activity) {
        BaseFragment baseFragment = (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return baseFragment instanceof EditProfileFragment || baseFragment instanceof AttendeeMeetingsAvailabilityFragment;
    }

    /**
     * The device is unregistered from networking before the user is logged out and the data
     * cleared. The stack is then emptied, the application restarted when app-level login is on,
     * and the logout broadcast sent in every case.
     */
    public static void handleLogout(FragmentActivity activity) {
        NativeNetworkingManager.getInstance(activity).unregisterDeviceFromNetworking();
        NetworkingUtils.logoutUserCompletely(activity);
        NetworkingUtils.clearAllUserData(activity);
        clearFragmentBackStack(activity);
        if (EventsManager.getInstance().isAppLevelLoginEnabled()) {
            MultiEventsApplication.getInstance().restartApplication(activity);
        }
        activity.sendBroadcast(new Intent("BROADCAST_LOGOUT_SUCCESSFUL"));
    }

    /**
     * Each sender below broadcasts one bare action, with no extras, for components that refresh on
     * that change.
     */
    public static void sendFavoritesBroadcast(Context context) {
        Intent intent = new Intent("BROADCAST_ENTITY_ITEM_FAVORITED");
        context.sendBroadcast(intent);
    }

    public static void sendSavedSeatBroadcast(Context context) {
        Intent intent = new Intent("BROADCAST_ENTITY_ITEM_SAVED_SEAT");
        context.sendBroadcast(intent);
    }

    public static void sendRateBroadcast(Context context) {
        Intent intent = new Intent("BROADCAST_ENTITY_ITEM_RATED");
        context.sendBroadcast(intent);
    }

    /**
     * Asks receivers to rebuild the menu adapter.
     */
    public static void sendRefreshMenuBroadcast(Context context) {
        Intent intent = new Intent("BROADCAST_UPDATE_MENU_ADAPTER");
        context.sendBroadcast(intent);
    }

    /**
     * Looks up the booths of a brand. Several booths open a picker dialog, exactly one opens its
     * detail view directly, and none does nothing.
     */
    public static void handleBrandsListClickListener(final Context context, String brandUuid) {
        DBQuery dbQuery = DBQueriesProvider.getBoothsForBrandQuery(context, brandUuid);
        Cursor boothsCursor = dbQuery.toCursor(context);
        if (boothsCursor != null && boothsCursor.moveToFirst()) {
            int itemCount = boothsCursor.getCount();
            if (itemCount > 1) {
                // Returns before closing because the dialog's adapter is built on this cursor and
                // reads rows from it when shown and clicked.
                launchBoothsDialogue(context, boothsCursor, dbQuery);
                return;
            } else if (itemCount == 1) {
                ContentValues contentValues = dbQuery.fromCursorToContentValues(boothsCursor);
                if (contentValues != null) {
                    FragmentLauncher.launchEntityDetailViewFromUuid(context, contentValues.getAsString(EntityColumns.UUID), DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
                }
            }
        }
        // Reached in the single-booth, empty and failed-move cases, so only the cursor handed to
        // the dialog stays open.
        if (boothsCursor != null) {
            boothsCursor.close();
        }
    }

    /**
     * Shows the booths in an AlertDialog backed by the shared cursor. A tap reads the UUID from
     * the adapter's item cursor for that position and opens the booth's detail view.
     */
    private static void launchBoothsDialogue(final Context context, Cursor boothsCursor, DBQuery dbQuery) {
        final CustomSimpleCursorAdapter adapter = AdapterFactory.getBoothsDialogueAdapter(context, DBQueriesProvider.getListQueryProviderFromDBQuery(dbQuery), boothsCursor);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Cursor itemCursor = (Cursor) adapter.getItem(which);
                String uuid = itemCursor.getString(itemCursor.getColumnIndex(EntityColumns.UUID));
                FragmentLauncher.launchEntityDetailViewFromUuid(context, uuid, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * True only for the SESSION alias, compared by name ignoring case, when the cursor's current
     * row has a non-empty recurring-session value; the cursor must already be positioned on a row.
     */
    public static boolean entityHasRecurringSessions(DatabaseEntityHelper.DatabaseEntityAliases entityAlias, Cursor cursor) {
        return (entityAlias.name().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.SESSION.name()) && !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex(EntityColumns.RECURRING_SESSION))));
    }
}
