package com.meldavo.map.navigation;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.map.Vertex;
import com.meldavo.map.navigation.favorites.MapFavoritesNavigationManager;

/**
 * Entry points of the indoor navigation: building the graph for the current event and resolving
 * booth locations to graph vertices and exhibitor titles.
 */
public class NavigationUtils {

	private static final String GRAPH_INITIALIZED = "navigation_graph_initialized";

	/**
	 * With reset, both managers are dropped first (another event or a new data package). The graph
	 * is then built in the background unless this event's graph is already there. Callers on the
	 * main thread switch the current event and reopen its database right after this call (event
	 * launch), so the build starts once they are done, from the event's database.
	 */
	public static void initializeMapNavigation(Context context, boolean reset) {
		final Context appContext = context.getApplicationContext();
		if (reset) {
			MapNavigationManager.getInstance(appContext).resetManager();
			MapFavoritesNavigationManager.getInstance(appContext).resetManager();
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (CurrentEventConfigurationProvider.isMapNavigationEnabled()
						&& !MapNavigationManager.getInstance(appContext).isEventGraphCreated()) {
					MapNavigationManager.getInstance(appContext).createNavigationGraph();
				}
			}
		});
	}

	public static void saveGraphInitializedInSharedPreferences(Context context, boolean initialized) {
		if (context != null) {
			EventsManager.getEventSharedPreferences(context).edit().putBoolean(GRAPH_INITIALIZED, initialized).apply();
		}
	}

	public static boolean isEventNavigationGraphInitialized(Context context) {
		return EventsManager.getEventSharedPreferences(context).getBoolean(GRAPH_INITIALIZED, false);
	}

	/**
	 * The vertex placed on the booth location's annotation, or null.
	 */
	public static Vertex getVertexFromBoothLocationUuid(Context context, String boothLocationUuid) {
		ContentValues boothLocation = getBoothLocation(context, boothLocationUuid);
		String annotationUuid = boothLocation != null ? boothLocation.getAsString(EntityColumns.BOOTH_LOCATION.ANNOTATION) : null;
		return annotationUuid != null ? MapNavigationManager.getInstance(context).getNodeForAnnotation(annotationUuid) : null;
	}

	public static String getExhibitorTitleFromBoothLocationUuid(Context context, String boothLocationUuid) {
		ContentValues boothLocation = getBoothLocation(context, boothLocationUuid);
		String boothUuid = boothLocation != null ? boothLocation.getAsString(EntityColumns.BOOTH_LOCATION.BOOTH) : null;
		if (boothUuid == null) {
			return null;
		}
		ContentValues booth = DBQueriesProvider.getBoothQuery(context, boothUuid, EntityColumns.UUID).toContentValues(context);
		return booth != null ? booth.getAsString(EntityColumns.TITLE) : null;
	}

	/**
	 * A dialog listing the exhibitors and the entrances to pick an origin or destination from. The
	 * caller sets the click listener and shows it.
	 */
	public static ListViewFragment getMapNavigationExhibitorsListFragment(FragmentActivity activity, int requestType) {
		ListViewFragment list = ListViewFragment.newInstance(null);
		list.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		list.setCancelable(true);
		list.setShowSearchBox(true);
		list.setShowTopListViewText(true, LocalizationManager.getString(requestType == R.id.origin_selection
				? "map_navigation_prompt_select_origin" : "map_navigation_prompt_select_destination"));
		for (DatabaseEntityAliases entity : new DatabaseEntityAliases[]{DatabaseEntityAliases.BOOTH, DatabaseEntityAliases.NODE}) {
			CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(activity, entity);
			list.addListQueryProvider(adapter);
			list.addAdapter(adapter);
		}
		return list;
	}

	private static ContentValues getBoothLocation(Context context, String boothLocationUuid) {
		if (context == null || boothLocationUuid == null) {
			return null;
		}
		return DBQueriesProvider.getBoothLocationQuery(context, boothLocationUuid, EntityColumns.UUID, null).toContentValues(context);
	}
}
