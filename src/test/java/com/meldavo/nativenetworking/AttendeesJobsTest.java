package com.meldavo.nativenetworking;

import static com.meldavo.favorites.FavoritesJobsTest.await;
import static com.meldavo.favorites.FavoritesJobsTest.openSampleEventLoggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.toolbox.NetworkImageView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.SampleEvent;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.main.ScannerActivity;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.AttendeeSectionQueries;
import com.meldavo.nativenetworking.detail_view.AttendeeDetailViewFragment;
import com.meldavo.nativenetworking.detail_view.ShareContactQRCode;
import com.meldavo.nativenetworking.list.AttendeesListFragment;
import com.meldavo.nativenetworking.list.AttendeesSyncManager;
import com.meldavo.nativenetworking.list.MyLeadsListFragment;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.profilematching.ProfileMatchingHolderView;
import com.meldavo.utils.CardStack;
import com.meldavo.utils.FileUtils;
import com.meldavo.utils.ShareContactUtils;
import com.meldavo.widget.TextDrawable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** Attendee sync and list, attendee detail, leads by QR code and profile matching against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttendeesJobsTest {

    private Application context;
    private String me;
    private String ada;
    private String bob;

    /** Each test seeds its own attendees: a fresh server folder keeps the other tests' ones out of its lists. */
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        me = UUID.randomUUID().toString();
        ada = UUID.randomUUID().toString();
        bob = UUID.randomUUID().toString();
        context = openSampleEventLoggedIn(me, me);
        // nor the sample network's attendees that the server replacement ships (README)
        FileUtils.deleteRecursive(StubServer.start().dataFile("/v1/networks/sample-network/attendee_records"));
        // The sync manager, the sections' queries and the request queue keep the context (and database) of the test that made them.
        for (Class<?> holder : new Class<?>[]{AttendeesSyncManager.class, AttendeeSectionQueries.class}) {
            java.lang.reflect.Field instance = holder.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        VolleyNetworkQueue.clearInstance();
        // The event's texts are read before any activity starts, as on a launch: an activity points the events
        // manager at the app's own storage, where this test extracted nothing.
        LocalizationManager.getString("company_size_matchings");
        seedAttendee(me, "Fay", "Vourite", "Mine Ltd", "", "{\"q1\": \"a\", \"q2\": \"b\"}");
        seedAttendee(ada, "Ada", "Lovelace", "Engines Ltd", "speaker", "{\"q1\": \"a\", \"q2\": \"b\"}");
        seedAttendee(bob, "Bob", "Builder", "Bricks AG", "", "{\"q1\": \"a\", \"q2\": \"x\"}");
    }

    @Test
    public void theSyncFillsTheListAndSearchAndFiltersNarrowIt() throws Exception {
        // Fay opens the attendees list from the launcher; each row shows its own attendee's initials (none has a picture)
        MainActivity main = SampleEvent.startSignedIn(context, "fay@example.org", "fays-pass");
        FragmentLauncher.handleMeglink(main, "", "meglink://attendees/collection", 0, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView all = main.findViewById(R.id.listView);
        await(() -> all.getAdapter() != null && all.getAdapter().getCount() == 3);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("AL BB FV", initials(all));
        ((EditText) main.findViewById(R.id.searchEditBox)).setText("build");
        await(() -> all.getAdapter().getCount() == 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("BB", initials(all));

        ListView speakers = show(AttendeesListFragment.newInstance("TAGS like '%speaker%'")).findViewById(R.id.listView);
        await(() -> speakers.getAdapter() != null && speakers.getAdapter().getCount() == 1);
    }

    @Test
    public void anAttendeesDetailScreenHasItsNetworkingButtons() throws Exception {
        sync();
        FragmentActivity activity = show(AttendeeDetailViewFragment.getInstance("meglink://attendees/" + ada));
        await(() -> activity.findViewById(R.id.first_button) != null && activity.findViewById(R.id.third_button) != null);
        activity.findViewById(R.id.first_button).performClick();
        await(() -> serverGet("/favourites?event_id=" + event()).contains(ada));
    }

    @Test
    public void aScannedQrCodeBecomesALeadInMyLeadsAndTheCsv() throws Exception {
        sync();
        File frame = new File(context.getCacheDir(), "badge.png");
        BitMatrix code = new QRCodeWriter().encode(ada, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                image.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ImageIO.write(image, "png", frame);
        // the camera sees the badge for a few frames: a frame read while a sync rewrites the attendees fails, and the scanner retries 2 s later
        System.setProperty("zbar.frames", String.join(File.pathSeparator, frame.getAbsolutePath(), frame.getAbsolutePath(), frame.getAbsolutePath()));
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);

        // the scanned attendee is in the database by the first frame
        await(() -> AttendeeQueries.getInstance(context).getAttendee(ada) != null);
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // the main looper's clock moves on, so that a failed frame's retry 2 s later comes
        try {
            await(() -> {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return hasBroadcast("BROADCAST_NETWORKING_SCAN_SUCCESSFUL");
            });
        } catch (AssertionError timedOut) {
            // timed out in earlier full runs, not reproduced since: the message tells what the frames met
            throw new AssertionError("a frame found no attendee: " + hasBroadcast("BROADCAST_NETWORKING_SCAN_FAILED")
                    + "; the attendee is in the database: " + (AttendeeQueries.getInstance(context).getAttendee(ada) != null)
                    + "; the scanner is finishing: " + scanner.isFinishing(), timedOut);
        }
        scanner.setString(null, "Booth 7");
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // My Leads is open beside the scan tab, as in MyLeadsTabFragment, when the lead is pushed
        ListView leads = show(MyLeadsListFragment.newInstance(null)).findViewById(R.id.listView);
        ShareContactQRCode share = new ShareContactQRCode();
        show(share);
        share.onActivityResult(8765, Activity.RESULT_OK, result);
        await(() -> serverGet("/favourites?event_id=" + event() + "&category=sharedcontacts").contains("Booth 7"));
        await(() -> leads.getAdapter() != null && leads.getAdapter().getCount() == 1);
        assertEquals(ada, ((Cursor) leads.getAdapter().getItem(0)).getString(((Cursor) leads.getAdapter().getItem(0)).getColumnIndex("UUID")));

        // the export writes nothing while the shared contacts, loaded again after the push, are still empty
        await(() -> FavoritesManager.getInstance(context).getFavoriteForCategory("sharedcontacts") != null
                && !FavoritesManager.getInstance(context).getFavoriteForCategory("sharedcontacts").isEmpty());
        // the app's folder, which a first launch's extraction makes (this test extracted the event elsewhere)
        new File(MultiEventsApplication.getInstance().getExternalStoragePath()).mkdirs();
        ShareContactUtils.exportSharedContactsToCSV(scanner);
        String csv = new String(Files.readAllBytes(new File(MultiEventsApplication.getInstance().getExternalStoragePath(),
                "Fay_Vourite_myleads.csv").toPath()), StandardCharsets.UTF_8);
        assertTrue(csv, csv.startsWith("Date;Time;") && csv.contains("Booth 7") && csv.contains("Lovelace"));
    }

    @Test
    public void matchingCardsShowTheScoredAttendeesBestFirst() throws Exception {
        // as a completed login leaves it (NativeNetworkingManager.userIsLogged): the sync's end then fetches the matching scores
        ApplicationManager.getAppSharedPreferences(context).edit().putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", true).apply();
        sync();
        // the scores are stored one attendee at a time on the task's worker thread
        await(() -> Integer.valueOf(100).equals(AttendeeQueries.getInstance(context).getAttendee(ada).getMatchingScore())
                && Integer.valueOf(5).equals(AttendeeQueries.getInstance(context).getAttendee(bob).getMatchingScore()));

        FragmentActivity activity = show(ProfileMatchingHolderView.newInstance("match_making/collection"));
        CardStack cards = activity.findViewById(R.id.profile_matching_card_stack);
        await(() -> cards.getChildCount() == 2);
        TextView top = cards.getChildAt(1).findViewById(R.id.profile_header_first_name);
        assertEquals("Ada", top.getText().toString());
        cards.getChildAt(1).findViewById(R.id.profile_match_decline_btn).performClick();
        await(() -> cards.getTopIndex() == 1);
    }

    // ---------------------------------------------------------------------------------------------

    /** The attendee sync, up to its end (which also fetches the matching scores). */
    private void sync() throws Exception {
        AttendeesSyncManager.getInstance(context).sync();
        await(() -> hasBroadcast("BROADCAST_SYNC_FINISHED"));
    }

    /** The initials that the list's rows show in place of their attendees' pictures. */
    private static String initials(ListView list) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            NetworkImageView picture = list.getChildAt(i).findViewById(R.id.image);
            shown.append(' ').append(((TextDrawable) picture.getDrawable()).getText());
        }
        return shown.toString().trim();
    }

    private FragmentActivity show(Fragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    private void seedAttendee(String uuid, String first, String last, String company, String tags, String answers) throws Exception {
        String payload = new JSONArray().put(new JSONObject().put("answers_json", answers).toString()).toString();
        write("/accounts/" + uuid + ".json", new JSONObject().put("attendee_uuid", uuid).put("email", first.toLowerCase() + "@example.org")
                .put("password", first.toLowerCase() + "s-pass").put("events", new JSONArray().put(event())).toString());
        write("/attendee_records/" + uuid + ".json", new JSONObject().put("uuid", uuid).put("first_name", first).put("last_name", last)
                .put("company", company).put("tags", tags).put("survey_answer_json_payload", payload).toString());
    }

    private String event() {
        return EventsManager.getInstance().getCurrentEvent().getUuid();
    }

    private String api() {
        return "/v1/networks/" + NativeNetworkingManager.getInstance(context).getApiKey();
    }

    private void write(String path, String json) throws Exception {
        File file = StubServer.start().dataFile(api() + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private String serverGet(String path) throws Exception {
        java.net.HttpURLConnection get = (java.net.HttpURLConnection) new java.net.URL(
                NativeNetworkingManager.getInstance(context).getApiHost() + api() + path).openConnection();
        get.setRequestProperty("X-Session-Token", me);
        try (java.io.InputStream in = get.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private boolean hasBroadcast(String action) {
        for (Intent intent : new ArrayList<>(shadowOf(context).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
