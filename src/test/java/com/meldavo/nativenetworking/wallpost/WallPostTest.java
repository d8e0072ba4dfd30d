/*
 * Drives the networking wall end to end under Robolectric against a local stub server: posts are
 * created, liked, commented on, edited and deleted, both through the request tasks directly and
 * through the wall screens, dialogs and image cropper. Each test first gets a signed-in attendee,
 * either with logIn, which loads the bundled event configuration and seeds a session file on the
 * stub server, or with the sample-event sign-in helpers. Outcomes are read from three places: the
 * finished broadcasts the tasks send (matched in order through the shared consumed index), the
 * local WALLPOSTS table through posts(), and the server's JSON through serverGet. Every
 * asynchronous wait goes through await, which polls a condition while idling the main looper.
 */
package com.meldavo.nativenetworking.wallpost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.R;
import com.meldavo.SampleEvent;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesJobsTest;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.wallpost.details.WallPostDetailsFragment;
import com.meldavo.nativenetworking.wallpost.list.WallPostListFragment;
import com.meldavo.nativenetworking.wallpost.requests.CreateWallPostCommentTask;
import com.meldavo.nativenetworking.wallpost.requests.CreateWallPostTask;
import com.meldavo.nativenetworking.wallpost.requests.DeleteWallPostTask;
import com.meldavo.nativenetworking.wallpost.requests.LikeWallPostTask;
import com.meldavo.nativenetworking.wallpost.requests.UpdateWallPostTask;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.FragmentUtils;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The wall as its screens drive it: a post with an image, a like, a comment, an edit, a delete. */
@RunWith(RobolectricTestRunner.class)
public class WallPostTest {

    /**
     * Attendee uuid used as the signed-in attendee in the seeded session, as the author of every
     * post and comment, and as the one expected liker.
     */
    private static final String ME = "a77e0001-0000-4000-8000-0000000000aa";

    /**
     * Set by logIn or by the test itself before any helper reads it, because posts, serverGet and
     * awaitBroadcast all use it.
     */
    private Application context;
    private String eventUuid;
    /** The broadcasts before this index have been awaited already. */
    private int consumed;

    /**
     * The stub server is shared by all tests, which only start it, so it is stopped once after the
     * class.
     */
    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /**
     * One post goes through its whole life by calling the request tasks directly; after each step
     * the test waits for that task's finished broadcast, then checks the local table or the
     * server.
     */
    @Test
    public void aPostWithAnImageIsLikedCommentedEditedAndDeleted() throws Exception {
        logIn();

        // An 8 by 8 PNG in the cache directory gives the create task a real file to send as the
        // post's image.
        File image = new File(context.getCacheDir(), "post.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WallPost draft = new WallPost(eventUuid, ME);
        draft.setContent("Hello wall");
        new CreateWallPostTask(context, draft, image).execute();
        // The create task reports its outcome as a serializable extra on its finished broadcast.
        assertEquals(NetworkingConstants.WallPostUpdateResult.Succeeded, awaitBroadcast("BROADCAST_WALLPOST_UPDATE_FINISHED").getSerializableExtra("BROADCAST_PARAM_RESULT"));
        // posts() is ordered newest first, and only this one post exists, so index 0 is the one
        // just created.
        WallPost post = posts().get(0);
        assertEquals("Hello wall", post.getContent());
        assertEquals(ME, post.getAttendeeUuid());
        // Reading one byte from the image URL shows the server kept the uploaded file and returns
        // it.
        try (InputStream in = new URL(post.getImageUrl()).openStream()) {
            assertTrue(in.read() >= 0);
        }

        VolleyNetworkQueue queue = VolleyNetworkQueue.getInstance(context);
        // The like is set on the local object first; the task then sends that state, and the
        // reloaded row must show it.
        post.addMyLike();
        new LikeWallPostTask(context, post, queue).execute();
        awaitBroadcast("BROADCAST_WALLPOST_LIKED_FINISHED");
        assertTrue(posts().get(0).isLikedByMe());

        // Created time is given in seconds, the same unit the wall sorts by.
        WallPostComment comment = new WallPostComment(null, eventUuid, ME, post.getUuid(), null, System.currentTimeMillis() / 1000, "Nice", null);
        new CreateWallPostCommentTask(context, post, comment).execute();
        awaitBroadcast("BROADCAST_WALLPOST_COMMENT_CREATE_FINISHED");
        // The comment is checked in both places: its count in the local table and its quoted text
        // inside the server's copy of the post.
        assertEquals(1, WallPostCommentQueries.getInstance(context).countCommentsForWallpost(post));
        assertTrue(serverGet("/events/" + eventUuid + "/activities/" + post.getUuid()).contains("\"Nice\""));

        post.setContent("Edited");
        new UpdateWallPostTask(context, queue, post, null).execute();
        awaitBroadcast("BROADCAST_WALLPOST_ITEM_UPDATE_FINISHED");
        assertEquals("Edited", posts().get(0).getContent());

        new DeleteWallPostTask(context, post).execute();
        // Deletion sends no broadcast waited on here, so the test polls the server until the
        // event's activity list is an empty JSON array.
        await(() -> serverGet("/events/" + eventUuid + "/activities").equals("[]"));

        // an edit that cannot reach the server is reported as failed, so the post dialog can close
        StubServer.stop();
        new UpdateWallPostTask(context, queue, post, null).execute();
        assertEquals(NetworkingConstants.WallPostUpdateResult.RequestFailed, awaitBroadcast("BROADCAST_WALLPOST_ITEM_UPDATE_FINISHED").getSerializableExtra("BROADCAST_PARAM_RESULT"));
    }

    /**
     * Native graphics mode makes bitmap decoding and cropping produce real pixels, which the later
     * square-image check depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void postsWrittenOnTheWallWithACroppedImageAndEditedAreStoredAndShown() throws Exception {
        context = FavoritesJobsTest.openSampleEventLoggedIn(ME, "wall-session");
        eventUuid = EventsManager.getInstance().getCurrentEvent().getUuid();
        // Wanda's account and record; the app starts without the seeded session and she signs in on the login screen
        String network = "/v1/networks/" + NativeNetworkingManager.getInstance(context).getApiKey();
        for (Object[] seed : new Object[][]{{"/accounts/", new JSONObject().put("attendee_uuid", ME).put("email", "wanda@wall.example")
                .put("password", "wanda-pass").put("events", new JSONArray().put(eventUuid))},
                {"/attendee_records/", new JSONObject().put("uuid", ME).put("first_name", "Wanda").put("last_name", "Wall")}}) {
            File file = StubServer.start().dataFile(network + seed[0] + ME + ".json");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), seed[1].toString().getBytes(StandardCharsets.UTF_8));
        }
        // Signs in through the login screen with the seeded credentials, then opens the wall by
        // its meglink.
        MainActivity main = SampleEvent.startSignedIn(context, "wanda@wall.example", "wanda-pass");
        FragmentLauncher.handleMeglink(main, "", NetworkingConstants.WALLPOSTS_MEGLINK, 0, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The first post gets a picture, picked and cropped
        View dialog = openPostDialog(main, main.findViewById(R.id.wallpost_header), "With a picture");
        // The image button shows a chooser; clicking item 0 leads to the cropper being started for
        // a result from the main activity.
        dialog.findViewById(R.id.create_wallpost_image).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent cropping = shadowOf(main).getNextStartedActivityForResult().intent;
        // The crop activity is built from the exact intent the main activity started, so its
        // result can be handed back under that request.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
        // The picked image is 40 by 30, not square, so the equal width and height checked later
        // come from the crop.
        File picture = new File(context.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the cropper's own pick request with the file's URI, as a gallery would.
        shadowOf(cropper).receiveResult(shadowOf(cropper).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ((ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        // Hands the cropper's result code and intent back to the main activity under the original
        // cropping request.
        shadowOf(main).receiveResult(cropping, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        dialog.findViewById(R.id.create_wallpost_post).performClick();
        RecyclerView wall = main.findViewById(R.id.wallpost_list_recycler_view);
        // Done once the wall shows exactly this post and the create dialog fragment has been
        // removed.
        await(() -> shownPosts(wall).equals(List.of("With a picture")) && main.getSupportFragmentManager().findFragmentByTag("createWallPost") == null);

        // the wall orders posts by their creation second: the next one is written a second later
        Thread.sleep(1000);
        openPostDialog(main, main.findViewById(R.id.wallpost_header), "Just words").findViewById(R.id.create_wallpost_post).performClick();
        await(() -> shownPosts(wall).equals(List.of("Just words", "With a picture")) && main.getSupportFragmentManager().findFragmentByTag("createWallPost") == null);

        // The newest post, edited from its row
        openPostDialog(main, wall.getChildAt(0).findViewById(R.id.wallpost_cell_edit), "Just words, edited").findViewById(R.id.create_wallpost_post).performClick();
        // The edited text replaces the old one in the same row, and the row stays first.
        await(() -> shownPosts(wall).equals(List.of("Just words, edited", "With a picture")));
        String stored = serverGet("/events/" + eventUuid + "/activities");
        // The old text is searched with its quotes, so it does not match as a prefix of the edited
        // text.
        assertTrue(stored.contains("Just words, edited") && !stored.contains("\"Just words\""));
        // Newest first, so index 1 is the older post, the one with the picture.
        WallPost pictured = posts().get(1);
        try (InputStream in = new URL(pictured.getImageUrl()).openStream()) {
            Bitmap image = BitmapFactory.decodeStream(in);
            assertEquals(image.getWidth(), image.getHeight());
        }

        // She likes her newest post, opens it, unlikes and likes it again there, and its count opens the likers list: herself
        wall.getChildAt(0).findViewById(R.id.wallpost_cell_like).performClick();
        // The like count label must read 1 after the tap on the row.
        await(() -> "1".equals(((TextView) wall.getChildAt(0).findViewById(R.id.wallpost_cell_likes)).getText().toString()));
        wall.getChildAt(0).findViewById(R.id.wallpost_cell_content).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The details fragment is the last one on the stack once the looper has run the tap.
        View details = FragmentUtils.getLastFragmentFromStack(main).getView();
        await(() -> details.findViewById(R.id.wallpost_header_likes) != null);
        // Moves the broadcast index to the current end, so the likes sent before this point are
        // not taken as answers to the taps below.
        consumed = shadowOf(context).getBroadcastIntents().size();
        // The post starts liked, so the first tap must show 0 and the second 1; each count is
        // checked right after the tap, before its finished broadcast is awaited.
        for (String count : new String[]{"0", "1"}) {
            details.findViewById(R.id.wallpost_header_like).performClick();
            assertEquals(count, ((TextView) details.findViewById(R.id.wallpost_header_likes)).getText().toString());
            awaitBroadcast("BROADCAST_WALLPOST_LIKED_FINISHED");
        }
        details.findViewById(R.id.wallpost_header_likes).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView likers = FragmentUtils.getLastFragmentFromStack(main).getView().findViewById(R.id.listView);
        await(() -> likers.getAdapter() != null && likers.getAdapter().getCount() == 1);
        Cursor liker = (Cursor) likers.getAdapter().getItem(0);
        // The likers adapter returns cursor rows; the UUID column of its only row must be the
        // signed-in attendee.
        assertEquals(ME, liker.getString(liker.getColumnIndex("UUID")));
    }

    /** Taps the view that opens the post dialog and types the text; the dialog's view. */
    @Test
    public void aPostBeingWrittenKeepsItsTextWhenTheDeviceTurns() throws Exception {
        // A local context is used here because this test does not call logIn and starts from a
        // first launch.
        Application context = RuntimeEnvironment.getApplication();
        // the first visit leaves the event's survey behind the home screen
        ActivityController<MainActivity> main = SampleEvent.start(SampleEvent.firstLaunch(context));
        // The EULA is accepted before the wall can be opened.
        SampleEvent.acceptEula();
        FragmentLauncher.handleMeglink(main.get(), "", NetworkingConstants.WALLPOSTS_MEGLINK, 0, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        openPostDialog(main.get(), main.get().findViewById(R.id.wallpost_header), "Written before turning");

        // Recreating the activity stands in for the device turning; the dialog fragment must come
        // back, still showing, with the typed text.
        main.recreate();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        DialogFragment dialog = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("createWallPost");
        assertTrue(dialog.getDialog().isShowing());
        assertEquals("Written before turning", ((EditText) dialog.getView().findViewById(R.id.create_wallpost_content)).getText().toString());
    }

    @Test
    public void theWallThatTheSystemRecreatesStillShowsTheSignedInAttendee() throws Exception {
        // A bare host activity holds only the wall list fragment, so recreate exercises restoring
        // it from its own arguments and state.
        logIn();
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                WallPostListFragment.newInstance(EventsManager.getInstance().getLoggedAttendee(), eventUuid)).commitNow();

        host.recreate();
        // The header shows the logged attendee's first and last names; trim drops any padding
        // around them.
        assertEquals("Wanda Wall", ((TextView) host.get().findViewById(R.id.wallpost_header_fullname)).getText().toString().trim());
    }

    @Test
    public void aPostThatTheSystemRecreatesIsStillShown() throws Exception {
        logIn();
        WallPost draft = new WallPost(eventUuid, ME);
        draft.setContent("Still here");
        // A post with no image, created through the task and awaited, so the details fragment has
        // a row to show.
        new CreateWallPostTask(context, draft, null).execute();
        awaitBroadcast("BROADCAST_WALLPOST_UPDATE_FINISHED");
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, WallPostDetailsFragment.newInstance(
                EventsManager.getInstance().getLoggedAttendee(), eventUuid, posts().get(0).getUuid())).commitNow();

        host.recreate();
        // After recreate the details view can appear only once loading ends, so the test polls for
        // it.
        await(() -> host.get().findViewById(R.id.wallpost_header_content) != null);
        assertEquals("Still here", ((TextView) host.get().findViewById(R.id.wallpost_header_content)).getText().toString());
        // The post is deleted and the server polled until its list is empty.
        new DeleteWallPostTask(context, posts().get(0)).execute();
        await(() -> serverGet("/events/" + eventUuid + "/activities").equals("[]"));
    }

    /**
     * Idling the looper lets the click's fragment transaction run before the dialog is looked up
     * by its tag.
     */
    private View openPostDialog(MainActivity main, View opener, String text) {
        opener.performClick();
        ShadowLooper.idleMainLooper();
        View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("createWallPost")).getView();
        ((EditText) dialog.findViewById(R.id.create_wallpost_content)).setText(text);
        return dialog;
    }

    /**
     * Reads the content text of each row attached to the list, top to bottom; rows scrolled off
     * are not included.
     */
    private static List<String> shownPosts(RecyclerView wall) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < wall.getChildCount(); i++) {
            shown.add(((TextView) wall.getChildAt(i).findViewById(R.id.wallpost_cell_content)).getText().toString());
        }
        return shown;
    }

    @Test
    public void aPostTheServerRefusesIsReportedAsFailed() throws Exception {
        logIn();
        // An unknown session token makes the server refuse the create, which the task must report
        // as Invalid.
        NativeNetworkingManager.getInstance(context).setSessionToken("unknown-session");
        WallPost draft = new WallPost(eventUuid, ME);
        draft.setContent("Nobody sees this");
        new CreateWallPostTask(context, draft, null).execute();
        assertEquals(NetworkingConstants.WallPostUpdateResult.Invalid, awaitBroadcast("BROADCAST_WALLPOST_UPDATE_FINISHED").getSerializableExtra("BROADCAST_PARAM_RESULT"));
    }

    /**
     * Loads the bundled configuration package, selects the default event, and then seeds a session
     * named wall-session on the stub server with the ME attendee.
     */
    private void logIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        File root = new File(context.getFilesDir(), "storage");
        EventsManager manager = EventsManager.getInstance();
        manager.setContext(context);
        manager.setAppConfigurationDirectory(new File(root, "config"));
        manager.setEventsConfigurationPackageFilePathInAssets("android_app_config.tar");
        // Extraction and dynamic configuration must come before prepareEvents, which is followed
        // by choosing the default event.
        manager.extractAppConfigurationPackage(true);
        manager.loadDynamicAppConfiguration();
        manager.prepareEvents();
        manager.setCurrentEvent(manager.getDefaultEvent());
        eventUuid = manager.getCurrentEvent().getUuid();

        StubServer server = StubServer.start();
        File session = server.dataFile("/v1/networks/" + NativeNetworkingManager.getInstance(context).getApiKey() + "/sessions/wall-session.json");
        session.getParentFile().mkdirs();
        Files.write(session.toPath(), ("{\"attendee_uuid\": \"" + ME + "\"}").getBytes(StandardCharsets.UTF_8));
        // The client token must match the session file's name so the server maps requests to ME.
        NativeNetworkingManager.getInstance(context).setSessionToken("wall-session");
        JSONObject me = new JSONObject("{\"uuid\": \"" + ME + "\", \"first_name\": \"Wanda\", \"last_name\": \"Wall\"}");
        // The same JSON is passed both parsed into an Attendee and raw.
        manager.setLoggedAttendee(Attendee.attendeeFromJSON(context, me, null), me);
    }

    /**
     * Reads every post from the local database, newest first by creation time.
     */
    private List<WallPost> posts() {
        return WallPostQueries.getInstance(context).getAllWallPostListFromCursor(
                UserDatabaseHelper.getInstance(context).rawQuery("SELECT * FROM WALLPOSTS ORDER BY CREATED_AT DESC"));
    }

    /**
     * Builds the full URL from the API host, network key and path; it always sends the
     * wall-session token, whatever token the client holds.
     */
    private String serverGet(String path) throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL(NativeNetworkingManager.getInstance(context).getApiHost()
                + "/v1/networks/" + NativeNetworkingManager.getInstance(context).getApiKey() + path).openConnection();
        get.setRequestProperty("X-Session-Token", "wall-session");
        try (InputStream in = get.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A one-element array carries the match out of the lambda; the copied list is scanned from
     * consumed, and consumed moves past the first match, so each broadcast is returned at most
     * once.
     */
    private Intent awaitBroadcast(String action) throws Exception {
        Intent[] found = new Intent[1];
        await(() -> {
            List<Intent> intents = new ArrayList<>(shadowOf(context).getBroadcastIntents());
            for (int i = consumed; i < intents.size(); i++) {
                if (action.equals(intents.get(i).getAction())) {
                    found[0] = intents.get(i);
                    consumed = i + 1;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Polls every 50 ms and idles the main looper between polls so posted callbacks and broadcasts
     * run; after 20 seconds the assertion fails with timed out.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long giveUp = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < giveUp);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
