/*
 * Places one destination-pin ImageView per annotation, centred on the annotation's centroid at
 * layout time. Each marker carries two tags, the annotation and a SQL selection of the booths
 * linked to it, so the shared click listener can tell which marker was hit. Hotspot markers are
 * added to the markers already there, while setNavigationRouteAnnotations clears the layer first.
 */
package com.meldavo.map;

import android.content.ContentValues;
import android.content.Context;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.map.navigation.MapNavigationRouteView;

import java.util.Vector;

/**
 * Page layer with the tappable markers: the hotspots under a tap, a focused annotation, or the
 * route's origin and destination. A marker carries its annotation and the selection of the booths
 * placed on it.
 */
public class MapMarkerLayer extends AbsoluteLayout {

	public static final int MAP_ANNOTATION = R.id.map_annotation_tag;
	public static final int MAP_ANNOTATION_MULTIPLE_BOOTHS_QUERY = R.id.map_annotation_booths_query_tag;

	/**
	 * Read when each marker is created, so it must be set before markers are added. Changing it
	 * later leaves existing markers with the old listener.
	 */
	private OnClickListener onAnnotationClickListener;

	public MapMarkerLayer(Context context) {
		super(context);
	}

	public void setOnAnnotationClickListener(OnClickListener listener) {
		this.onAnnotationClickListener = listener;
	}

	public void addAnnotationFromHotSpots(Context context, Vector<HotSpot> hotSpots) {
		for (HotSpot hotSpot : hotSpots) {
			addAnnotationFromAnnotation(context, hotSpot.getAnnotation());
		}
	}

	public void addAnnotationFromAnnotation(Context context, AnnotationWrapper annotation) {
		// A marker without a centroid could not be placed, so it is skipped.
		if (annotation == null || annotation.getCentroidNormalizedPoint() == null) {
			return;
		}
		ImageView marker = new ImageView(context);
		marker.setImageResource(R.drawable.map_destination_point);
		marker.setTag(R.id.centroid, annotation.getCentroidNormalizedPoint());
		marker.setTag(MAP_ANNOTATION, annotation);
		// Selects rows whose UUID appears in a BOOTH_LOCATION row that points at this annotation.
		// The uuid goes through sqlEscapeString, so a uuid a1 becomes the quoted literal 'a1'.
		marker.setTag(MAP_ANNOTATION_MULTIPLE_BOOTHS_QUERY, EntityColumns.UUID + " IN (SELECT " + EntityColumns.BOOTH_LOCATION.BOOTH
				+ " FROM " + DatabaseEntityAliases.BOOTH_LOCATION + " WHERE " + EntityColumns.BOOTH_LOCATION.ANNOTATION + "="
				+ android.database.DatabaseUtils.sqlEscapeString(annotation.getUuid()) + ")");
		marker.setOnClickListener(onAnnotationClickListener);
		addView(marker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0));
	}

	/**
	 * Markers on the route's origin and destination booths that lie on the floor shown.
	 */
	public void setNavigationRouteAnnotations(String mapLocationUuid, MapNavigationRouteView routeView) {
		removeAllViews();
		for (Vertex vertex : new Vertex[]{routeView.getStartVertex(), routeView.getEndVertex()}) {
			// Only route ends whose location is the floor shown get a marker, so a route across
			// floors shows one end or none here.
			if (vertex != null && vertex.getAnnotationUuid() != null && vertex.getLocationUuid() != null
					&& vertex.getLocationUuid().equals(mapLocationUuid)) {
				ContentValues annotation = DBQueriesProvider.getAnnotationQuery(getContext(), vertex.getAnnotationUuid(), EntityColumns.UUID, true).toContentValues(getContext());
				if (annotation != null) {
					addAnnotationFromAnnotation(getContext(), new AnnotationWrapper(annotation));
				}
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		MapUtils.layoutAtCentroids(this, right - left, bottom - top);
	}
}
