/*
 * Coordinates the app's networking sign-in. It starts background tasks for access codes, device
 * registration and attendee data, builds OAuth callback URLs and login services for LinkedIn, XING
 * and Facebook, and answers login and role questions from shared preferences. One instance holds a
 * weak reference to the first Context it was given, and most methods return early or report false
 * once that reference is cleared. Social login runs in two steps:
 * loginToSocialNetworkAndReturnToApplication builds an OAuth20Service for the network and opens
 * its login page, and a later sign-up or import call hands that same stored service, plus the
 * returned code, to its task. The session token, chat key and success flags live in the app's
 * shared preferences.
 */
package com.meldavo.nativenetworking;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.github.scribejava.apis.FacebookApi;
import com.github.scribejava.apis.LinkedInApi20;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.meldavo.ApplicationManager;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.availability.FetchLoggedAttendeeMeetingsAvailabilityFromServerTask;
import com.meldavo.nativenetworking.communication.AccessCodeAuthorizationTask;
import com.meldavo.nativenetworking.communication.FacebookLoginAndImportTask;
import com.meldavo.nativenetworking.communication.FacebookSingupAndLoginTask;
import com.meldavo.nativenetworking.communication.FetchLoggedAttendeeDetailsFromServerTask;
import com.meldavo.nativenetworking.communication.FetchLoggedAttendeeMatchingScoresTask;
import com.meldavo.nativenetworking.communication.LinkedInLoginAndImportTask;
import com.meldavo.nativenetworking.communication.LinkedinSingupAndLoginTask;
import com.meldavo.nativenetworking.communication.NetworkingDeviceTask;
import com.meldavo.nativenetworking.communication.OpenFacebookLoginPageTask;
import com.meldavo.nativenetworking.communication.OpenLinkedinLoginPageTask;
import com.meldavo.nativenetworking.communication.OpenXingLoginPageTask;
import com.meldavo.nativenetworking.communication.RequestAccessCodeTask;
import com.meldavo.nativenetworking.communication.RequestPasswordTask;
import com.meldavo.nativenetworking.communication.XingLoginAndImportTask;
import com.meldavo.nativenetworking.communication.XingSignUpOrLoginTask;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.tags.XingApi20;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Hashtable;

import org.apache.commons.lang3.RandomStringUtils;

public class NativeNetworkingManager {

    /**
     * Lowercased names of these values, such as "linkedin", are sent as the service query
     * parameter of the callback URL, and the login method picks the callback URL and login service
     * by this value.
     */
    public enum NetworkingAuthenticationService {
        LINKEDIN,
        XING,
        FACEBOOK
    }

    /**
     * Lowercased names ("login", "signup", "import") go into the callback's redirectScreen
     * parameter, and the value is passed unchanged to the sign-up and import tasks.
     */
    public enum NetworkingAuthenticationType {
        LOGIN,
        SIGNUP,
        IMPORT
    }

    /**
     * Held weakly so the singleton does not keep the Context alive; accessors check get() for null
     * and then do nothing or return false or null.
     */
    private WeakReference<Context> weakContext;
    /**
     * Each service field stays null until the matching loginTo...Server method has run on this
     * instance, and each new login run replaces it; the sign-up and import methods pass whatever
     * value is here to their tasks.
     */
    OAuth20Service linkedinOAuthService;
    OAuth20Service xingOAuthService;
    OAuth20Service facebookOAuthService;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile NativeNetworkingManager instance;

    private NativeNetworkingManager(Context context) {
        weakContext = new WeakReference<Context>(context);
    }

    /**
     * Only the Context from the first call is kept; later calls ignore their argument and return
     * the same instance. The outer null check avoids locking after creation, and the inner one
     * stops two threads that both saw null from creating two instances.
     */
    public static NativeNetworkingManager getInstance(Context context) {
        if (instance == null) {
            synchronized (NativeNetworkingManager.class) {
                if (instance == null) {
                    instance = new NativeNetworkingManager(context);
                }
            }
        }
        return(instance);
    }

    /**
     * Each task launcher returns silently when the Context is gone, so the caller gets no signal
     * that nothing ran; otherwise it starts the task with the stored Context and returns at once.
     */
    public void performAccessCodeAuthorization(String enteredAccessCode) {
        if (weakContext.get() == null) {
            return;
        }
        AccessCodeAuthorizationTask task = new AccessCodeAuthorizationTask(weakContext.get(), enteredAccessCode);
        task.execute();
    }

    public void performRequestAccessCodeTask(String emailAccessCodeIdentifier) {
        if (weakContext.get() == null) {
            return;
        }
        RequestAccessCodeTask task = new RequestAccessCodeTask(weakContext.get(), emailAccessCodeIdentifier);
        task.execute();
    }

    public void performRequestPasswordTask(String enteredAccessToken) {
        if (weakContext.get() == null) {
            return;
        }
        RequestPasswordTask task = new RequestPasswordTask(weakContext.get(), enteredAccessToken);
        task.execute();
    }

    /**
     * Register and unregister share one task class and differ only in the ACTION passed to it.
     */
    public void registerDeviceToNetworking() {
        if (weakContext.get() == null) {
            return;
        }
        NetworkingDeviceTask task = new NetworkingDeviceTask(weakContext.get(), NetworkingDeviceTask.ACTION.REGISTER);
        task.execute();
    }

    public void unregisterDeviceFromNetworking() {
        if (weakContext.get() == null) {
            return;
        }
        NetworkingDeviceTask task = new NetworkingDeviceTask(weakContext.get(), NetworkingDeviceTask.ACTION.UNREGISTER);
        task.execute();
    }

    /**
     * Reads the callback URL set for the chosen network, splits it into scheme, host and last path
     * segment, rebuilds it with the app scheme and redirect parameters, then starts that network's
     * login and announces an import in progress. A null URL, or one with no slash, only shows a
     * toast.
     */
    public void loginToSocialNetworkAndReturnToApplication(final Context context, NetworkingAuthenticationService service, NetworkingAuthenticationType authenticationType, String redirectScreen) {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        String currentEventIdentifier = (currentEvent != null) ? currentEvent.getIdentifier() : null;
        if(currentEventIdentifier == null) {
            Event defaultEvent = EventsManager.getInstance().getDefaultEvent();
            if(defaultEvent != null) {
                defaultEvent.getIdentifier();
            }
        }
        String serviceCallbackUrl = null;
        if (service.equals(NetworkingAuthenticationService.XING)) {
            serviceCallbackUrl = EventsManager.getInstance().getNetworkingXingCallBackUrl();
        } else if (service.equals(NetworkingAuthenticationService.LINKEDIN)) {
            serviceCallbackUrl = EventsManager.getInstance().getNetworkingLinkedinCallBackUrl();
        } else if (service.equals(NetworkingAuthenticationService.FACEBOOK)) {
            serviceCallbackUrl = EventsManager.getInstance().getNetworkingFacebookCallBackUrl();
        }

        if (serviceCallbackUrl != null && serviceCallbackUrl.contains("/")) {
            String serviceCallbackUrlScheme = serviceCallbackUrl.substring(0, serviceCallbackUrl.indexOf("/") - 1);
            // A value starting with "://" gives an empty scheme (indexOf is 1, so substring(0,
            // 0)), which falls back to https.
            if (TextUtils.isEmpty(serviceCallbackUrlScheme)) {
                serviceCallbackUrlScheme = "https";
            }
            String serviceCallbackUrlHost = serviceCallbackUrl.substring(serviceCallbackUrl.indexOf("/") + 2, serviceCallbackUrl.lastIndexOf("/"));
            String serviceCallbackUrlPath = serviceCallbackUrl.substring(serviceCallbackUrl.lastIndexOf("/") + 1, serviceCallbackUrl.length());

            // An empty or null redirectScreen becomes null; otherwise it is form-encoded before it
            // is added as the redirectMeglink parameter.
            redirectScreen = (!TextUtils.isEmpty(redirectScreen)) ? URLEncoder.encode(redirectScreen) : null;

            Uri.Builder builder = new Uri.Builder();
            // The redirectScreen parameter carries the authentication type name, while the
            // caller's redirectScreen argument travels as redirectMeglink; the scheme parameter
            // carries getApplicationScheme().
            builder.scheme(serviceCallbackUrlScheme)
                    .authority(serviceCallbackUrlHost)
                    .appendPath(serviceCallbackUrlPath)
                    .appendQueryParameter("scheme", getApplicationScheme())
                    .appendQueryParameter("redirectScreen", authenticationType.name().toLowerCase())
                    .appendQueryParameter("redirectMeglink", redirectScreen)
                    .appendQueryParameter("service", service.name().toLowerCase());
            String serviceLoginCallbackUrl = builder.build().toString();

            // Any service other than XING and LinkedIn takes the Facebook branch, which with this
            // enum means FACEBOOK only.
            if (service.equals(NetworkingAuthenticationService.XING)) {
                loginToXingServer(context, serviceLoginCallbackUrl);
            } else if (service.equals(NetworkingAuthenticationService.LINKEDIN)) {
                loginToLinkedinServer(context, serviceLoginCallbackUrl);
            } else {
                loginToFacebookServer(context, serviceLoginCallbackUrl);
            }

            // Sent right after the login task is started, not after it completes, and through the
            // stored Context rather than the one passed in.
            sendImportInProgressBroadcast();
        } else {
            Toast.makeText(context, "Failed to create callback", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Keeps the whole text after the double slash as host with no separate path, adds the current
     * event's identifier, and starts a login only for LinkedIn. FACEBOOK never gets a callback URL
     * here, so for that service nothing happens.
     */
    public void loginToSocialNetworkAndReturnToApplication2(final Context context, NetworkingAuthenticationService service, NetworkingAuthenticationType authenticationType, String redirectScreen) {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        String currentEventIdentifier = (currentEvent != null) ? currentEvent.getIdentifier() : null;

        String serviceCallbackUrl = null;
        if (service.equals(NetworkingAuthenticationService.XING)) {
            serviceCallbackUrl = EventsManager.getInstance().getNetworkingXingCallBackUrl();
        } else if (service.equals(NetworkingAuthenticationService.LINKEDIN)) {
            serviceCallbackUrl = EventsManager.getInstance().getNetworkingLinkedinCallBackUrl();
        }

        if (serviceCallbackUrl != null) {
            String serviceCallbackUrlScheme = serviceCallbackUrl.substring(0, serviceCallbackUrl.indexOf("/") - 1);
            if (TextUtils.isEmpty(serviceCallbackUrlScheme)) {
                serviceCallbackUrlScheme = "https";
            }
            String serviceCallbackUrlHost = serviceCallbackUrl.substring(serviceCallbackUrl.indexOf("/") + 2, serviceCallbackUrl.length());

            redirectScreen = (!TextUtils.isEmpty(redirectScreen)) ? URLEncoder.encode(redirectScreen) : null;

            Uri.Builder builder = new Uri.Builder();
            builder.scheme(serviceCallbackUrlScheme)
                    .authority(serviceCallbackUrlHost)
                    .appendQueryParameter("scheme", getApplicationScheme())
                    .appendQueryParameter("eventIdentifier", currentEventIdentifier)
                    .appendQueryParameter("redirectScreen", authenticationType.name().toLowerCase())
                    .appendQueryParameter("redirectMeglink", redirectScreen)
                    .appendQueryParameter("service", service.name().toLowerCase());
            String authenticationCallbackUrl = builder.build().toString();

            // Only LinkedIn is handled here; XING does nothing
            if (!service.equals(NetworkingAuthenticationService.XING) && service.equals(NetworkingAuthenticationService.LINKEDIN)) {
                loginToLinkedinServer(context, authenticationCallbackUrl);
            }
        }

    }

    /**
     * The XING in-progress flag is cleared before the null check, so it resets even when no
     * parameters arrived. The verifier comes from the oauth_verifier key, and the xingOAuthService
     * from the last loginToXingServer run is passed along; if none ran on this instance it is
     * null.
     */
    public void signUpOrLoginWithXing(final Context context, Hashtable<String, String> xingParams, NetworkingAuthenticationType authenticationType) {
        ApplicationManager.getAppSharedPreferences(context).edit().putBoolean("SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS", false).apply();
        if (xingParams != null) {
            String verifierCode = xingParams.get("oauth_verifier");
            XingSignUpOrLoginTask task = new XingSignUpOrLoginTask(context, xingOAuthService, null, verifierCode, authenticationType);
            task.execute();
        }
    }

    /**
     * Reads the code under the authorizationCode key; a missing key gives null, which is still
     * handed to the task. Null params start nothing.
     */
    public void signUpOrLoginWithLinkedin(final Context context, Hashtable<String, String> linkedinParams, NetworkingAuthenticationType authenticationType) {
        if (linkedinParams != null) {
            String authorizationCode = linkedinParams.get("authorizationCode");
            LinkedinSingupAndLoginTask task = new LinkedinSingupAndLoginTask(context, linkedinOAuthService, authorizationCode, authenticationType);
            task.execute();
        }
    }

    /**
     * Same shape as the LinkedIn method, using the facebookOAuthService set by the last
     * loginToFacebookServer run.
     */
    public void signUpOrLoginWithFacebook(final Context context, Hashtable<String, String> facebookParams, NetworkingAuthenticationType authenticationType) {
        if (facebookParams != null) {
            String authorizationCode = facebookParams.get("authorizationCode");
            FacebookSingupAndLoginTask task = new FacebookSingupAndLoginTask(context, facebookOAuthService, authorizationCode, authenticationType);
            task.execute();
        }
    }

    /**
     * Unlike the sign-up methods, the import methods take the code directly and start their task
     * whatever the code or service field holds.
     */
    public void loginAndImportWithLinkedIn(final Context context, String authorizationCode, NetworkingAuthenticationType authenticationType) {
        LinkedInLoginAndImportTask task = new LinkedInLoginAndImportTask(context, linkedinOAuthService, authorizationCode, authenticationType);
        task.execute();
    }

    public void loginAndImportWithFacebook(final Context context, final String authorizationCode, NetworkingAuthenticationType importType) {
        FacebookLoginAndImportTask task = new FacebookLoginAndImportTask(context, facebookOAuthService, authorizationCode, importType);
        task.execute();
    }

    public void loginAndImportWithXing(final Context context, String authorizationCode, NetworkingAuthenticationType authenticationType) {
        XingLoginAndImportTask task = new XingLoginAndImportTask(context, xingOAuthService, authorizationCode, authenticationType);
        task.execute();
    }

    /**
     * Each of these reads one success flag from shared preferences with a false default, and
     * reports false when the Context is gone.
     */
    public boolean isUserLoggedIn() {
        return (weakContext.get() != null) && ApplicationManager.getAppSharedPreferences(weakContext.get()).getBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", false);
    }

    public boolean isUserSignedUp() {
        return (weakContext.get() != null) && ApplicationManager.getAppSharedPreferences(weakContext.get()).getBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFULL", false);
    }

    public boolean isUserAuthenicated() {
        return (weakContext.get() != null) && ApplicationManager.getAppSharedPreferences(weakContext.get()).getBoolean("SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL", false);
    }

    /**
     * Skips the fetch unless userIsLogged(); the task gets the application Context and the
     * attendee held by EventsManager.
     */
    public void fetchLoggedAttendeeDetailsFromServer(boolean forceRefresh) {
        if (!userIsLogged()) {
            return;
        }
        FetchLoggedAttendeeDetailsFromServerTask task = new FetchLoggedAttendeeDetailsFromServerTask(EventsManager.getInstance().getLoggedAttendee(), weakContext.get().getApplicationContext(), forceRefresh);
        task.execute();
    }

    public void fetchLoggedAttendeeMatchingScore() {
        if (!userIsLogged()) {
            return;
        }
        FetchLoggedAttendeeMatchingScoresTask task = new FetchLoggedAttendeeMatchingScoresTask(EventsManager.getInstance().getLoggedAttendee(), weakContext.get().getApplicationContext());
        task.execute();
    }

    /**
     * Uses the caller's Context for the task, though the login check still depends on the stored
     * Context.
     */
    public void fetchLoggedAttendeeAvailableMeetingTimesFromServer(Context context) {
        if (!userIsLogged()) {
            return;
        }
        FetchLoggedAttendeeMeetingsAvailabilityFromServerTask task = new FetchLoggedAttendeeMeetingsAvailabilityFromServerTask(context);
        task.execute();
    }

    /**
     * Logged means a stored session token plus either the sign-up or the login flag: token
     * present, signup false, login true gives true, while both flags without a token give false.
     */
    public boolean userIsLogged() {
        if (weakContext.get() == null) {
            return false;
        }
        boolean isLogged = false;
        String sessionToken = getSessionToken();
        boolean signUpSuccessfull = ApplicationManager.getAppSharedPreferences(weakContext.get()).getBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFULL", false);
        boolean loginSuccessfull = ApplicationManager.getAppSharedPreferences(weakContext.get()).getBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", false);
        if (sessionToken != null && (signUpSuccessfull || loginSuccessfull)) {
            isLogged = true;
        }
        return isLogged;
    }

    /**
     * Compares UUIDs, with the logged attendee's UUID as the receiver of equals; a null argument
     * or no logged attendee gives false.
     */
    public boolean isLoggedAttendee(Attendee attendee) {
        Attendee loggedAttende = EventsManager.getInstance().getLoggedAttendee();
        return attendee != null && loggedAttende != null && loggedAttende.getUuid().equals(attendee.getUuid());
    }

    /**
     * Same check as above against a raw UUID string; a null string gives false.
     */
    public boolean isLoggedAttendee(String attendeeuuid) {
        Attendee loggedAttende = EventsManager.getInstance().getLoggedAttendee();
        return attendeeuuid != null && loggedAttende != null && loggedAttende.getUuid().equals(attendeeuuid);
    }

    /**
     * Case-sensitive domain suffix check on the stored authentication email. The default of "" makes
     * an unset email return false.
     */
    public boolean isLoggedAttendeeAdmin() {
        if (weakContext.get() == null) {
            return false;
        }
        String email = ApplicationManager.getAppSharedPreferences(weakContext.get()).getString("SHARED_PREFERENCE_AUTHENTICATION_EMAIL", "");
        if (email != null) {
            return email.endsWith("@eventhost.example");
        } else {
            return false;
        }
    }

    /**
     * True when the stored email equals, ignoring case, the fixed check-in address on the host
     * domain, or the current event's identifier followed by that domain; for identifier "abc",
     * "ABC" at that domain also matches.
     */
    public boolean isLoggedAttendeeRegistration() {
        if (weakContext.get() == null) {
            return false;
        }
        String email = ApplicationManager.getAppSharedPreferences(weakContext.get()).getString("SHARED_PREFERENCE_AUTHENTICATION_EMAIL", "");
        if (email != null) {
            if (email.equalsIgnoreCase("check-in@eventhost.example")) {
                return true;
            }
            if (EventsManager.getInstance().getCurrentEvent() != null && email.equalsIgnoreCase(EventsManager.getInstance().getCurrentEvent().getIdentifier() + "@eventhost.example")) {
                return true;
            }
        }
        return false;
    }

    /**
     * These type checks call equals on the argument, so a null type throws NullPointerException.
     */
    public static boolean isSignUpAuthenticationType(NetworkingAuthenticationType authenticationType) {
        return authenticationType.equals(NetworkingAuthenticationType.SIGNUP);
    }

    public static boolean isLoginAuthenticationType(NetworkingAuthenticationType authenticationType) {
        return authenticationType.equals(NetworkingAuthenticationType.LOGIN);
    }

    public static boolean isImportType(NetworkingAuthenticationType authenticationType) {
        return authenticationType.equals(NetworkingAuthenticationType.IMPORT);
    }

    /**
     * A state value is generated only when none is stored, so once saved the same string is reused
     * by later logins; RandomStringUtils with start and end 0 draws 21 letters and digits from
     * SecureRandom.
     */
    private void loginToXingServer(final Context context, String authenticationCallbackUrl) {
        String state = ApplicationManager.getAppSharedPreferences(context).getString("SHARED_PREFERENCE_XING_STATE", null);
        if (TextUtils.isEmpty(state)) {
            state = RandomStringUtils.random(21, 0, 0, true, true, null, new SecureRandom());
            ApplicationManager.getAppSharedPreferences(context).edit().putString("SHARED_PREFERENCE_XING_STATE", state).apply();
        }
        String xingConsumerKey = EventsManager.getInstance().getXingConsumerKey();
        String xingConsumerSecretKey = EventsManager.getInstance().getXingConsumerSecretKey();

        // Builds a fresh service from the consumer key, secret and the callback URL made by the
        // caller, and keeps it in the field so the later sign-up or import call uses the same
        // service and callback.
        xingOAuthService =  new ServiceBuilder(xingConsumerKey)
                .apiSecret(xingConsumerSecretKey)
                .callback(authenticationCallbackUrl)
                .build(XingApi20.instance());

        OpenXingLoginPageTask task = new OpenXingLoginPageTask(context, xingOAuthService);
        task.execute();
    }

    private void loginToLinkedinServer(final Context context, String authenticationCallbackUrl) {
        String state = ApplicationManager.getAppSharedPreferences(context).getString("SHARED_PREFERENCE_LINKEDIN_STATE", null);
        if (TextUtils.isEmpty(state)) {
            state = RandomStringUtils.random(21, 0, 0, true, true, null, new SecureRandom());
            ApplicationManager.getAppSharedPreferences(context).edit().putString("SHARED_PREFERENCE_LINKEDIN_STATE", state).apply();
        }
        String linkedinConsumerKey = EventsManager.getInstance().getLinkedinConsumerKey();
        String linkedinConsumerSecretKey = EventsManager.getInstance().getLinkedinConsumerSecretKey();

        // Requests the lite profile, email address and basic profile scopes; like the XING branch,
        // it replaces linkedinOAuthService before opening the login page.
        linkedinOAuthService = new ServiceBuilder(linkedinConsumerKey)
                .defaultScope("r_liteprofile r_emailaddress r_basicprofile")
                .apiSecret(linkedinConsumerSecretKey)
                .callback(authenticationCallbackUrl)
                 .build(LinkedInApi20.instance());
        OpenLinkedinLoginPageTask task = new OpenLinkedinLoginPageTask(context, linkedinOAuthService);
        task.execute();
    }

    private void loginToFacebookServer(final Context context, String authenticationCallbackUrl) {
        String state = ApplicationManager.getAppSharedPreferences(context).getString("SHARED_PREFERENCE_FACEBOOK_STATE", null);
        state = RandomStringUtils.random(21, 0, 0, true, true, null, new SecureRandom());
        if (TextUtils.isEmpty(state)) {
            ApplicationManager.getAppSharedPreferences(context).edit().putString("SHARED_PREFERENCE_FACEBOOK_STATE", state).apply();
        }
        String facebookConsumerKey = EventsManager.getInstance().getFacebookConsumerKey();
        String facebookConsumerSecretKey = EventsManager.getInstance().getFacebookConsumerSecretKey();

        // Asks for email, public profile and location scopes and overwrites facebookOAuthService,
        // which the Facebook sign-up and import methods read.
        facebookOAuthService = new ServiceBuilder(facebookConsumerKey)
                .defaultScope("email public_profile user_location")
                .apiSecret(facebookConsumerSecretKey)
                .callback(authenticationCallbackUrl)
                .build(FacebookApi.instance());

        OpenFacebookLoginPageTask task = new OpenFacebookLoginPageTask(context, facebookOAuthService);
        task.execute();
    }

    /**
     * Joins a fixed prefix and the application name with a dash: a name "demo" gives "meg-demo".
     */
    public String getApplicationScheme() {
        return String.format("%s-%s", "meg", NetworkingUtils.getApplicationName());
    }

    /**
     * This is the token userIsLogged() requires; returns null when none is stored or the Context
     * is gone.
     */
    public String getSessionToken() {
        if (weakContext.get() == null) {
            return null;
        }
        return ApplicationManager.getAppSharedPreferences(weakContext.get()).getString("SHARED_PREFERENCE_KEY_SESSION_TOKEN", null);
    }

    /**
     * apply() writes to disk in the background but updates the in-memory preferences at once, so a
     * following getSessionToken() sees the new value. Nothing is written when the Context is gone.
     */
    public void setSessionToken(String sessionToken) {
        if (weakContext.get() == null) {
            return;
        }
        ApplicationManager.getAppSharedPreferences(weakContext.get()).edit().putString("SHARED_PREFERENCE_KEY_SESSION_TOKEN", sessionToken).apply();
    }

    public String getChatApiKey() {
        if (weakContext.get() == null) {
            return null;
        }
        return ApplicationManager.getAppSharedPreferences(weakContext.get()).getString("SHARED_PREFERENCE_CHAT_API_KEY", null);
    }

    public void setChatApiKey(String chatApiKey) {
        if (weakContext.get() == null) {
            return;
        }
        ApplicationManager.getAppSharedPreferences(weakContext.get()).edit().putString("SHARED_PREFERENCE_CHAT_API_KEY", chatApiKey).apply();
    }

    /**
     * Host and key come from EventsManager, not from preferences, and need no Context.
     */
    public String getApiHost() {
        return EventsManager.getInstance().getNetworkApiHost();
    }

    public String getApiKey() {
        return EventsManager.getInstance().getNetworkApiKey();
    }

    /**
     * The broadcast carries only its action and no extras; nothing is sent once the stored Context
     * is cleared.
     */
    private void sendImportInProgressBroadcast() {
        if (weakContext.get() != null) {
            Intent intent = new Intent("BROADCAST_IMPORT_IN_PROGRESS");
            weakContext.get().sendBroadcast(intent);
        }
    }
}
