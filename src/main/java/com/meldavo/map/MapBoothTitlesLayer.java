/*
 * Adds one black text label per annotation row that has both a label and a centroid, and on layout
 * centres each label on its centroid scaled to this layer's size.
 */
package com.meldavo.map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.database.DatabaseUtils;

/**
 * Page layer that writes each annotation's label (the booth title) at its centroid.
 */
public class MapBoothTitlesLayer extends AbsoluteLayout {

	public MapBoothTitlesLayer(Context context) {
		super(context);
	}

	public void setupFromCursor(Cursor cursor) {
		// A null or empty cursor adds nothing. The cursor is not closed here, and titles added
		// earlier are kept.
		if (cursor == null || !cursor.moveToFirst()) {
			return;
		}
		do {
			ContentValues values = new ContentValues();
			DatabaseUtils.copyCursorToContentValues(cursor, values);
			AnnotationWrapper annotation = new AnnotationWrapper(values);
			if (!TextUtils.isEmpty(annotation.getLabel()) && annotation.getCentroidNormalizedPoint() != null) {
				TextView title = new TextView(getContext());
				title.setText(annotation.getLabel());
				title.setTextColor(Color.BLACK);
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.float_title_size));
				// Added at 0,0; onLayout moves it to the centroid held in this tag.
				title.setTag(R.id.centroid, annotation.getCentroidNormalizedPoint());
				addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0));
			}
		} while (cursor.moveToNext());
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Uses the layer's own width and height, so the titles follow the page's size.
		MapUtils.layoutAtCentroids(this, right - left, bottom - top);
	}
}
