/*
 * Builds the map screen around a child MapViewFragment. Static factories fill the parameters
 * bundle with either a focus annotation and floor or the start and end nodes of a route or
 * favourites tour, and onViewCreated copies that bundle into a newly created child. The fragment
 * owns a floors cursor adapter, created in onCreate and released in onDestroy. It sets that
 * adapter on the floor spinner: the bottom bar's, or in the KM layout the map's own. Bottom-bar
 * and key events go to the child first.
 */
package com.meldavo.map;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.OnCreateBottomBarListener;
import com.meldavo.map.navigation.favorites.FavoriteNavigationPath;
import com.meldavo.utils.Utils;

import java.util.ArrayList;

/**
 * The map screen: holds the floors adapter, puts it on the floor spinner and hosts a
 * MapViewFragment with the screen's parameters (focus, navigation, favourites tour).
 */
public class MapParentViewFragment extends BaseFragment implements OnCreateBottomBarListener {

	public static final String MAP_MEGLINK = "meglink://maps/collection";

	private CustomSimpleCursorAdapter mapFloorAdapter;
	/**
	 * Set in onViewCreated and null before that, which the bottom-bar handlers allow for.
	 */
	private MapViewFragment mapViewFragment;

	public static MapParentViewFragment newInstance() {
		MapParentViewFragment fragment = new MapParentViewFragment();
		fragment.setFragmentMegLink(MAP_MEGLINK);
		return fragment;
	}

	public static void openMapAndFocusAnnotation(FragmentActivity activity, String annotationUuid, String mapLocationUuid) {
		MapParentViewFragment fragment = newInstance();
		fragment.getParameters().putString(MapUtils.KEY_FOCUSING_ANNOTATION, annotationUuid);
		fragment.getParameters().putString(MapUtils.KEY_FOCUSING_LOCATION, mapLocationUuid);
		ContentValues location = DBQueriesProvider.getLocationFirstRowQuery(activity, mapLocationUuid, EntityColumns.UUID, true).toContentValues(activity);
		// MAPFLOOR is stored as the spinner position. This holds when the floors' MAPFLOOR values
		// run 0, 1, 2 in the cursor's ascending order. A location without one opens on position 0,
		// the getInt default.
		if (location != null && location.getAsInteger(EntityColumns.MAPFLOOR) != null) {
			fragment.getParameters().putInt(MapUtils.KEY_SELECTED_FLOOR_INDEX, location.getAsInteger(EntityColumns.MAPFLOOR));
		}
		BaseFragment.replaceFragmentInBackStack(activity.getSupportFragmentManager(), fragment, MAP_MEGLINK, activity);
	}

	/**
	 * Unlike openMapAndFocusAnnotation, this returns the fragment without adding it, so the caller
	 * has to place it.
	 */
	public static BaseFragment openMapAndStartNavigation(String originNodeUuid, String destinationNodeUuid) {
		MapParentViewFragment fragment = newInstance();
		fragment.getParameters().putBoolean("navigationEnabled", true);
		fragment.getParameters().putString(MapUtils.KEY_START_NODE_UUID, originNodeUuid);
		fragment.getParameters().putString(MapUtils.KEY_END_NODE_UUID, destinationNodeUuid);
		return fragment;
	}

	/**
	 * The tour visits the booth locations in the given order; it opens on the first leg.
	 */
	public static BaseFragment openMapAndStartFavoritesNavigation(FragmentActivity activity, String commaSeparatedBoothLocationUuids) {
		// The comma-separated uuids become the tour's ordered stop list, which is stored whole in
		// the parameters.
		ArrayList<String> boothLocations = Utils.getArrayListFromString(commaSeparatedBoothLocationUuids);
		// Index 0 takes the tour's first leg, whose start and end node and booth-location uuids
		// seed the route.
		FavoriteNavigationPath path = new FavoriteNavigationPath(activity, boothLocations, 0);

		MapParentViewFragment fragment = newInstance();
		Bundle parameters = fragment.getParameters();
		parameters.putBoolean("navigationEnabled", true);
		parameters.putBoolean("favoritesNavigation", true);
		parameters.putStringArrayList("favoritesNavigationList", boothLocations);
		parameters.putString(MapUtils.KEY_START_NODE_UUID, path.getStartNodeUuid());
		parameters.putString(MapUtils.KEY_END_NODE_UUID, path.getEndNodeUuid());
		parameters.putString(MapUtils.KEY_START_BOOTH_LOCATION_UUID, path.getStartBoothLocationUuid());
		parameters.putString(MapUtils.KEY_END_BOOTH_LOCATION_UUID, path.getEndBoothLocationUuid());
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per instance, before any view exists, so the spinner and the child fragment
		// share one adapter across view recreation.
		mapFloorAdapter = new CustomSimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, MapUtils.getMapFloorsCursor(getActivity()),
				new String[]{EntityColumns.FLOOR_LABEL}, new int[]{android.R.id.text1}) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Both variants read FLOOR_LABEL from the row at the position; only the inflated
				// layout differs between the closed spinner and its drop-down.
				return getFloorView(position, convertView, parent, android.R.layout.simple_spinner_item);
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				return getFloorView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
			}
		};
	}

	private View getFloorView(int position, View convertView, ViewGroup parent, int layout) {
		TextView view = (TextView) (convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
		Cursor cursor = (Cursor) mapFloorAdapter.getItem(position);
		view.setText(cursor.getString(cursor.getColumnIndex(EntityColumns.FLOOR_LABEL)));
		return view;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.map_parent_view_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mapViewFragment = (MapViewFragment) getChildFragmentManager().findFragmentById(R.id.mapParentContainer);
		// A restored child already has its parameters, so only a new child gets them. Both paths
		// hand the child this instance's adapter, which onCreate made anew.
		if (mapViewFragment == null) {
			mapViewFragment = new MapViewFragment();
			mapViewFragment.getParameters().putAll(getParameters());
			mapViewFragment.setTitle(getTitle());
			mapViewFragment.setMapFloorAdapter(mapFloorAdapter);
			// commitNow attaches the child at once, so its view exists for onStart and the bottom
			// bar.
			getChildFragmentManager().beginTransaction().replace(R.id.mapParentContainer, mapViewFragment).commitNow();
		} else {
			mapViewFragment.setMapFloorAdapter(mapFloorAdapter);
		}
		// The right button, which opens the halls list, is shown only when there is more than one
		// floor.
		mapViewFragment.setRightButtonVisibility(mapFloorAdapter.getCount() > 1);
	}

	/**
	 * The map's view exists by now; in the KM layout the floor spinner is the map's own.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Spinner spinner = getFloorSpinner();
		// Comparing adapters keeps each restart from resetting the spinner to the parameter's
		// floor.
		if (EventsManager.getInstance().isKMApp() && spinner != null && spinner.getAdapter() != mapFloorAdapter) {
			spinner.setAdapter(mapFloorAdapter);
			spinner.setSelection(getParameters().getInt(MapUtils.KEY_SELECTED_FLOOR_INDEX, 0));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mapFloorAdapter != null) {
			mapFloorAdapter.changeCursor(null);
		}
	}

	/**
	 * Shows the floor at the position through the floor spinner, as if the user picked it.
	 */
	public void selectFloor(int position) {
		Spinner spinner = getFloorSpinner();
		// setSelection on the position already selected fires no selection event. For that case,
		// and when there is no spinner, the floor goes straight to the child.
		if (spinner != null && spinner.getSelectedItemPosition() != position) {
			spinner.setSelection(position);
		} else {
			mapViewFragment.onBottomBarSpinnerItemSelected(position);
		}
	}

	/**
	 * The KM layout's own floor spinner, or else the bottom action bar's.
	 */
	private Spinner getFloorSpinner() {
		if (EventsManager.getInstance().isKMApp()) {
			return mapViewFragment.getView() != null ? (Spinner) mapViewFragment.getView().findViewById(R.id.mapFloorSpinner) : null;
		}
		return getBottomActionBar() != null ? (Spinner) getBottomActionBar().findViewById(R.id.bottomActionBarSpinner) : null;
	}

	@Override
	public boolean onCreateBottomBar(View bar) {
		Spinner spinner = (Spinner) bar.findViewById(R.id.bottomActionBarSpinner);
		if (spinner != null && spinner.getAdapter() != mapFloorAdapter) {
			spinner.setAdapter(mapFloorAdapter);
			spinner.setSelection(getParameters().getInt(MapUtils.KEY_SELECTED_FLOOR_INDEX, 0));
		}
		// The bar shows only when the child exists, has its view and agrees. The spinner is filled
		// either way.
		return mapViewFragment != null && mapViewFragment.getView() != null && mapViewFragment.onCreateBottomBar(bar);
	}

	@Override
	public boolean onBottomBarItemClick(int viewId) {
		// A missing child consumes the click. Otherwise the child gets first say, and an unhandled
		// right icon falls back to the halls list.
		if (mapViewFragment == null || mapViewFragment.onBottomBarItemClick(viewId)) {
			return true;
		}
		if (viewId == R.id.bottomActionRightIcon) {
			MapUtils.displayHallsListView(getActivity());
			return true;
		}
		return false;
	}

	@Override
	public boolean onBottomBarSpinnerItemSelected(int position) {
		return mapViewFragment != null && mapViewFragment.onBottomBarSpinnerItemSelected(position);
	}

	@Override
	public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
		return mapViewFragment != null ? mapViewFragment.onKey(v, keyCode, event) : super.onKey(v, keyCode, event);
	}
}
