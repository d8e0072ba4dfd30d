/*
 * Wraps the list view built by ListViewFragment in a vertical LinearLayout, under a TextView that
 * acts as the title bar in the event's primary colour. The title field must be set before
 * onCreateView, because the bar reads it only once, when the view is built.
 */
package com.meldavo.listview;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

/**
 * A list shown as a dialog, with its title in a bar of its own above the list instead of the
 * activity's action bar.
 */
public class ListViewFragmentWithFakeActionBar extends ListViewFragment {

	/**
	 * Package-private so code in this package can set it before the view is created; null leaves
	 * the bar without text.
	 */
	String title;

	public ListViewFragmentWithFakeActionBar() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);

		TextView bar = new TextView(getActivity());
		bar.setText(title);
		bar.setTextColor(getResources().getColor(R.color.white));
		bar.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
		bar.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.float_title_size_large));
		bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
		// The same padding is applied left and right and none top or bottom; CENTER_VERTICAL
		// places the text within the header height.
		int padding = (int) getResources().getDimension(R.dimen.float_title_left_margin);
		bar.setPadding(padding, 0, padding, 0);
		root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.header_height)));

		// MATCH_PARENT height inside the vertical layout lets the list take the space left below
		// the fixed-height bar.
		root.addView(super.onCreateView(inflater, container, savedInstanceState),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return root;
	}
}
