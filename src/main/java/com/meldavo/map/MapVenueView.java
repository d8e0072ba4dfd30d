package com.meldavo.map;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;

/**
 * Page layer that fills the booths of the flexible list highlighted on the map (the venue tour).
 */
public class MapVenueView extends MapFavoriteView {

	public MapVenueView(Context context) {
		super(context, Color.rgb(0xF4, 0x7E, 0x00));
	}

	public void setupVenueToursInMapFromCursor(Cursor cursor) {
		setAnnotations(cursor);
	}
}
