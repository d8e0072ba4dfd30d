package com.meldavo.nativenetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import stubserver.StubServer;

/** Login, sign-up, access code, resend, profile editing, adding attendees and check-in against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private Application context;
    private StubServer server;
    private String network;
    private String eventUuid;

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Field instance = NativeNetworkingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        EventsManager manager = EventsManager.getInstance();
        manager.setContext(context);
        manager.setAppConfigurationDirectory(new File(context.getFilesDir(), "config"));
        manager.setEventsConfigurationPackageFilePathInAssets("android_app_config.tar");
        assertTrue(manager.extractAppConfigurationPackage(true));
        assertTrue(manager.loadDynamicAppConfiguration());
        assertTrue(manager.prepareEvents());
        manager.setCurrentEvent(manager.getDefaultEvent());
        manager.clearLoggedAttendee();
        eventUuid = manager.getCurrentEvent().getUuid();
        network = manager.getNetworkApiKey();
        server = StubServer.start();
    }

    @Test
    public void signUpWithAccessCodeThenLogIn() throws Exception {
        String email = "ann" + UUID.randomUUID() + "@example.org";
        String accessCode = addAttendee(email);

        new AccessCodeAuthorizationTask(context, accessCode).execute();
        assertEquals(AccessCodeAuthenticationResult.Succeeded, result("BROADCAST_ACCESS_CODE_AUTHENTICATION_FINISHED"));
        new EmailAndPasswordSignUpOrLoginTask(context, email, "annspass", NetworkingAuthenticationType.SIGNUP).execute();
        assertEquals(EmailAndPasswordResult.Succeeded, result("BROADCAST_SIGN_UP_WITH_EMAIL_AND_PASSWORD_FINISHED"));
        assertTrue(NativeNetworkingManager.getInstance(context).userIsLogged());

        NativeNetworkingManager.getInstance(context).setSessionToken(null);
        new EmailAndPasswordSignUpOrLoginTask(context, email, "annspass", NetworkingAuthenticationType.LOGIN).execute();
        assertEquals(EmailAndPasswordResult.Succeeded, result("BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED"));
        assertNotNull(NativeNetworkingManager.getInstance(context).getSessionToken());
    }

    @Test
    public void loginWithWrongCredentialsIsInvalid() throws Exception {
        String email = "ben" + UUID.randomUUID() + "@example.org";
        seedAccount(email, "benspass");
        new EmailAndPasswordSignUpOrLoginTask(context, email, "wrongpass", NetworkingAuthenticationType.LOGIN).execute();
        assertEquals(EmailAndPasswordResult.Invalid, result("BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED"));
        assertEquals(null, NativeNetworkingManager.getInstance(context).getSessionToken());
    }

    @Test
    public void accessCodeOpensASessionOnceAndIsRefusedWhenUnknown() throws Exception {
        String accessCode = addAttendee("cy" + UUID.randomUUID() + "@example.org");
        logOut();
        new AccessCodeAuthorizationTask(context, "NOSUCHCODE").execute();
        assertEquals(AccessCodeAuthenticationResult.Failed, result("BROADCAST_ACCESS_CODE_AUTHENTICATION_FINISHED"));

        new AccessCodeAuthorizationTask(context, accessCode).execute();
        assertEquals(AccessCodeAuthenticationResult.Succeeded, result("BROADCAST_ACCESS_CODE_AUTHENTICATION_FINISHED"));
        SharedPreferences preferences = ApplicationManager.getAppSharedPreferences(context);
        assertTrue(preferences.getBoolean("SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL", false));
    }

    @Test
    public void resendMailsTheAccessCode() throws Exception {
        String email = "dee" + UUID.randomUUID() + "@example.org";
        String accessCode = addAttendee(email);
        new RequestAccessCodeTask(context, email).execute();
        assertEquals(AccessCodeResendResult.Succeeded, result("BROADCAST_ACCESS_CODE_RESEND_FINISHED"));
        assertTrue(serverFile("/outbox/" + email.toLowerCase() + ".json").contains(accessCode));

        new RequestAccessCodeTask(context, "unknown@example.org").execute();
        assertEquals(AccessCodeResendResult.EmailNotFound, result("BROADCAST_ACCESS_CODE_RESEND_FINISHED"));
    }

    @Test
    public void editedOwnProfileReachesTheServer() throws Exception {
        String email = "eve" + UUID.randomUUID() + "@example.org";
        String uuid = seedAccount(email, "evespass");
        new EmailAndPasswordSignUpOrLoginTask(context, email, "evespass", NetworkingAuthenticationType.LOGIN).execute();
        assertEquals(EmailAndPasswordResult.Succeeded, result("BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED"));
        NativeNetworkingManager.getInstance(context).fetchLoggedAttendeeDetailsFromServer(true);
        await("BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_UNCHANGED");

        Attendee edited = Attendee.attendeeFromJSON(context, new JSONObject()
                .put("uuid", uuid).put("first_name", "Eve").put("last_name", "Stone").put("company", "Harbour Ltd")
                .put("websites", new org.json.JSONArray()), "e1");
        new AttendeeDetailsUpdateTask(context, edited, null, null, false, false).execute();
        assertEquals(AttendeeDetailsUpdateResult.Succeeded, result("BROADCAST_ATTENDEE_DETAILS_UPDATE_FINISHED"));
        assertTrue(serverFile("/v1/networks/" + network + "/attendee_records/" + uuid + ".json").contains("Harbour Ltd"));
        await("BROADCAST_LOGGED_ATTENDEE_DETAILS_FETCHED_FROM_SERVER");
        assertEquals("Harbour Ltd", EventsManager.getInstance().getLoggedAttendee().getCompany());
    }

    @Test
    public void adminAddsAnAttendee() throws Exception {
        String email = "fay" + UUID.randomUUID() + "@example.org";
        String accessCode = addAttendee(email);
        assertEquals(8, accessCode.length());
        File records = new File(server.getDataFolder(), "v1/networks/" + network + "/attendee_records");
        boolean found = false;
        for (File record : records.listFiles()) {
            found |= record.isFile() && new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8).contains(email);
        }
        assertTrue(found);
    }

    @Test
    public void checkInAndOut() throws Exception {
        logInAsAdmin();
        String uuid = seedAccount("gus" + UUID.randomUUID() + "@example.org", "gusspass");
        String record = "/v1/networks/" + network + "/attendee_records/" + uuid + ".json";
        new AttendeeCheckInUpdateTask(context, uuid, true).execute();
        assertEquals("", await("BROADCAST_ATTENDEE_CHECK_IN_FINISHED").getStringExtra("BROADCAST_PARAM_RESULT"));
        assertTrue(serverFile(record).contains("checked_in"));
        new AttendeeCheckInUpdateTask(context, uuid, false).execute();
        assertEquals("", await("BROADCAST_ATTENDEE_CHECK_IN_FINISHED").getStringExtra("BROADCAST_PARAM_RESULT"));
        assertTrue(serverFile(record).contains("checked_out"));
    }

    // ---------------------------------------------------------------------------------------------

    /** An organiser adds an attendee with this email, as on the edit profile screen; returns its access code. */
    private String addAttendee(String email) throws Exception {
        logInAsAdmin();
        Attendee attendee = Attendee.attendeeFromJSON(context, new JSONObject()
                .put("uuid", UUID.randomUUID().toString()).put("first_name", "New").put("last_name", "Attendee").put("email", email)
                .put("websites", new org.json.JSONArray()), "e1");
        new AddNewAttendeeTask(context, attendee, null, null, false, false, eventUuid, "test-pass").execute();
        Intent intent = await("BROADCAST_ADD_ATTENDEE_FINISHED");
        assertEquals(AttendeeDetailsUpdateResult.Succeeded, intent.getSerializableExtra("BROADCAST_PARAM_RESULT"));
        return intent.getStringExtra("BROADCAST_SECOND_PARAM_RESULT");
    }

    private void logInAsAdmin() throws Exception {
        String email = "org" + UUID.randomUUID() + "@eventhost.example";
        seedAccount(email, "orgspass");
        new EmailAndPasswordSignUpOrLoginTask(context, email, "orgspass", NetworkingAuthenticationType.LOGIN).execute();
        assertEquals(EmailAndPasswordResult.Succeeded, result("BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED"));
    }

    private void logOut() {
        NativeNetworkingManager.getInstance(context).setSessionToken(null);
    }

    /** An account with email and password the server holds, and its attendee; returns the attendee's uuid. */
    private String seedAccount(String email, String password) throws Exception {
        String uuid = UUID.randomUUID().toString();
        write("/v1/networks/" + network + "/accounts/" + uuid + ".json", new JSONObject().put("attendee_uuid", uuid)
                .put("access_code", uuid.substring(0, 8)).put("email", email).put("password", password)
                .put("events", new org.json.JSONArray().put(eventUuid)).toString());
        write("/v1/networks/" + network + "/attendee_records/" + uuid + ".json",
                new JSONObject().put("uuid", uuid).put("first_name", "Seed").put("last_name", "Ed").put("email", email).toString());
        return uuid;
    }

    private void write(String path, String text) throws Exception {
        File file = new File(server.getDataFolder(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String serverFile(String path) throws Exception {
        return new String(Files.readAllBytes(new File(server.getDataFolder(), path).toPath()), StandardCharsets.UTF_8);
    }

    private Object result(String action) {
        return await(action).getSerializableExtra("BROADCAST_PARAM_RESULT");
    }

    /** The next broadcast of this action; earlier broadcasts are dropped. */
    private Intent await(String action) {
        long giveUp = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < giveUp) {
            ShadowLooper.idleMainLooper();
            for (Intent intent : new ArrayList<>(shadowOf(context).getBroadcastIntents())) {
                if (action.equals(intent.getAction())) {
                    shadowOf(context).clearBroadcastIntents();
                    return intent;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + action);
    }
}
