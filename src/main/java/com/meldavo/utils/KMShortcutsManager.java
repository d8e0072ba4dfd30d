/*
 * Keeps one process-wide manager of the shortcuts bar: the bar view, a visibility flag and the
 * link of the screen chosen last. The view is handed in with setShortcutsLayoutView; until then,
 * show and hide only record the flag, which is applied once a view arrives.
 * customizeKMShortcutViews builds the buttons from the event's "android_home_screen" configuration
 * and tags each button with its link. setShortcutSelected compares those tags with the stored link
 * to mark the selected button, and the stored link also marks buttons built later.
 */
package com.meldavo.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.configurations.HomeScreenConfiguration;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.favorites.NotesManager;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.menu.MenuShortcutItem;

/**
 * The shortcuts bar of KM apps: one button per entry of the current event's home screen
 * "shortcuts" list, in the bar view of the event screen. It also keeps the link of the screen
 * last chosen from the bar or the side menu, which both show as selected.
 */
public class KMShortcutsManager {

    /**
     * Created lazily by getInstance under the class lock; every caller shares it.
     */
    private static KMShortcutsManager instance;

    private final Context context;
    private View shortcutsLayoutView;
    private boolean shortcutsBarVisible;
    /**
     * Outlives rebuilds of the bar, so buttons created later are marked as selected from it.
     */
    private String shortcutMeglinkSelected;

    private KMShortcutsManager(Context context) {
        // Holding the application context keeps this long-lived instance from holding on to any
        // Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized KMShortcutsManager getInstance(Context context) {
        if (instance == null) {
            instance = new KMShortcutsManager(context);
        }
        return instance;
    }

    public void setShortcutsLayoutView(View shortcutsLayoutView) {
        this.shortcutsLayoutView = shortcutsLayoutView;
        // Applying right away lets a show or hide called before the view existed take effect now.
        applyVisibility();
    }

    public void showShortcutsBar() {
        shortcutsBarVisible = true;
        applyVisibility();
    }

    public void hideShortcutsBar() {
        shortcutsBarVisible = false;
        applyVisibility();
    }

    /**
     * The bar and the shadow under it show only in KM apps.
     */
    private void applyVisibility() {
        if (shortcutsLayoutView == null) {
            return;
        }
        int visibility = shortcutsBarVisible && EventsManager.getInstance().isKMApp() ? View.VISIBLE : View.GONE;
        shortcutsLayoutView.setVisibility(visibility);
        // The shadow sits outside the bar, so it is looked up from the root view; a layout without
        // it is skipped.
        View shadow = shortcutsLayoutView.getRootView().findViewById(R.id.shortcutsBarShadow);
        if (shadow != null) {
            shadow.setVisibility(visibility);
        }
    }

    public void clearShortcutViews() {
        if (shortcutsLayoutView instanceof ViewGroup) {
            ((ViewGroup) shortcutsLayoutView).removeAllViews();
        }
    }

    /**
     * The home screen's shortcuts background colour, else the event colour.
     */
    public Drawable getDefautlShortcutBackground() {
        String color = CurrentEventConfigurationProvider.getHomeScreenShortcutsBackgroundColorString();
        return new ColorDrawable(TextUtils.isEmpty(color) ? CurrentEventConfigurationProvider.getEventPrimaryColor() : Color.parseColor(color));
    }

    /**
     * Builds one button per shortcut into the bar: its icon and title in the shortcuts foreground
     * colour; a tap opens the shortcut's link.
     */
    public void customizeKMShortcutViews() {
        if (!(shortcutsLayoutView instanceof ViewGroup)) {
            return;
        }
        ViewGroup bar = (ViewGroup) shortcutsLayoutView;
        // The old buttons are removed first, so repeated calls, such as the favourites refresh,
        // don't add buttons twice.
        bar.removeAllViews();
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event == null) {
            return;
        }
        int foregroundColor = CurrentEventConfigurationProvider.getHomeScreenShortcutsForegroundColor();
        HomeScreenConfiguration homeScreen = (HomeScreenConfiguration) event.getConfiguration("android_home_screen");
        for (final MenuShortcutItem item : homeScreen.getShortcuts()) {
            View button = View.inflate(bar.getContext(), R.layout.home_screen_list_horizontal_item, null);
            // The tag holds the link; setShortcutSelected reads it back to mark which button is
            // selected.
            button.setTag(item.getLocation());
            ImageView icon = button.findViewById(R.id.home_image);
            Drawable drawable = getIcon(item.getNormalImageFile());
            if (drawable != null) {
                // SRC_IN paints the icon's opaque pixels in the foreground colour and keeps its
                // shape; getIcon mutates the drawable so the tint stays off other users of the
                // same resource.
                drawable.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                icon.setImageDrawable(drawable);
            }
            TextView text = button.findViewById(R.id.home_text);
            text.setTextColor(foregroundColor);
            text.setText(getShortcutTitle(item));
            button.setSelected(isKMMeglinkSelected(shortcutMeglinkSelected, item.getLocation()));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection is stored before navigating, so the bar shows the tap. The
                    // cast needs the bar to be inflated in a FragmentActivity.
                    setShortcutSelected(item.getLocation());
                    FragmentLauncher.handleMeglink((FragmentActivity) v.getContext(), item.getTitle(), item.getLocation(), 0, null);
                }
            });
            // Width 0 with weight 1 shares the bar's width equally among the buttons.
            bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * The title; a "badge" shortcut to the favourites adds their count, e.g. "My event (3)".
     */
    private String getShortcutTitle(MenuShortcutItem item) {
        String title = LocalizationManager.getString(item.getTitle());
        // Only a "badge" shortcut whose link contains "favorites" gets a count: the logged
        // attendee's favourites plus the notes. For example, 2 favourites and 1 note give "(3)"; a
        // count of zero leaves the title as it is.
        if ("badge".equals(item.getStyle()) && item.getLocation() != null && item.getLocation().contains("favorites")) {
            int count = FavoritesManager.getInstance(context).getFavoritesCount(EventsManager.getInstance().getLoggedAttendeeUuid())
                    + NotesManager.getInstance(context).getNotesCount();
            if (count > 0) {
                title = title + " (" + count + ")";
            }
        }
        return title;
    }

    private Drawable getIcon(String imageFile) {
        if (TextUtils.isEmpty(imageFile)) {
            return null;
        }
        try {
            // The resource name comes from the file name without ".png", mapped by MenuIconUtils
            // and looked up by reflection among the R.drawable fields; if any step fails, null is
            // returned and the button shows no icon.
            String name = MenuIconUtils.getIconFileName(imageFile.replace(".png", ""));
            return ContextCompat.getDrawable(context, R.drawable.class.getField(name).getInt(null)).mutate();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Favourites changed: the favourites shortcut's count is rebuilt with the bar.
     */
    public void refreshKMShortcutsBarFavoritesItem() {
        // The whole bar is rebuilt; the selection survives because it lives in
        // shortcutMeglinkSelected.
        customizeKMShortcutViews();
    }

    public void setShortcutSelected(String meglink) {
        shortcutMeglinkSelected = meglink;
        if (shortcutsLayoutView instanceof ViewGroup) {
            ViewGroup bar = (ViewGroup) shortcutsLayoutView;
            for (int i = 0; i < bar.getChildCount(); i++) {
                View button = bar.getChildAt(i);
                // Every button is compared with its tag, so the button matching the link is
                // selected and all the others are deselected.
                button.setSelected(isKMMeglinkSelected(meglink, (String) button.getTag()));
            }
        }
    }

    public String getShortcutMeglinkSelected() {
        return shortcutMeglinkSelected;
    }

    public boolean isKMMeglinkSelected(String selected, String location) {
        // A null selection matches no button.
        return selected != null && selected.equals(location);
    }
}
