/*
 * Routes a meglink string to the screen that shows it; the string can be an app link, a web
 * address, a mail or phone URI, or a PDF path. handleMeglink is the entry point. It closes the
 * drawer, handles the events-list link, and checks that the link is accessible and belongs to the
 * current event. It then hands networking links to handleNetworkingFragment, which needs a logged
 * attendee, and all other links to getFragmentFromMeglink. getFragmentFromMeglink tests prefixes
 * and substrings in a fixed order and passes the work to helpers for flexible lists, collections,
 * general pages, more-tab rows and entity details. Several branches start an activity, a download
 * or a dialog and return null instead of a fragment. A chosen fragment is tagged with its meglink
 * and then pushed onto or replaced in the back stack through BaseFragment, and some paths also
 * write static fields on MapUtils.
 */
package com.meldavo.main;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.DetailImageViewFragment;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.detailview.TabsViewFragment;
import com.meldavo.dialogs.MegDialogManager;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesTabViewFragment;
import com.meldavo.favorites.MyEventTabFragment;
import com.meldavo.fragments.ContactMEGFragment;
import com.meldavo.fragments.MoreTabFragment;
import com.meldavo.fragments.MoreTabSpinnerFragment;
import com.meldavo.fragments.SerokiFragment;
import com.meldavo.fragments.SettingsFragment;
import com.meldavo.fragments.WebviewFragment;
import com.meldavo.fragments.WelcomeVideoFragment;
import com.meldavo.homescreen.HomeScreenFragment;
import com.meldavo.licenses.LicenseFragment;
import com.meldavo.listview.CategoriesListViewFragment;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.listview.ListViewFragmentFactory;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.map.MapParentViewFragment;
import com.meldavo.map.MapUtils;
import com.meldavo.message.MessageDetailViewFragment;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.availability.AttendeeMeetingsAvailabilityFragment;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.detail_view.AttendeeDetailViewFragment;
import com.meldavo.nativenetworking.detail_view.SurveyDetailViewFragment;
import com.meldavo.nativenetworking.editprofile.EditProfileFragment;
import com.meldavo.nativenetworking.list.AttendeesTabFragment;
import com.meldavo.nativenetworking.list.LikesListFragment;
import com.meldavo.nativenetworking.list.MyLeadsTabFragment;
import com.meldavo.nativenetworking.login.AccessCodeAuthenticationFragment;
import com.meldavo.nativenetworking.login.LoginScreenManager;
import com.meldavo.nativenetworking.login.ResendCredentialsFragment;
import com.meldavo.nativenetworking.meeting.MeetingDetailViewFragment;
import com.meldavo.nativenetworking.meeting.MeetingsCreateRequestViewFragment;
import com.meldavo.nativenetworking.meeting.MeetingsTabFragment;
import com.meldavo.nativenetworking.messaging.conversation.ConversationFragment;
import com.meldavo.nativenetworking.profilematching.ProfileMatchingHolderView;
import com.meldavo.nativenetworking.wallpost.details.WallPostDetailsFragment;
import com.meldavo.nativenetworking.wallpost.list.WallPostListFragment;
import com.meldavo.notifications.MessageTabs;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Meglink;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.Utils;

import java.util.Hashtable;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Utility class for launching {@link BaseFragment}s from a {@link FragmentActivity}.
 */

public class FragmentLauncher {

    /**
     * Bundle keys read by the Bundle overload of handleMeglink; whoever packs a launch bundle must
     * use these same keys, or the values come back as null or 0.
     */
    public static String LAUNCH_FRAGMENT_BUNDLE_LIST_QUERY_PROVIDER = "list_query_provider";
    public static String LAUNCH_FRAGMENT_BUNDLE_POSITION = "position";
    public static String LAUNCH_FRAGMENT_BUNDLE_TITLE = "title";
    public static String LAUNCH_FRAGMENT_BUNDLE_MEGLINK = "meglink";

    /**
     * Unpacks a launch bundle and forwards it; a null bundle does nothing. A missing position
     * reads as 0 and a missing list query provider as null, but the meglink entry must be present
     * because the other overload dereferences it at once.
     */
    public static void handleMeglink(FragmentActivity activity, Bundle bundle) {
        if (bundle != null) {
            handleMeglink(activity, bundle.getString(LAUNCH_FRAGMENT_BUNDLE_TITLE),
                    bundle.getString(LAUNCH_FRAGMENT_BUNDLE_MEGLINK),
                    bundle.getInt(LAUNCH_FRAGMENT_BUNDLE_POSITION),
                    (ListQueryProvider) bundle.get(LAUNCH_FRAGMENT_BUNDLE_LIST_QUERY_PROVIDER));
        }
    }

    /**
     * Launches the proper fragment to display the item clicked.
     * Based on the clicked item we determine what fragment to load, in what mode, with what list of items.
     *
     * @param activity The parent activity
     * @param title    the title of the clicked item
     * @param megLink  the Meglink of the clicked item
     * @param position the position of the clicked item in the current displayed list
     */

    public static void handleMeglink(FragmentActivity activity, String title, String megLink, int position, ListQueryProvider listQueryProvider) {

        // Done before any check so the drawer also closes on the early returns below.
        Utils.closeNavigationDrawer(activity);

        //special cases - empty meglink
        if (megLink.equalsIgnoreCase("meglink://events") || megLink.equalsIgnoreCase("meglink://events/")) {
            if (EventsManager.getInstance().isAppEventsListEnabled()) {
                MultiEventsApplication.getInstance().restartApplication(activity);
            } else {
                activity.finish();
            }
            return;
        }

        //check if meglink is accessible
        if (!DatabaseUtils.isMeglinkAccessible(activity, megLink)) {
            // An inaccessible link stops here, and this method shows no message of its own.
            return;
        }
        //check if meglink is from current event
        if (FragmentUtils.isMeglinkFromCurrentEvent(megLink)) {
            // handle Networking fragments
            if (megLink.contains("networking")
                    || megLink.contains("attendee")
                    || megLink.contains("survey")
                    || (megLink.contains("myleads") && !megLink.startsWith("http"))
                    || megLink.contains("notifications")) {

                // Networking links are detected by plain substrings anywhere in the link:
                // "myleads" counts only when the link is not a web URL. All of them need a logged
                // attendee. Without one the user sees an error toast and a refetch may start, but
                // the link is not retried afterwards.
                if (EventsManager.getInstance().getLoggedAttendee() == null) {
                    handleMissingLoggedInAttendee(activity);
                    return;
                }

                // The same link is passed as both the target and the redirect, and true means
                // replace. Networking screens therefore replace the current back stack entry,
                // while content screens below are pushed.
                handleNetworkingFragment(activity, megLink, megLink, title, true);

            } else {

                // A null result is normal: several links are handled in place (intent, download,
                // update check) and produce no fragment to show.
                BaseFragment fragment = getFragmentFromMeglink(activity, title, megLink, position, listQueryProvider);

                if (fragment != null) {
                    pushDetailsFragmentToBackStack(activity, fragment, megLink);
                }
            }
        } else {
            // A link belonging to another event is not opened here; a broadcast asks the events
            // list to launch it.
            FragmentUtils.sendBroadcastToLaunchEventsList(activity, megLink);
        }
    }

    /**
     * Shows a generic error toast. When attendee management is enabled it also asks the server for
     * the logged attendee's details, so a later attempt can find one.
     */
    private static void handleMissingLoggedInAttendee(FragmentActivity activity) {
        Toast.makeText(activity, LocalizationManager.getString("error_occured"), Toast.LENGTH_LONG).show();
        if (EventsManager.getInstance().isNetworkingAttendeeManagementEnabled()) {
            NativeNetworkingManager.getInstance(activity).fetchLoggedAttendeeDetailsFromServer(false);
        }
    }

    /**
     * Same preparation as pushDetailsFragmentToBackStack but replaces instead of pushing. A null
     * megLink keeps whatever meglink the fragment already holds.
     */
    public static void replaceFragmentToBackStack(FragmentActivity activity, BaseFragment fragment, String megLink) {
        if (megLink != null) {
            fragment.setFragmentMegLink(megLink);
        }
        fragment.setTitleUpdateAllowed(true);
        BaseFragment.replaceFragmentInBackStack(activity.getSupportFragmentManager(), fragment, megLink, activity);
    }

    /**
     * Builds and shows the fragment for a networking link and returns it; it returns null when the
     * link was handled by a dialog or another screen, or when nothing matched. The first chain
     * covers links usable without a session, and getLoginNetworkingFragment covers login links.
     * Only when these yield nothing and the user is logged in does the second chain run, and that
     * chain depends on the activity type. In each chain the first matching substring wins, so the
     * branch order decides overlaps.
     */
    public static BaseFragment handleNetworkingFragment(FragmentActivity activity, String megLink, String redirectMeglink, String title, boolean replaceFragmentInBackStack) {

        BaseFragment networkingFragment = null;

        Utils.closeNavigationDrawer(activity);

        // Branches that act directly (logout dialog, my profile) leave the fragment null. The
        // logged-in block below therefore still runs for them and can open a further screen if the
        // link also matches there.
        if (megLink.contains("logout")) {

            MegDialogManager simpleDialogFragment = new MegDialogManager(activity);
            simpleDialogFragment.showLogoutDialog(activity);

        } else if (megLink.contains("home_screen")) {

            networkingFragment = new HomeScreenFragment();

        } else if (megLink.contains("my_profile")) {

            FragmentUtils.openMyProfileScreen(activity, redirectMeglink);

        } else if (megLink.contains("meglink://networking/access_code_validation")) {

            // Requires the full access-code-validation prefix string somewhere in the link, not
            // just a keyword; the title is applied directly, without localization.
            networkingFragment = AccessCodeAuthenticationFragment.newInstance(redirectMeglink);
            networkingFragment.setTitle(title);

        } else if (megLink.contains("access_code_resend")) {

            networkingFragment = ResendCredentialsFragment.newInstance(ResendCredentialsFragment.ResendCredentialsType.ACCESS_CODE, redirectMeglink);
            networkingFragment.setTitle(title);

        } else if (megLink.contains("password_resend")) {

            networkingFragment = ResendCredentialsFragment.newInstance(ResendCredentialsFragment.ResendCredentialsType.PASSWORD, redirectMeglink);
            networkingFragment.setTitle(title);

        } else {

            // Returns a login screen only for the login prefixes, otherwise null, which lets the
            // logged-in routing below take over.
            networkingFragment = getLoginNetworkingFragment(activity, title, megLink, redirectMeglink);

        }

        if (networkingFragment == null) {

            NativeNetworkingManager nativeNetworkingManager = NativeNetworkingManager.getInstance(activity);
            if (nativeNetworkingManager.isUserLoggedIn()) {

                // A permissions refresh is started on every logged-in pass through here, before
                // the destination is known.
                PermissionsManager.getInstance(activity).checkForPermissionsUpdates();

                // From the events list activity only profile editing opens a screen. Any other
                // link there leads, with app-level login enabled, to the events list or the
                // default event.
                if (activity instanceof EventsListActivity) {
                    if (megLink.contains("edit_profile")) {

                        // Boolean.parseBoolean returns true only for "true" in any case: "TRUE"
                        // gives true, while a missing parameter or "1" gives false.
                        Uri uri = Uri.parse(megLink);
                        String showAttendeesListParam = uri.getQueryParameter("showAttendeesList");
                        String isNetworkingMeetingsEnabled = uri.getQueryParameter("isNetworkingMeetingsEnabled");
                        String attendeeUuid = uri.getQueryParameter("attendeeUuid");

                        boolean showAttendeesList = Boolean.parseBoolean(showAttendeesListParam);
                        boolean isMeetingEnabled = Boolean.parseBoolean(isNetworkingMeetingsEnabled);

                        Attendee attendee;
                        // Here the logged attendee is preferred when its uuid equals the requested
                        // one, and the database is asked only otherwise. A logged attendee must
                        // therefore exist, since its uuid is read unconditionally.
                        if (EventsManager.getInstance().getLoggedAttendee().getUuid().equals(attendeeUuid)) {
                            attendee = EventsManager.getInstance().getLoggedAttendee();
                        } else {
                            attendee = AttendeeQueries.getInstance(activity).getAttendee(attendeeUuid);
                        }
                        if (attendee != null) {
                            networkingFragment = EditProfileFragment.newInstance(showAttendeesList, isMeetingEnabled, redirectMeglink != null ? redirectMeglink : "meglink://attendees/" + attendee.getUuid(), attendee, false);
                        } else {
                            //no attendee found -> redirect to attendees list
                            networkingFragment = EditProfileFragment.newInstance(showAttendeesList, isMeetingEnabled, redirectMeglink != null ? redirectMeglink : "meglink://attendees/collection", new Attendee(attendeeUuid, "", ""), true);
                        }
                    } else if (EventsManager.getInstance().isAppLevelLoginEnabled()) {
                        // Opens the events list or the default event instead of a networking
                        // screen; no fragment is returned for it.
                        FragmentUtils.openEventsListOrDefaultEvent(activity);
                    }
                } else if (activity instanceof MainActivity) {
                    // Checks run in this order, and the first substring that matches decides the
                    // screen. For example, a link containing both "meetings" and "create_meeting"
                    // opens the meetings branch.
                    if (megLink.contains("conversation")) {
                        // The attendee is loaded with details and must exist, because its uuid is
                        // read at once. The uuid goes into the fragment arguments, and the
                        // attendee object is also handed over directly.
                        String attendeeUuid = Uri.parse(megLink).getQueryParameter("attendee_uuid");
                        Attendee attendee = AttendeeQueries.getInstance(activity).retrieveAttendeeWithDetails(attendeeUuid);
                        Bundle bundle = new Bundle();
                        bundle.putString("REMOTE_PARTICIPANT_UUID", attendee.getUuid());
                        ConversationFragment conversationFragment = new ConversationFragment();
                        conversationFragment.setRemoteParticipant(attendee);
                        conversationFragment.setArguments(bundle);

                        networkingFragment = conversationFragment;
                    } else if (megLink.contains("inbox")) {

                        networkingFragment = new MessageTabs(megLink);

                    } else if (megLink.contains("meetings")) {

                        // A non-empty meeting_uuid opens that meeting's detail; otherwise the
                        // meetings tab list opens, with title used as a localization key.
                        String meetingUuid = Uri.parse(megLink).getQueryParameter("meeting_uuid");

                        if (!TextUtils.isEmpty(meetingUuid)) {
                            networkingFragment = new MeetingDetailViewFragment();
                            networkingFragment.getParameters().putString("meetingUuid", meetingUuid);
                        } else {
                            networkingFragment = new MeetingsTabFragment(megLink);
                            networkingFragment.setTitle(LocalizationManager.getString(title));
                        }

                    } else if (megLink.contains("create_meeting")) {

                        String attendeeUuid = Uri.parse(megLink).getQueryParameter("attendee_uuid");
                        Attendee attendee = AttendeeQueries.getInstance(activity).retrieveAttendeeWithDetails(attendeeUuid);
                        // "create_meeting_with_redirect" itself contains "create_meeting", so both
                        // forms reach this branch and only the redirect flag differs.
                        boolean redirect = megLink.contains("create_meeting_with_redirect");
                        networkingFragment = new MeetingsCreateRequestViewFragment(attendee.getUuid(), redirect);
                        networkingFragment.setTitle(title);

                    } else if (megLink.contains("edit_profile")) {

                        Uri uri = Uri.parse(megLink);
                        String showAttendeesListParam = uri.getQueryParameter("showAttendeesList");
                        String isNetworkingMeetingsEnabled = uri.getQueryParameter("isNetworkingMeetingsEnabled");
                        String attendeeUuid = uri.getQueryParameter("attendeeUuid");

                        boolean showAttendeesList = Boolean.parseBoolean(showAttendeesListParam);
                        boolean isMeetingEnabled = Boolean.parseBoolean(isNetworkingMeetingsEnabled);

                        // Unlike the events list branch, the database lookup comes first here and
                        // the logged attendee is only the fallback, for its own uuid; a new uuid
                        // gets the new-attendee form.
                        Attendee attendee = AttendeeQueries.getInstance(activity).getAttendee(attendeeUuid);
                        // A missing attendeeUuid parameter never equals the logged uuid, so it
                        // falls through to the placeholder attendee with a null uuid and empty
                        // names.
                        if (attendee == null && attendeeUuid != null && attendeeUuid.equals(EventsManager.getInstance().getLoggedAttendeeUuid())) {
                            attendee = EventsManager.getInstance().getLoggedAttendee();
                        }

                        if (attendee != null) {
                            // The last argument is false for a known attendee and true for the
                            // placeholder built from an unknown uuid.
                            networkingFragment = EditProfileFragment.newInstance(showAttendeesList, isMeetingEnabled, redirectMeglink != null ? redirectMeglink : "meglink://attendees/" + attendee.getUuid(), attendee, false);
                        } else {
                            //no attendee found -> redirect to attendees list
                            networkingFragment = EditProfileFragment.newInstance(showAttendeesList, isMeetingEnabled, redirectMeglink != null ? redirectMeglink : "meglink://attendees/collection", new Attendee(attendeeUuid, "", ""), true);
                        }

                    } else if (megLink.contains("availability")) {
                        // Only showAttendeesList is read from the link; the redirect comes from
                        // the caller.
                        Uri uri = Uri.parse(megLink);
                        String showAttendeesList = uri.getQueryParameter("showAttendeesList");
                        networkingFragment = AttendeeMeetingsAvailabilityFragment.newInstance(Boolean.parseBoolean(showAttendeesList), redirectMeglink);

                    } else if (megLink.contains(Meglink.ATTENDEES) && !megLink.contains(Meglink.ATTENDEES_COLLECTION)) {

                        // Attendee links split on the collection marker: without it this detail
                        // view opens; with it the tab list further down opens. Surveys are tested
                        // in between.
                        networkingFragment = AttendeeDetailViewFragment.getInstance(megLink);

                    } else if (megLink.contains(Meglink.SURVEYS)) {

                        // The survey detail fragment reads what it needs from the whole link.
                        networkingFragment = SurveyDetailViewFragment.getInstance(megLink);

                    } else if (megLink.contains(Meglink.ATTENDEES) && megLink.contains(Meglink.ATTENDEES_COLLECTION)) {
                        networkingFragment = new AttendeesTabFragment(megLink);
                    } else if (megLink.contains(Meglink.MY_LEADS) && megLink.contains("collection")) {
                        // Needs both the my-leads marker and "collection"; a my-leads link without
                        // "collection" matches none of these branches here.
                        networkingFragment = new MyLeadsTabFragment(megLink);
                        networkingFragment.setTitle(LocalizationManager.getString("my_leads"));
                    } else if (megLink.contains(Meglink.WALLPOST_LIKES)) {
                        // The boolean tells the likes list which kind of likes it shows: false for
                        // wall post likes here, true for comment likes below. Wall post likes are
                        // tested first.
                        networkingFragment = LikesListFragment.newInstance(megLink, false);
                        networkingFragment.setTitle(LocalizationManager.getString("liked_by"));
                    } else if (megLink.contains(Meglink.COMMENT_LIKES)) {
                        networkingFragment = LikesListFragment.newInstance(megLink, true);
                        networkingFragment.setTitle(LocalizationManager.getString("liked_by"));
                    } else if (megLink.contains("meglink://networking/wallposts")) {

                        // A current event must exist, since its uuid is read. A non-empty
                        // wallpost_uuid opens that post; otherwise the post list for the logged
                        // attendee opens.
                        String wallPostId = Uri.parse(megLink).getQueryParameter("wallpost_uuid");

                        if (!TextUtils.isEmpty(wallPostId)) {
                            networkingFragment = WallPostDetailsFragment.newInstance(EventsManager.getInstance().getLoggedAttendee(), EventsManager.getInstance().getCurrentEvent().getUuid(), wallPostId);
                        } else {
                            networkingFragment = WallPostListFragment.newInstance(EventsManager.getInstance().getLoggedAttendee(), EventsManager.getInstance().getCurrentEvent().getUuid());
                        }

                    }
                }
            }
        }

        if (networkingFragment != null) {
            //don't open the same fragment twice
            BaseFragment foregroundFragment = (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (foregroundFragment != null && foregroundFragment.equals(networkingFragment)) {
                return networkingFragment;
            }

            // Set even when redirectMeglink is null, which replaces any earlier redirect on the
            // fragment.
            networkingFragment.setRedirectMeglink(redirectMeglink);

            // Parameters parsed from the link are given to the fragment; a null result leaves its
            // parameters as they were.
            Hashtable<String, String> linkParameters = MeglinkUtils.getMegLinkParameters(megLink);
            if (linkParameters != null) {
                networkingFragment.setMegLinkParameters(linkParameters);
            }

            // handleMeglink passes true (replace). handleNetworkingMeglink also passes true, so
            // push is used only when a caller asks for false.
            if (replaceFragmentInBackStack) {
                replaceFragmentToBackStack(activity, networkingFragment, megLink);
            } else {
                pushDetailsFragmentToBackStack(activity, networkingFragment, megLink);
            }
        }

        // May be null; it is also returned when the equal screen was already in front and nothing
        // was shown.
        return networkingFragment;
    }

    /**
     * A null megLink keeps any meglink already set on the fragment; title updates are allowed
     * before BaseFragment pushes the fragment.
     */
    public static void pushDetailsFragmentToBackStack(FragmentActivity activity, BaseFragment fragment, String megLink) {
        if (megLink != null) {
            fragment.setFragmentMegLink(megLink);
        }
        fragment.setTitleUpdateAllowed(true);
        BaseFragment.pushDetailsFragmentToBackStack(activity.getSupportFragmentManager(), fragment, megLink, activity);
    }

    public static void launchEntityDetailViewFromUuid(Context context, String uuid, DatabaseEntityHelper.DatabaseEntityAliases entityAlias) {
        if (!TextUtils.isEmpty(uuid)) {
            if (entityAlias != null) {
                String megLink = "meglink://" + entityAlias + "/" + uuid;
                handleMeglink((FragmentActivity) context, null, megLink, 0, null);
            }
        }
    }

    /**
     * Returns the fragment for a non-networking link, or null when the link is handled in place or
     * unknown. A "service" query parameter first diverts the link to the social login callback.
     * After that the order of the tests matters, because they are substring tests that can
     * overlap.
     */
    public static BaseFragment getFragmentFromMeglink(FragmentActivity activity, String title, String megLink, int position, ListQueryProvider listQueryProvider) {

        BaseFragment newFragment = null;

        // The catch also covers failures inside handleNetworkingMeglink. In that case the early
        // return is skipped and the link falls through to the normal routing below.
        try {
            Uri meglinkUri = Uri.parse(megLink);
            String networkingServiceValue = meglinkUri.getQueryParameter("service");
            if (!TextUtils.isEmpty(networkingServiceValue)) {

                handleNetworkingMeglink(activity, meglinkUri, networkingServiceValue);

                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty link returns null without being logged.
        if (!TextUtils.isEmpty(megLink)) {
            // Logged before dispatch, so links that only start an intent or a download are counted
            // as well.
            LoggingUtils.logInAnalytics("switched_to_screen|" + megLink);

            // Mail and phone links go to the system handler; a failure such as having no matching
            // app is printed, and no fragment is returned.
            if (megLink.startsWith("mailto:") || megLink.startsWith("tel:")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(megLink));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (megLink.contains(".pdf") || megLink.endsWith(".pdf") || megLink.endsWith(".PDF")) {
                // ".pdf" is matched anywhere, so "x?file=a.pdf" also downloads; an uppercase
                // ".PDF" is matched only at the end, and a mixed case such as ".Pdf" is not
                // matched at all.
                FragmentUtils.downloadPdfDocument(activity, "", megLink, megLink);
            } else if (megLink.contains("home_screen")) {
                newFragment = new HomeScreenFragment();
            } else if (megLink.startsWith("http") || megLink.startsWith("https") || megLink.startsWith("www")) {

                // Web links also cover bare "www" addresses. A seroki link opens its own fragment
                // unless it contains one of the two excluded substrings; every other web link
                // opens in the webview with the given title.
                if (megLink.contains("seroki") && !megLink.contains("linkedin") && !megLink.contains("xing")) {
                    newFragment = SerokiFragment.newInstance(megLink);
                } else {
                    newFragment = WebviewFragment.newInstance(title, megLink, null);
                    newFragment.setTitleUpdateAllowed(true);
                }

            } else if (megLink.contains("seroki")) {
                // Reached only by non-web links that contain "seroki".
                newFragment = SerokiFragment.newInstance(megLink);
            } else if (megLink.contains("ibeacons")) {
                //nothing here atm
            } else if (megLink.contains("licenses")) {
                // The license screen depends on nothing in the link beyond the keyword.
                newFragment = new LicenseFragment();
            } else if (megLink.contains("favorites_navigation|")) {
                // Tested before the general "favorites" branch, which would otherwise catch it.
                // The booth names are everything after the last "|": "…favorites_navigation|A1,B2"
                // gives "A1,B2".
                String booth_names = megLink.substring(megLink.lastIndexOf("|") + 1, megLink.length());
                newFragment = MapParentViewFragment.openMapAndStartFavoritesNavigation(activity, booth_names);
            } else if (megLink.contains("navigation?")) {
                // The destination is the text between the first "=" and the first "&", and the
                // booth is the text after the last "=". "…navigation?d=U1&b=B7" gives "U1" and
                // "B7". The link must have an "&" after its first "=", otherwise substring throws.
                String dest_uuid_names = megLink.substring(megLink.indexOf("=") + 1, megLink.indexOf("&"));
                String booth_names = megLink.substring(megLink.lastIndexOf("=") + 1, megLink.length());
                newFragment = MapParentViewFragment.openMapAndStartNavigation(dest_uuid_names, booth_names);
            } else if (megLink.contains("favorites") || megLink.contains("Only")) {
                // "Only" is matched case-sensitively, which catches links such as "notesOnly" and
                // "favoritesOnly".
                newFragment = getFavoritesFragment(megLink);
            } else {
                //strip the scheme: meglink://general/about -> general/about
                String shortLink = megLink;
                // Everything up to and including the first "//" is removed, and replace drops
                // every other copy of that prefix too. The test fires whenever "meglink" appears
                // anywhere in the link.
                if (megLink.contains("meglink") || megLink.contains("meg-")) {
                    shortLink = megLink.replace(megLink.substring(0, megLink.indexOf("/") + 2), "");
                }
                // Only the current event's segment is removed: "events/e42/sessions/abc" becomes
                // "sessions/abc" when the current identifier is "e42". A segment naming another
                // event stays in place.
                if (shortLink.contains("events")) {
                    Event currentEvent = EventsManager.getInstance().getCurrentEvent();
                    if (currentEvent != null) {
                        shortLink = shortLink.replace("events/" + currentEvent.getIdentifier() + "/", "");
                    }
                }

                // The entity is the text before the first "/" and the uuid the text after the last
                // "/", so "a/b/c" gives "a" and "c" and ignores the middle. shortLink must contain
                // a "/", or substring throws.
                String entityLink = shortLink.substring(0, shortLink.indexOf("/"));
                String uuidLink = shortLink.substring(shortLink.lastIndexOf("/") + 1);
                // For a list link, the last segment is the list's uuid, looked up in the lists
                // table.
                if (entityLink.equals("lists")) {
                    newFragment = getFlexibleListFragment(activity, megLink, uuidLink, title);
                } else if (entityLink.equals("message") && uuidLink.equals("collection")) {
                    newFragment = new MessageTabs(shortLink);
                } else if (entityLink.equals("match_making") && uuidLink.equals("collection")) {
                    // Matchmaking needs a logged attendee; without one the user sees the error
                    // toast and no fragment opens.
                    if (EventsManager.getInstance().getLoggedAttendee() == null) {
                        handleMissingLoggedInAttendee(activity);
                    } else {
                        newFragment = ProfileMatchingHolderView.newInstance(shortLink);
                    }
                } else if (uuidLink.equals("collection")) {
                    // Other collections resolve their alias from the first segment and start
                    // without a query; getFragmentFromCollectionMeglink may add one.
                    DatabaseEntityHelper.DatabaseEntityAliases databaseEntityElement = DatabaseEntityHelper.resolveToDatabaseEntity(entityLink);
                    newFragment = getFragmentFromCollectionMeglink(activity, null, megLink, databaseEntityElement, title);
                } else if (entityLink.equals("general")) {
                    // General pages are chosen by the last segment, for example "about" in
                    // "general/about".
                    newFragment = getFragmentFromGeneralMeglink(activity, uuidLink, title);
                } else if (shortLink.contains("message")) {
                    // Any remaining link that contains "message" anywhere opens a single message,
                    // built from the stripped link.
                    newFragment = new MessageDetailViewFragment(shortLink);
                } else {
                    // The fallback resolves alias and uuid from the full link, not from the
                    // stripped one.
                    newFragment = getFragmentFromDetailMeglink(activity, megLink, listQueryProvider, title);
                }
            }
        }

        return newFragment;
    }

    /**
     * Handles the return from social login. It starts by clearing a webview networking fragment
     * from the stack. Only the two services named in the enum are acted on, and for them an
     * in-progress flag is stored before the event lookup, so it is set even when no event is
     * found. The screen opens only for an existing, accessible event, with the reconstructed link
     * as the redirect when none is given.
     */
    private static void handleNetworkingMeglink(FragmentActivity activity, Uri meglinkUri, String networkingServiceValue) {
        FragmentUtils.removeLastWebviewNetworkingFragmentFromStack(activity);

        String meglink = MeglinkUtils.reconstructMeglinkWithParametersFromUri(meglinkUri);

        String eventIdentifier = meglinkUri.getQueryParameter("eventIdentifier");

        // The caller already ensures a non-empty value; other service names fall through and
        // nothing happens.
        if (networkingServiceValue != null) {
            if (networkingServiceValue.equalsIgnoreCase(NativeNetworkingManager.NetworkingAuthenticationService.XING.name()) || networkingServiceValue.equalsIgnoreCase(NativeNetworkingManager.NetworkingAuthenticationService.LINKEDIN.name())) {

                SharedPreferences sharedPreferences = ApplicationManager.getAppSharedPreferences(activity);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // apply writes the preference in the background; nothing here resets the flag.
                editor.putBoolean("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS", true).apply();

                Event event = EventsManager.getInstance().getEventWithIdentifier(eventIdentifier);
                if (event != null) {
                    if (PermissionsManager.getInstance(activity).isEventAccessible(event)) {
                        String redirectMeglink = meglinkUri.getQueryParameter("redirectMeglink");
                        // The title is empty, and the fragment replaces the current back stack
                        // entry.
                        handleNetworkingFragment(activity, meglink, TextUtils.isEmpty(redirectMeglink) ? meglink : redirectMeglink, "", true);
                    }
                }
            }
        }
    }

    /**
     * Opens the detail screen for one entity. The alias is dereferenced by the log call and by the
     * switch, so the link must resolve to a known alias. DOCUMENT only starts a download and
     * returns null.
     */
    private static BaseFragment getFragmentFromDetailMeglink(FragmentActivity activity, String megLink, ListQueryProvider listQueryProvider, String title) {
        BaseFragment newFragment = null;

        //get info from meglink
        DatabaseEntityHelper.DatabaseEntityAliases entityAlias = MeglinkUtils.getDatabaseEntityAliasFromMeglink(megLink);
        String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(megLink);
        LoggingUtils.logInAnalytics("switched_to_screen|meglink://" + entityAlias.toString() + "/" + uuid);

        switch (entityAlias) {
            case DOCUMENT:
                LoggingUtils.logEventInGA("List view", "Show document", "(" + entityAlias + "):" + uuid);
                LoggingUtils.logInAnalytics("show_document|meglink://" + entityAlias + "/" + uuid);
                FragmentUtils.downloadDocumentFromUuid(activity, uuid);
                break;
            // The booths come from the first row of the category query; with no row or no cursor
            // they stay null. The cursor is closed before the fragment is built.
            case PRODUCT_CATEGORY:
                String myQuery = null;
                if (listQueryProvider != null) {
                    myQuery = listQueryProvider.query;
                }
                String myBooths = null;
                Cursor cursor = DBQueriesProvider.getProductCategoriesQuery(activity, uuid).toCursor(activity);
                if (cursor != null && cursor.moveToFirst()) {
                    int boothsIndex = cursor.getColumnIndex(EntityColumns.PRODUCT_CATEGORY.BOOTHS);
                    myBooths = cursor.getString(boothsIndex);
                }
                if (cursor != null) {
                    cursor.close();
                }
                newFragment = CategoriesListViewFragment.newInstance(null, myQuery, uuid, myBooths);
                newFragment.setTitle(LocalizationManager.getString(title));
                break;
            // More-tab entries are looked up by the uuid in megLink, not by title.
            case MORE_TAB:
                newFragment = getMoreTabItemFragment(activity, null, title, megLink);
                break;
            default:
                newFragment = DetailViewWithSectionsFragment.getInstance("meglink://" + entityAlias.toString() + "/" + uuid);
                break;
        }

        return newFragment;
    }

    /**
     * Resolves the last segment of a general link. "update" shows a toast, starts a content check
     * and a configuration update, and returns null. The activity must then be a BaseActivity,
     * because it is cast. Unmatched segments are looked up as more-tab titles.
     */
    private static BaseFragment getFragmentFromGeneralMeglink(FragmentActivity activity, String uuid, String title) {
        BaseFragment newFragment = null;
        if (ArrayUtils.contains(new String[]{"messages_inbox", "inbox"}, uuid)) {
            newFragment = new MessageTabs(null);
        } else if (uuid.equals("meg")) {
            newFragment = new ContactMEGFragment();
        } else if (uuid.equals("welcome_video")) {
            newFragment = new WelcomeVideoFragment();
        } else if (uuid.equals("settings")) {
            newFragment = new SettingsFragment();
        } else if (uuid.equals("update")) {
            Toast.makeText(activity, LocalizationManager.getString("looking_for_updates"), Toast.LENGTH_SHORT).show();
            Event currentEvent = EventsManager.getInstance().getCurrentEvent();
            // Without a current event the toast still shows, but neither update starts.
            if (currentEvent != null) {
                currentEvent.checkForContentUpdates(activity, true);
                ((BaseActivity) activity).performAppConfigurationUpdate(true, false);
            }
        } else {
            // The segment is passed as a title, and getMoreTabItemFragment matches it against the
            // title column.
            newFragment = getMoreTabItemFragment(activity, uuid, title, null);
        }
        return newFragment;
    }

    /**
     * Loads one more-tab row, by uuid when megLink is given and by URL-decoded title otherwise, so
     * "Contact%20us" finds "Contact us". It starts from a MoreTabFragment and may replace it
     * depending on the value and type. Intent-only types (market, phone) and the PDF download
     * still return that MoreTabFragment. type must not be null on the paths that compare it.
     */
    public static BaseFragment getMoreTabItemFragment(FragmentActivity activity, String uuid, String title, String megLink) {
        BaseFragment fragment = null;
        Cursor cursor = null;

        if (!TextUtils.isEmpty(megLink)) {
            String currentUuid = MeglinkUtils.getUuidFromDetailViewMeglink(megLink);
            cursor = DBQueriesProvider.getMoreTabQuery(activity, EntityColumns.UUID, currentUuid, null, true, true).toCursor(activity);
        } else {
            uuid = Uri.decode(uuid);
            cursor = DBQueriesProvider.getMoreTabQuery(activity, EntityColumns.TITLE, uuid, null, true, true).toCursor(activity);
        }

        // moveToFirst already fails on an empty result; with no row the method returns null.
        if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
            ContentValues moreTabValues = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(cursor, moreTabValues);
            fragment = new MoreTabFragment();
            // The localized title goes into the values, while the raw title is set as the fragment
            // title.
            String localizedTitle = LocalizationManager.getString(title);
            ((MoreTabFragment) fragment).setValues(localizedTitle, moreTabValues);
            ((MoreTabFragment) fragment).setTitle(title);

            String value = moreTabValues.getAsString(EntityColumns.MORE_TAB.VALUE);
            String type = moreTabValues.getAsString(EntityColumns.MORE_TAB.TYPE);
            String description = moreTabValues.getAsString(EntityColumns.MORE_TAB.DESCRIPTION);
            String telValue = moreTabValues.getAsString(EntityColumns.MORE_TAB.PHONE);
            String webValue = moreTabValues.getAsString(EntityColumns.MORE_TAB.WEBSITE);
            String emailValue = moreTabValues.getAsString(EntityColumns.MORE_TAB.EMAIL);

            if (!TextUtils.isEmpty(value)) {
                // A PDF value with a description opens the detail view only when the type is
                // "detail"; with a description and any other type the MoreTabFragment stays.
                // Without a description the PDF downloads.
                if (value.contains(".pdf") || value.endsWith(".pdf") || value.endsWith(".PDF")) {
                    if (description != null && !TextUtils.isEmpty(description)) {
                        if (type.equalsIgnoreCase("detail")) {
                            fragment = DetailViewWithSectionsFragment.getInstance("meglink://" + DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB + "/" + moreTabValues.getAsString(EntityColumns.UUID));
                            fragment.setTitle(localizedTitle);
                        }
                    } else {
                        FragmentUtils.downloadPdfDocument(activity, localizedTitle, value, value);
                    }
                } else if (type.equalsIgnoreCase("link")) {
                    // A "link" value is routed again as a meglink. Its result replaces the
                    // MoreTabFragment even when that result is null.
                    fragment = getFragmentFromMeglink(activity, localizedTitle, value, 0, null);
                } else if (type.equalsIgnoreCase("image")) {
                    fragment = DetailImageViewFragment.newInstance(activity, value, DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB, moreTabValues.getAsString(EntityColumns.MORE_TAB.UUID), true, localizedTitle);
                } else if (type.equalsIgnoreCase("market")) {
                    Intent internetIntent = new Intent(Intent.ACTION_VIEW);
                    // Opens this app's own store listing through a market: URI built from the
                    // application package.
                    internetIntent.setData(Uri.parse("market://details?id=" + MultiEventsApplication.getInstance().getApplicationPackage() + "&feature=featured-apps"));
                    activity.startActivity(internetIntent);
                } else if (type.equalsIgnoreCase("phone")) {
                    // ACTION_DIAL only fills in the dialer; no call is placed.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value));
                    activity.startActivity(intent);
                } else if (type.equalsIgnoreCase("detail")) {
                    fragment = DetailViewWithSectionsFragment.getInstance("meglink://" + DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB + "/" + moreTabValues.getAsString(EntityColumns.UUID));
                    fragment.setTitle(localizedTitle);
                }
            } else if (type.equalsIgnoreCase("detail") && (!TextUtils.isEmpty(telValue) || !TextUtils.isEmpty(webValue) || !TextUtils.isEmpty(emailValue))) {
                fragment = DetailViewWithSectionsFragment.getInstance("meglink://" + DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB + "/" + moreTabValues.getAsString(EntityColumns.UUID));
                fragment.setTitle(localizedTitle);
            }
        }

        // Closed on every normal path; an exception thrown above would skip this.
        if (cursor != null) {
            cursor.close();
        }
        return fragment;
    }

    /**
     * Builds a list fragment for a collection. A non-null query, which comes from the
     * flexible-list path, is first stored in MapUtils.myQuery. The switch then sets the empty-list
     * text and may change the query. PRODUCT_CATEGORY and TOP_SPONSOR overwrite it entirely, and
     * DOCUMENT and SPEAKER wrap it unless the link contains "lists". MORE_TAB returns a spinner
     * fragment at once and skips all later steps. entityAlias must not be null, because it is
     * switched on.
     */
    private static BaseFragment getFragmentFromCollectionMeglink(FragmentActivity activity, String myQuery, String megLink, DatabaseEntityHelper.DatabaseEntityAliases entityAlias, String title) {
        BaseFragment newFragment = null;
        String emptyListText = LocalizationManager.getString("empty_table_view_text");

        if (myQuery != null) {
            MapUtils.myQuery = myQuery;
        }

        boolean filterByFavorites = false;

        switch (entityAlias) {
            case DOCUMENT:
                if (!megLink.contains("lists")) {
                    myQuery = DBQueriesProvider.getDocumentsCollectionQuery(myQuery, activity);
                }
                emptyListText = LocalizationManager.getString("empty_table_view_text_documents");
                break;
            case PRODUCT_CATEGORY:
                emptyListText = LocalizationManager.getString("empty_table_view_text_categories");
                // Only top-level categories are listed, meaning rows whose parent uuid is NULL or
                // empty.
                myQuery = " (" + EntityColumns.PARENT_UUID + " is NULL or " + EntityColumns.PARENT_UUID + " is '' )";
                break;
            case SESSION:
                emptyListText = LocalizationManager.getString("empty_table_view_text_sessions");
                break;
            case PRODUCT:
                emptyListText = LocalizationManager.getString("empty_table_view_text_products");
                break;
            case BOOTH:
                emptyListText = LocalizationManager.getString("empty_table_view_text_companies");
                break;
            case SPEAKER:
                if (!megLink.contains("lists")) {
                    myQuery = DBQueriesProvider.getSpeakersCollectionQuery(myQuery, activity);
                }
                emptyListText = LocalizationManager.getString("empty_table_view_text_speakers");
                break;
            case PEOPLE:
            case PERSON:
                emptyListText = LocalizationManager.getString("empty_table_view_text_speakers");
                break;
            case TRACK:
            case EVENT_NEWS:
                emptyListText = LocalizationManager.getString("empty_table_view_text_news");
                break;
            case LISTS:
                emptyListText = LocalizationManager.getString("empty_table_view_text");
                break;
            case BRAND:
                emptyListText = LocalizationManager.getString("empty_table_view_text_brands");
                break;
            case TOP_SPONSOR:
                // Only rows whose top-sponsor column equals 1 are listed.
                myQuery = " (" + EntityColumns.TOP_SPONSOR + " = 1) ";
                emptyListText = LocalizationManager.getString("empty_table_view_text_top_sponsors");
                break;
            case MY_FAVORITES:
            case MY_FAVORITES_ONLY:
            case MY_NOTES_FAVORITES:
            case MY_NOTES_ONLY:
                // The favorites filter only takes effect when the factory returns a
                // TabsViewFragment.
                filterByFavorites = true;
                break;
            case MORE_TAB:
                return MoreTabSpinnerFragment.newInstance(myQuery, megLink, title);
        }

        // The factory may return null, in which case no empty text or title is set.
        newFragment = ListViewFragmentFactory.getListViewFragment(activity, entityAlias, myQuery, true, megLink);

        if (newFragment != null) {
            newFragment.setEmptyListText(emptyListText);
            // The entity is recorded only when a title was given.
            if (title != null) {
                newFragment.setTitle(LocalizationManager.getString(title));
                newFragment.entity = entityAlias;
            }
            if (newFragment instanceof TabsViewFragment) {
                ((TabsViewFragment) newFragment).setFavoritesFilterEnabled(filterByFavorites);
            }
        }
        return newFragment;
    }

    /**
     * Reads a flexible list by uuid. The entity type string is lowercased to resolve the alias but
     * passed unchanged to the query builder. The highlight flag is stored on MapUtils, and the
     * title is stored too when the flag equals 1. The cursor is closed before the collection
     * fragment is built, and a missing row returns null.
     */
    private static BaseFragment getFlexibleListFragment(FragmentActivity activity, String megLink, String uuidLink, String title) {
        Cursor flexibleListCursor = DBQueriesProvider.getListsQuery(activity, uuidLink).toCursor(activity);
        if (flexibleListCursor != null && flexibleListCursor.moveToFirst()) {
            int entityTypeIndex = flexibleListCursor.getColumnIndex(EntityColumns.LISTS.ENTITY_TYPE);
            String entityTypeString = flexibleListCursor.getString(entityTypeIndex);
            DatabaseEntityHelper.DatabaseEntityAliases databaseEntityElement = DatabaseEntityHelper.resolveToDatabaseEntity(entityTypeString.toLowerCase());
            int itemsIndex = flexibleListCursor.getColumnIndex(EntityColumns.LISTS.ITEMS);
            String itemsString = flexibleListCursor.getString(itemsIndex);
            String myQuery = DBQueriesProvider.getFlexibleListsQuery(entityTypeString, itemsString);

            ContentValues flexibleListValues = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(flexibleListCursor, flexibleListValues);
            MapUtils.highlightMaps = flexibleListValues.getAsInteger(EntityColumns.LISTS.HIGHLIGHT_ON_MAPS);
            if (MapUtils.highlightMaps == 1) {
                MapUtils.myTitle = title;
            }

            flexibleListCursor.close();
            return getFragmentFromCollectionMeglink(activity, myQuery, megLink, databaseEntityElement, title);
        }

        if (flexibleListCursor != null) {
            flexibleListCursor.close();
        }
        return null;
    }

    /**
     * "notesOnly" is tested before "favoritesOnly", so a link containing both opens notes only.
     * Any other favorites link opens MyEventTabFragment; the two "Only" cases open
     * FavoritesTabViewFragment with their alias.
     */
    private static BaseFragment getFavoritesFragment(String megLink) {
        DatabaseEntityHelper.DatabaseEntityAliases entityAlias;
        if (megLink.contains("notesOnly")) {
            entityAlias = DatabaseEntityHelper.DatabaseEntityAliases.MY_NOTES_ONLY;
        } else if (megLink.contains("favoritesOnly")) {
            entityAlias = DatabaseEntityHelper.DatabaseEntityAliases.MY_FAVORITES_ONLY;
        } else {
            entityAlias = DatabaseEntityHelper.DatabaseEntityAliases.MY_NOTES_FAVORITES;
        }
        return entityAlias == DatabaseEntityHelper.DatabaseEntityAliases.MY_NOTES_FAVORITES ? MyEventTabFragment.newInstance(megLink) : FavoritesTabViewFragment.newInstance(entityAlias, megLink);
    }

    /**
     * Only links starting with the login or social login prefix get a fragment. Every other link
     * returns null, so the caller falls through to the logged-in routing.
     */
    private static BaseFragment getLoginNetworkingFragment(FragmentActivity activity, String parentTitle, String currentMeglink, String redirectMeglink) {
        NativeNetworkingManager networkingManager = NativeNetworkingManager.getInstance(activity);
        networkingManager.getSessionToken();

        if (currentMeglink.startsWith("meglink://networking/login") || currentMeglink.startsWith("meglink://networking/social_login")) {
            return LoginScreenManager.getInstance(activity).getLoginFragment(activity, redirectMeglink);
        }

        return null;
    }
}
