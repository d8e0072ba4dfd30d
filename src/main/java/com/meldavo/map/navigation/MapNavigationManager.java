/*
 * Loads map nodes and edges from the database, builds the navigation Graph in the background, and
 * answers shortest-path queries against it with a database cache. createNavigationGraph must
 * finish before getShortestPath, because only then is the graph set. isEventGraphCreated checks
 * both that and the flag saved in shared preferences. One shared instance holds this state, and a
 * new instance starts by clearing it and saving the flag as false.
 */
package com.meldavo.map.navigation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.arasthel.asyncjob.AsyncJob;
import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.map.Edge;
import com.meldavo.map.Vertex;
import com.meldavo.map.navigation.favorites.FavoritesNavigationUtils;
import com.meldavo.map.navigation.favorites.MapFavoritesNavigationManager;
import com.meldavo.widget.TimeWatch;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MapNavigationManager {
	
	/**
	 * volatile so the double-checked creation in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile MapNavigationManager instance;
	
	private WeakReference<Context> weakContext;
	
	private ArrayList<Edge> edgesList = new ArrayList<Edge>();
	private ArrayList<Vertex> nodes = new ArrayList<Vertex>();
	private HashMap<String, Vertex> nodeUuidsMap = new HashMap<String, Vertex>();
	
	private Graph graph;
	
	public MapNavigationManager(Context context) {
		this.weakContext = new WeakReference<Context>(context);
		reset();
	}
	
	/**
	 * Get the singleton instance.
	 */
	public static MapNavigationManager getInstance(Context context) {
		if(instance == null) {
			synchronized (MapNavigationManager.class) {
				if(instance == null) {
					// Only the first call's context is kept; contexts passed later are ignored.
					instance = new MapNavigationManager(context);
				}
			}
		}
		
		return instance;
	}

	public void resetManager() {
		// Only drops the static reference; the next getInstance builds a fresh manager, whose
		// reset saves the flag as false.
		instance = null;
	}
	
	public void createNavigationGraph() {
		AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
			@Override
			public void doOnBackground() {

				try {
					TimeWatch w = TimeWatch.start();
					// Order matters: edges look up their endpoints in the uuid map that
					// initializeNodes fills, and the graph needs both lists.
					initializeNodes();	
					w.printTime("======> Finish Initialize Nodes");
					
					w = TimeWatch.start();
					initializeEdges();
					w.printTime("======> Finish Initialize Edges");
								
					w = TimeWatch.start();
					initializeGraph();
					w.printTime("======> Finish Initialize Graph");
					
					// Saved as true only after all three steps ran without an exception; any
					// exception saves it as false instead.
					NavigationUtils.saveGraphInitializedInSharedPreferences(weakContext.get(), true);
					
					// Started only after the graph is built and flagged.
					MapFavoritesNavigationManager.getInstance(weakContext.get()).preCalculateMapFavoritesNavigationShortestPathsTask();
					
                } catch (Exception ex) {
                    // Mark the graph as not initialized on failure
                	NavigationUtils.saveGraphInitializedInSharedPreferences(weakContext.get(), false);
                    ex.printStackTrace();	
                }

				AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
					
					@Override
					public void doInUIThread() {
						Log.i("NavigationGraph", "Creation: DONE");
					}
				});
			}
        }, MultiEventsApplication.getInstance().getMapNavigationExecutorService());
	}
	
	public Vertex getNodeForAnnotation(String annotationUuid) {
	
		if(nodes != null) {
			for(Vertex v : nodes) {
				// annotationUuid must not be null, since equals is called on it; the first node
				// with that annotation is returned.
				if(annotationUuid.equals(v.annotationUuid)) {
					return v;
				}
			}
		}
		
		return null;
	}
	
	public ShortestPath getShortestPath(Vertex startingVertex, Vertex endingVertex) {
		
		if(weakContext.get() == null) {
			return null;
		}
		
		System.out.println("Get Shortest Path : " + startingVertex.getUuid() + " .... " +  endingVertex.getUuid());
		
		TimeWatch w = TimeWatch.start();
		
		// When start and end are equal, this placeholder with weight -1 and no edges is returned
		// as is, without the cache or the graph.
		ShortestPath shortestPath = new ShortestPath(startingVertex, endingVertex, -1.0, new ArrayList<Edge>());
		
		if(!startingVertex.equals(endingVertex)) {
			
			// Different vertices first try the path cached in the database under an id built from
			// both vertices; null means none is stored.
			String spUuid = FavoritesNavigationUtils.getShortestPathUuidForVertexes(startingVertex, endingVertex);
			shortestPath = DatabaseUtils.getShortestPathFromDB(weakContext.get(), spUuid);
		}
		
		// A cache miss runs Dijkstra from the start, overwriting the distances on the shared
		// vertices, then reads the path to the end.
		if(shortestPath == null) {
			// Get the shortest path
			graph.dijkstra(startingVertex);
			shortestPath = graph.getShortestPath(startingVertex, endingVertex);
			
			// save the shortest path to database
			FavoritesNavigationUtils.saveShortestPathInDB(weakContext.get(), shortestPath);
			
			// save the reverse shortest path too...
			if(!startingVertex.equals(endingVertex)) {
				// A copy is reversed, so the path returned keeps its edges from start to end.
				ArrayList<Edge> edges = new ArrayList<Edge>(shortestPath.getEdgesList());
				Collections.reverse(edges);
				
				// Stored under end-to-start, so a query in the other direction is served from the
				// database.
				ShortestPath shortestPathReversed = new ShortestPath(endingVertex, startingVertex, shortestPath.getWeight(), edges);
				FavoritesNavigationUtils.saveShortestPathInDB(weakContext.get(), shortestPathReversed);
			}	
		}
		
		w.printMillis("============> Calculate Shortest Path ");
		
		return shortestPath;
	}
	
	private void initializeNodes() {

		if(weakContext.get() == null) {
			return;
		}
		
		// A new list each time; nodeUuidsMap is not cleared here, so a node with a reused uuid
		// replaces the older entry.
		nodes = new ArrayList<Vertex>();
		
		Cursor cursor = DBQueriesProvider.getNodeQuery(weakContext.get(), null, null, null).toCursor(weakContext.get());
		try {
		if(cursor != null && cursor.getCount() > 0) {

			cursor.moveToFirst();
			
			do {				
				ContentValues values = new ContentValues();
				// Each row is copied into ContentValues, and the Vertex is built from those
				// values.
				DatabaseUtils.copyCursorToContentValues(cursor, values);
				Vertex node = new Vertex(values);
				nodes.add(node);
				nodeUuidsMap.put(node.getUuid(), node);
			}
			while(cursor.moveToNext());	
			
			cursor.close();
		}
		} finally {
			// Runs on every exit, including an exception while reading rows.
			if(cursor != null) {
				cursor.close();
			}
		}
	}
	
	private void initializeGraph() {
		if (weakContext.get() == null) {
			return;
		}
		
		// graph stays null if the context is gone, which isEventGraphCreated reports as not
		// created.
		graph = new Graph(weakContext.get(), edgesList, nodes);
	}
	
	private void initializeEdges() {
		
		if(weakContext.get() == null) {
			return;
		}
		
		Cursor eCursor = DBQueriesProvider.getEdgesQuery(weakContext.get()).toCursor(weakContext.get());
		try {
		if(eCursor != null && eCursor.getCount() > 0) {

			eCursor.moveToFirst();
			
			do {
				ContentValues values = new ContentValues();
				DatabaseUtils.copyCursorToContentValues(eCursor, values);
				
				String nodeAUuid = values.getAsString(EntityColumns.EDGE.NODE_A);
				String nodeBUuid = values.getAsString(EntityColumns.EDGE.NODE_B);
				
				// Find vertex nodes by uuid
				Vertex nodeA = nodeUuidsMap.get(nodeAUuid);
				Vertex nodeB = nodeUuidsMap.get(nodeBUuid);
				
				// Found the edge nodes!!!
				if(nodeA != null && nodeB != null) {
					// Only edges whose endpoints are both among the loaded nodes are kept, which
					// lets Graph's constructor find each endpoint by indexOf.
					Edge e = new Edge(values, nodeA, nodeB);
					edgesList.add(e);
				}
				
			}
			while(eCursor.moveToNext());
			
			eCursor.close();
		}
		} finally {
			if(eCursor != null) {
				eCursor.close();
			}
		}
	}
	
	public boolean isEventGraphCreated() {
		
		if(weakContext.get() == null) {
			return false;
		}
		
		// Requires both the in-memory graph and the saved flag; either one alone reports false.
		if(graph != null && NavigationUtils.isEventNavigationGraphInitialized(weakContext.get())) {
			return true;
		}
		
		return false;
	}
	
	private void reset() {
		if(weakContext.get() == null) {
			return;
		}
	
		// Clears the lists and the map and drops the graph, so nothing from an earlier build
		// remains.
		nodes.clear();
		edgesList.clear();
		nodeUuidsMap.clear();
		graph = null;
		
		NavigationUtils.saveGraphInitializedInSharedPreferences(weakContext.get(), false);
	}
	
}
