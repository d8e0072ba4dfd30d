/*
 * Shows favourite exhibitor booths as a tour list, with title, booth number and an optional stop
 * number per row. The parent adapter binds the row first, then the view is filled from the cursor
 * at that position. showPosition decides whether stop numbers appear, and setEnabled applies to
 * every row at once.
 */
package com.meldavo.adapters;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.database.generated.EntityColumns;

/**
 * Rows of the favourite booths for the favourites tour: the exhibitor and its booth number, and
 * once the tour is ordered, each stop's position. Rows can be picked only while enabled.
 */
public class MapFavoriteNavigationAdapter extends CustomSimpleCursorAdapter {

	private boolean enabled = true;
	private boolean showPosition;

	public MapFavoriteNavigationAdapter(FragmentActivity context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void showPosition(boolean showPosition) {
		this.showPosition = showPosition;
	}

	@Override
	public boolean isEnabled(int position) {
		// The same flag covers every row; no row is ever enabled on its own.
		return enabled;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return enabled;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// getItem returns the cursor already moved to this row.
		Cursor cursor = (Cursor) getItem(position);
		TextView title = (TextView) view.findViewById(R.id.rowTitle);
		TextView boothNumber = (TextView) view.findViewById(R.id.rowBottom);
		TextView stop = (TextView) view.findViewById(R.id.favoriteNavigationPosition);
		// Only the title view is checked. A layout that has rowTitle is expected to also have
		// rowBottom and favoriteNavigationPosition.
		if (cursor != null && title != null) {
			title.setText(cursor.getString(cursor.getColumnIndex(EntityColumns.TITLE)));
			boothNumber.setText(cursor.getString(cursor.getColumnIndex(EntityColumns.BOOTH_LOCATION.BOOTH_NUMBER)));
			// Stops count from one, so the first row shows "1".
			stop.setText(String.valueOf(position + 1));
			stop.setVisibility(showPosition ? View.VISIBLE : View.GONE);
		}
		return view;
	}
}
