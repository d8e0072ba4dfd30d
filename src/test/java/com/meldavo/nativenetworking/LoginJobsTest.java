/*
 * Drives the app's networking tasks and several launcher screens against StubServer: login,
 * sign-up, access code checks, access code resend, adding attendees, profile edits, logout and
 * check-in. setUp resets the NativeNetworkingManager singleton by reflection, loads the bundled
 * app configuration, selects the default event and then starts the server. Tests seed accounts
 * either by writing JSON files straight into the server's data folder or by running tasks. They
 * read outcomes from broadcast intents, through await, and from files the server writes.
 * finishTasks runs after each test and lets the work that test queued finish before the next test
 * starts.
 */
package com.meldavo.nativenetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.SampleEvent;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.nativenetworking.editprofile.EditProfileFragment;
import com.meldavo.nativenetworking.editprofile.EditProfileFragment.EditProfileSection;
import com.meldavo.nativenetworking.login.LoginSocialFragment;
import com.meldavo.utils.FragmentUtils;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import android.content.Intent;
import android.content.SharedPreferences;

import com.meldavo.ApplicationManager;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager.NetworkingAuthenticationType;
import com.meldavo.nativenetworking.NetworkingConstants.AccessCodeAuthenticationResult;
import com.meldavo.nativenetworking.NetworkingConstants.AccessCodeResendResult;
import com.meldavo.nativenetworking.NetworkingConstants.AttendeeDetailsUpdateResult;
import com.meldavo.nativenetworking.NetworkingConstants.EmailAndPasswordResult;
import com.meldavo.nativenetworking.communication.AccessCodeAuthorizationTask;
import com.meldavo.nativenetworking.communication.AddNewAttendeeTask;
import com.meldavo.nativenetworking.communication.AttendeeCheckInUpdateTask;
import com.meldavo.nativenetworking.communication.AttendeeDetailsUpdateTask;
import com.meldavo.nativenetworking.communication.EmailAndPasswordSignUpOrLoginTask;
import com.meldavo.nativenetworking.communication.RequestAccessCodeTask;
import com.meldavo.nativenetworking.database.Attendee;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import stubserver.StubServer;

/**
 * Login, sign-up, access code, resend, profile editing, adding attendees, logout and check-in against the server
 * replacement; signing in, editing, adding and logging out from the launcher, as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private Application context;
    private StubServer server;
    /**
     * The networking API key, used in every server path of the form /v1/networks/<key>/....
     */
    private String network;
    /**
     * The current event's uuid, written into each seeded account's events list and passed to
     * AddNewAttendeeTask.
     */
    private String eventUuid;

    @AfterClass
    public static void stopServer() {
        // The server is started by each setUp but stopped only once, after the whole class.
        StubServer.stop();
    }

    /** The app's tasks end within the test that started them, not in the next test's application. */
    @After
    public void finishTasks() throws Exception {
        // A marker queued on AsyncTask.SERIAL_EXECUTOR runs only after everything queued there
        // before it, because that executor runs one task at a time in order. The latch opening
        // within 60 seconds therefore shows that this test's earlier background work has ended.
        CountDownLatch queued = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        assertTrue(queued.await(60, TimeUnit.SECONDS));
        // Runs whatever the finished tasks posted back to the main thread, so it is delivered
        // while this test's application is still the current one.
        ShadowLooper.idleMainLooper();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Nulls the private static instance field so that state held by a manager from an earlier
        // test is not carried into this one.
        Field instance = NativeNetworkingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        EventsManager manager = EventsManager.getInstance();
        manager.setContext(context);
        // Each configuration step is asserted because the next one depends on it: extract the
        // packaged tar into files/config, load it, prepare the events, then pick the default
        // event.
        manager.setAppConfigurationDirectory(new File(context.getFilesDir(), "config"));
        manager.setEventsConfigurationPackageFilePathInAssets("android_app_config.tar");
        assertTrue(manager.extractAppConfigurationPackage(true));
        assertTrue(manager.loadDynamicAppConfiguration());
        assertTrue(manager.prepareEvents());
        manager.setCurrentEvent(manager.getDefaultEvent());
        // Every test starts with no logged attendee; tests that need one log in through tasks or
        // screens.
        manager.clearLoggedAttendee();
        // Read only after setCurrentEvent, since both values come from the configuration loaded
        // above.
        eventUuid = manager.getCurrentEvent().getUuid();
        network = manager.getNetworkApiKey();
        server = StubServer.start();
    }

    @Test
    public void signUpWithAccessCodeThenLogIn() throws Exception {
        // A random uuid in the address keeps it apart from any account another test or an earlier
        // seed put on the server.
        String email = "ann" + UUID.randomUUID() + "@example.org";
        // addAttendee leaves the organiser's session open and returns the new attendee's access
        // code.
        String accessCode = addAttendee(email);

        new AccessCodeAuthorizationTask(context, accessCode).execute();
        assertEquals(AccessCodeAuthenticationResult.Succeeded, result("BROADCAST_ACCESS_CODE_AUTHENTICATION_FINISHED"));
        new EmailAndPasswordSignUpOrLoginTask(context, email, "annspass", NetworkingAuthenticationType.SIGNUP).execute();
        assertEquals(EmailAndPasswordResult.Succeeded, result("BROADCAST_SIGN_UP_WITH_EMAIL_AND_PASSWORD_FINISHED"));
        assertTrue(NativeNetworkingManager.getInstance(context).userIsLogged());

        // Dropping the token means the login below must obtain a new one before the final
        // assertNotNull can pass.
        NativeNetworkingManager.getInstance(context).setSessionToken(null);
        new EmailAndPasswordSignUpOrLoginTask(context, email, "annspass", NetworkingAuthenticationType.LOGIN).execute();
        assertEquals(EmailAndPasswordResult.Succeeded, result("BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED"));
        assertNotNull(NativeNetworkingManager.getInstance(context).getSessionToken());
    }

    @Test
    public void loginWithWrongCredentialsIsInvalid() throws Exception {
        String email = "ben" + UUID.randomUUID() + "@example.org";
        // The account with the right password exists on the server, so the Invalid result below
        // comes from the password alone.
        seedAccount(email, "benspass");
        new EmailAndPasswordSignUpOrLoginTask(context, email, "wrongpass", NetworkingAuthenticationType.LOGIN).execute();
        assertEquals(EmailAndPasswordResult.Invalid, result("BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED"));
        assertEquals(null, NativeNetworkingManager.getInstance(context).getSessionToken());
    }

    @Test
    public void accessCodeOpensASessionOnceAndIsRefusedWhenUnknown() throws Exception {
        String accessCode = addAttendee("cy" + UUID.randomUUID() + "@example.org");
        // addAttendee left the organiser logged in; clearing the token lets both access code
        // checks run without a session.
        logOut();
        new AccessCodeAuthorizationTask(context, "NOSUCHCODE").execute();
        assertEquals(AccessCodeAuthenticationResult.Failed, result("BROADCAST_ACCESS_CODE_AUTHENTICATION_FINISHED"));

        new AccessCodeAuthorizationTask(context, accessCode).execute();
        assertEquals(AccessCodeAuthenticationResult.Succeeded, result("BROADCAST_ACCESS_CODE_AUTHENTICATION_FINISHED"));
        SharedPreferences preferences = ApplicationManager.getAppSharedPreferences(context);
        // A successful access code check is expected to leave this flag set in the app's shared
        // preferences.
        assertTrue(preferences.getBoolean("SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL", false));
    }

    @Test
    public void resendMailsTheAccessCode() throws Exception {
        String email = "dee" + UUID.randomUUID() + "@example.org";
        String accessCode = addAttendee(email);
        new RequestAccessCodeTask(context, email).execute();
        assertEquals(AccessCodeResendResult.Succeeded, result("BROADCAST_ACCESS_CODE_RESEND_FINISHED"));
        // The server files outgoing mail under the lowercased address; the mailed text must
        // contain the code that addAttendee returned.
        assertTrue(serverFile("/outbox/" + email.toLowerCase() + ".json").contains(accessCode));

        // An address with no account gets EmailNotFound rather than a failure.
        new RequestAccessCodeTask(context, "unknown@example.org").execute();
        assertEquals(AccessCodeResendResult.EmailNotFound, result("BROADCAST_ACCESS_CODE_RESEND_FINISHED"));
    }

    @Test
    public void theSignUpScreenReportsAFailedSignUpOnceAfterBeingLeftAndReturnedTo() throws Exception {
        String accessCode = addAttendee("fay" + UUID.randomUUID() + "@example.org");
        logOut();
        ActivityController<EventsListActivity> list = SampleEvent.launch(context);
        list.get().findViewById(R.id.btnAccessCode).performClick();
        // Lets the access code screen the click opened come up before its field is filled.
        ShadowLooper.idleMainLooper();
        ((EditText) list.get().findViewById(R.id.edtTxtAccessCode)).setText(accessCode);
        list.get().findViewById(R.id.btnValidateAccessCode).performClick();
        // The sign-up button appearing shows the code was accepted and the sign-up screen is up.
        SampleEvent.await(() -> list.get().findViewById(R.id.btnSignupWithEmailAndPassword) != null);
        // the user leaves the app twice and comes back
        list.pause().resume().pause().resume();

        // With the server stopped, the sign-up request must fail. The next setUp starts the server
        // again.
        StubServer.stop();
        ((EditText) list.get().findViewById(R.id.edtTxtEmail)).setText("fay@example.org");
        ((EditText) list.get().findViewById(R.id.edtTxtPassword)).setText("fayspass");
        list.get().findViewById(R.id.btnSignupWithEmailAndPassword).performClick();
        // After the first toast, one more second of idling gives any further toast time to appear.
        // The count of exactly 1 then checks that the two pause/resume cycles above did not
        // multiply the failure report.
        SampleEvent.await(() -> ShadowToast.shownToastCount() > 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void loginWithWrongCredentialsIsRefusedOnTheLoginScreen() throws Exception {
        // The launcher starts logged out because setUp cleared the logged attendee.
        Activity list = SampleEvent.launch(context).get();
        list.findViewById(R.id.btnLoginWithEmail).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) list.findViewById(R.id.edtTxtEmail)).setText(SampleEvent.EMAIL);
        ((EditText) list.findViewById(R.id.edtTxtPassword)).setText("wrongpass");
        list.findViewById(R.id.btnLoginWithEmailAndPassword).performClick();
        // The view is looked up before waiting so the condition polls the same view; its becoming
        // visible marks the refused login.
        View message = list.findViewById(R.id.txtVwLoginWithEmailPasswordValidationMessage);
        SampleEvent.await(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(null, NativeNetworkingManager.getInstance(context).getSessionToken());
    }

    @Test
    public void editedOwnProfileReachesTheServer() throws Exception {
        // my profile, its edit button, the company changed and saved
        FragmentActivity main = SampleEvent.start(SampleEvent.firstLaunch(context)).get();
        // The licence prompt is accepted before any meglink can be handled.
        SampleEvent.acceptEula();
        // The empty strings and 0 are passed as they stand; the link alone selects the screen.
        FragmentLauncher.handleMeglink(main, "", "meglink://networking/my_profile", 0, null);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // On the profile screen the switch button opens the editor; pressed again on the editor it
        // saves.
        main.findViewById(R.id.switch_button).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(FragmentUtils.getLastFragmentFromStack(main) instanceof EditProfileFragment);
        // field finds the company row by its section tag.
        field(main.findViewById(R.id.fragment_container), EditProfileSection.COMPANY).setText("Harbour Ltd");
        main.findViewById(R.id.switch_button).performClick();

        // The server keeps each attendee as a JSON file named by its uuid, so the logged
        // attendee's file is where the edit must land.
        String record = "/v1/networks/" + network + "/attendee_records/" + EventsManager.getInstance().getLoggedAttendeeUuid() + ".json";
        // The change must reach the server, the editor must close and the locally held attendee
        // must show the new company; each is awaited separately because they may complete in any
        // order.
        SampleEvent.await(() -> serverFile(record).contains("Harbour Ltd"));
        SampleEvent.await(() -> !(FragmentUtils.getLastFragmentFromStack(main) instanceof EditProfileFragment));
        SampleEvent.await(() -> "Harbour Ltd".equals(EventsManager.getInstance().getLoggedAttendee().getCompany()));
    }

    @Test
    public void anOrganiserAddsAnAttendeeFromTheAttendeesList() throws Exception {
        ActivityController<EventsListActivity> list = SampleEvent.launch(context);
        // Signs in through the launcher's login screen with the organiser account before the main
        // screen starts.
        SampleEvent.signIn(list.get(), SampleEvent.ORGANISER_EMAIL, SampleEvent.ORGANISER_PASSWORD);
        FragmentActivity main = SampleEvent.start(list).get();
        SampleEvent.acceptEula();
        FragmentLauncher.handleMeglink(main, "", "meglink://attendees/collection", 0, null);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // online: no "No internet connection" banner
        assertEquals(View.GONE, main.findViewById(R.id.layout_not_connected).getVisibility());
        // On the attendees list, the switch button opens an empty profile form for a new attendee.
        main.findViewById(R.id.switch_button).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        View form = main.findViewById(R.id.fragment_container);
        // An empty first name shows the form is not prefilled with the organiser's own profile.
        assertEquals("", field(form, EditProfileSection.FIRST_NAME).getText().toString());
        String email = "fay" + UUID.randomUUID() + "@example.org";
        field(form, EditProfileSection.FIRST_NAME).setText("Fay");
        field(form, EditProfileSection.LAST_NAME).setText("Newcomer");
        field(form, EditProfileSection.EMAIL).setText(email);
        main.findViewById(R.id.switch_button).performClick();

        // The test cannot know the new attendee's uuid, so it scans every record file for the
        // random email. serverFile returns "" for a file that cannot be read, which counts as no
        // match.
        File records = new File(server.getDataFolder(), "v1/networks/" + network + "/attendee_records");
        SampleEvent.await(() -> {
            for (File record : records.listFiles()) {
                if (record.isFile() && serverFile("/v1/networks/" + network + "/attendee_records/" + record.getName()).contains(email)) {
                    return true;
                }
            }
            return false;
        });
        // The confirmation dialog shown after saving must be on screen.
        SampleEvent.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // the organiser's own record is left as it was
        assertTrue(serverFile("/v1/networks/" + network + "/attendee_records/" + EventsManager.getInstance().getLoggedAttendeeUuid() + ".json").contains("Olaf"));
    }

    @Test
    public void afterALogoutTheNextStartShowsTheLoginScreen() throws Exception {
        FragmentActivity main = SampleEvent.start(SampleEvent.firstLaunch(context)).get();
        SampleEvent.acceptEula();
        // each screen's resume fetches the permissions on a worker thread; the user logs out once they have arrived
        long updates;
        // Samples the number of permission broadcasts, waits half a second and samples again. The
        // loop ends only once the count is above zero and unchanged across the wait: for example 0
        // loops, 1 then 2 loops, 2 then 2 exits.
        do {
            updates = permissionUpdates();
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
        } while (updates == 0 || updates != permissionUpdates());
        // The logout link asks for confirmation; the positive button confirms it.
        FragmentLauncher.handleMeglink(main, "", "meglink://networking/logout", 0, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        // A fresh launch of the list must open on the login screen, so the logout has persisted
        // beyond the running activity.
        EventsListActivity next = SampleEvent.launch(context).get();
        assertTrue(FragmentUtils.getLastFragmentFromStack(next) instanceof LoginSocialFragment);
    }

    @Test
    public void checkInAndOut() throws Exception {
        // Check-in is run with an organiser session open.
        logInAsAdmin();
        // The seeded uuid names both the account and the attendee record that the check-in
        // updates.
        String uuid = seedAccount("gus" + UUID.randomUUID() + "@example.org", "gusspass");
        String record = "/v1/networks/" + network + "/attendee_records/" + uuid + ".json";
        new AttendeeCheckInUpdateTask(context, uuid, true).execute();
        // An empty BROADCAST_PARAM_RESULT string is what the test expects from a successful
        // check-in, and from the check-out below.
        assertEquals("", await("BROADCAST_ATTENDEE_CHECK_IN_FINISHED").getStringExtra("BROADCAST_PARAM_RESULT"));
        assertTrue(serverFile(record).contains("checked_in"));
        new AttendeeCheckInUpdateTask(context, uuid, false).execute();
        assertEquals("", await("BROADCAST_ATTENDEE_CHECK_IN_FINISHED").getStringExtra("BROADCAST_PARAM_RESULT"));
        assertTrue(serverFile(record).contains("checked_out"));
    }

    // ---------------------------------------------------------------------------------------------

    /** An organiser adds an attendee with this email, as on the edit profile screen; returns its access code. */
    private String addAttendee(String email) throws Exception {
        // Adding an attendee is done from an organiser session, which stays open after this method
        // returns.
        logInAsAdmin();
        // A random uuid and an empty websites array are given; the "e1" argument is passed as it
        // stands.
        Attendee attendee = Attendee.attendeeFromJSON(context, new JSONObject()
                .put("uuid", UUID.randomUUID().toString()).put("first_name", "New").put("last_name", "Attendee").put("email", email)
                .put("websites", new org.json.JSONArray()), "e1");
        // The event uuid decides which event the new attendee joins; "test-pass" is passed as it
        // stands.
        new AddNewAttendeeTask(context, attendee, null, null, false, false, eventUuid, "test-pass").execute();
        Intent intent = await("BROADCAST_ADD_ATTENDEE_FINISHED");
        assertEquals(AttendeeDetailsUpdateResult.Succeeded, intent.getSerializableExtra("BROADCAST_PARAM_RESULT"));
        // The second result extra carries the access code the server gave the new attendee.
        return intent.getStringExtra("BROADCAST_SECOND_PARAM_RESULT");
    }

    private void logInAsAdmin() throws Exception {
        // A fresh address each call, so every organiser login uses its own seeded account.
        String email = "org" + UUID.randomUUID() + "@eventhost.example";
        seedAccount(email, "orgspass");
        new EmailAndPasswordSignUpOrLoginTask(context, email, "orgspass", NetworkingAuthenticationType.LOGIN).execute();
        assertEquals(EmailAndPasswordResult.Succeeded, result("BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED"));
    }

    /** The text field of a section of the profile form. */
    private static EditText field(View form, EditProfileSection section) {
        // Each section row of the form is tagged with its EditProfileSection value; the text field
        // inside it has the id editTitle.
        return form.findViewWithTag(section).findViewById(R.id.editTitle);
    }

    private void logOut() {
        // Logging out here only means clearing the manager's session token.
        NativeNetworkingManager.getInstance(context).setSessionToken(null);
    }

    /** An account with email and password the server holds, and its attendee; returns the attendee's uuid. */
    private String seedAccount(String email, String password) throws Exception {
        // One uuid serves as the account file name, the attendee uuid and, through its first eight
        // characters, the access code.
        String uuid = UUID.randomUUID().toString();
        // The account lists only the current event, so logins are checked against that event.
        write("/v1/networks/" + network + "/accounts/" + uuid + ".json", new JSONObject().put("attendee_uuid", uuid)
                .put("access_code", uuid.substring(0, 8)).put("email", email).put("password", password)
                .put("events", new org.json.JSONArray().put(eventUuid)).toString());
        // The matching attendee record, at the same uuid, is what check-in and the profile screens
        // read.
        write("/v1/networks/" + network + "/attendee_records/" + uuid + ".json",
                new JSONObject().put("uuid", uuid).put("first_name", "Seed").put("last_name", "Ed").put("email", email).toString());
        return uuid;
    }

    private void write(String path, String text) throws Exception {
        File file = new File(server.getDataFolder(), path);
        // Creates the folders for the networks/<key>/... path the first time it is used; an
        // existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String serverFile(String path) {
        // Any read error, including a file not yet written, gives "", so polling conditions that
        // use contains simply stay false until the server writes the file.
        try {
            return new String(Files.readAllBytes(new File(server.getDataFolder(), path).toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private long permissionUpdates() {
        // Counts the BROADCAST_UPDATE_PERMISSIONS_FINISHED intents in a copy of the recorded
        // broadcasts. await clears that list when it finds a match.
        return new ArrayList<>(shadowOf(context).getBroadcastIntents()).stream().filter(i -> "BROADCAST_UPDATE_PERMISSIONS_FINISHED".equals(i.getAction())).count();
    }

    private Object result(String action) {
        // Most tasks report their outcome as a serializable enum in BROADCAST_PARAM_RESULT.
        return await(action).getSerializableExtra("BROADCAST_PARAM_RESULT");
    }

    /** The next broadcast of this action; earlier broadcasts are dropped. */
    private Intent await(String action) {
        // Polls for up to 20 seconds, every 20 ms.
        long giveUp = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < giveUp) {
            // Idling the main looper first delivers broadcasts that the tasks posted back to the
            // main thread.
            ShadowLooper.idleMainLooper();
            // Iterates over a copy, because the recorded list is cleared inside the loop.
            for (Intent intent : new ArrayList<>(shadowOf(context).getBroadcastIntents())) {
                if (action.equals(intent.getAction())) {
                    // On a match every recorded broadcast is cleared, not just this one. The next
                    // await therefore waits for a new broadcast and cannot see an old one of the
                    // same action.
                    shadowOf(context).clearBroadcastIntents();
                    return intent;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test instead of continuing silently.
                throw new AssertionError(e);
            }
        }
        // The message names the action that never arrived.
        throw new AssertionError("no " + action);
    }
}
