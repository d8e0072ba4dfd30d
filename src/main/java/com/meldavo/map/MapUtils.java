package com.meldavo.map;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DBQuery;
import com.meldavo.database.generated.EntityColumns;

import java.io.File;

/**
 * Shared helpers of the venue map: parameter keys, the highlighted flexible list, map files and
 * the ways into the map from other screens.
 */
public class MapUtils {

	public static final String KEY_START_NODE_UUID = "startNodeUuid";
	public static final String KEY_END_NODE_UUID = "endNodeUuid";
	public static final String KEY_START_BOOTH_LOCATION_UUID = "startBoothLocationUuid";
	public static final String KEY_END_BOOTH_LOCATION_UUID = "endBoothLocationUuid";
	public static final String KEY_FOCUSING_LOCATION = "location";
	public static final String KEY_FOCUSING_ANNOTATION = "annotation";
	public static final String KEY_SELECTED_FLOOR_INDEX = "selectedFloorIndex";

	/** 1 while a flexible list highlights its booths on the map (the venue tour layer). */
	public static int highlightMaps;
	public static String myQuery;
	public static String myTitle;

	public static Drawable getLayoutBackgroundColor(int color) {
		return new ColorDrawable(color);
	}

	/**
	 * The floor plan of a map LOCATION row: "maps/<uuid>.pdf" in the event's asset folder, where
	 * the bundled maps are copied and missing ones are downloaded to.
	 */
	public static String getMapLocationPath(ContentValues mapLocation) {
		String uuid = mapLocation != null ? mapLocation.getAsString(EntityColumns.UUID) : null;
		return uuid != null ? new File(getMapsDirectory(), uuid + ".pdf").getAbsolutePath() : null;
	}

	public static File getMapsDirectory() {
		return new File(MultiEventsApplication.getInstance().getExternalEventAssetsStoragePath(), "maps");
	}

	/**
	 * The map LOCATION rows (floors), in MAPFLOOR order so that a row's position is its floor.
	 */
	public static Cursor getMapFloorsCursor(Context context) {
		return new DBQuery(DatabaseEntityAliases.LOCATION, null, EntityColumns.MAPFLOOR + " IS NOT NULL", null,
				EntityColumns.MAPFLOOR + " ASC").toCursor(context);
	}

	public static String getFloorLabel(Context context, String locationUuid) {
		ContentValues location = DBQueriesProvider.getLocationFirstRowQuery(context, locationUuid, EntityColumns.UUID, true).toContentValues(context);
		return location != null ? location.getAsString(EntityColumns.FLOOR_LABEL) : null;
	}

	/**
	 * The list of halls (floors); picking one shows it on the open map.
	 */
	public static void displayHallsListView(final FragmentActivity activity) {
		Cursor floors = getMapFloorsCursor(activity);
		if (floors == null) {
			return;
		}
		String[] labels = new String[floors.getCount()];
		while (floors.moveToNext()) {
			labels[floors.getPosition()] = floors.getString(floors.getColumnIndex(EntityColumns.FLOOR_LABEL));
		}
		floors.close();
		new AlertDialog.Builder(activity)
				.setTitle(LocalizationManager.getString("map_action_show_halls_list"))
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
						if (fragment instanceof MapParentViewFragment) {
							((MapParentViewFragment) fragment).selectFloor(which);
						}
					}
				})
				.setCancelable(true)
				.show();
	}

	public static boolean isMapFragment(Fragment fragment) {
		return fragment instanceof MapParentViewFragment || fragment instanceof MapViewFragment;
	}

	/**
	 * Opens the map focused on an annotation, given directly or through a BOOTH_LOCATION row.
	 */
	public static void showInMap(FragmentActivity activity, ContentValues boothLocation, String annotationUuid) {
		if (annotationUuid == null && boothLocation != null) {
			annotationUuid = boothLocation.getAsString(EntityColumns.BOOTH_LOCATION.ANNOTATION);
		}
		if (TextUtils.isEmpty(annotationUuid)) {
			return;
		}
		ContentValues annotation = DBQueriesProvider.getAnnotationQuery(activity, annotationUuid, EntityColumns.UUID, false).toContentValues(activity);
		if (annotation != null && !TextUtils.isEmpty(annotation.getAsString(EntityColumns.MAP_LOCATION))) {
			MapParentViewFragment.openMapAndFocusAnnotation(activity, annotationUuid, annotation.getAsString(EntityColumns.MAP_LOCATION));
		}
	}

	/**
	 * Places every child of a page layer centred on the normalized point in its R.id.centroid tag.
	 */
	static void layoutAtCentroids(ViewGroup layer, int width, int height) {
		for (int i = 0; i < layer.getChildCount(); i++) {
			View child = layer.getChildAt(i);
			PointF centroid = (PointF) child.getTag(R.id.centroid);
			if (centroid != null) {
				child.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int left = (int) (centroid.x * width - child.getMeasuredWidth() / 2f);
				int top = (int) (centroid.y * height - child.getMeasuredHeight() / 2f);
				child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			}
		}
	}
}
