/*
 * Holds, in a process-wide singleton, the ordered booth-location uuids of the logged attendee's
 * favorite booths and a map of shortest paths between them. Each path is keyed by its source uuid
 * directly followed by its destination uuid. The map is filled on a background executor, either
 * fully or one added or removed booth at a time. executeTSPTask moves the start location to index
 * 0, copies the paths for the current list into a square matrix, runs TSPCalculator from index 0
 * and reorders the list into the tour order. The favorites list screen then reads that list to
 * sort its rows. The matrix reflects whatever the map holds at that moment, so a pair not computed
 * yet makes executeTSPTask return false.
 */
package com.meldavo.map.navigation.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.arasthel.asyncjob.AsyncJob;
import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.map.Edge;
import com.meldavo.map.Vertex;
import com.meldavo.map.navigation.MapNavigationManager;
import com.meldavo.map.navigation.NavigationUtils;
import com.meldavo.map.navigation.ShortestPath;
import com.meldavo.widget.TimeWatch;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapFavoritesNavigationManager {
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built instance.
	 */
	private static volatile MapFavoritesNavigationManager instance;

	/**
	 * Once the context is collected, queries return empty results and path methods store nothing.
	 */
	private WeakReference<Context> weakContext;
	
	/**
	 * List positions become matrix indexes, and after a TSP run they hold the tour order.
	 */
	ArrayList<String> favoritesBoothLocationUuidList = new ArrayList<String>();
	/**
	 * Keys join two uuids with no separator, for example "L1" and "L2" give "L1L2"; a self path
	 * uses "L1L1".
	 */
	HashMap<String, ShortestPath> favoritesShortestPathsMap = new HashMap<String, ShortestPath>();
	
	public MapFavoritesNavigationManager(Context context) {
		this.weakContext = new WeakReference<Context>(context);
		
		this.reset();
	}

	// Singleton implementation
	public static MapFavoritesNavigationManager getInstance(Context context) {
		if (instance == null) {
			synchronized(MapFavoritesNavigationManager.class) {
				if (instance == null) {
					instance = new MapFavoritesNavigationManager(context);
				}
			}
		}

		return instance;
	}

	/**
	 * Clears the map and drops the static reference, so the next getInstance builds a new manager
	 * with a fresh context; this object's list is not cleared.
	 */
	public void resetManager() {
		instance = null;
		
		favoritesShortestPathsMap.clear();
	}

	//==============================> Components
	ShortestPath[][] adjacency_matrix;
	
	/**
	 * Clears the list and matrix but not the path map, so computed paths survive a rebuild of the
	 * list.
	 */
	private void reset() {
		this.adjacency_matrix = null;

		favoritesBoothLocationUuidList.clear();
	}

	/**
	 * Full rebuild: it lists every favorite booth location, then computes paths for every pair.
	 * The main-thread callback only prints a message.
	 */
	public void preCalculateMapFavoritesNavigationShortestPathsTask() {

		// Calculate shortest paths
		AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {

			@Override
			public void doOnBackground() {
				TimeWatch watchAll = TimeWatch.start();

				// The list must be built first because path calculation iterates over it.
				prepareFavoriteBoothLocationsArrayList();
				preCalculateFavoriteshortestPaths();
				
				watchAll.printMillis("=======> Finish Pre Calculation of Shortest Paths");

				// Finish task
				AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {

					@Override
					public void doInUIThread() {
						// Notify ui that process finished
						System.out.print("Finish Pre Calculate Map Favorites Navigation Shortest Paths Task");
					}
				});

			}

		}, MultiEventsApplication.getInstance().getMapNavigationExecutorService());
	}

	/**
	 * A deleted booth only drops the locations no other favorite uses, and its map entries stay.
	 * An added booth appends those of its locations not yet listed, then computes paths from each
	 * of its locations to every listed location, itself included.
	 */
	public void calculateMapFavoritesNavigationShortestPathsTask(final boolean isDeleted, final String boothUuid) {

		// Calculate shortest paths
		AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {

			@Override
			public void doOnBackground() {
				TimeWatch watchAll = TimeWatch.start();

				// Updates the shared list and returns only this booth's own locations.
				ArrayList<String> boothLocationsListForBoothUuid = getBoothLocationsArrayList(isDeleted, boothUuid);
				
				if (!isDeleted) {
					calculateFavoritesShortestPaths(boothLocationsListForBoothUuid);
				}
				
				watchAll.printMillis("=======> Finish Calculation of Shortest Paths");

				// Finish task
				AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {

					@Override
					public void doInUIThread() {
						// Notify ui that process finished
						System.out.print("Finish Calculate Map Favorites Navigation Shortest Paths Task");
					}
				});

			}

		}, MultiEventsApplication.getInstance().getMapNavigationExecutorService());
	}

	/**
	 * The list is reordered before the matrix is checked, so it keeps the start location at index
	 * 0 even when false is returned. A start uuid that is not in the list leaves the order
	 * unchanged.
	 */
	public boolean executeTSPTask(String fromBoothLocationUuid) {	
		boolean success = false;

		// Start from the selected location
		reorderSelectedBoothLocationToPositionInList(fromBoothLocationUuid, 0);

		success = prepareAdjacencyMatrix ();

		// Let's go
		if (success) {
			printMatrix ();

			executeTSP ();
		}

		return success;
	}

	public ArrayList<String> getFavoritesBoothLocationUuidList() {
		return favoritesBoothLocationUuidList;
	}

	/**
	 * True only while the context is alive, favorites navigation is enabled, the event graph
	 * exists, and the entity is BOOTH (compared ignoring case).
	 */
	public boolean canCalculateShortestPaths(DatabaseEntityHelper.DatabaseEntityAliases entity) {
		return weakContext.get()!=null && 
				CurrentEventConfigurationProvider.isFavoritesNavigationEnabled() &&
				MapNavigationManager.getInstance(weakContext.get()).isEventGraphCreated() &&
				entity.name().equalsIgnoreCase(DatabaseEntityAliases.BOOTH.name());
	}

	/**
	 * Returns null once the context is gone; callers below check for that.
	 */
	public List<String> getFavoriteBoothUuidsList() {
		if (weakContext.get() == null) {
			return null;
		}

		return FavoritesManager.getInstance(weakContext.get()).getFavoriteUuidsForEntity(DatabaseEntityAliases.BOOTH, 
				EventsManager.getInstance().getLoggedAttendeeUuid());
	}
	
	//============================================> Private methods
	private void reorderBoothLocationsList(ArrayList<Integer> permIndexes) {
		// Indexes refer to the order before reordering
		ArrayList<String> boothLocationsList = new ArrayList<String>(favoritesBoothLocationUuidList);

		// Indexes are read from the snapshot because each move shifts positions. Example: list
		// [A,B,C] with perm [0,2,1] moves A to 0, C to 1 and B to 2, giving [A,C,B].
		for (int locationIndex = 0; locationIndex < permIndexes.size(); locationIndex++) {
			String boothLocationName = boothLocationsList.get(permIndexes.get(locationIndex));

			reorderSelectedBoothLocationToPositionInList(boothLocationName, locationIndex);
		}

	}

	/**
	 * A null or unlisted uuid leaves the list unchanged; otherwise removing and reinserting moves
	 * the uuid to indexPosition.
	 */
	private void reorderSelectedBoothLocationToPositionInList(String boothLocationUuid, int indexPosition) {
		if (boothLocationUuid != null) {
			if (favoritesBoothLocationUuidList.contains(boothLocationUuid)) {
				favoritesBoothLocationUuidList.remove(boothLocationUuid);

				favoritesBoothLocationUuidList.add(indexPosition, boothLocationUuid);
			}
		}
	}
	
	/**
	 * Starts from an empty list and skips duplicates, so a location shared by two favorite booths
	 * is listed once.
	 */
	private void prepareFavoriteBoothLocationsArrayList() {
		this.reset();

		List<String> boothsFavorites = getFavoriteBoothUuidsList();		
		
		if (boothsFavorites == null) {
			return;
		}

		for (String boothUuid : boothsFavorites) {
			if (boothUuid != null) {
				List<String> locationsList = getBoothLocationsListForBoothUuid(boothUuid);

				for (String boothLocationUuid : locationsList) {
					if (!favoritesBoothLocationUuidList.contains(boothLocationUuid)) {
						favoritesBoothLocationUuidList.add(boothLocationUuid);
					}
				}
			}
		}
	}

	/**
	 * May contain duplicates; it is only used for contains checks. The booth itself is skipped
	 * whether or not it is still stored as a favorite.
	 */
	private ArrayList<String> getOtherFavoriteBoothLocationsList(String boothUuid) {
		ArrayList<String> otherLocationsList = new ArrayList<String>();
		List<String> boothsFavorites = getFavoriteBoothUuidsList();

		if (boothsFavorites != null) {
			for (String favoriteBoothUuid : boothsFavorites) {
				if (favoriteBoothUuid != null && !favoriteBoothUuid.equals(boothUuid)) {
					otherLocationsList.addAll(getBoothLocationsListForBoothUuid(favoriteBoothUuid));
				}
			}
		}

		return otherLocationsList;
	}

	/**
	 * Example delete: booth X owns L1 and L2, and L2 also belongs to another favorite, so only L1
	 * leaves the list. On add, only locations not yet listed are appended.
	 */
	private ArrayList<String> getBoothLocationsArrayList (boolean isDeleted, String boothUuid) {
		ArrayList<String> locationsList = getBoothLocationsListForBoothUuid(boothUuid);
		ArrayList<String> otherLocationsList = isDeleted ? getOtherFavoriteBoothLocationsList(boothUuid) : new ArrayList<String>();
		
		for (String boothLocationUuid : locationsList) {
			if (isDeleted && favoritesBoothLocationUuidList.contains(boothLocationUuid)
					&& !otherLocationsList.contains(boothLocationUuid)) {
				favoritesBoothLocationUuidList.remove(boothLocationUuid);
			}
			else if (!isDeleted && !favoritesBoothLocationUuidList.contains(boothLocationUuid)) {
				favoritesBoothLocationUuidList.add(boothLocationUuid);
			}
		}
		
		return locationsList;
	}

	/**
	 * Collects the UUID column of booth-location rows whose BOOTH column matches boothUuid. Null
	 * uuids are skipped, and the cursor is closed on every path that opens one.
	 */
	private ArrayList<String> getBoothLocationsListForBoothUuid(String boothUuid) {
		if (weakContext.get() == null) {
			return new ArrayList<String>();
		}

		ArrayList<String> boothLocationsList = new ArrayList<String>();

		String[] query_projection = {EntityColumns._ID, EntityColumns.UUID, EntityColumns.BOOTH_NUMBER, EntityColumns.LOCATION};
		Cursor boothLocationsCursor = DBQueriesProvider.getBoothLocationQuery(
				weakContext.get(),
				boothUuid, 
				EntityColumns.BOOTH, 
				query_projection).toCursor(weakContext.get());
		
		// Populate all locations for booth
		if (boothLocationsCursor != null && boothLocationsCursor.getCount() > 0) { 
			if (boothLocationsCursor.moveToFirst()) {
				do {
					ContentValues values = new ContentValues();
					
					//Copy cursor
					DatabaseUtils.copyCursorToContentValues(boothLocationsCursor, values);

					String boothLocationUuid = values.getAsString(EntityColumns.UUID);

					if (boothLocationUuid != null) {
						boothLocationsList.add(boothLocationUuid);
					}

				} while (boothLocationsCursor.moveToNext());
			}
			
		}

		if (boothLocationsCursor != null) {
			boothLocationsCursor.close();
		}
		
		return boothLocationsList;
	}
	
	/**
	 * j starts at i, so each unordered pair is visited once, with n locations giving n(n+1)/2
	 * calls. addShortestPathsToMap stores both directions, and the diagonal gets the self path.
	 */
	private boolean preCalculateFavoriteshortestPaths() {
		int locationsTotalNumber = favoritesBoothLocationUuidList.size();

		// Calculate shortest paths between each 2 locations
		for(int i = 0; i < locationsTotalNumber; i++) { 

			for (int j = i; j < locationsTotalNumber; j++) {
				String locationSrcUuid = favoritesBoothLocationUuidList.get(i);
				String locationDstUuid = favoritesBoothLocationUuidList.get(j);

				// Find between same locations
				if (locationSrcUuid.equalsIgnoreCase(locationDstUuid)) {
					addSimilarShortestPathsToMap(locationSrcUuid);
				}
				else {
					addShortestPathsToMap(locationSrcUuid, locationDstUuid);
				}
			}
		}
		
		return true;
	}

	/**
	 * New locations were appended to the list beforehand, so each one is also paired with itself
	 * and with the other new locations.
	 */
	private boolean calculateFavoritesShortestPaths(ArrayList<String> locationsList) {		
		
		// Calculate shortest paths between each 2 locations
		for(String locationSrcUuid : locationsList) {

			for (String locationDstUuid : favoritesBoothLocationUuidList) {

				// Find between same locations
				if (locationSrcUuid.equalsIgnoreCase(locationDstUuid)) {
					addSimilarShortestPathsToMap(locationSrcUuid);
				}
				else {
					addShortestPathsToMap(locationSrcUuid, locationDstUuid);
				}
			}
		}
		
		return true;
	}

	private void addSimilarShortestPathsToMap (String locationUuid) {
		if (weakContext.get() == null) {
			return;
		}

		Vertex srcVertex = NavigationUtils.getVertexFromBoothLocationUuid(weakContext.get(), locationUuid);

		// Path from a location to itself: weight -1 and no edges
		ShortestPath shortestPath = new ShortestPath(srcVertex, srcVertex, -1, new ArrayList<Edge>());

		// Overwrites any earlier entry for the same location.
		favoritesShortestPathsMap.put(locationUuid.concat(locationUuid), shortestPath);
	}
	
	private void addShortestPathsToMap (String locationSrcUuid, String locationDstUuid) {
		if (weakContext.get() == null) {
			return;
		}

		Vertex srcVertex = NavigationUtils.getVertexFromBoothLocationUuid(weakContext.get(), locationSrcUuid);
		Vertex dstVertex = NavigationUtils.getVertexFromBoothLocationUuid(weakContext.get(), locationDstUuid);
		
		// Both directions are stored even if a lookup yields null; prepareAdjacencyMatrix later
		// treats a null entry as a missing path.
		ShortestPath src_dst_path = MapNavigationManager.getInstance(weakContext.get()).getShortestPath(srcVertex, dstVertex);
		ShortestPath dst_src_path = MapNavigationManager.getInstance(weakContext.get()).getShortestPath(dstVertex, srcVertex);
		
			// Fill in src and dst paths
			favoritesShortestPathsMap.put(locationSrcUuid.concat(locationDstUuid), src_dst_path);
			favoritesShortestPathsMap.put(locationDstUuid.concat(locationSrcUuid), dst_src_path);				
	}
	
	/**
	 * Fills an n×n matrix from the map, pair by pair. A weight of -1 is accepted only on the
	 * diagonal: for [A,B], a missing "AB" or "BA", or either with weight -1, returns false, and
	 * the matrix is left partly filled.
	 */
	private boolean prepareAdjacencyMatrix() {
		int locationsTotalNumber = favoritesBoothLocationUuidList.size();

		adjacency_matrix = new ShortestPath[locationsTotalNumber][locationsTotalNumber];

		for(int i = 0; i < locationsTotalNumber; i++) { 

			for (int j = i; j < locationsTotalNumber; j++) {
				String locationSrcUuid = favoritesBoothLocationUuidList.get(i);
				String locationDstUuid = favoritesBoothLocationUuidList.get(j);

				ShortestPath src_dst_path = favoritesShortestPathsMap.get(locationSrcUuid.concat(locationDstUuid));
				ShortestPath dst_src_path = favoritesShortestPathsMap.get(locationDstUuid.concat(locationSrcUuid));
				
				// If there is no path between 2 locations, return unsuccessful graph for TSP
				if (src_dst_path == null || dst_src_path == null) {
					return false;
				}
				if ((src_dst_path.getWeight() == -1 || dst_src_path.getWeight() == -1)
						&& i != j) {
					return false;
				}
				
				// Fill in src and dst paths
				adjacency_matrix[i][j] = src_dst_path;
				adjacency_matrix[j][i] = dst_src_path;				
			}

		}
		
		return true;
	}

	/**
	 * Debug output only: it prints weights truncated to int, one matrix row per block.
	 */
	private void printMatrix () {
		for (ShortestPath[] row : adjacency_matrix) {
			System.out.println("\n");
			for (int j = 0; j < adjacency_matrix.length; j++) {
				if (row[j] != null) {
					System.out.print((int)row[j].getWeight() + "\t");
				}
			}
		}
	}

	private void executeTSP() {
		TSPCalculator tspCalculator = new TSPCalculator();
		// Start index 0 matches the start location that executeTSPTask moved to the front.
		ArrayList<Integer> permLocations = tspCalculator.calculateTsp(adjacency_matrix, 0);

		System.out.println("\n" + permLocations);

		// The result's indexes refer to the list before reordering, which
		// reorderBoothLocationsList accounts for with its snapshot.
		reorderBoothLocationsList(permLocations);
	}
}
