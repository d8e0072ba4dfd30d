/*
 * Opens the sample event's venue map inside the event screen, as the side menu and meglinks do,
 * and checks what it draws and where taps, searches, routes and favourite tours lead. Before each
 * test the stub server is renewed, EventsManager and both map navigation singletons are reset, and
 * the event screen is started with its EULA accepted; after each, that screen is destroyed. The
 * helpers find the MapViewFragment in the top fragment's child manager, its ReaderView and the
 * layers on its first page, and collect on-screen text by walking the view tree, so assertions
 * compare the strings shown. Route and tour tests first wait for the navigation graph that opening
 * the event builds in the background.
 */
package com.meldavo.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.artifex.mupdf.ReaderView;
import com.meldavo.R;
import com.meldavo.SampleEvent;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.map.logos.MapBoothLogosLayer;
import com.meldavo.map.navigation.MapNavigationManager;
import com.meldavo.map.navigation.favorites.MapFavoritesNavigationManager;
import com.meldavo.service.DownloadMapAssetsService;
import com.meldavo.utils.FragmentUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The venue map of the sample event, opened from the event's screen as the menu does, and the
 * download of the floor plans that the event's screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

    /**
     * Uuids from the sample event: Hall A's location, whose floor plan file is named after it, a
     * route node for booth A30, and the exhibitor's booth.
     */
    private static final String HALL_A = "10ca0001-0000-4000-8000-000000000001";
    private static final String A30_NODE = "0d0e0001-0000-4000-8000-000000000005";
    private static final String NORDLICHT = "b0070001-0000-4000-8000-000000000001";

    private Application app;
    private ActivityController<MainActivity> screen;
    private MainActivity main;
    /**
     * Set by shownMap and by tests that find the map fragment themselves; pageThroughSteps reads
     * it and needs it set first.
     */
    private MapViewFragment map;

    @Before
    public void openSampleEvent() throws Exception {
        // a new server: nothing published, the shipped accounts only
        StubServer.stop();
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        EventsManager.getInstance().setCurrentEvent(null);
        EventsManager.getInstance().clearLoggedAttendee();
        // the map's managers are singletons that a new app process starts without
        MapNavigationManager.getInstance(app).resetManager();
        MapFavoritesNavigationManager.getInstance(app).resetManager();

        // The event is opened from a first launch each time, so each test begins on the event
        // screen.
        screen = SampleEvent.start(SampleEvent.firstLaunch(app));
        main = screen.get();
        SampleEvent.acceptEula();
    }

    /**
     * The screen is closed, so that its map's view goes (and with it the receiver it registered).
     */
    @After
    public void closeEventScreen() {
        screen.pause().stop().destroy();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /**
     * Opens the map with its row in the side menu; its page view once the booth titles are on it.
     */
    private ReaderView openMap() throws InterruptedException {
        // Row 8 of the menu's first section is the map.
        menuRow(8);
        return shownMap();
    }

    /** Taps a row of the side menu's first section. */
    private void menuRow(int row) {
        ExpandableListView rows = main.getSupportFragmentManager().findFragmentById(R.id.left_drawer).getView().findViewById(R.id.menu_list);
        // The child's packed position is turned into the flat index that performItemClick takes.
        rows.performItemClick(null, rows.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, row)), 0);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * The map's page view once the ground floor's booth titles are on it.
     */
    private ReaderView shownMap() throws InterruptedException {
        // The ground floor's four titles; the map counts as shown only once all are drawn as text
        // views.
        return shownMap("A10", "A20", "A30", "Main Stage");
    }

    private ReaderView shownMap(String... titles) throws InterruptedException {
        // The map fragment lives in the top screen's child fragment manager, and its page view is
        // the map container's first child.
        map = (MapViewFragment) FragmentUtils.getLastFragmentFromStack(main).getChildFragmentManager()
                .findFragmentById(R.id.mapParentContainer);
        ReaderView reader = (ReaderView) ((ViewGroup) map.getView().findViewById(R.id.mapViewContainer)).getChildAt(0);
        // Titles are compared as a subset, since the page holds other text too.
        SampleEvent.await(() -> texts(reader).containsAll(List.of(titles)));
        return reader;
    }

    @Test
    public void theMapShowsItsFloorsWithTheirBoothsAlsoBackFromTheExhibitorsAndATappedBoothOpensItsExhibitorWhoseLocationOpensTheMap() throws Exception {
        openMap();
        // the first floor, the exhibitors over the map, then Back: the map's view comes back with its layers
        Spinner floors = main.findViewById(R.id.bottomActionBarSpinner);
        // Index 1 is the first floor; the exhibitors list then covers the map, and Back must bring
        // the map back with that floor still chosen.
        floors.setSelection(1);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        menuRow(2);
        main.onBackPressed();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        shownMap("B12", "B20");
        // The spinner is looked up again rather than reused, since Back restores the map's views.
        floors = main.findViewById(R.id.bottomActionBarSpinner);
        assertEquals("First floor", ((TextView) floors.getSelectedView()).getText().toString());
        floors.setSelection(0);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        ReaderView reader = shownMap();

        // a tap on booth A10 (0.1 to 0.3 across, 0.2 to 0.4 down the page) puts its marker there
        View page = reader.getChildAt(0);
        // Page fractions turned into reader coordinates: 0.2 across and 0.3 down is the middle of
        // A10, offset by the page's position in the reader.
        tap(reader, page.getLeft() + 0.2f * page.getWidth(), page.getTop() + 0.3f * page.getHeight());
        List<View> markers = findMarkers(reader);
        // Exactly one marker, for the tapped booth.
        assertEquals(1, markers.size());
        markers.get(0).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        assertTrue(FragmentUtils.getLastFragmentFromStack(main) instanceof DetailViewWithSectionsFragment);
        FragmentManager screens = main.getSupportFragmentManager();
        assertEquals("meglink://BOOTH/" + NORDLICHT, screens.getBackStackEntryAt(screens.getBackStackEntryCount() - 1).getName());

        // its location row A10 opens the map zoomed to the booth, with the booths' titles and logos
        ExpandableListView sections = FragmentUtils.getLastFragmentFromStack(main).getView().findViewById(R.id.detail_view_list);
        List<String> groups = new ArrayList<>();
        // Groups are collected until the locations section appears, since the sections arrive as
        // their data loads.
        SampleEvent.await(() -> {
            groups.clear();
            for (int i = 0; i < sections.getExpandableListAdapter().getGroupCount(); i++) {
                groups.add(((MegCursorAdapter) sections.getExpandableListAdapter().getGroup(i)).getDetailSection());
            }
            return groups.contains("locations");
        });
        // The first child of the locations group is booth A10.
        sections.performItemClick(null, sections.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groups.indexOf("locations"), 0)), 0);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        ReaderView located = shownMap();
        // Two logos at their booths once the map reopens zoomed to A10.
        SampleEvent.await(() -> layer(located, MapBoothLogosLayer.class).getChildCount() == 2);
    }

    @Test
    public void aSearchListsTheMatchingBoothWithItsNumbersAndTheChosenOneIsZoomedTo() throws Exception {
        // the map chosen from the menu while the map shows
        openMap();
        // Choosing the map again while it shows must still give a working map.
        ReaderView reader = openMap();
        MenuItem search = shadowOf(main).getOptionsMenu().findItem(R.id.search_icon);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("nord", false);
        // the search runs once the text has stayed the same for 100 ms
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        ListView results = map.getView().findViewById(R.id.searchResultList);
        SampleEvent.await(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        View row = results.getAdapter().getView(0, null, results);
        // The row shows the exhibitor's name and its booth numbers joined by a comma.
        assertTrue(texts(row).containsAll(List.of("Nordlicht Labs", "A10, B20")));

        results.performItemClick(row, 0, 0);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // The result list hides once a result is chosen.
        SampleEvent.await(() -> results.getVisibility() == View.GONE);
        // booth A10 fills the view
        assertTrue(reader.getMapZoomLevel() > 1);
        // The focusing rect is in page fractions, so containing (0.2, 0.3), the middle of A10,
        // means the booth is in view.
        assertTrue(reader.getCurrentFocusingRect().contains(0.2f, 0.3f));
        assertEquals(1, findMarkers(reader).size());
        // zoomed in this far, the logos of the floor's exhibitors show at their booths (A10, A30)
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        MapBoothLogosLayer logos = layer(reader, MapBoothLogosLayer.class);
        assertEquals(View.VISIBLE, logos.getVisibility());
        assertEquals(2, logos.getChildCount());
    }

    @Test
    public void aRouteToABoothStartsAtThePickedExhibitorAndIsPagedStepByStep() throws Exception {
        // the event's launch builds the venue's navigation graph in the background
        SampleEvent.await(() -> MapNavigationManager.getInstance(main).isEventGraphCreated());
        // booth A30's "route to" link
        FragmentLauncher.handleMeglink(main, "", "meglink://navigation?origin=none&destination=" + A30_NODE, 0, null);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        map = (MapViewFragment) FragmentUtils.getLastFragmentFromStack(main).getChildFragmentManager()
                .findFragmentById(R.id.mapParentContainer);
        // The origin button opens a booth picker tagged boothSelect in the map's parent fragment
        // manager.
        map.getView().findViewById(R.id.originButton).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        ListView exhibitors = map.getParentFragmentManager().findFragmentByTag("boothSelect").getView().findViewById(android.R.id.list);
        SampleEvent.await(() -> exhibitors.getAdapter() != null && exhibitors.getAdapter().getCount() > 0);
        // Brightside Ventures, at B12 on the first floor
        exhibitors.performItemClick(exhibitors.getAdapter().getView(0, null, exhibitors), 0, 0);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        // Start
        map.getView().findViewById(R.id.navigateNextLayout).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Ten steps: the route runs from B12 on the first floor to A30 on the ground floor, with
        // two floor-change steps between the floors.
        List<String> steps = pageThroughSteps(10);
        // the walk to the stairs names the floor the stairs are on
        assertEquals(List.of("Step 1 of 10: Route overview", "Step 2 of 10: Start here", "Step 3 of 10: Go straight ahead",
                "Step 4 of 10: Turn right", "Step 5 of 10: Change to floor First floor", "Step 6 of 10: Change to floor Ground floor",
                "Step 7 of 10: Overview of floor Ground floor", "Step 8 of 10: Start on this floor",
                "Step 9 of 10: Go straight ahead", "You have arrived: You have arrived"), steps);
    }

    @Test
    public void theFavouriteExhibitorsAreToldInTourOrderAndTheTourLeadsFromEachToTheNextOnTheMap() throws Exception {
        // The tour also needs the navigation graph.
        SampleEvent.await(() -> MapNavigationManager.getInstance(main).isEventGraphCreated());
        // the stars of three exhibitors in the exhibitors list
        FragmentLauncher.handleMeglink(main, "", "meglink://booths/collection", 0, null);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        ListView booths = FragmentUtils.getLastFragmentFromStack(main).getView().findViewById(android.R.id.list);
        SampleEvent.await(() -> booths.getAdapter() != null && booths.getAdapter().getCount() == 6);
        for (int i = 0; i < booths.getAdapter().getCount(); i++) {
            View row = booths.getAdapter().getView(i, null, booths);
            // Three exhibitors are starred by title, so the list's order is not relied on.
            if (List.of("Nordlicht Labs", "Quayside Systems", "Circuit Garden").contains(((TextView) row.findViewById(R.id.rowTitle)).getText().toString())) {
                row.findViewById(R.id.my_favorit_indicator).performClick();
            }
        }
        // My event, its exhibitors tab, and the tour from booth A10
        FragmentLauncher.handleMeglink(main, "", "meglink://favorites", 0, null);
        // Two seconds, since My event builds its pager tabs as child fragments.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        FragmentManager myEvent = FragmentUtils.getLastFragmentFromStack(main).getChildFragmentManager();
        ((ViewPager) FragmentUtils.getLastFragmentFromStack(main).getView().findViewById(R.id.my_event_sliding_viewpager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // clickMenuItem returns true only when the item is found and its selection handled.
        assertTrue(shadowOf(main).clickMenuItem(R.id.favorites_navigation));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        ListView start = myEvent.findFragmentByTag("mapFavoriteBoothSelect").getView().findViewById(android.R.id.list);
        // Four entries: one per booth of the three favourites.
        SampleEvent.await(() -> start.getAdapter() != null && start.getAdapter().getCount() == 4);
        // Circuit Garden A30, Nordlicht Labs A10 and B20, Quayside Systems A20
        start.performItemClick(start.getAdapter().getView(1, null, start), 1, 1);
        // Choosing a start replaces the picker with the tour list tagged
        // mapFavoriteBoothSelectUpdated.
        SampleEvent.await(() -> myEvent.findFragmentByTag("mapFavoriteBoothSelectUpdated") != null);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        View tour = myEvent.findFragmentByTag("mapFavoriteBoothSelectUpdated").getView();
        ListView stops = tour.findViewById(android.R.id.list);
        SampleEvent.await(() -> stops.getAdapter() != null && stops.getAdapter().getCount() == 4);
        List<String> order = new ArrayList<>();
        for (int i = 0; i < stops.getAdapter().getCount(); i++) {
            order.add(((TextView) stops.getAdapter().getView(i, null, stops).findViewById(R.id.rowBottom)).getText().toString());
        }
        // From A10 the tour lists A20, A30 and then B20.
        assertEquals(List.of("A10", "A20", "A30", "B20"), order);

        assertEquals("Start the tour", ((TextView) tour.findViewById(R.id.favorites_navigation_text)).getText().toString());
        tour.findViewById(R.id.favorites_navigation_layout).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        map = (MapViewFragment) FragmentUtils.getLastFragmentFromStack(main).getChildFragmentManager()
                .findFragmentById(R.id.mapParentContainer);
        // The tour pages each leg in six steps, the first naming the next stop and the last
        // announcing arrival; twelve steps cover the first two legs.
        assertEquals(List.of("Next stop: Quayside Systems", "Step 2 of 6: Start here", "Step 3 of 6: Go straight ahead",
                "Step 4 of 6: Turn left", "Step 5 of 6: Go straight ahead", "You have arrived: Quayside Systems",
                "Next stop: Circuit Garden", "Step 2 of 6: Start here", "Step 3 of 6: Go straight ahead",
                "Step 4 of 6: Turn left", "Step 5 of 6: Go straight ahead", "You have arrived: Circuit Garden"), pageThroughSteps(12));
    }

    @Test
    public void theEventScreenDownloadsTheFloorPlansThatAreNotOnTheDevice() throws Exception {
        // the event's package ships its floor plans; the server has a newer Hall A
        File hallA = new File(MapUtils.getMapsDirectory(), HALL_A + ".pdf");
        // The shipped plan file appears after the event opens, so it is awaited before being read.
        SampleEvent.await(hallA::isFile);
        // The published copy differs from the shipped one in one colour triple; ISO-8859-1 is used
        // both ways so every PDF byte passes through the String unchanged.
        byte[] published = new String(Files.readAllBytes(hallA.toPath()), StandardCharsets.ISO_8859_1).replace("0.85 0.9 0.95", "0.75 0.8 0.85")
                .getBytes(StandardCharsets.ISO_8859_1);
        SampleEvent.put("http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/v1/networks/sample-network/events/"
                + EventsManager.getInstance().getCurrentEvent().getUuid() + "/maps/" + HALL_A + ".pdf", published);
        // Deleting the local plan makes it one that is not on the device.
        assertTrue(hallA.delete());

        Intent download;
        // Started services are taken in order until the map download service; any others the event
        // screen started are skipped.
        do {
            download = shadowOf(app).getNextStartedService();
        } while (!DownloadMapAssetsService.class.getName().equals(download.getComponent().getClassName()));
        // Robolectric does not run services on its own, so the service is built from the captured
        // intent and its command run by hand.
        Robolectric.buildIntentService(DownloadMapAssetsService.class, download).create().startCommand(0, 1);

        SampleEvent.await(hallA::isFile);
        // The file now holds the published bytes, not the shipped ones.
        assertArrayEquals(published, Files.readAllBytes(hallA.toPath()));
    }

    /**
     * The progress and instruction of each step shown, tapping the Next shown after each but the last.
     */
    private List<String> pageThroughSteps(int count) throws InterruptedException {
        List<String> steps = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // a new leg's route is worked out on a worker thread while its "loading" dialog shows
            SampleEvent.await(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
            // The step info's texts joined with ": ", for example "Step 3 of 10" and "Go straight
            // ahead".
            steps.add(String.join(": ", texts(map.getView().findViewById(R.id.km_maps_step_info))));
            View next = map.getView().findViewById(R.id.navigateNextLayout);
            // There is no Next tap after the last step.
            if (i < count - 1) {
                // Next must show on every step but the last.
                assertTrue(next.isShown());
                next.performClick();
                ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            }
        }
        return steps;
    }

    /**
     * Depth-first over the view tree, collecting TextView texts in child order; any other leaf
     * view adds nothing.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static <T extends View> T layer(ReaderView reader, Class<T> type) {
        // The reader's first child is the page, whose children are the layers; the first of the
        // given type is returned, and finding none fails the test.
        ViewGroup page = (ViewGroup) reader.getChildAt(0);
        for (int i = 0; i < page.getChildCount(); i++) {
            if (type.isInstance(page.getChildAt(i))) {
                return type.cast(page.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on the map");
    }

    private static List<View> findMarkers(ReaderView reader) {
        // The markers are the children of the marker layer, in layer order.
        MapMarkerLayer markers = layer(reader, MapMarkerLayer.class);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < markers.getChildCount(); i++) {
            views.add(markers.getChildAt(i));
        }
        return views;
    }

    private static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart form a tap; x and y are in the given
        // view's coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // a single tap is told once the double-tap time has passed
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }
}
