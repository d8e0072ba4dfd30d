/*
 * Exercises the sample event's content screens under Robolectric. Each test either places a list
 * or detail fragment straight into a bare FragmentActivity's container, or starts the event screen
 * through the launcher and reaches screens by the side menu or by meglinks. The @Before step opens
 * the sample event and rebuilds the activity, so every test starts with the event's data and an
 * empty container. The helpers show, await and rows turn loader results into counts by running the
 * main looper between checks. Tests that fetch files over HTTP start the stub server themselves,
 * and the class stops it once at the end.
 */
package com.meldavo.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.meldavo.R;
import com.meldavo.SampleEvent;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.detailview.DetailImageViewFragment;
import com.meldavo.detailview.DetailViewActionListenerManager;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.fragments.DocumentDownloadProgressFragment;
import com.meldavo.fragments.WebviewFragment;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.utils.FragmentUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The event content screens on the sample event, built by their own entry classes and shown in an
 * activity's fragment container.
 */
@RunWith(RobolectricTestRunner.class)
public class EventContentTest {

    private static final String NORDLICHT = "b0070001-0000-4000-8000-000000000001";
    /**
     * Host activity rebuilt before each test; its content view is only the container that
     * fragments are placed into.
     */
    private FragmentActivity activity;

    @Before
    public void openSampleEvent() {
        Context context = RuntimeEnvironment.getApplication();
        // The sample event is opened before the activity is built, so fragments created later read
        // its data.
        SampleEvent.open(context);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The theme is set before any fragment inflates, so the fragments' views resolve the app
        // theme's attributes.
        activity.setTheme(R.style.MEGAppTheme);
        FrameLayout container = new FrameLayout(activity);
        // The container takes R.id.fragment_container because show() replaces into that id and a
        // tapped row's detail screen is looked up there afterwards.
        container.setId(R.id.fragment_container);
        activity.setContentView(container);
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after all tests, since several tests start the stub server and leave it
        // running.
        StubServer.stop();
    }

    private <T extends Fragment> T show(T fragment) {
        // commitNow attaches the fragment synchronously, so its view exists on return; the idle
        // then runs what it posted to the main looper, such as its loaders' first work.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    /** Lets the loaders (background threads) and the main looper run until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 250 times with 20 ms sleeps, about 5 seconds, and returns quietly when
        // time runs out; callers assert afterwards, so a timeout shows as a failed assertion.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Idling after each sleep delivers the results that background loaders posted to the
            // main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the count reached rather than a boolean, so assertEquals(6, rows(list, 6)) reports
     * the actual count on a timeout; the adapter must already be set, since getCount is called on
     * it directly.
     */
    private int rows(Fragment fragment, int expected) throws InterruptedException {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        await(() -> list.getAdapter().getCount() == expected);
        return list.getAdapter().getCount();
    }

    @Test
    public void aCollectionListsTheSampleRowsAndASearchNarrowsThem() throws InterruptedException {
        BaseFragment list = show(ListViewFragmentFactory.getListViewFragment(activity, DatabaseEntityAliases.BOOTH, null, true, "meglink://booths/collection"));
        // The six rows are the sample event's booths.
        assertEquals(6, rows(list, 6));
        ((EditText) list.getView().findViewById(R.id.searchEditBox)).setText("nord");
        // The search box re-filters the list; "nord" leaves one of the six rows.
        assertEquals(1, rows(list, 1));
    }

    @Test
    public void aTappedRowOpensItsDetailScreenWithItsSections() throws InterruptedException {
        BaseFragment list = show(ListViewFragmentFactory.getListViewFragment(activity, DatabaseEntityAliases.BOOTH, null, true, "meglink://booths/collection"));
        ((EditText) list.getView().findViewById(R.id.searchEditBox)).setText("nordlicht");
        // Narrowing to one row makes row 0 the exhibitor, whatever order the list uses.
        rows(list, 1);
        ListView listView = list.getView().findViewById(android.R.id.list);
        // A row view is built with getView to pass as the clicked view, with position 0 and id 0.
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Pending transactions are run so the fragment the click committed is in the container
        // before it is looked up.
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment detail = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(detail instanceof DetailViewWithSectionsFragment);
        ExpandableListView sectionList = detail.getView().findViewById(R.id.detail_view_list);
        // Only these sections are required; the group list may hold more, so containsAll is used
        // rather than equality.
        List<String> expected = Arrays.asList("title", "contact_details", "description", "locations",
                "related_products", "related_people", "related_sessions", "note");
        List<String> sections = new ArrayList<>();
        await(() -> {
            // The list is rebuilt on each poll, since the group count can change while the
            // detail's data loads.
            sections.clear();
            for (int i = 0; i < sectionList.getExpandableListAdapter().getGroupCount(); i++) {
                sections.add(((MegCursorAdapter) sectionList.getExpandableListAdapter().getGroup(i)).getDetailSection());
            }
            return sections.containsAll(expected);
        });
        // the exhibitor's sections of the sample event that have rows
        assertTrue(sections.toString(), sections.containsAll(expected));
        // the headers' icons are white; the contact rows' icons, of the same resources, keep their colours
        for (int i = 0; i < sections.size(); i++) {
            // Every header is built before the contact rows so that any tint a header applied to a
            // shared drawable would already show on the rows built after it.
            sectionList.getExpandableListAdapter().getGroupView(i, true, null, sectionList);
        }
        // The first child of the contact-details group is a view holding its own ListView of
        // contact rows.
        ListView rows = sectionList.getExpandableListAdapter().getChildView(sections.indexOf("contact_details"), 0, true, null, sectionList)
                .findViewById(R.id.card_view_list);
        List<Object> filters = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            ImageView icon = rows.getAdapter().getView(i, null, rows).findViewById(R.id.icon);
            // Rows without an icon view are skipped, so only icon rows add an entry.
            if (icon != null) {
                filters.add(icon.getDrawable().getColorFilter());
            }
        }
        // Six icon rows, each with no colour filter; a tint carried over from the headers would
        // put a non-null filter in the list.
        assertEquals(Arrays.asList(null, null, null, null, null, null), filters);
    }

    @Test
    public void aDetailActionFavouritesAndShares() {
        show(DetailViewWithSectionsFragment.getInstance("meglink://BOOTH/" + NORDLICHT));
        // The action manager is built by hand for the booth; setContentValues gives it the uuid
        // and title that the actions read.
        DetailViewActionListenerManager actions = new DetailViewActionListenerManager(activity, DatabaseEntityAliases.BOOTH, NORDLICHT);
        ContentValues row = new ContentValues();
        row.put("uuid", NORDLICHT);
        row.put("title", "Nordlicht Labs");
        actions.setContentValues(row);
        // The favourites store is checked under the logged attendee's uuid, the key the favourite
        // was saved with.
        assertTrue(actions.onFavoritesClickListener());
        assertTrue(FavoritesManager.getInstance(activity).itemIsInFavorites(DatabaseEntityAliases.BOOTH, NORDLICHT, EventsManager.getInstance().getLoggedAttendeeUuid()));
        actions.onShareClickListener();
        // Sharing starts a chooser; the share intent itself is the one wrapped in its
        // EXTRA_INTENT, whose text must carry the title put into the row.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Nordlicht Labs"));
    }

    @Test
    public void sessionsAreListedByDayAndTheArrowsStepThroughTheDays() throws Exception {
        MainActivity main = openFromTheLauncher();
        // Row 1 of the menu's first section is the sessions list.
        BaseFragment sessions = menuRow(main, 1);
        View left = sessions.getView().findViewById(R.id.left_arrow);
        View right = sessions.getView().findViewById(R.id.right_arrow);
        // the first day's top-level sessions; no day before it
        assertEquals(5, rows(sessions, 5));
        assertEquals(View.INVISIBLE, left.getVisibility());
        // Clicking the hidden left arrow on the first day leaves the day and its five rows
        // unchanged.
        left.performClick();
        assertEquals(5, rows(sessions, 5));
        right.performClick();
        // The second day has four rows and is the last, so the right arrow hides.
        assertEquals(4, rows(sessions, 4));
        assertEquals(View.INVISIBLE, right.getVisibility());
        left.performClick();
        assertEquals(5, rows(sessions, 5));
        right.performClick();
        // Ends on the second day, so reopening tests whether the spinner and the list agree on the
        // day they show.
        rows(sessions, 4);

        // reopened, the day shown and its rows agree
        menuRow(main, 2);
        sessions = menuRow(main, 1);
        Spinner day = sessions.getView().findViewById(R.id.selected_day);
        // Either day may be selected after reopening; only agreement is required, 5 rows for
        // position 0 and 4 for the other day.
        int expected = day.getSelectedItemPosition() == 0 ? 5 : 4;
        assertEquals(expected, rows(sessions, expected));
    }

    @Test
    public void theSponsorsAndLocationsListsOpenAndTheirRowsOpenTheirDetails() throws Exception {
        MainActivity main = openFromTheLauncher();
        // Meglinks go through FragmentLauncher as in-app links do.
        FragmentLauncher.handleMeglink(main, "", "meglink://sponsors/collection", 0, null);
        // One second of main-looper time lets the new screen's transaction and the work it posted
        // run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        BaseFragment sponsors = FragmentUtils.getLastFragmentFromStack(main);
        assertEquals(2, rows(sponsors, 2));
        tapRow(sponsors, 0);
        // The first sponsor opens the booth's detail; openedDetail reads the meglink from the top
        // back-stack entry's name.
        assertEquals("meglink://BOOTH/" + NORDLICHT, openedDetail(main));

        FragmentLauncher.handleMeglink(main, "", "meglink://locations/collection", 0, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        BaseFragment locations = FragmentUtils.getLastFragmentFromStack(main);
        // Four location rows are expected; tapping the first must open its detail by its location
        // meglink.
        assertEquals(4, rows(locations, 4));
        // Hall A, which has no map annotation
        tapRow(locations, 0);
        assertEquals("meglink://LOCATION/10ca0001-0000-4000-8000-000000000001", openedDetail(main));
    }

    @Test
    public void anExhibitorsImageShowsAndOpensFullScreen() throws Exception {
        StubServer.start();
        // A bundled banner PNG is published as the stand image, so the bytes the screen fetches
        // decode as a real image.
        SampleEvent.put("http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/files/nordlicht-stand.png",
                Files.readAllBytes(new File("src/main/bundled/android_events_content/sample_expo/android_bottom_banner_ads/banner.png").toPath()));
        MainActivity main = openFromTheLauncher();
        BaseFragment exhibitors = menuRow(main, 2);
        EditText search = exhibitors.getView().findViewById(R.id.searchEditBox);
        // The exhibitors list must show its search box, which the narrowing below relies on.
        assertTrue(search.isShown());
        search.setText("nordlicht");
        rows(exhibitors, 1);
        tapRow(exhibitors, 0);

        // The tapped row's detail is the top fragment on the stack.
        View detail = FragmentUtils.getLastFragmentFromStack(main).getView();
        // the image row, once the stand photo is loaded
        SampleEvent.await(() -> detail.findViewById(R.id.image) != null && detail.findViewById(R.id.image).isShown()
                && ((ImageView) detail.findViewById(R.id.image)).getDrawable() != null);
        View image = detail.findViewById(R.id.image);
        // A height above zero shows the image row was laid out with the loaded picture, not left
        // collapsed.
        assertTrue(image.getHeight() > 0);
        // Clicking the image opens a full-screen image fragment, which loads the picture again
        // into its own view.
        image.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        BaseFragment fullScreen = FragmentUtils.getLastFragmentFromStack(main);
        assertTrue(fullScreen instanceof DetailImageViewFragment);
        ImageView zoomable = fullScreen.getView().findViewById(R.id.imageView);
        SampleEvent.await(() -> zoomable.getDrawable() != null);
    }

    /**
     * Clears the current event so the launcher starts with no event open, then goes from first
     * launch to the event screen and accepts the EULA.
     */
    private MainActivity openFromTheLauncher() throws Exception {
        EventsManager.getInstance().setCurrentEvent(null);
        MainActivity main = SampleEvent.start(SampleEvent.firstLaunch(RuntimeEnvironment.getApplication())).get();
        SampleEvent.acceptEula();
        return main;
    }

    /** Taps a row of the side menu's first section and returns the screen it opens. */
    private static BaseFragment menuRow(MainActivity main, int row) {
        // Menu rows are clicked by flat position: getPackedPositionForChild(0, row) names the
        // child, and getFlatListPosition turns it into the index performItemClick takes.
        BaseFragment menu = (BaseFragment) main.getSupportFragmentManager().findFragmentById(R.id.left_drawer);
        ExpandableListView rows = menu.getView().findViewById(R.id.menu_list);
        rows.performItemClick(null, rows.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, row)), 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return FragmentUtils.getLastFragmentFromStack(main);
    }

    /** The meglink of the detail screen on top. */
    private static String openedDetail(MainActivity main) {
        FragmentManager screens = main.getSupportFragmentManager();
        // The top fragment must be a detail screen; the back-stack entry's name is then the
        // meglink it was opened with.
        assertTrue(FragmentUtils.getLastFragmentFromStack(main) instanceof DetailViewWithSectionsFragment);
        return screens.getBackStackEntryAt(screens.getBackStackEntryCount() - 1).getName();
    }

    private static void tapRow(Fragment list, int row) {
        ListView listView = list.getView().findViewById(android.R.id.list);
        // The row view is built with getView and passed to performItemClick; the looper then runs
        // the transaction the click starts.
        listView.performItemClick(listView.getAdapter().getView(row, null, listView), row, 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void aDocumentDownloadsFromTheServerAndOpens() throws Exception {
        StubServer.start();
        // The document is uploaded to the stub server with an HTTP PUT; a response code under 300
        // confirms the store.
        HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/files/keynote-slides.pdf").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write("%PDF-1.4 sample".getBytes());
        assertTrue(put.getResponseCode() < 300);
        // The download is started by document uuid; the sample data ties this uuid to the uploaded
        // path.
        FragmentUtils.downloadDocumentFromUuid(activity, "d0c00001-0000-4000-8000-000000000001");
        // Polls until an activity start appears, the viewer intent sent once the file is saved.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File[] downloaded = DocumentDownloadProgressFragment.getDocumentsFolder(activity).listFiles();
        assertEquals(1, downloaded.length);
        // The saved name is the file's own name with .pdf added, hence the doubled extension.
        assertTrue(downloaded[0].getName().endsWith("keynote-slides.pdf.pdf") && downloaded[0].length() > 0);
    }

    @Test
    public void theNewsListShowsTheNewsAndATappedEntryOpensItsPage() throws InterruptedException {
        BaseFragment news = show(ListViewFragmentFactory.getListViewFragment(activity, DatabaseEntityAliases.EVENT_NEWS, null, true, "meglink://news/collection"));
        assertEquals(3, rows(news, 3));
        ListView listView = news.getView().findViewById(android.R.id.list);
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        activity.getSupportFragmentManager().executePendingTransactions();
        // News rows open a web view into the same container instead of a sections detail.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof WebviewFragment);
    }
}
