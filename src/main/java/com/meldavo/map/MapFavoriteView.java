/*
 * Draws a filled polygon over each favourite annotation's outline. setAnnotations replaces the
 * list from a cursor and invalidates, and onDraw scales each outline to the view's current width
 * and height, so the fill follows the view's size.
 */
package com.meldavo.map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.View;

import com.meldavo.database.DatabaseUtils;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Page layer that fills the outlines of the favourite booths' annotations.
 */
public class MapFavoriteView extends View {

	private final List<AnnotationWrapper> annotations = new ArrayList<AnnotationWrapper>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapFavoriteView(Context context) {
		this(context, CurrentEventConfigurationProvider.getEventPrimaryColor());
	}

	/**
	 * The alpha set after the colour replaces the colour's own alpha; it is below full, so the
	 * fill is translucent over the page.
	 */
	MapFavoriteView(Context context, int color) {
		super(context);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		paint.setAlpha(0x66);
	}

	public void setupFavoritesInMapFromCursor(Cursor cursor) {
		setAnnotations(cursor);
	}

	void setAnnotations(Cursor cursor) {
		// Cleared first, so a repeated call, or a null or empty cursor, leaves only the new rows.
		annotations.clear();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				ContentValues values = new ContentValues();
				DatabaseUtils.copyCursorToContentValues(cursor, values);
				annotations.add(new AnnotationWrapper(values));
			} while (cursor.moveToNext());
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (AnnotationWrapper annotation : annotations) {
			PointF[] points = annotation.getPathNormalized(getWidth(), getHeight());
			// Fewer than three points enclose no area, so such outlines are skipped, and so are
			// null paths.
			if (points != null && points.length > 2) {
				Path path = new Path();
				path.moveTo(points[0].x, points[0].y);
				for (int i = 1; i < points.length; i++) {
					path.lineTo(points[i].x, points[i].y);
				}
				path.close();
				canvas.drawPath(path, paint);
			}
		}
	}
}
