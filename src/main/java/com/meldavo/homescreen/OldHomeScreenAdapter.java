package com.meldavo.homescreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.menu.MenuShortcutItem;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.Utils;

import java.util.ArrayList;

/**
 * Turns the home shortcut menu items into home screen items.
 *
 */
@Deprecated
public class OldHomeScreenAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;
	/**
	 * Held by reference, not copied. Changes to the list need notifyDataSetChanged to show.
	 */
	private ArrayList<MenuShortcutItem> homeScreenMenuItems;
	// whether the item views react to clicks
	private boolean onClickListenerEnabled;

	public OldHomeScreenAdapter(Context context, ArrayList<MenuShortcutItem> homeScreenMenuItems, boolean enableOnClickListener) {
		super();
		this.context = context;
		this.homeScreenMenuItems = homeScreenMenuItems;
		this.onClickListenerEnabled = enableOnClickListener;
	}

	@Override
	public int getCount() {
		return homeScreenMenuItems.size();
	}

	@Override
	public MenuShortcutItem getItem(int position) {
		return homeScreenMenuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	@SuppressWarnings({ "deprecation" })
	public View getView(int position, View convertView, ViewGroup parent) {

		View view;
		// Localize the home screen menu item title
		final String title = LocalizationManager.getString(this.homeScreenMenuItems.get(position).getTitle());
		int imageResourceId = 0;

		String normalImageFileName = this.homeScreenMenuItems.get(position).getNormalImageFile();

		// Build a state list drawable for the item image
		StateListDrawable sld = new StateListDrawable();

		try {
			// Look up the drawable id by the image file name
			imageResourceId = R.drawable.class.getField(normalImageFileName.replace(".png", "")).getInt(null);
			sld.addState(new int[] { -android.R.attr.state_window_focused }, ContextCompat.getDrawable(context, imageResourceId));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Extract the views
		view = View.inflate(this.context, R.layout.home_screen_list_horizontal_item, null);

		ImageView homeImage = (ImageView) view.findViewById(R.id.home_image);
		TextView homeText = (TextView) view.findViewById(R.id.home_text);

		// set foreground colors
		int homeScreenShortcutsForegroundColor = CurrentEventConfigurationProvider.getHomeScreenShortcutsForegroundColor();

		// no foreground color - look for the background color
		if(TextUtils.isEmpty(CurrentEventConfigurationProvider.getHomeScreenShortcutsForegroundColorString()))
		{
			// When no foreground colour is set, a colour is derived from the background colour
			// string.
			homeScreenShortcutsForegroundColor = ColorUtils.getMatchingForegroundColorForBackgroundColor(CurrentEventConfigurationProvider.getHomeScreenShortcutsBackgroundColorString());
		}

		Bitmap bitmap = Utils.getDecodedBitmapFromResources(context, imageResourceId);

		Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);

		// SRC_IN paints the foreground colour over the icon's opaque pixels and keeps its alpha
		// shape.
		drawable.setColorFilter(homeScreenShortcutsForegroundColor, PorterDuff.Mode.SRC_IN);
		// setBackgroundDrawable is deprecated, hence the suppression on this method.
		homeImage.setBackgroundDrawable(drawable);
		homeText.setText(title);
		homeText.setTextColor(homeScreenShortcutsForegroundColor);

		// A trick to be able to retrieve the entire MenuShortcutItem on onClick from the view set a Menu Tag to the current View
		view.setTag(this.homeScreenMenuItems.get(position));
		if (this.onClickListenerEnabled) {
			view.setOnClickListener(this); // set the click listener to the view itself (instead of image)
		}

		return view;
	}

	/**
	 * Process clicks on the home screen items (just log the action and launch a new fragment based on home screen shortcut action
	 */
	@Override
	public void onClick(View view) {

		// Relies on the tag set in getView. Views without it would fail this cast.
		MenuShortcutItem menu = (MenuShortcutItem) view.getTag();

		LoggingUtils.logEventInGA("Home screen", "Home Item", LocalizationManager.getString(menu.getTitle()));

		// The context must be a FragmentActivity, otherwise this cast throws. The log uses the
		// localized title, but the raw title is passed on.
		FragmentLauncher.handleMeglink((FragmentActivity) context, menu.getTitle(), menu.getLocation(), 0, null);
	}
}
