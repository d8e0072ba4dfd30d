/*
 * Robolectric tests that check indoor navigation on the sample event: the step texts of one route,
 * and the order in which the favourite booths tour visits its booth locations. Before each test,
 * the sample event is opened and the logged attendee's booth favourites are removed. Each test
 * then starts navigation as a launch would and waits for that background work to finish. Only
 * after that does it query the route view or the favourites navigation manager.
 */
package com.meldavo.map.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.SampleEvent;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoriteEntity;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.map.Vertex;
import com.meldavo.map.navigation.favorites.MapFavoritesNavigationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Indoor navigation on the sample event's Hall A: a route's steps, and the favourite booths tour.
 */
@RunWith(RobolectricTestRunner.class)
public class MapNavigationTest {

    /**
     * Node, booth and booth-location UUIDs from the sample event's data. Booths are what the tour
     * test favourites, while the routes and the tour work with locations. The tour expects four
     * locations from three booths, so one of those booths owns two of them.
     */
    private static final String MAIN_ENTRANCE_NODE = "0d0e0001-0000-4000-8000-000000000001";
    private static final String NORDLICHT = "b0070001-0000-4000-8000-000000000001";
    private static final String QUAYSIDE = "b0070001-0000-4000-8000-000000000002";
    private static final String CIRCUIT_GARDEN = "b0070001-0000-4000-8000-000000000005";
    private static final String NORDLICHT_A10 = "b10c0001-0000-4000-8000-000000000001";
    private static final String QUAYSIDE_A20 = "b10c0001-0000-4000-8000-000000000002";
    private static final String CIRCUIT_GARDEN_A30 = "b10c0001-0000-4000-8000-000000000003";
    private static final String NORDLICHT_B20 = "b10c0001-0000-4000-8000-000000000007";

    private Context context;

    @Before
    public void openSampleEvent() {
        context = RuntimeEnvironment.getApplication();
        EventsManager manager = SampleEvent.open(context);

        FavoritesManager favorites = FavoritesManager.getInstance(context);
        String attendee = manager.getLoggedAttendeeUuid();
        // Without this, favourites added by an earlier test in the same run would add stops to the
        // tour and change its expected order.
        for (String booth : favorites.getFavoriteUuidsForEntity(DatabaseEntityAliases.BOOTH, attendee)) {
            favorites.removeItemFromFavorites(DatabaseEntityAliases.BOOTH, booth, attendee);
        }
    }

    /**
     * As at an event's launch: the graph is built in the background, then the favourites' routes.
     */
    private void initializeMapNavigation() throws Exception {
        NavigationUtils.initializeMapNavigation(context, true);
        // Runs the work that the call posted to the main thread, so the background jobs it starts
        // are queued before the waits below.
        shadowOf(Looper.getMainLooper()).idle();
        // Each empty task is queued behind the jobs already submitted. Waiting on one per stage
        // covers the graph build and then the favourites' routes. The 30 s limit makes a stuck job
        // fail the test with a TimeoutException instead of hanging it.
        for (int job = 0; job < 2; job++) {
            MultiEventsApplication.getInstance().getMapNavigationExecutorService().submit(() -> { }).get(30, TimeUnit.SECONDS);
        }
        // Delivers whatever the background jobs posted back to the main thread before the graph
        // flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MapNavigationManager.getInstance(context).isEventGraphCreated());
    }

    /**
     * The texts of a route's steps, paged through as the map's Next button does.
     */
    private List<String> stepsOfRoute(String startNodeUuid, String endBoothLocationUuid) {
        MapNavigationRouteView route = new MapNavigationRouteView(context);
        // The start is a plain graph node read from the database, so it gets no booth location
        // (null). The end is built from the booth location, and that UUID is passed along with it.
        route.setStartNode(new Vertex(DBQueriesProvider.getNodeQuery(context, EntityColumns.NODE.UUID, startNodeUuid, null)
                .toContentValues(context)), null);
        route.setEndNode(NavigationUtils.getVertexFromBoothLocationUuid(context, endBoothLocationUuid), endBoothLocationUuid);

        // Must run before the steps are read, because the step edges and the current step come
        // from this calculation.
        route.preCalculatePath();

        List<String> steps = new ArrayList<>();
        // One text per step edge, read before advancing. In the route test below this yields six
        // entries, from the overview to the booth.
        for (int i = 0; i < route.getStepEdges().size(); i++) {
            steps.add(route.getNavigationStep().getStepText());
            route.moveToNextStep();
        }
        return steps;
    }

    @Test
    public void routeFromTheMainEntranceToBoothA30TurnsRightAtTheCorridor() throws Exception {
        initializeMapNavigation();
        // Every step except the last is a localized instruction. The last one is the destination
        // booth's name.
        assertEquals(Arrays.asList(LocalizationManager.getString("map_step_overview"),
                LocalizationManager.getString("map_step_origin"),
                LocalizationManager.getString("map_step_go_straight"),
                LocalizationManager.getString("map_step_turn_right"),
                LocalizationManager.getString("map_step_go_straight"),
                "Circuit Garden"), stepsOfRoute(MAIN_ENTRANCE_NODE, CIRCUIT_GARDEN_A30));
    }

    @Test
    public void favouritesTourGoesToTheNearestFavouriteBoothNext() throws Exception {
        for (String booth : new String[]{NORDLICHT, QUAYSIDE, CIRCUIT_GARDEN}) {
            FavoriteEntity favorite = new FavoriteEntity();
            favorite.event_uuid = EventsManager.getInstance().getCurrentEvent().getUuid();
            favorite.attendee_uuid = EventsManager.getInstance().getLoggedAttendeeUuid();
            favorite.category = DatabaseEntityAliases.BOOTH.name();
            favorite.f_key = booth;
            favorite.f_value = DatabaseEntityAliases.BOOTH.name();
            FavoritesManager.getInstance(context).addItemToFavorites(DatabaseEntityAliases.BOOTH, favorite);
        }
        // The favourites are stored before navigation starts, because starting it also computes
        // the routes between them.
        initializeMapNavigation();

        // A30 lies straight along the front aisle from A10, but A20 is nearer through the corridor.
        assertTrue(MapFavoritesNavigationManager.getInstance(context).executeTSPTask(NORDLICHT_A10));
        // The tour begins at the location passed to executeTSPTask, and the remaining stops follow
        // in the computed order.
        assertEquals(Arrays.asList(NORDLICHT_A10, QUAYSIDE_A20, CIRCUIT_GARDEN_A30, NORDLICHT_B20),
                MapFavoritesNavigationManager.getInstance(context).getFavoritesBoothLocationUuidList());
    }
}
