/*
 * Shows an event's floor maps as PDF pages in a MuPDF viewer. It lays marker, booth title, logo,
 * favourite, venue and navigation route layers over them, and lets the user search booths and plan
 * step-by-step routes between two nodes. A floor change flows through
 * handleFloorSpinnerItemSelected into showMap, which attaches the page and layers and restarts the
 * cursor loaders. onLoadFinished feeds the loader results into the layers and the search list.
 * Navigation mode is kept both in the navigationEnabled field and in the "navigationEnabled"
 * parameter, and the route's end nodes come from the parameters unless the route view already
 * holds vertices. Two layouts are served, chosen by EventsManager.isKMApp: one with its own floor
 * spinner, compass and navigation button, the other using the shared bottom action bar.
 */
package com.meldavo.map;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.artifex.mupdf.MuPDFActivity;
import com.artifex.mupdf.OnClickHotspots;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.actionbar.ActionBarMenuItem;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.fragments.DocumentDownloadProgressFragment;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.listview.ListViewItemClickListener;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.MainActivity;
import com.meldavo.main.OnCreateBottomBarListener;
import com.meldavo.map.logos.MapBoothLogosLayer;
import com.meldavo.map.navigation.CalculateNavigationTask;
import com.meldavo.map.navigation.MapNavigationManager;
import com.meldavo.map.navigation.MapNavigationRouteView;
import com.meldavo.map.navigation.NavigationStep;
import com.meldavo.map.navigation.NavigationUtils;
import com.meldavo.map.navigation.favorites.FavoriteNavigationPath;
import com.meldavo.utils.KMShortcutsManager;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegButton;
import com.meldavo.widget.MegTextView;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Hotspot taps, view clicks and touches, list and spinner selections, bottom-bar events and loader
 * callbacks all arrive at this one instance, so each handler branches on a view id or a loader id.
 */
public class MapViewFragment
	extends
	com.meldavo.main.BaseFragment
	implements
	OnClickHotspots,
	View.OnClickListener,
	View.OnTouchListener,
	LoaderManager.LoaderCallbacks<Cursor>,
	AbsListView.OnScrollListener,
	OnCreateBottomBarListener,
	AdapterView.OnItemClickListener,
	AdapterView.OnItemSelectedListener{
	
	/**
	 * Holds the floor rows and is set from outside through setMapFloorAdapter. View creation and
	 * bottom bar setup read it. Floor logic takes the UUID and MAPFLOOR of the row at a spinner
	 * position.
	 */
	private CustomSimpleCursorAdapter mapFloorAdapter;
	/**
	 * Built once in onCreate and kept across views; its cursor is swapped by the SEARCH_CURSOR
	 * loader.
	 */
	private CustomSimpleCursorAdapter searchAdapter;
	
	/**
	 * Layers are rebuilt per view by initializeMapLayers and released by cleanUpMapPDFView. The
	 * venue, favourites, titles and logos layers stay null when their feature flag is off, and the
	 * methods touching them check for null.
	 */
	private MapBoothLogosLayer mapBoothLogosLayer;
	private MapFavoriteView mapFavoriteView;
	/**
	 * mapFloorSpinner serves the plain map; mapNavigationFloorSpinner takes its place only while
	 * navigating in the isKMApp layout, as getMapFloorSpinner decides.
	 */
	private Spinner mapFloorSpinner;
	private Spinner mapNavigationFloorSpinner;
	private MapNavigationRouteView mapNavigationRouteView;
	private MapBoothTitlesLayer mapBoothTitlesLayer;
	private MapVenueView mapVenueView;
	private MapMarkerLayer markerLayer;
	/**
	 * Created lazily in showMap and reused for every floor; null before the first floor is shown
	 * and after cleanUpMapPDFView.
	 */
	MuPDFActivity muPDFActivity;
	/**
	 * Pending focus: the floor row and the annotation to centre on. A focus requested before a
	 * page is ready stays here and is replayed by displayMap; the posted runnable in
	 * setFocusOnResume clears both once an annotation marker is placed.
	 */
	ContentValues focusingLocation;
	AnnotationWrapper focusingAnnotation;
	
	/**
	 * Only enableNavigation and disableNavigation change this, and each skips its UI work when the
	 * mode already matches; the parameter of the same name is written on every call.
	 */
	private boolean navigationEnabled;
	private String title;
	private ActionBarMenuItem searchMenuItem;
	/**
	 * Edge last focused by focusNavigationRoute. Null means no step has been shown yet, which
	 * makes the next focus a first move with only the start button. displayMap refocuses this edge
	 * after a floor page loads.
	 */
	private Edge currentNavigationEdge;
	/**
	 * The handler and runnable debounce the search box: each text change cancels the pending
	 * runnable and posts a new one 100 ms later.
	 */
	private Handler handler;
	private Runnable searchQueryRunnable;
	
	/**
	 * Loader ids, each distinct, so that onCreateLoader and onLoadFinished can tell the queries
	 * apart.
	 */
	private int BOOTH_LOGOS_CURSOR = 7;
	private int FAVORITES_CURSOR = 4;
	private int SEARCH_CURSOR = 3;
	private int BOOTH_TITLES_CURSOR = 6;
	private int MAP_ANNOTATION_CURSOR = 2;
	private int TOUR_CURSOR = 10;
	
	/**
	 * Set through setRightButtonVisibility and read by onCreateBottomBar for the plain,
	 * non-navigation bottom bar.
	 */
	private boolean visibleRightButton = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The search adapter exists before onCreateView, which binds it to the result list.
		super.onCreate(savedInstanceState);
		setSearchAdapter();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Built with each view, as onDestroyView releases them (a view back from the back stack).
		handler = new Handler();
		// The layers exist before inflation, so showMap, reached later through floor selection,
		// finds them ready to attach.
		initializeMapLayers();
		View rootView = android.view.View.inflate(getActivity(), R.layout.map_view_fragment, null);
		
		configureNavigationScreen(rootView);
		
		// Search results overlay the map and start hidden; onLoadFinished shows the list only when
		// the search cursor has rows.
		ListView searchResultList = (ListView) rootView.findViewById(R.id.searchResultList);
		searchResultList.setAdapter(searchAdapter);
		searchResultList.setVisibility(View.GONE);
		searchResultList.setOnItemClickListener(this);
		
		configureFloorSpinner(rootView);
		
		configureNavigationStepsView(rootView);
		
		configureNavigationFloorSpinner(rootView);
		
		// The isKMApp layout carries its own floor spinner, compass and navigation button, wired
		// here. The other layout gets these controls from the bottom action bar in
		// onCreateBottomBar.
		if(EventsManager.getInstance().isKMApp()) {
			configureNavigationButton(rootView);
			showFloorSpinner(rootView);
			showNavigationButton(rootView);
			showCompass(rootView);
			
			configureFloorSpinnerButton(rootView);
			configureNavigationStepsView(rootView);
			configureNavigationFloorSpinner(rootView);
		}
		return rootView;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(MeglinkUtils.getTitleForEntity(DatabaseEntityAliases.MAP, title));
		
		KMShortcutsManager.getInstance(getActivity()).setShortcutSelected("meglink://maps/collection");
		
		// A fragment resumed in navigation mode refreshes its origin and destination buttons from
		// the route view.
		if (getParameters().getBoolean("navigationEnabled")) {
			updateNavigationSection();
		}
		
		// Outside isKMApp the bottom action bar holds the floor spinner and navigation buttons, so
		// it is made visible again on each resume.
		if(!EventsManager.getInstance().isKMApp()) {
			getBottomActionBar().setVisibility(View.VISIBLE);
		}
		// Rebuilds the options menu so onCreateOptionsMenu shows either the search item or the
		// navigation title for the current mode.
		getActivity().supportInvalidateOptionsMenu();
	}
	
	@Override
	public void onDestroyView() {
		// Runs before super.onDestroyView so that getActivity is still available for unregistering
		// the receiver.
		cleanUpMapPDFView();
		super.onDestroyView();
	}
	
	/*
	 * Releases the PDF viewer and the map layers
	 */
	private void cleanUpMapPDFView() {
		if (mapNavigationRouteView != null) {
			mapNavigationRouteView = null;
		}
		// The viewer is told to release its PDF before the reference is dropped.
		if (muPDFActivity != null) {
			muPDFActivity.onDestroyPdfViewer();
			muPDFActivity = null;
		}
		// The booth layers are built only when null (see initializeMapLayers). Nulling them
		// here lets this instance's next view build its own.
		handler = null;
		muPDFActivity = null;
		mapNavigationRouteView = null;
		markerLayer = null;
		mapFavoriteView = null;
		mapVenueView = null;
		mapBoothTitlesLayer = null;
		mapBoothLogosLayer = null;
		// Unregisters only if showMap registered the receiver and it has not yet fired and
		// unregistered itself; the flag keeps each unregister paired with one registration.
		if (mapPDFLoadedBroadcastRegistered) {
			mapPDFLoadedBroadcastRegistered = false;
			getActivity().unregisterReceiver(mapPDFLoadedBroadcast);
		}
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Consumes only the release of back, and only while navigating with a view present, so
		// back leaves navigation for the plain map instead of leaving the fragment.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && getView() != null && navigationEnabled) {
			disableNavigation();
			return true;
		}
		return super.onKey(v, keyCode, event);
	}
	
	@Override
	public boolean shouldDisplayActionBar() {
		// Outside isKMApp the action bar is hidden while the parameters say navigation is on.
		return EventsManager.getInstance().isKMApp() || !getParameters().getBoolean("navigationEnabled");
	}
	
	@Override
	public void saveInstanceState(Bundle outState) {
		super.saveInstanceState(outState);
		// Only UUIDs are saved, and empty or missing ones are left out. The node ids come from the
		// getters, so a vertex chosen in the route view is saved over the launch parameter.
		if (focusingLocation != null) {
			outState.putString("location", focusingLocation.getAsString(EntityColumns.UUID));
		}
		if (focusingAnnotation != null) {
			outState.putString("annotation", focusingAnnotation.getUuid());
		}
		String originUuid = getStartNodeUuid();
		if (!TextUtils.isEmpty(originUuid)) {
			outState.putString(MapUtils.KEY_START_NODE_UUID, originUuid);
		}
		String destinationUuid = getEndNodeUuid();
		if (!TextUtils.isEmpty(destinationUuid)) {
			outState.putString(MapUtils.KEY_END_NODE_UUID, destinationUuid);
		}
	}
	
	/**
	 * Booth location ids live only in the parameters; setNodes passes them along with the node
	 * ids.
	 */
	public String getStartBoothLocationUuid() {
		String uuid = null;
		if (getParameters() != null) {
			uuid = getParameters().getString(MapUtils.KEY_START_BOOTH_LOCATION_UUID);
		}
		return uuid;
	}
	
	/**
	 * The route view's start vertex wins over the parameter. The literal "none" in any letter case
	 * means no node, so a parameter "NONE" with no start vertex set yields null.
	 */
	public String getStartNodeUuid() {
		String uuid = null;
		if (getParameters() != null) {
			uuid = getParameters().getString(MapUtils.KEY_START_NODE_UUID);
		}
		if (mapNavigationRouteView != null && mapNavigationRouteView.getStartVertex() != null) {
			uuid = mapNavigationRouteView.getStartVertex().getUuid();
		}
		if (uuid != null && uuid.equalsIgnoreCase("none")) {
			uuid = null;
		}
		return uuid;
	}
	
	public String getEndBoothLocationUuid() {
		String uuid = null;
		if (getParameters() != null) {
			uuid = getParameters().getString(MapUtils.KEY_END_BOOTH_LOCATION_UUID);
		}
		return uuid;
	}
	
	/**
	 * Same resolution as getStartNodeUuid for the end side: the route view's end vertex first,
	 * then the parameter, and "none" in any case becomes null.
	 */
	public String getEndNodeUuid() {
		String uuid = null;
		if (getParameters() != null) {
			uuid = getParameters().getString(MapUtils.KEY_END_NODE_UUID);
		}
		if (mapNavigationRouteView != null && mapNavigationRouteView.getEndVertex() != null) {
			uuid = mapNavigationRouteView.getEndVertex().getUuid();
		}
		if (uuid != null && uuid.equalsIgnoreCase("none")) {
			uuid = null;
		}
		return uuid;
	}
	
	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);
		// Without saved state the launch parameters are read instead, so a focus passed in at
		// launch is handled the same way as a restored one.
		Bundle parameters = savedInstanceState;
		if (parameters == null) {
			parameters = getParameters();
		}
		// Focus is ignored in navigation mode. Both a location row and an annotation row must be
		// found, or nothing is focused. When no viewer exists yet, setFocusOnResume only stores
		// the pair for displayMap.
		if (parameters != null && !parameters.getBoolean("navigationEnabled")) {
			
			String locationUuid = parameters.getString(MapUtils.KEY_FOCUSING_LOCATION);
			String annotationUuid = parameters.getString(MapUtils.KEY_FOCUSING_ANNOTATION);
			
			if (!TextUtils.isEmpty(locationUuid)) {
				ContentValues location = DBQueriesProvider.getLocationFirstRowQuery(getActivity(), locationUuid, EntityColumns.UUID, true).toContentValues(getActivity());
				if (location != null && !TextUtils.isEmpty(annotationUuid)) {
					ContentValues annotationCV = DBQueriesProvider.getAnnotationQuery(getActivity(), annotationUuid, EntityColumns.UUID, true).toContentValues(getActivity());
					
					if (annotationCV != null) {
						AnnotationWrapper annotationWrapper = new AnnotationWrapper(annotationCV);
						setFocusOnResume(annotationWrapper, location);
					}
				}
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		// While navigating there is no search item; the drawer indicator is hidden and the
		// navigation title shown.
		if (navigationEnabled) {
			configureDrawerIndicatorVisibility(false);
			getActivity().setTitle(LocalizationManager.getString("map_navigation_title"));
			
		} else {
			
			final SearchView searchView = getCustomizedSearchView(LocalizationManager.getString("search_hint_maps"));
			
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				
				@Override
				public boolean onQueryTextSubmit(String query) {
					// Submitting hides the keyboard and clears the query; returning false leaves
					// the SearchView's default submit handling in place.
					Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
					searchView.setQuery("", true);
					return false;
				}
				
				@Override
				public boolean onQueryTextChange(final String newText) {
					// Cancels the pending search, so text typed in quick succession reaches the
					// loader once. Typing "a" then "b" within 100 ms issues one search for "ab".
					handler.removeCallbacks(searchQueryRunnable);
					
					final String searchQuery = newText;
					
					searchQueryRunnable = new Runnable() {
						
						@Override
						public void run() {
							Bundle searchQueryBundle = new Bundle();
							searchQueryBundle.putString("searchQuery", searchQuery);
							// onlySearch true restarts only SEARCH_CURSOR, which reads the text
							// from "searchQuery".
							restartLoaders(searchQueryBundle, true);
						}
					};
					
					handler.postDelayed(searchQueryRunnable, 100);
					return true;
				}
			});
			
			searchMenuItem = menu.add(1, R.id.search_icon, 1, LocalizationManager.getString("search"));
			
			searchMenuItem.setIcon(R.drawable.action_search).setTitle(LocalizationManager.getString("search")).setActionView(searchView);
			
			searchMenuItem.setOnActionExpandListenerCompact(new MenuItemCompat.OnActionExpandListener() {
				
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					return true;
				}
				
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					// Collapsing hides the result list and restarts the search loader with an
					// empty bundle, so no query text reaches it.
					final ListView searchResultList = (ListView) getView().findViewById(R.id.searchResultList);
					
					searchResultList.setVisibility(View.GONE);
					showCompass(getView());
					
					restartLoaders(new Bundle(), true);
					
					return true;
				}
			});
			
			// COLLAPSE_ACTION_VIEW makes the item expand into the SearchView, which is what lets
			// onMenuItemActionCollapse fire later.
			searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Home leaves navigation when navigating, and the search item is always claimed. Other ids
		// go to the base class, and false is returned only when it does not handle them.
		if (item.getItemId() == android.R.id.home) {
			if (navigationEnabled) {
				disableNavigation();
			}
		} else if (item.getItemId() != R.id.search_icon && !super.onOptionsItemSelected(item)) {
			result = false;
		}
		return result;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getParameters().getBoolean("navigationEnabled")) {
			// The nodes are set first: a favourites leg is calculated as navigation starts.
			setNodes();
			startNavigation();
		} else {
			if (getMapFloorAdapter() != null) {
				// Restores the floor stored under KEY_SELECTED_FLOOR_INDEX, defaulting to 0; an
				// index past the adapter's count, such as 3 with two floors, is ignored.
				int index = getParameters().getInt(MapUtils.KEY_SELECTED_FLOOR_INDEX, 0);
				if (index < getMapFloorAdapter().getCount()) {
					onBottomBarSpinnerItemSelected(index);
				}
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arguments) {
		// Unknown ids return null. The map queries read the map UUID from the bundle built in
		// showMap, and the search query comes from "searchQuery".
		CursorLoader result = null;

		if (id == MAP_ANNOTATION_CURSOR) {
			String mapUuid = arguments.getString(EntityColumns.MAP_LOCATION);
			result = DBQueriesProvider.getAnnotationQuery(getActivity(), mapUuid, EntityColumns.MAP_LOCATION, true).toCursorLoader(getActivity());
			
		} else if (id == SEARCH_CURSOR) {
			
			String searchQuery = arguments.getString("searchQuery");
			result = DBQueriesProvider.getSearchInMapQuery(getActivity(), searchQuery).toCursorLoader(getActivity());
			
		} else if (id == FAVORITES_CURSOR) {
			String mapUuid = arguments.getString(EntityColumns.MAP_LOCATION);
			// Favourite booths are those of the logged attendee, so results follow whoever is
			// signed in.
			String userUuid = EventsManager.getInstance().getLoggedAttendeeUuid();
			result = DBQueriesProvider.getFavoriteBoothsInMapQuery(getActivity(), mapUuid, userUuid).toCursorLoader(getActivity());
			
		} else if (id == BOOTH_TITLES_CURSOR ) {
			String mapUuid = arguments.getString(EntityColumns.LOCATION_UUID);
			result = DBQueriesProvider.getAnnotationQuery(getActivity(), mapUuid, EntityColumns.MAP_LOCATION, true).toCursorLoader(getActivity());
			
		} else if (id == BOOTH_LOGOS_CURSOR) {
			String mapUuid = arguments.getString(EntityColumns.MAP_LOCATION);
			result = DBQueriesProvider.getBoothsWithLogosInMapQuery(mapUuid).toCursorLoader(getActivity());
			
		} else if(id== TOUR_CURSOR) {
			String mapUuid = arguments.getString(EntityColumns.MAP_LOCATION);
			result = DBQueriesProvider.getBoothsInMapQuery4Venues(getActivity(), mapUuid).toCursorLoader(getActivity());
		}
		return result;
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
		if (loader.getId() == MAP_ANNOTATION_CURSOR) {
			// Hotspots are cleared even for an empty or null cursor, so a map without annotations
			// keeps none from the previous floor.
			if (muPDFActivity != null) {
				muPDFActivity.clearAllHotSpots();
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					// The do/while after moveToFirst includes the first row, which the count check
					// guarantees; each row becomes an AnnotationWrapper inside a HotSpot.
					do {
						ContentValues annotation = new ContentValues();
						DatabaseUtils.copyCursorToContentValues(cursor, annotation);
						AnnotationWrapper wrapper = new AnnotationWrapper(annotation);
						HotSpot hotSpot = new HotSpot(wrapper);
						muPDFActivity.addHotSpot(hotSpot);
					} while (cursor.moveToNext());
				}
			}
			
		} else if (loader.getId() == SEARCH_CURSOR) {
			if (getView() != null && getView().findViewById(R.id.searchResultList) != null) {
				final ListView searchResultList = (ListView) getView().findViewById(R.id.searchResultList);
				// Results replace the map controls. An empty or null result brings them back. The
				// navigation floor spinner is hidden in both cases.
				if (cursor != null && cursor.getCount() > 0) {
					searchResultList.setVisibility(View.VISIBLE);
					hideCompass(getView());
					hideNavigationFloorSpinner(getView());
					hideNavigationButton(getView());
					hideFloorSpinner(getView());
				} else {
					searchResultList.setVisibility(View.GONE);
					showCompass(getView());
					showNavigationButton(getView());
					showFloorSpinner(getView());
					hideNavigationFloorSpinner(getView());
				}
				
				if (searchAdapter != null) {
					searchAdapter.setImageServiceComponents(searchResultList, activityComponent, 0);
				}

			}
			// A null cursor leaves the adapter's previous cursor in place.
			if (cursor != null) {
				if (searchAdapter != null) {
					searchAdapter.changeCursor(cursor);
					searchAdapter.notifyDataSetChanged();
				}
			}
			
		} else if (loader.getId() == TOUR_CURSOR) {
			if (mapVenueView != null) {
				mapVenueView.setupVenueToursInMapFromCursor(cursor);
			}
			
		} else if (loader.getId() == FAVORITES_CURSOR) {
			if (mapFavoriteView != null) {
				mapFavoriteView.setupFavoritesInMapFromCursor(cursor);
			}

		} else if (loader.getId() == BOOTH_TITLES_CURSOR) {
			// Titles and logos are emptied before each load so views from the previous floor do
			// not linger.
			if (mapBoothTitlesLayer != null) {
				mapBoothTitlesLayer.removeAllViews();
				mapBoothTitlesLayer.setupFromCursor(cursor);
			}
			
		} else if(loader.getId() == BOOTH_LOGOS_CURSOR) {
			if(mapBoothLogosLayer != null) {
				mapBoothLogosLayer.removeAllViews();
				mapBoothLogosLayer.setupBoothLogosFromCursor(cursor);
			}
		} else if (loader.getId() == TOUR_CURSOR) {
			if (mapVenueView != null) {
				mapVenueView.setupVenueToursInMapFromCursor(cursor);
			}
		} 
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Resolves a search hit to a map focus through a chain: booth UUID to its booth location,
		// then that row's annotation, then the map location holding the annotation. Any missing
		// link leaves the focus unchanged.
		Cursor result = (Cursor) parent.getItemAtPosition(position);
		
		if (result != null) {
			
			String resultUuid = result.getString(result.getColumnIndex(EntityColumns.UUID));
			
			if (!TextUtils.isEmpty(resultUuid)) {
				Cursor boothLocationCursor = DBQueriesProvider.getBoothLocationQuery(getActivity(), resultUuid, EntityColumns.BOOTH, null).toCursor(getActivity());
				
				if (boothLocationCursor != null) {
					if (boothLocationCursor.moveToFirst() && boothLocationCursor.getCount() > 0) {
						
						ContentValues boothLocation = new ContentValues();
						DatabaseUtils.copyCursorToContentValues(boothLocationCursor, boothLocation);
						
						String annotationUuid = boothLocation.getAsString(EntityColumns.BOOTH_LOCATION.ANNOTATION);
						Cursor annotationCursor = DBQueriesProvider.getAnnotationQuery(getActivity(), annotationUuid, EntityColumns.UUID, true).toCursor(getActivity());
						
						if (annotationCursor != null && annotationCursor.moveToFirst()) {
							ContentValues annotationCV = new ContentValues();
							DatabaseUtils.copyCursorToContentValues(annotationCursor, annotationCV);
							
							AnnotationWrapper annotationWrapper = new AnnotationWrapper(annotationCV);
							String locationUuid = annotationWrapper.getMapLocation();
							
							ContentValues mapCV = DBQueriesProvider.getLocationFirstRowQuery(getActivity(), locationUuid, EntityColumns.UUID, true).toContentValues(getActivity());
							
							// setFocusOnResume may move the floor spinner first; the reloaded
							// page's displayMap then applies the stored focus.
							setFocusOnResume(annotationWrapper, mapCV);
						}
						// Both cursors opened here are closed whether or not a focus was found.
						if (annotationCursor != null) {
							annotationCursor.close();
						}
					}
					boothLocationCursor.close();
				}
				
			}
		}
		// Collapsing triggers onMenuItemActionCollapse, which hides the list and resets the search
		// loader, even when no focus was found.
		searchMenuItem.collapseActionView();
	}

	private void initializeMapLayers() {
		// Variables
		muPDFActivity = null;
		
		// Marker layer
		markerLayer = new MapMarkerLayer(getActivity());
		markerLayer.setOnAnnotationClickListener(this);
		
		// Navigation route layer
		mapNavigationRouteView = new MapNavigationRouteView(getActivity());
		// The favourites route's booth location list is copied from the parameters into the route
		// view, where moveToFavoriteNavigationPath reads it back for each leg.
		if(CurrentEventConfigurationProvider.isFavoritesNavigationEnabled() && getParameters() != null){
			ArrayList<String> favoritesNavigationBoothLocations = getParameters().getStringArrayList("favoritesNavigationList");
			mapNavigationRouteView.setFavoritesNavigationBoothLocations(favoritesNavigationBoothLocations);
		}
		
		// highlightMaps equal to 1 turns on both the venue layer here and its TOUR_CURSOR loader
		// in restartLoaders.
		if(MapUtils.highlightMaps == 1){
			//Venue layer
			mapVenueView = new MapVenueView(getActivity());
		}
		
		if (FavoritesManager.getInstance(getActivity()).isMapFavoritesEnabled()) {
			// Favorites layer
			mapFavoriteView = new MapFavoriteView(getActivity());
		}
		
		// These layers belong to this instance's view until cleanUpMapPDFView clears them.
		if (CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled() && mapBoothTitlesLayer == null) {
			// Booth titles layer
			mapBoothTitlesLayer = new MapBoothTitlesLayer(getActivity());
		}
		
		if (CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled() && mapBoothLogosLayer == null) {
			// Booth logos layer
			mapBoothLogosLayer = new MapBoothLogosLayer(getActivity());
		}
	}
	
	@Override
	public void onClickHotSpots(Vector<HotSpot> hotSpots) {
		// Hotspot taps while navigating leave the route markers alone. Otherwise the markers are
		// replaced with ones for the tapped hotspots, and a tap on one of these markers comes back
		// through onClick.
		if (!navigationEnabled) {
			markerLayer.removeAllViews();
			markerLayer.addAnnotationFromHotSpots(getActivity(), hotSpots);
		}
	}
	
	@Override
	public void onLongPressHotSpots(Vector<HotSpot> hotSpots) {
		
	}
	
	/**
	 * Passed to the viewer built in showMap, which uses it to re-layout the booth logos layer once
	 * a drag ends.
	 */
	public static interface OnReaderViewOnTouchFinished {
		/**
		 * Called when user finished to drag over the pdf view
		 */
		public void readerViewOnTouchFinished();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any scroll state change of a list reporting here hides the soft keyboard, so results can
		// be browsed without it.
		if (getView() != null) {
			Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		// Shared by the isKMApp floor spinner and the navigation floor spinner; positions beyond
		// the adapter's count are ignored.
		if (getMapFloorAdapter() != null && getMapFloorAdapter().getCount() > position) {
			handleFloorSpinnerItemSelected(position);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		//Do nothing
	}

	@Override
	public void onClick(final View v) {

		// One handler for every view registered with this fragment. The final branch handles
		// markers placed by MapMarkerLayer, whose tags carry the annotation and a location UUID.
		if(v.getId() == R.id.open_map_halls_layout){
			//Open halls list dialog
			MapUtils.displayHallsListView(getActivity());

		} else if (v.getId() == R.id.swapNavigationButton) {
			switchNavigationNodes();
			
		} else if (v.getId() == R.id.originButton) {
			showExhibitorsListViewFragment(R.id.origin_selection);
			
		} else if (v.getId() == R.id.destinationButton) {
			showExhibitorsListViewFragment(R.id.destination_selection);
			
		} else if (v.getId() == R.id.navigation_button) {
			LoggingUtils.logInAnalytics("tapped_map_navigation_button|");
			startNavigation();
			
		} else if (v.getId() == R.id.navigatePreviousLayout || v.getId() == R.id.navigateNextLayout) {
			if (v.getId() == R.id.navigateNextLayout) {
				// The next button doubles as start, marked by the tag that
				// setNavigationRightButtonText sets. Outside favourites mode a start runs the
				// route calculation. In favourites mode each leg is already calculated when
				// loaded, so start simply steps.
				if (v.getTag(R.id.isStartButton) != null && (Boolean) v.getTag(R.id.isStartButton) == true && !isMapFavoritesNavigationEnabled()) {
					calculateNavigation(false);
				} else {
					handleOnClickNavigationSteps(v.getId());
				}
			} else {
				handleOnClickNavigationSteps(v.getId());
			}
		} else {
			String locationUuid = (String) v.getTag(MapMarkerLayer.MAP_ANNOTATION_MULTIPLE_BOOTHS_QUERY);
			
			// The current floor's row becomes the focus location together with the tapped
			// annotation.
			focusingLocation = getFloorAdapterContentValuesForPosition(getParameters().getInt(MapUtils.KEY_SELECTED_FLOOR_INDEX, 0));
			
			focusingAnnotation = (AnnotationWrapper) v.getTag(MapMarkerLayer.MAP_ANNOTATION);
			if (focusingAnnotation != null) {
				final String annotationLabel = focusingAnnotation.getUuid();
				// An annotation tied to a location record opens that location's detail page;
				// otherwise the booths at the marker's location UUID are looked up.
				final ContentValues locationObj = DBQueriesProvider.getLocationFirstRowQuery(getActivity(), annotationLabel, ((EntityColumns.LOCATION) null).ANNOTATION, true).toContentValues(getActivity());
				if (locationObj != null) {
					BaseFragment fragment = DetailViewWithSectionsFragment.getInstance("meglink://" + DatabaseEntityAliases.LOCATION.name() + "/"
							+ locationObj.getAsString(((EntityColumns.LOCATION) null).UUID));
					BaseFragment.replaceFragmentInBackStack(getActivity().getSupportFragmentManager(), fragment, null, getActivity());
				} else {
					Cursor c = DBQueriesProvider.getBoothQuery(getActivity(), null, locationUuid).toCursor(getActivity());
					if (c != null ) {
						// Exactly one booth opens its detail page directly; zero or several are
						// offered in a cancelable dialog that opens the booth picked.
						if (c.getCount() == 1 && c.moveToFirst()) {
							String uuid = c.getString(c.getColumnIndex(EntityColumns.UUID));
							c.close();
							String queryStr = "meglink://" + DatabaseEntityAliases.BOOTH.name() + "/" + uuid;
							BaseFragment fragment = DetailViewWithSectionsFragment.getInstance(queryStr);
							BaseFragment.replaceFragmentInBackStack(getActivity().getSupportFragmentManager(), fragment, queryStr, getActivity());
						} else {
							final CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(getActivity(), DatabaseEntityAliases.BOOTH);
							adapter.changeCursor(c);
							AlertDialog exhibitorDialog = new AlertDialog.Builder(getActivity()).setAdapter(adapter,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Cursor c = (Cursor) adapter.getItem(which);
											String uuid = c.getString(c.getColumnIndex(EntityColumns.UUID));
											String queryStr = "meglink://"
													+ DatabaseEntityAliases.BOOTH.toString().toLowerCase() + "/" + uuid;
											BaseFragment fragment = DetailViewWithSectionsFragment.getInstance(queryStr);
											BaseFragment.replaceFragmentInBackStack(getActivity().getSupportFragmentManager(), fragment,
													queryStr, getActivity());
										}
									}).setCancelable(true).create();
							// Image loading for the dialog rows is bound to the dialog's own list
							// view.
							adapter.setImageServiceComponents(exhibitorDialog.getListView(), activityComponent, 0);
							
							exhibitorDialog.setCanceledOnTouchOutside(true);
							exhibitorDialog.show();
						}
					}
				}
			}
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		//Tint navigation button
		ImageButton imageBackgroundButton = (ImageButton) getView().findViewById(R.id.btnNavigationBackgroundOverlay);
		// Darkens the button while pressed by scaling the primary colour's HSV value by 0.9, so a
		// value of 0.80 becomes 0.72. Any other event, release and cancel included, restores the
		// plain colour. Returning false lets the tap still reach onClick.
		if(event.getAction() == MotionEvent.ACTION_DOWN && v.getId() == R.id.navigation_button){
	        float [] hsv = new float[3];
	        Color.colorToHSV(CurrentEventConfigurationProvider.getEventPrimaryColor(), hsv);
	        hsv[2] *= 0.90;
	        imageBackgroundButton.getBackground().setColorFilter(Color.HSVToColor(hsv), PorterDuff.Mode.SRC_IN);
		} else {
			//Restore tint button
			imageBackgroundButton.getBackground().setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
		}
		return false;
	}

	@Override
	public void setTitle(String title) {
		// Stored already converted; onResume and disableNavigation pass it through
		// getTitleForEntity again when setting the activity title.
		this.title = MeglinkUtils.getTitleForEntity(DatabaseEntityAliases.MAP, title);
	}
	

	
	@Override
	public boolean onCreateBottomBar(View rootView) {
		// Only the non-isKMApp layout uses the bottom bar; returning false tells the caller that
		// nothing was configured.
		if(!EventsManager.getInstance().isKMApp()) {
			ImageButton leftImageButton = (ImageButton) rootView.findViewById(R.id.bottomActionLeftIcon);
			ImageButton rightImageButton = (ImageButton) rootView.findViewById(R.id.bottomActionRightIcon);
			leftImageButton.setEnabled(true);
			rightImageButton.setEnabled(true);
			
			// On the plain map the left button starts navigation when the configuration allows it,
			// and the right button follows visibleRightButton. The selected floor is re-applied,
			// and a single floor disables the spinner.
			if(!getParameters().getBoolean("navigationEnabled")) {
				if (CurrentEventConfigurationProvider.isMapNavigationEnabled()) {
					leftImageButton.setImageResource(R.drawable.action_navigation);
				}
				leftImageButton.setVisibility(CurrentEventConfigurationProvider.isMapNavigationEnabled() ? View.VISIBLE : View.GONE);
				
				rightImageButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.menu_icons_map_list));
				rightImageButton.setVisibility(visibleRightButton? View.VISIBLE : View.GONE);
				
				getMapFloorSpinner().setVisibility(View.VISIBLE);
				
				if (getMapFloorAdapter().getCount() > 0) {
					onBottomBarSpinnerItemSelected(getSelectedFloor());
				}
				if (getMapFloorAdapter().getCount() == 1) {
					getMapFloorSpinner().setEnabled(false);
				}
				
			} else {
				// In navigation mode the arrows are loaded but hidden, since stepping happens in
				// the navigation steps view, and the floor cannot be chosen by hand.
				leftImageButton.setVisibility(View.GONE);
				rightImageButton.setVisibility(View.GONE);
				
				leftImageButton.setImageResource(R.drawable.sessions_left_arrow);
				rightImageButton.setImageResource(R.drawable.sessions_right_arrow);
				
				getMapFloorSpinner().setVisibility(View.VISIBLE);
				getMapFloorSpinner().setEnabled(false);
				
			}
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onBottomBarItemClick(int id) {
		// While navigating, the bottom bar ids map to step moves through
		// handleOnClickNavigationSteps.
		if(navigationEnabled) {
			handleOnClickNavigationSteps(id);
			return true;
		} else {
			if(id == R.id.bottomActionLeftIcon) {
				LoggingUtils.logInAnalytics("tapped_map_navigation_button|");
				startNavigation();	
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean onBottomBarSpinnerItemSelected(int floorNumber) {
		// Bounds-checked the same way as onItemSelected; returns whether the floor was applied.
		if (getMapFloorAdapter() != null && getMapFloorAdapter().getCount() > floorNumber) {
			handleFloorSpinnerItemSelected(floorNumber);
			return true;
		}
		return false;
	}
	
	public void setMapFloorAdapter(CustomSimpleCursorAdapter mapFloorAdapter) {
		this.mapFloorAdapter = mapFloorAdapter;
	}

	public CustomSimpleCursorAdapter getMapFloorAdapter() {
		return mapFloorAdapter;
	}
	
	private void configureFloorSpinner(View rootView) {

		Spinner floorSpinner;
		// The non-isKMApp spinner is taken from the shared bottom action bar and gets no listener
		// here; the isKMApp spinner reports to onItemSelected.
		if(!EventsManager.getInstance().isKMApp()){
			floorSpinner = (Spinner) getBottomActionBar().findViewById(R.id.bottomActionBarSpinner);
		} else {
			floorSpinner = (Spinner) rootView.findViewById(R.id.mapFloorSpinner);
			floorSpinner.setOnItemSelectedListener(this);
			
			ImageView arrow = (ImageView) rootView.findViewById(R.id.map_floor_spinner_arrow);
			arrow.getDrawable().setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);	
		}
		floorSpinner.setBackgroundColor(Color.WHITE);
		mapFloorSpinner = floorSpinner;
	}
	
	private void configureNavigationFloorSpinner(View view) {
		
		Spinner floorSpinner = (Spinner) view.findViewById(R.id.mapNavigationFloorSpinner);
		
		if (floorSpinner != null) {
			floorSpinner.setAdapter(getMapFloorAdapter());
			floorSpinner.setOnItemSelectedListener(this);
			floorSpinner.setEnabled(false);
			mapNavigationFloorSpinner = floorSpinner;
		}
	}
	
	private Spinner getMapFloorSpinner() {
		// Floor reads and writes go to the navigation spinner only while navigating in the isKMApp
		// layout, and to mapFloorSpinner everywhere else.
		if(navigationEnabled && EventsManager.getInstance().isKMApp()){
			return mapNavigationFloorSpinner;			
		}
		return mapFloorSpinner;
	}
	
	private int getSelectedFloor() {
		Spinner floorSpinner = getMapFloorSpinner();
		int spinnerPosition = floorSpinner.getSelectedItemPosition();
		// No selection yet, as with an empty spinner, counts as floor 0, and the spinner is moved
		// there so later reads agree.
		if (spinnerPosition == AdapterView.INVALID_POSITION) {
			spinnerPosition = 0;
			floorSpinner.setSelection(0);
		}
		return spinnerPosition;
	}
	
	private void handleFloorSpinnerItemSelected(int position) {
		
		// Floor change path: copy the row, log its floor label, load its page through showMap,
		// then refresh the navigation buttons when navigating.
		ContentValues contentValues = getFloorAdapterContentValuesForPosition(position);
		
		LoggingUtils.logInAnalytics("screen_maps_switched_to_floor|" + contentValues.getAsString(EntityColumns.FLOOR_LABEL));
		
		showMap(contentValues);
		if (getParameters().getBoolean("navigationEnabled")) {
			updateNavigationSection();
		}
	}
	
	private void setPositionInFloorSpinner(int position) {
		Spinner floorSpinner = getMapFloorSpinner();
		if (floorSpinner != null) {
			floorSpinner.setSelection(position);
		}
	}
	
	/**
	 * Selects in the floor spinner the floor of the given location, so that
	 * it is consistent with {@link #getSelectedFloor()}
	 * 
	 * @param location
	 *            - location whose floor is used
	 * @param annotationUuid
	 *            - used in order to retrieve the annotation from the database
	 *            and from the annotation get the map location. If
	 *            {@link EntityColumns#MAPFLOOR} is not
	 *            present/null in location
	 * @return - true if the floor was already selected, false if the floor
	 *         spinner selection had to be changed
	 */
	private boolean setAppropriatePositionInFloorAdapter(ContentValues location, String annotationUuid) {
		boolean isConsistent = true;
		int floorPosition = 0;
		
		// MAPFLOOR is used directly as the spinner position, so floor values must follow the
		// adapter's row order: MAPFLOOR 2 selects the third row.
		Integer floor = location.getAsInteger(EntityColumns.MAPFLOOR);
		
		// Without a floor on the location, the floor comes from the map location holding the
		// annotation; if any lookup fails it stays 0.
		if (floor == null) {
			// get annotation from database and retrieve location record (the
			// map) containing the annotation we got
			ContentValues annotation = DBQueriesProvider.getAnnotationQuery(getActivity(), annotationUuid, EntityColumns.UUID, false).toContentValues(getActivity());
			
			if (annotation != null) {
				String locationUuid = annotation.getAsString(EntityColumns.MAP_LOCATION);
				
				if (!TextUtils.isEmpty(locationUuid)) {
					ContentValues locationCV = DBQueriesProvider.getLocationFirstRowQuery(getActivity(), locationUuid, EntityColumns.UUID, true).toContentValues(getActivity());
					
					if (locationCV != null) {
						floorPosition = locationCV.getAsInteger(EntityColumns.MAPFLOOR);
					}
				}
			}
		} else {
			floorPosition = location.getAsInteger(EntityColumns.MAPFLOOR);
		}
		
		if (floorPosition != getSelectedFloor()) {
			isConsistent = false;
		}
		
		// Changing the selection is what reloads the page on the right floor; the caller returns
		// and lets that reload replay the focus.
		if (!isConsistent) {
			setPositionInFloorSpinner(floorPosition);
		}
		return isConsistent;
	}

	public void setRightButtonVisibility(boolean visibility) {
		visibleRightButton = visibility;
	}
	
	private void configureFloorSpinnerButton(View rootView) {
		View openMapHallsLayout = rootView.findViewById(R.id.open_map_halls_layout);
		if (openMapHallsLayout != null) {
			openMapHallsLayout.setOnClickListener(this);
			openMapHallsLayout.setVisibility(View.VISIBLE);
		}
		View mapHallsDivider = rootView.findViewById(R.id.divider);
		if (mapHallsDivider != null) {
			mapHallsDivider.setVisibility(View.VISIBLE);
		}
		
		TextView buttonText = (TextView) rootView.findViewById(R.id.map_button_text);
		buttonText.setText(LocalizationManager.getString("map_action_show_halls_list"));
		buttonText.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());		
		ImageView buttonImage = (ImageView) rootView.findViewById(R.id.map_button_image);
		buttonImage.setImageResource(R.drawable.km_menu_icons_map_list);
		buttonImage.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
	}
	
	private void showFloorSpinner(View rootView) {
		if (EventsManager.getInstance().isKMApp() && rootView != null) {
			rootView.findViewById(R.id.mapFloorSpinnerLayout).setVisibility(View.VISIBLE);
		}
	}

	private void hideFloorSpinner(View rootView) {
		if (CurrentEventConfigurationProvider.isMapNavigationEnabled() && EventsManager.getInstance().isKMApp() && rootView != null) {
			rootView.findViewById(R.id.mapFloorSpinnerLayout).setVisibility(View.GONE);
		}
	}
	
	private void hideCompass(View rootView) {
		if (EventsManager.getInstance().isKMApp() && rootView != null) {
			rootView.findViewById(R.id.imgCompass).setVisibility(View.GONE);
		}
	}

	private void showCompass(View rootView) {
		if (EventsManager.getInstance().isKMApp() && rootView != null) {
			rootView.findViewById(R.id.imgCompass).setVisibility(View.VISIBLE);
		}
	}
	
	private void hideNavigationFloorSpinner(View rootView) {
		if (EventsManager.getInstance().isKMApp() && rootView != null) {
			rootView.findViewById(R.id.mapNavigationFloorSpinner).setVisibility(View.GONE);
			rootView.findViewById(R.id.mapNavigationFloorSpinnerLayout).setVisibility(View.GONE);
		}
	}

	private void showNavigationFloorSpinner(View rootView) {
		if (EventsManager.getInstance().isKMApp() && rootView != null) {
			rootView.findViewById(R.id.mapNavigationFloorSpinnerLayout).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.mapNavigationFloorSpinner).setVisibility(View.VISIBLE);
		}
	}

	private void hideNavigationButton(View rootView) {
		if (CurrentEventConfigurationProvider.isMapNavigationEnabled() && EventsManager.getInstance().isKMApp() && rootView != null) {
			rootView.findViewById(R.id.navigation_button).setVisibility(View.GONE);
		}
	}
	
	private void showNavigationButton(View rootView) {
		if (CurrentEventConfigurationProvider.isMapNavigationEnabled() && EventsManager.getInstance().isKMApp() && rootView != null) {
			rootView.findViewById(R.id.navigation_button).setVisibility(View.VISIBLE);
		}
	}
	
	private void configureNavigationButton(View rootView) {
		ImageButton btnNavigationIcon = (ImageButton) rootView.findViewById(R.id.btnNavigationIcon);
		btnNavigationIcon.getDrawable().setColorFilter(Color.parseColor("#ffffff"),android.graphics.PorterDuff.Mode.SRC_IN);
		rootView.findViewById(R.id.btnNavigationBackgroundOverlay).getBackground().setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(),android.graphics.PorterDuff.Mode.SRC_IN);
		rootView.findViewById(R.id.navigation_button).setOnClickListener(this);
		rootView.findViewById(R.id.navigation_button).setOnTouchListener(this);
	}
		
	private void setSearchAdapter() {
		if (searchAdapter == null) {
			searchAdapter = AdapterFactory.adapterForId(getActivity(), DatabaseEntityAliases.BOOTH);
			
			// Each row shows the "boothNumber" column in its bottom text view, made visible on
			// every bind because list rows are reused.
			searchAdapter.setOnViewListener(new CustomSimpleCursorAdapter.OnViewListener() {
				
				@Override
				public void onGetView(int position, View view) {
					Cursor cursor = (Cursor) searchAdapter.getItem(position);

					TextView textView = (TextView) view.findViewById(R.id.rowBottom);
					
					textView.setVisibility(View.VISIBLE);
					
					textView.setText(cursor.getString(cursor.getColumnIndex("boothNumber")));
				}
			});
		}
	}
	
	private void restartLoaders(Bundle arguments, boolean onlySearch) {
		
		// The map loaders are gated by the same flags that decide whether initializeMapLayers
		// builds their layers; restartLoader replaces any running load for an id with the new
		// arguments.
		if (!onlySearch) {
			getLoaderManager().restartLoader(MAP_ANNOTATION_CURSOR, arguments, this);

			if (FavoritesManager.getInstance(getActivity()).isMapFavoritesEnabled()) {
				getLoaderManager().restartLoader(FAVORITES_CURSOR, arguments, this);
			}

			if (CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled()) {
				getLoaderManager().restartLoader(BOOTH_TITLES_CURSOR, arguments, this);
			}

			if (CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled()) {
				getLoaderManager().restartLoader(BOOTH_LOGOS_CURSOR, arguments, this);
			}

			if(MapUtils.highlightMaps == 1){
				getLoaderManager().restartLoader(TOUR_CURSOR, arguments, this);
			}
		} else {
			getLoaderManager().restartLoader(SEARCH_CURSOR, arguments, this);
		}
	}

	/**
	 * Hides {@link #mapBoothLogosLayer} and removes its views
	 */
	private void clearMapBoothLogosLayout() {
		if (CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled() && mapBoothLogosLayer != null) {
			mapBoothLogosLayer.setVisibility(View.INVISIBLE);
			mapBoothLogosLayer.removeAllViews();
		}
	}

	/**
	 * Shows the {@link #mapBoothLogosLayer}
	 */
	private void showMapBoothLogosLayer() {
		if (CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled() && mapBoothLogosLayer != null) {
			mapBoothLogosLayer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Removes {@link #mapBoothLogosLayer} from it's parent
	 */
	private void removeMapBoothLogosView() {
		if (CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled() && mapBoothLogosLayer != null) {
			if (mapBoothLogosLayer.getParent() != null) {
				((ViewGroup) mapBoothLogosLayer.getParent()).removeView(mapBoothLogosLayer);
			}
		}
	}

	/**
	 * Hides {@link #mapBoothTitlesLayer} and removes its views
	 */
	private void clearMapBoothTitlesLayout() {
		if (CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled() && mapBoothTitlesLayer != null) {
			mapBoothTitlesLayer.setVisibility(View.INVISIBLE);
			mapBoothTitlesLayer.removeAllViews();
			// requestLayout after emptying makes the empty layer measure again.
			mapBoothTitlesLayer.requestLayout();
		}
	}

	/**
	 * Shows the {@link #mapBoothTitlesLayer}
	 */
	private void showMapBoothTitlesLayer() {
		if (CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled() && mapBoothTitlesLayer != null) {
			mapBoothTitlesLayer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Removes {@link #mapBoothTitlesLayer} from it's parent
	 */
	private void removeMapBoothTitlesView() {
		if (CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled() && mapBoothTitlesLayer != null) {
			if(mapBoothTitlesLayer.getParent() != null){
				// Remove
				((ViewGroup) mapBoothTitlesLayer.getParent()).removeView(mapBoothTitlesLayer);
			}
		}
	}

	/**
	 * Removes all markers from {@link #markerLayer} and hides it
	 */
	private void clearMarkerLayer() {
		if (markerLayer != null) {
			markerLayer.removeAllViews();
			markerLayer.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Shows the {@link #markerLayer}
	 */
	private void showMarkerLayer() {
		if (markerLayer != null) {
			markerLayer.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Removes {@link #markerLayer} from it's parent
	 */
	private void removeMapLayerView() {
		if (markerLayer != null && markerLayer.getParent() != null) {
			((ViewGroup) markerLayer.getParent()).removeView(markerLayer);
		}
	}

	/**
	 * Hides the navigation route view
	 */
	private void clearMapNavigationRouteView() {
		if (mapNavigationRouteView != null) {
			mapNavigationRouteView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Shows the navigation route view
	 */
	private void showMapNavigationRouteView() {
		if (mapNavigationRouteView != null) {
			mapNavigationRouteView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Removes the navigation route view from it's parent
	 */
	private void removeMapNavigationRoutView() {
		if (mapNavigationRouteView != null && mapNavigationRouteView.getParent() != null) {
			((ViewGroup) mapNavigationRouteView.getParent()).removeView(mapNavigationRouteView);
		}
	}
	
	/**
	 * Removes favorite map view from it's parent
	 */
	private void removeMapFavoriteView() {
		if (FavoritesManager.getInstance(getActivity()).isMapFavoritesEnabled()) {
			if(mapFavoriteView != null && mapFavoriteView.getParent() != null) {
				((ViewGroup) mapFavoriteView.getParent()).removeView(mapFavoriteView);
			}
		}
	}
	
	/**
	 * Removes venue map view from it's parent
	 */
	private void removeMapVenueView() {
		if(mapVenueView != null && mapVenueView.getParent() != null){
			((ViewGroup) mapVenueView.getParent()).removeView(mapVenueView);
		}
	}
	
	/**
	 * Removes pdf reader view from it's parent
	 */
	private void removePdfReaderView(View pdfReaderView) {
		if (pdfReaderView != null) {
			ViewGroup pdfParent = (ViewGroup) pdfReaderView.getParent();
			if (pdfParent != null) {
				// Remove
				pdfParent.removeView(pdfReaderView);
			}
		}
	}
	
	private void downloadMap(
			final ContentValues contentValues,
			final String path) {
		
		// The map's UUID is the asset id, and its ROW_TOP value is passed as the last-modified
		// argument. When the download completes, showMap runs again for the same row.
		String assetId = contentValues.getAsString(EntityColumns.UUID);
		String lastModified = contentValues.getAsString(EntityColumns.ROW_TOP);
		
		DocumentDownloadProgressFragment.downloadMap(assetId,
				getActivity(),
				lastModified,
				path, new DocumentDownloadProgressFragment.OnAssetDownloadListener() {
			
			@Override
			public void onAssetDownloaded(String assetUuid, String assetType, String assetPath) {
				showMap(contentValues);
			}
		});
	}
	
	private void showMap(ContentValues contentValues) {
		
		// Returns quietly when the view is gone, for example when a download finishes after the
		// fragment left the screen.
		if (getView() == null) {
			return;
		}

		ViewGroup mapViewContainer = (ViewGroup) getView().findViewById(R.id.mapViewContainer);
		// The container is emptied first so only one floor page is attached at a time.
		mapViewContainer.removeAllViews();

		// One viewer serves every floor, and its hotspot listener routes taps to onClickHotSpots.
		if (muPDFActivity == null) {
			muPDFActivity = new MuPDFActivity(getActivity(), new OnReaderViewOnTouchFinished() {

				@Override
				public void readerViewOnTouchFinished() {
					if(mapBoothLogosLayer != null){
						mapBoothLogosLayer.requestLayout();
					}
				}
			});
			muPDFActivity.setHotspotClickListener(this);
		}

		String mapPDFPath = MapUtils.getMapLocationPath(contentValues);

		ViewGroup mupdfView = muPDFActivity.getView(mapPDFPath);
		// A null page view with a known path means the file must be fetched first; downloadMap
		// re-enters here when done.
		if (mupdfView == null && mapPDFPath != null) {
			downloadMap(contentValues, mapPDFPath);
		} else {
			// The page view is detached from any earlier parent before being added, since a view
			// can have only one parent.
			removePdfReaderView(mupdfView);
			mapViewContainer.addView(mupdfView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			if (CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled() && mapBoothLogosLayer != null) {
				mapBoothLogosLayer.setReaderView(muPDFActivity.getPdfReaderView());
			}
			if (mapNavigationRouteView != null) {
				mapNavigationRouteView.setReaderView(muPDFActivity.getPdfReaderView());
			}
			muPDFActivity.clearAllHotSpots();

			// A loaded page shows the layers at once. Otherwise the layers are hidden and emptied
			// until the "pdf_loaded" broadcast calls displayMap.
			if (muPDFActivity.isPDFLoaded()) {
				displayMap();
			} else {
				clearMarkerLayer();
				clearMapNavigationRouteView();
				clearMapBoothTitlesLayout();
				clearMapBoothLogosLayout();
				if (!mapPDFLoadedBroadcastRegistered) {
					mapPDFLoadedBroadcastRegistered = true;
					getActivity().registerReceiver(mapPDFLoadedBroadcast, new IntentFilter("pdf_loaded"));
				}
			}
			
			// The layers are reused across floors, so each is detached from its old parent before
			// setLayersInMapPDFView adds it to the viewer again.
			removeMapLayerView();
			removeMapNavigationRoutView();
			removeMapFavoriteView();
			removeMapVenueView();
			removeMapBoothTitlesView();
			removeMapBoothLogosView();
			
			setLayersInMapPDFView();
			
			Bundle searchQuery = new Bundle();
			// Both keys carry the bare map uuid, which the map queries take as an argument. The
			// annotation, favorites, logos and tour loaders read MAP_LOCATION; the booth titles
			// loader reads LOCATION_UUID.
			searchQuery.putString(EntityColumns.MAP_LOCATION, contentValues.getAsString(EntityColumns.UUID));
			searchQuery.putString(EntityColumns.LOCATION_UUID, contentValues.getAsString(EntityColumns.UUID));
			restartLoaders(searchQuery, false);
			
			// Re-enters navigation after a floor change. Because enableNavigation acts only while
			// navigationEnabled is false, this just rewrites the stored flag once the graph
			// exists, or shows the not-ready toast.
			if (navigationEnabled) {
				startNavigation();
			}
		}
	}
	
	private boolean mapPDFLoadedBroadcastRegistered;
	
	/**
	 * Registered in showMap only while the PDF is not yet loaded. displayMap is posted to the
	 * view's queue. The flag is set so the next showMap displays at once, and the receiver
	 * unregisters itself after firing. It is registered once at a time: a second page's broadcast,
	 * sent while it was registered, can find it unregistered; cleanUpMapPDFView unregisters it
	 * when the view goes before the page has loaded.
	 */
	BroadcastReceiver mapPDFLoadedBroadcast = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getView() != null) {
				getView().post(new Runnable() {
					
					@Override
					public void run() {
						displayMap();
					}
				});
				if (muPDFActivity != null) {
					muPDFActivity.setPDFLoaded(true);
				}
				if (getActivity() != null && mapPDFLoadedBroadcastRegistered) {
					mapPDFLoadedBroadcastRegistered = false;
					getActivity().unregisterReceiver(this);
				}
			}
		}
	};
	
	private void setLayersInMapPDFView() {
		// Needs muPDFActivity, so it runs only from showMap after the viewer exists. The route
		// view and marker layer are handed over every time, and the optional layers only when
		// built and enabled.
		muPDFActivity.getAdapter().setNavigationView(mapNavigationRouteView);
		if (mapBoothLogosLayer != null && CurrentEventConfigurationProvider.isMapExhibitorLogosEnabled()) {
			muPDFActivity.getAdapter().addBoothLogosToGroupView(mapBoothLogosLayer);
		}

		if (mapBoothTitlesLayer != null && CurrentEventConfigurationProvider.isMapExhibitorInfoEnabled()) {
			muPDFActivity.getAdapter().addBoothTitlesToGroupView(mapBoothTitlesLayer);
		}

		if (mapFavoriteView != null  && FavoritesManager.getInstance(getActivity()).isMapFavoritesEnabled()) {
			muPDFActivity.getAdapter().addFavoriteBoothsToGroupView(mapFavoriteView);
		}

		if(mapVenueView != null){
			muPDFActivity.getAdapter().addVenueBoothsToGroupView(mapVenueView);
		}

		muPDFActivity.getAdapter().addMarkerLayerToGroupView(markerLayer);
	}
	
	private void displayMap() {
		// Replays a focus requested before the page loaded. It then re-centres on the current
		// route step, where a null edge only updates the step buttons, and reveals the layers that
		// showMap hid.
		if (focusingAnnotation != null || focusingLocation != null) {
			setFocusOnResume(focusingAnnotation, focusingLocation);
		}
		focusNavigationRoute(currentNavigationEdge);
		showMapNavigationRouteView();
		showMapBoothLogosLayer();
		showMapBoothTitlesLayer();
		showMarkerLayer();
	}
	
	private void setFocusOnResume(AnnotationWrapper focusOnAnnotation, ContentValues focusOnLocationC) {
		focusingAnnotation = focusOnAnnotation;
		focusingLocation = focusOnLocationC;
		// The focus is stored first, so without a viewer or view it waits for displayMap.
		if (muPDFActivity == null || getView() == null) {
			return;
		}
		if (focusingAnnotation != null || focusingLocation != null) {
			if (focusingLocation != null && focusingAnnotation != null) {
				// A floor change ends the call here; the reloaded page's displayMap calls back
				// with the focus still stored and the floor now matching.
				boolean response = setAppropriatePositionInFloorAdapter(focusOnLocationC, focusOnAnnotation.getUuid());
				if (!response) {
					return;
				}
				final AnnotationWrapper annotationToFocus = focusingAnnotation;
				// Centering is posted to run after pending layout of the page; the annotation is
				// captured because the fields may be cleared by the time it runs.
				getView().post(new Runnable() {

					@Override
					public void run() {
						if (muPDFActivity != null) {
							if (annotationToFocus != null) {
								RectF boundingBox = annotationToFocus.getBoundingBoxNormalizedRect();
								if (boundingBox != null) {
									muPDFActivity.setCenterAndScale(annotationToFocus.getBoundingBoxNormalizedRect());
								}
							}
						}
					}
				});
			}
			// At run time, an annotation still pending leaves navigation, gets its marker and
			// clears the pending focus, so displayMap does not repeat it. A location with no
			// annotation stays pending.
			getView().post(new Runnable() {

				@Override
				public void run() {
					if (focusingAnnotation != null) {
						if (mapNavigationRouteView != null) {
							mapNavigationRouteView.reset();
						}
						disableNavigation();
						if (markerLayer != null) {
							markerLayer.addAnnotationFromAnnotation(getActivity(), focusingAnnotation);
						}
						focusingAnnotation = null;
						focusingLocation = null;
					}
				}
			});
		}
	}

	private void setNodes() {

		// Each side is set only when an id exists, together with the matching booth location UUID
		// from the parameters.
		final String originUuid = getStartNodeUuid();
		if (!TextUtils.isEmpty(originUuid)) {
			setNavigationNodeFromUuid(R.id.origin_selection, originUuid, getStartBoothLocationUuid());
		}
		final String destinationUuid = getEndNodeUuid();
		if (!TextUtils.isEmpty(destinationUuid)) {
			setNavigationNodeFromUuid(R.id.destination_selection, destinationUuid, getEndBoothLocationUuid());
		}
	}

	private void startNavigation() {
		// Navigation needs the event graph from MapNavigationManager; without it only a toast is
		// shown.
		if (MapNavigationManager.getInstance(getActivity()).isEventGraphCreated()) {
			enableNavigation();
		} else {
			Toast.makeText(getActivity(), LocalizationManager.getString("navigation_not_ready"), Toast.LENGTH_SHORT).show();
		}
	}

	private void enableNavigation() {

		// The parameter is written even when already navigating, so onResume, onActivityCreated
		// and shouldDisplayActionBar see the mode.
		getParameters().putBoolean("navigationEnabled", true);

		if (!navigationEnabled) {

			if (mapBoothLogosLayer != null) {
				mapBoothLogosLayer.showMapBoothLogos(false);
			}

			enableTitleBarAds(false);
			
			((MainActivity)getActivity()).hideAdsTitleBar();
			
			KMShortcutsManager.getInstance(getActivity()).hideShortcutsBar();
			
			hideNavigationButton(getView());

			hideCompass(getView());

			hideFloorSpinner(getView());

			// Set before the view switch, so switchBetweenMapAndNavigationViews and
			// getMapFloorSpinner already see navigation mode.
			navigationEnabled = true;
			
			markerLayer.removeAllViews();

			// The map stays hidden behind the route plan section until a route is calculated, and
			// both buttons are reset to their prompts.
			getView().findViewById(R.id.mapViewContainer).setVisibility(View.GONE);
			getView().findViewById(R.id.navigationRoutePlanSection).setVisibility(View.VISIBLE);
			configureOriginDestinationButtons(getView(), R.id.originButton, null);
			configureOriginDestinationButtons(getView(), R.id.destinationButton, null);
			
			switchBetweenMapAndNavigationViews();

			getActivity().supportInvalidateOptionsMenu();

			// Outside favourites mode this only loads the nodes and labels, and the user then
			// presses start.
			setNodesUpdateAndCalculateNavigation(false);
		}
	}

	private void setNodesUpdateAndCalculateNavigation(boolean calculateToEndNavigation) {

		setNodes();

		updateNavigationSection();

		// Favourites legs are calculated at once and the map shown; calculateToEndNavigation jumps
		// to the leg's last step when stepping backwards.
		if (isMapFavoritesNavigationEnabled()) {
			calculateNavigation(calculateToEndNavigation);

			getView().findViewById(R.id.mapViewContainer).setVisibility(View.VISIBLE);
		}

	}

	private void disableNavigation() {

		// The parameters are cleared even when not navigating, so a stale favourites route cannot
		// resume.
		getParameters().putBoolean("navigationEnabled", false);

		getParameters().putBoolean("favoritesNavigation", false);

		getParameters().putStringArrayList("favoritesNavigationList", null);

		if (navigationEnabled) {

			if (mapBoothLogosLayer != null) {
				mapBoothLogosLayer.showMapBoothLogos(true);
			}

			configureDrawerIndicatorVisibility(true);
			getActivity().setTitle(MeglinkUtils.getTitleForEntity(DatabaseEntityAliases.MAP, title));
			// Removes the node and booth location ids, so the getters no longer return them from
			// the parameters.
			getParameters().remove(MapUtils.KEY_START_NODE_UUID);
			getParameters().remove(MapUtils.KEY_END_NODE_UUID);
			getParameters().remove(MapUtils.KEY_START_BOOTH_LOCATION_UUID);
			getParameters().remove(MapUtils.KEY_END_BOOTH_LOCATION_UUID);
			
			enableTitleBarAds(true);
			
			((MainActivity)getActivity()).showAdsTitleBar();
			
			KMShortcutsManager.getInstance(getActivity()).showShortcutsBar();
			
			showNavigationButton(getView());

			showCompass(getView());
			
			showFloorSpinner(getView());
			hideNavigationFloorSpinner(getView());

			navigationEnabled = false;
			
			markerLayer.removeAllViews();
			mapNavigationRouteView.reset();
			// With no current edge, the next route focus counts as a first move.
			currentNavigationEdge = null;

			displayMapNavigationStepsInfo(false);
			displayMapNavigationStepsView(false);

			getView().findViewById(R.id.navigationRoutePlanSection).setVisibility(View.GONE);
			getView().findViewById(R.id.mapViewContainer).setVisibility(View.VISIBLE);
			switchBetweenMapAndNavigationViews();

			updateNavigationSection();

			getActivity().supportInvalidateOptionsMenu();

		}
	}

	private void showExhibitorsListViewFragment(final int nodeRequestType) {
		final ListViewFragment list = NavigationUtils.getMapNavigationExhibitorsListFragment(getActivity(), nodeRequestType);
		if (list != null) {
			list.setOnItemOnClickListener(new ListViewItemClickListener() {

				@Override
				public void onItemClick(FragmentActivity activity, AdapterView<?> parent, View view,
						int position,
						String[] booleanForPositionOnShowSeparateAttendees) {
					// The picked booth's booth location leads to the node through its annotation's
					// graph vertex. Without a booth location, the picked row itself is used as the
					// node row, with no booth location.
					list.dismiss();
					Cursor c = (Cursor) parent.getItemAtPosition(position);
					ContentValues builderC = new ContentValues();
					DatabaseUtils.copyCursorToContentValues(c, builderC);
					
					ContentValues boothLocation = DBQueriesProvider.getBoothLocationQuery(activity, c.getString(c.getColumnIndex(EntityColumns.UUID)), EntityColumns.BOOTH, null).toContentValues(activity);
					if(boothLocation != null) {
						String boothLocationUuid = boothLocation.getAsString(EntityColumns.UUID);
						if(!TextUtils.isEmpty(boothLocationUuid)) {
							setNavigationNodeFromBoothLocationUuid(nodeRequestType, boothLocationUuid);
						}
					} else {
						setNavigationNodeFromBoothLocationUuid(nodeRequestType, builderC, null);
					}
				}
			});
			list.show(getFragmentManager(), "boothSelect");
		}
	}

	private void setNavigationNodeFromUuid(final int requestType, final String uuid, final String boothLocationUuid) {
		// Looks the node up by UUID, ordered by label, and uses the first row.
		Cursor nodeCursor = DBQueriesProvider.getNodeQuery(getActivity(), EntityColumns.NODE.UUID, uuid, EntityColumns.LABEL + " ASC").toCursor(getActivity());
		// The cursor is closed whether or not it returned a row.
		if (nodeCursor != null && nodeCursor.getCount() > 0 && nodeCursor.moveToFirst()) {
			ContentValues cv = new ContentValues();
			DatabaseUtils.copyCursorToContentValues(nodeCursor, cv);
			setNavigationNodeFromBoothLocationUuid(requestType, cv, boothLocationUuid);
		}
		if (nodeCursor != null) {
			nodeCursor.close();
		}
	}
	
	private void setNavigationNodeFromBoothLocationUuid(final int requestType, ContentValues node, final String boothLocationUuid) {
		// setIsSwitching(false) marks a fresh pick rather than a swap, and requestType chooses
		// start or end. The buttons are refreshed even when no route view exists.
		Vertex vertex = new Vertex(node);
		if (mapNavigationRouteView != null) {
			mapNavigationRouteView.setIsSwitching(false);

			if (requestType == R.id.origin_selection) {
				mapNavigationRouteView.setStartNode(vertex, boothLocationUuid);
			} else if (requestType == R.id.destination_selection) {
				mapNavigationRouteView.setEndNode(vertex, boothLocationUuid);
			}
		}
		showStartButton();
	}
	
	/**
	 * Resolves the booth location to its annotation, then to the graph vertex MapNavigationManager
	 * holds for that annotation. A missing link leaves the node unchanged, though the buttons are
	 * still refreshed.
	 */
	private void setNavigationNodeFromBoothLocationUuid(final int requestType, String boothLocationUuid) {
		ContentValues boothLocation = DBQueriesProvider.getBoothLocationQuery(getActivity(), boothLocationUuid, EntityColumns.UUID, null).toContentValues(getActivity());
		
		if (boothLocation != null) {
			String annotationUuid = boothLocation.getAsString(EntityColumns.BOOTH_LOCATION.ANNOTATION);
			if (!TextUtils.isEmpty(annotationUuid)) {
				ContentValues annotation = DBQueriesProvider.getAnnotationQuery(getActivity(), annotationUuid, EntityColumns.UUID, true).toContentValues(getActivity());
				if (annotation != null) {
					AnnotationWrapper annotationWrapper = new AnnotationWrapper(annotation);
					
					Vertex vertex = MapNavigationManager.getInstance(getActivity()).getNodeForAnnotation(annotationWrapper.getUuid());
					mapNavigationRouteView.setIsSwitching(false);
					
					if (requestType == R.id.origin_selection) {
						mapNavigationRouteView.setStartNode(vertex, boothLocationUuid);
					} else if (requestType == R.id.destination_selection) {
						mapNavigationRouteView.setEndNode(vertex, boothLocationUuid);
					}
				}
			}
		}
		showStartButton();
	}

	private void switchBetweenMapAndNavigationViews() {
		ViewSwitcher mapViewSwitcher = (ViewSwitcher) getView().findViewById(R.id.mapViewSwitcher);

		// The switcher holds the map container and the empty-navigation layout. The empty layout
		// shows while navigating with either node missing, the map otherwise.
		final int currentId = mapViewSwitcher.getCurrentView().getId();

		boolean displayEmptyNavigation = navigationEnabled && (getStartNodeUuid() == null || getEndNodeUuid() == null);

		if (displayEmptyNavigation) {
			if (currentId != R.id.emptyNavigationLayout) {
				mapViewSwitcher.showNext();

				// The label refresh is posted after the switch. updateNavigationSection calls back
				// into this method, but if nothing changed meanwhile the shown view already
				// matches and nothing more is posted.
				Handler handler = new Handler();
				handler.post(new Runnable() {

					@Override
					public void run() {
						updateNavigationSection();
					}
				});
			}

		} else {
			if (currentId != R.id.mapViewContainer) {
				mapViewSwitcher.showPrevious();

				Handler handler = new Handler();
				handler.post(new Runnable() {

					@Override
					public void run() {
						updateNavigationSection();
					}
				});
			}
		}
	}

	private void updateNavigationSection() {
		// Nothing is updated without a route view or with no floors.
		if(mapNavigationRouteView == null || getMapFloorAdapter().getCount() == 0){
			return;
		}
		switchBetweenMapAndNavigationViews();

		Vertex originVertex = mapNavigationRouteView.getStartVertex();
		Vertex destinationVertex = mapNavigationRouteView.getEndVertex();

		String originLabel = getNavigationNodeText(originVertex);
		String destinationLabel = getNavigationNodeText(destinationVertex);

		// Swap looks active when at least one side has a label. Empty labels are passed on as null
		// so the buttons fall back to their prompts.
		boolean enableSwitchNodes = !TextUtils.isEmpty(originLabel) || !TextUtils.isEmpty(destinationLabel);

		configureSwapNavigationButton(getView(), enableSwitchNodes);

		configureOriginDestinationButtons(getView(), R.id.originButton, TextUtils.isEmpty(originLabel) ? null : originLabel);
		configureOriginDestinationButtons(getView(), R.id.destinationButton, TextUtils.isEmpty(destinationLabel) ? null : destinationLabel);
	}

	private String getNavigationNodeText(Vertex vertex) {
		String text = null;

		// Prefers the vertex's own label; otherwise uses the title of the booth whose booth
		// location points at the vertex's annotation. Returns null when neither is found.
		if (vertex != null && !TextUtils.isEmpty(vertex.getLabel())) {

			text = vertex.getLabel();

		} else if (vertex != null && !TextUtils.isEmpty(vertex.getAnnotationUuid())) {

			String annotationUuid = vertex.getAnnotationUuid();

			ContentValues contentValues = DBQueriesProvider.getBoothLocationQuery(getActivity(), annotationUuid, EntityColumns.ANNOTATION, null).toContentValues(getActivity());
			if (contentValues != null) {
				String boothUuid = contentValues.getAsString(EntityColumns.BOOTH_LOCATION.BOOTH);
				if (!TextUtils.isEmpty(boothUuid)) {
					ContentValues booth = DBQueriesProvider.getBoothQuery(getActivity(), boothUuid, EntityColumns.UUID).toContentValues(getActivity());
					if (booth != null) {
						text = booth.getAsString(EntityColumns.TITLE);
					}
				}
			}
		}
		return text;
	}

	private void switchNavigationNodes() {
		// Swaps the ends together with their booth location UUIDs: start A at booth location X and
		// end B at Y become start B at Y and end A at X. The switching flag is set before the
		// reset.
		Vertex origin = mapNavigationRouteView.getStartVertex();
		Vertex destination = mapNavigationRouteView.getEndVertex();

		String startBoothLocationUuid = mapNavigationRouteView.getStartBoothLocation();
		String endBoothLocationUuid = mapNavigationRouteView.getEndBoothLocation();

		mapNavigationRouteView.setIsSwitching(true);
		mapNavigationRouteView.reset();
		mapNavigationRouteView.setStartNode(destination, endBoothLocationUuid);
		mapNavigationRouteView.setEndNode(origin, startBoothLocationUuid);

		showStartButton();
	}

	private void focusNavigationRoute(Edge edge) {
		if(mapNavigationRouteView == null || getView() == null){
			return;
		}
		boolean isFirstMove = (currentNavigationEdge == null);
		boolean isValidMove = true;
		
		// The step buttons are updated before the null check, so a null edge still selects
		// start-only mode while nothing has been focused yet.
		updateNavigationStepsVisibility(isFirstMove);
		
		if (edge == null) {
			return;
		}
		
		currentNavigationEdge = edge;
		
		//Select floor for destination
		int selectedMapFloor = getSelectedFloor();
		// Looks for the floor row whose UUID equals the destination vertex's location. If that
		// floor is not selected, the layers are hidden and the spinner moved; the reloaded page's
		// displayMap later focuses currentNavigationEdge on the right floor.
		for (int i = 0; i < getMapFloorAdapter().getCount(); i++) {
			ContentValues contentValues = getFloorAdapterContentValuesForPosition(i);
			String destinationLocationUuid = contentValues.getAsString(EntityColumns.UUID);
			if (edge.getDestination().getLocationUuid().equals(destinationLocationUuid)) {

				if (selectedMapFloor != i) {
					isValidMove = false;
					clearMarkerLayer();
					clearMapNavigationRouteView();
					clearMapBoothTitlesLayout();
					clearMapBoothLogosLayout();
					
					setPositionInFloorSpinner(i);
				}
				break;
			}
		}

		if (isValidMove) {
			//Center PDF view
			centerAndScalePDFView(currentNavigationEdge);
		}
		// Route markers are drawn for the location of the floor currently selected.
		String locationUuid = getFloorAdapterContentValuesForPosition(getSelectedFloor()).getAsString(EntityColumns.UUID);
		//Draw route view
		markerLayer.setNavigationRouteAnnotations(locationUuid, mapNavigationRouteView);
	}
	
	private ContentValues getFloorAdapterContentValuesForPosition(int position) {
		// Copies the adapter row at position into a new ContentValues, so callers hold plain
		// values rather than the adapter's cursor.
		ContentValues contentValues = new ContentValues();
		Cursor cursor = (Cursor) getMapFloorAdapter().getItem(position);
		DatabaseUtils.copyCursorToContentValues(cursor, contentValues);
		return contentValues;
	}
	
	private void centerAndScalePDFView(Edge edge) {
		// Builds a rectangle in normalized page coordinates, parsed from the vertices' string
		// fields, and asks the viewer to centre and scale to fit it.
		float left, right, bottom, up;

		float xPos = Float.parseFloat(edge.getDestination().getXNormalized());
		float yPos = Float.parseFloat(edge.getDestination().getYNormalized());

		// Route case: the box spans every route edge touching the destination's location. It
		// starts inverted (left 1, right 0, up 1, bottom 0) so the first point sets every side.
		if (edge.getShowRoute()) {
			float dest_x = 0;
			float dest_y = 0;
			float source_x = xPos;
			float source_y = yPos;
			left = 1;
			right = 0;
			up = 1;
			bottom = 0;

			String destinationLocationUuid = edge.getDestination().getLocationUuid();
			for (Edge edgeI : mapNavigationRouteView.getNavigationEdges()) {

				boolean isDestinationUuid = destinationLocationUuid.equals(edgeI.getDestination().getLocationUuid());
				boolean isSourceUuid = destinationLocationUuid.equals(edgeI.getSource().getLocationUuid());

				if (!isDestinationUuid && !isSourceUuid) {
					continue;
				}

				if (isDestinationUuid) {
					dest_x = Float.parseFloat(edgeI.getDestination().getXNormalized());
					dest_y = Float.parseFloat(edgeI.getDestination().getYNormalized());
				}

				if (isSourceUuid) {
					source_x = Float.parseFloat(edgeI.getSource().getXNormalized());
					source_y = Float.parseFloat(edgeI.getSource().getYNormalized());
				}

				left = Math.min(Math.min(source_x, dest_x), left);
				right = Math.max(Math.max(source_x, dest_x), right);
				up = Math.min(Math.min(source_y, dest_y), up);
				bottom = Math.max(Math.max(source_y, dest_y), bottom);
			}

			// Margin offset
			left = left - (0.02f * left);
			// The margins are proportional to each coordinate: left 0.40 becomes 0.392, right 0.60
			// becomes 0.612, up 0.30 becomes 0.291 and bottom 0.50 becomes 0.51.
			right = right + (0.02f * right);
			up = up - (0.03f * up);
			bottom = bottom + (0.02f * bottom);

		} else if (edge.isPoint()) {
			   
			// A single point gets a box 1/30 wide and high centred on it. For x 0.50 the offset is
			// 1/60, giving left about 0.4833 and right about 0.5167.
			float offsetExagerated = 1.0f/30.0f;
			right = xPos + offsetExagerated;
			bottom = yPos + offsetExagerated;

			float xOffset = (right - xPos)/2.0f;
			float yOffset = (bottom - yPos)/2.0f;
			
			left = xPos - xOffset;
			right = right - xOffset;
			up = yPos - yOffset;
			bottom = bottom - yOffset;
		} else {
			float xPos2 = Float.parseFloat(edge.getSource().getXNormalized());
			float yPos2 = Float.parseFloat(edge.getSource().getYNormalized());

			left = Math.min(xPos, xPos2);
			right = Math.max(xPos, xPos2);

			up = Math.min(yPos, yPos2);
			bottom = Math.max(yPos, yPos2);

			up = up - (0.02f * up);
			bottom = bottom + (0.02f * bottom);
		}

		if (muPDFActivity != null) {
			muPDFActivity.setCenterAndScale(new RectF(left, up, right, bottom));
		}
	}

	private boolean bothNodesSet() {
		return (getStartNodeUuid() != null && getEndNodeUuid() != null);
	}

	private void showStartButton() {
		// With both nodes chosen the next button becomes start; the labels are refreshed either
		// way.
		if (bothNodesSet()) {
			updateNavigationStepsVisibility(true);
		}
		updateNavigationSection();
	}

	private void calculateNavigation(final boolean calculateToEndRoute) {
		// Runs only with both nodes set. The task fills mapNavigationRouteView, and the callback
		// shows the result.
		if (bothNodesSet()) {
			CalculateNavigationTask mapTask = new CalculateNavigationTask(getActivity(), mapNavigationRouteView, new CalculateNavigationTaskResponse() {

				@Override
				public void onCalculateNavigationTaskResponseCompleted() {
					updateNavigationSection();
					
					if (EventsManager.getInstance().isKMApp()) {
						showNavigationFloorSpinner(getView());
					}
					
					enableTitleBarAds(false);
					((MainActivity)getActivity()).hideAdsTitleBar();

					// Clears any pending focus so a later displayMap does not move the map away
					// from the route.
					setFocusOnResume(null, null);

					ContentValues location = getFloorAdapterContentValuesForPosition(getSelectedFloor());
					String mapLocation = location.getAsString(EntityColumns.UUID);

					markerLayer.setNavigationRouteAnnotations(mapLocation, mapNavigationRouteView);

					// Focuses the current step's edge, which switches floors when that edge ends
					// on another one.
					focusNavigationRoute(mapNavigationRouteView.getCurrentStepEdge());
					
					String startUuid = !TextUtils.isEmpty(mapNavigationRouteView.getStartVertex().getUuid()) ? mapNavigationRouteView.getStartVertex().getUuid() : null;
					String endUuid = !TextUtils.isEmpty(mapNavigationRouteView.getEndVertex().getUuid()) ? mapNavigationRouteView.getEndVertex().getUuid() : null;
					
					LoggingUtils.logInAnalytics("used_navigation|meglink://navigation?"
							+ "origin=" + startUuid 
							+ "&destination=" + endUuid);
					
					displayMapNavigationStepsInfo(true);
					// Used when stepping back into the previous favourites leg, so the user lands
					// on its last step.
					if (calculateToEndRoute) {
						Edge edge = mapNavigationRouteView.moveToLastStep();
						focusNavigationRoute(edge);
					}
					updateStepInfo();
				}
			});
			mapTask.execute();
		}

		// Runs at once, before the task finishes, so the labels reflect the chosen nodes right
		// away.
		updateNavigationSection();
	}

	private void displayMapNavigationStepsView(boolean display) {
		getView().findViewById(R.id.km_maps_navigation_steps).setVisibility(display ? View.VISIBLE : View.GONE);
	}

	private void displayMapNavigationStepsInfo(boolean display) {
		if (getView() != null) {
			// The step info and the origin/destination selector swap places.
			getView().findViewById(R.id.km_navigation_selector).setVisibility(display ? View.GONE : View.VISIBLE);
			getView().findViewById(R.id.km_maps_step_info).setVisibility(display ? View.VISIBLE : View.GONE);
		}
	}

	private void configureNavigationStepsView(View rootView) {

		View navigatePreviousLayout = rootView.findViewById(R.id.navigatePreviousLayout);
		View navigateNextLayout = rootView.findViewById(R.id.navigateNextLayout);
		if (navigatePreviousLayout != null) {
			navigatePreviousLayout.setOnClickListener(this);
		}
		if (navigateNextLayout != null) {
			navigateNextLayout.setOnClickListener(this);
		}

		ImageView leftImageButton = (ImageView) rootView.findViewById(R.id.bottomActionLeftIcon);
		ImageView rightImageButton = (ImageView) rootView.findViewById(R.id.bottomActionRightIcon);
		TextView leftTextView = (TextView) rootView.findViewById(R.id.left_button_text);
		TextView rightTextView = (TextView) rootView.findViewById(R.id.right_button_text);

		if (leftTextView != null) {
			leftTextView.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
			leftTextView.setText(LocalizationManager.getString("map_navigate_previous_text"));
		}
		if (rightTextView != null) {
			rightTextView.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
			// The right button starts labelled next, not start.
			setNavigationRightButtonText(rootView, false);
		}

		if (leftImageButton != null) {
			leftImageButton.getDrawable().setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
		}

		if (rightImageButton != null) {
			rightImageButton.getDrawable().setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
		}
	}

	private void setNavigationRightButtonText(View rootView, boolean start) {
		// onClick reads this tag to choose between calculating a route and stepping.
		rootView.findViewById(R.id.navigateNextLayout).setTag(R.id.isStartButton, start);
		TextView rightTextView = (TextView) rootView.findViewById(R.id.right_button_text);
		if (start) {
			rightTextView.setText(LocalizationManager.getString("map_navigate_start_text"));
		} else {
			rightTextView.setText(LocalizationManager.getString("map_navigate_next_text"));
		}
	}

	private void configureNavigationScreen(View rootView) {
		MegButton originButton = (MegButton) rootView.findViewById(R.id.originButton);
		originButton.setOnClickListener(this);
		MegButton destinationButton = (MegButton) rootView.findViewById(R.id.destinationButton);
		destinationButton.setOnClickListener(this);
		MegTextView emptyNavigationText = (MegTextView) rootView.findViewById(R.id.emptyNavigationText);
		emptyNavigationText.setText(LocalizationManager.getString("map_navigation_empty_placeholder"));

		final ImageButton swapNavigationButton = (ImageButton) rootView.findViewById(R.id.swapNavigationButton);
		
		swapNavigationButton.setOnClickListener(this);
		
		configureSwapNavigationButton(rootView, false);
		
		ImageView originIcon = (ImageView) rootView.findViewById(R.id.originIcon);
		originIcon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
		ImageView destinationIcon = (ImageView) rootView.findViewById(R.id.destinationIcon);
		destinationIcon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
	}
	
	private void configureSwapNavigationButton(View rootView, boolean enable) {
		final ImageButton swapNavigationButton = (ImageButton) rootView.findViewById(R.id.swapNavigationButton);
		// Uses the inactive colour unless enabled, when the event's primary colour applies.
		int color = getActivity().getResources().getColor(R.color.km_navigation_inactive_button_color);
		if (enable) {
			color = CurrentEventConfigurationProvider.getEventPrimaryColor();
		}
		swapNavigationButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void configureOriginDestinationButtons(View rootView, int destinationId, String entity) {
		MegButton button = (MegButton) rootView.findViewById(destinationId);

		// The button shows its prompt in the hint colour. With an entity, the text becomes the
		// from or to prompt, two spaces and the entity, coloured from the prompt's end. A
		// 4-character prompt and "Hall A" give 12 characters with the span covering 4 to 12.
		button.setTextColor(getActivity().getResources().getColor(R.color.km_navigation_text_hint_color));
		int entityColor = getActivity().getResources().getColor(R.color.km_navigation_text_color);

		SpannableStringBuilder str = new SpannableStringBuilder();
		int start = 0;
		if (destinationId == R.id.originButton) {
			button.setText(LocalizationManager.getString("map_navigation_prompt_select_origin"));
			if (!TextUtils.isEmpty(entity)) {
				String fromPrompt = LocalizationManager.getString("map_navigation_prompt_from");
				start = fromPrompt.length();
				str.append(fromPrompt);
			}
		} else if (destinationId == R.id.destinationButton) {
			button.setText(LocalizationManager.getString("map_navigation_prompt_select_destination"));
			if (!TextUtils.isEmpty(entity)) {
				String toPrompt = LocalizationManager.getString("map_navigation_prompt_to");
				start = toPrompt.length();
				str.append(toPrompt);
			}
		}
		if (!TextUtils.isEmpty(entity)) {
			str.append("  ")
					.append(entity);
			int end = str.length();
			str.setSpan(new ForegroundColorSpan(entityColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			button.setText(str);
		}
	}

	private View getNextLayout() {
		return getView().findViewById(R.id.navigateNextLayout);
	}

	private View getPreviousLayout() {
		return getView().findViewById(R.id.navigatePreviousLayout);
	}

	private View getDividerLayout() {
		return getView().findViewById(R.id.navigateStepsDividerLayout);
	}

	/**
	 * Shows the navigation step buttons; only the start button when
	 * showStartNavigation is true
	 */
	private void updateNavigationStepsVisibility(boolean showStartNavigation) {

		if (navigationEnabled) {
			// INVISIBLE keeps the bottom bar's layout in place while its arrows give way to the
			// steps view.
			getBottomActionBar().findViewById(R.id.bottomActionLeftIcon).setVisibility(View.INVISIBLE);
			getBottomActionBar().findViewById(R.id.bottomActionRightIcon).setVisibility(View.INVISIBLE);

			displayMapNavigationStepsView(true);

			setNavigationRightButtonText(getView(), showStartNavigation);

			if (showStartNavigation) {
				getNextLayout().setVisibility(View.VISIBLE);
				getPreviousLayout().setVisibility(View.GONE);
				getDividerLayout().setVisibility(View.GONE);

			} else {
				// The divider shows only when both the previous and next buttons are visible.
				if (!mapNavigationRouteView.hasPreviousStep()) {
					getPreviousLayout().setVisibility(View.GONE);
					getDividerLayout().setVisibility(View.GONE);
				} else {
					getPreviousLayout().setVisibility(View.VISIBLE);
					getDividerLayout().setVisibility(View.VISIBLE);
				}

				if (mapNavigationRouteView.hasNextStep()) {
					getNextLayout().setVisibility(View.VISIBLE);
				} else {
					getNextLayout().setVisibility(View.GONE);
					getDividerLayout().setVisibility(View.GONE);
				}
			}
		}
	}

	private void handleOnClickNavigationSteps(int buttonId) {

		// Bottom bar ids and step layout ids share the same handling.
		if (buttonId == R.id.bottomActionLeftIcon || buttonId == R.id.navigatePreviousLayout) {
			navigateToPreviousStep();

		} else if (buttonId == R.id.bottomActionRightIcon || buttonId == R.id.navigateNextLayout) {
			navigateToNextStep();

		}
	}

	/**
	 * 
	 * @return true if map favorite navigation is enabled, false otherwise
	 */
	private boolean isMapFavoritesNavigationEnabled() {
		// Reads the "favoritesNavigation" parameter, false without parameters; disableNavigation
		// clears it.
		return (getParameters() != null && getParameters().getBoolean("favoritesNavigation")) ? true : false;
	}
	
	/**
	 * Navigate to next step
	 */
	private boolean navigateToNextStep() {
		try {
			// On a leg's last step, such as index 3 of 4 edges, favourites mode moves to the next
			// leg instead of the next edge.
			boolean lastStep = mapNavigationRouteView.getCurrentStep() == mapNavigationRouteView.getStepEdges().size() - 1;
			if (isMapFavoritesNavigationEnabled() && lastStep) {
				mapNavigationRouteView.setCurrentFavoriteNavigationPosition(mapNavigationRouteView.getCurrentFavoriteNavigationPosition() + 1);
				moveToFavoriteNavigationPath(false);
				
			} else {
				Edge edge = mapNavigationRouteView.moveToNextStep();
				focusNavigationRoute(edge);
				
				updateStepInfo();
			}
		} catch (Exception e) {
			// Any exception during the move is printed and not rethrown; the method returns true
			// in every case.
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Navigate to previous step
	 */
	private boolean navigateToPreviousStep() {
		try {
			boolean firstStep = mapNavigationRouteView.getCurrentStep() == 0;

			// On the first step, favourites mode steps back one leg and, through toEndOfRoute,
			// lands on that leg's last step.
			if (isMapFavoritesNavigationEnabled() && firstStep) {

				mapNavigationRouteView.setCurrentFavoriteNavigationPosition(mapNavigationRouteView.getCurrentFavoriteNavigationPosition() - 1);
				moveToFavoriteNavigationPath(true);

			} else {
				Edge edge = mapNavigationRouteView.moveToPreviousStep();
				focusNavigationRoute(edge);

				updateStepInfo();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}

	/**
	 * Moves to the current favorite navigation path in favorite navigation mode
	 */
	private void moveToFavoriteNavigationPath(boolean toEndOfRoute) {

		mapNavigationRouteView.reset();

		int currentPosition = mapNavigationRouteView.getCurrentFavoriteNavigationPosition();
		FavoriteNavigationPath path = new FavoriteNavigationPath(getActivity(), mapNavigationRouteView.getFavoriteNavigationBoothLocations(), currentPosition);

		//Setup next nodes
		getParameters().putString(MapUtils.KEY_START_NODE_UUID, path.getStartNodeUuid());
		// The leg's nodes go into the parameters, where setNodes reads them through the getters.
		getParameters().putString(MapUtils.KEY_END_NODE_UUID, path.getEndNodeUuid());
		getParameters().putString(MapUtils.KEY_START_BOOTH_LOCATION_UUID, path.getStartBoothLocationUuid());
		getParameters().putString(MapUtils.KEY_END_BOOTH_LOCATION_UUID, path.getEndBoothLocationUuid());

		setNodesUpdateAndCalculateNavigation(toEndOfRoute);

	}

	/**
	 * Update descriptive navigation step
	 */
	private void updateStepInfo() {

		View rootView = getView();
		if (rootView == null) {
			return;
		}

		TextView instructionTV = (TextView) rootView.findViewById(R.id.step_instruction);
		TextView stepProgress = (TextView) rootView.findViewById(R.id.step_progress);
		ImageView iconView = (ImageView) rootView.findViewById(R.id.step_info_icon);

		if ((instructionTV == null) || (stepProgress == null)) {
			return;
		}

		// Step numbers are shown 1-based. Index 2 of 5 edges passes 3 and 5 to the
		// "map_step_progress" format, and index 4 shows the destination text instead.
		int currentStep = mapNavigationRouteView.getCurrentStep() + 1;

		String labelMessage = LocalizationManager.getString("map_step_progress");
		int totalSteps = mapNavigationRouteView.getStepEdges().size();
		boolean firstStep = mapNavigationRouteView.getCurrentStep() == 0;
		String progressMsg;
		// The first step of a favourites leg names the next stop's exhibitor, shown without an
		// icon.
		if (isMapFavoritesNavigationEnabled() && firstStep) {
			progressMsg = LocalizationManager.getString("map_step_next_stop");
			stepProgress.setText(progressMsg);

			String exhibitorName = NavigationUtils.getExhibitorTitleFromBoothLocationUuid(getActivity(), mapNavigationRouteView.getEndBoothLocation());
			instructionTV.setText(exhibitorName == null? "" :exhibitorName);
			iconView.setVisibility(View.GONE);
		} else {
			if (currentStep == totalSteps) {
				progressMsg = LocalizationManager.getString("map_step_destination");
			} else {
				progressMsg = String.format(labelMessage, currentStep, totalSteps);
			}
			stepProgress.setText(progressMsg);

			NavigationStep stepInfo = mapNavigationRouteView.getNavigationStep();
			instructionTV.setText(stepInfo.getStepText());

			iconView.setVisibility(View.VISIBLE);
			iconView.setImageDrawable(stepInfo.getDrawableIcon());
			// The tint applies to the icon drawable just set.
			iconView.getDrawable().setColorFilter(getActivity().getResources().getColor(R.color.km_navigation_step_info_icon_color), PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Implemented inside calculateNavigation and handed to CalculateNavigationTask, whose
	 * completion call drives the display of the calculated route.
	 */
	public static interface CalculateNavigationTaskResponse {
		public void onCalculateNavigationTaskResponseCompleted();
	}
}
