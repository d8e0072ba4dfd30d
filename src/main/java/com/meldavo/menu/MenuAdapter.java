/*
 * Supplies an expandable list with MenuSection groups and MenuShortcutItem children. Every group
 * and child view is inflated fresh from a layout that the theme's app-list style names, so
 * convertView is never reused. Each child row gets an indicator, icon, badge, title and
 * background. Their selected states come from KMShortcutsManager comparing the item's location
 * with the selected shortcut. The position stored by setSelected makes the matching row show as
 * pressed when it is next drawn, and the count from setUnreadEventNewsitems feeds the news badge.
 */
package com.meldavo.menu;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.favorites.NotesManager;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.utils.KMShortcutsManager;
import com.meldavo.utils.MenuIconUtils;
import com.meldavo.utils.StylesAndThemesUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

public class MenuAdapter extends BaseExpandableListAdapter
{
    private FragmentActivity context;
    private List<MenuSection> menus;
    /**
     * Unread count for the news badge; zero or less hides that badge.
     */
    private int unreaditems = 0;

    /**
     * A value of -1 means no row has been recorded as selected.
     */
    private int groupPosition = -1;
    private int childPosition = -1;

    public MenuAdapter(FragmentActivity context, List<MenuSection> menus)
    {
        this.context = context;
        // Copied into a Vector, so add and clear change only the adapter's own list, not the
        // caller's.
        this.menus = new Vector<MenuSection>(menus);   
    }

    public Object getChild(int groupPosition, int childPosition)
    {
        return ((MenuSection)this.getGroup(groupPosition)).getMenuItems().get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition)
    {
        return 0;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {	
		View v;
    	// The incoming convertView is ignored; a new row is inflated from the themed item layout
    	// each time.
    	int res = StylesAndThemesUtils.getAppListResourceId(context, R.styleable.MEGAppList_MenuItemLayout);		
		v = View.inflate(context, res, null);
  	
        return getChildView((MenuShortcutItem)getChild(groupPosition, childPosition), v, groupPosition, childPosition);
    }

    public int getChildrenCount(int groupPosition)
    {
        return ((MenuSection)this.getGroup(groupPosition)).getMenuItems().size();
    }

    public Object getGroup(int groupPosition)
    {
        return menus.get(groupPosition);
    }

    public int getGroupCount()
    {
        return ((menus == null) ? 0 : menus.size());
    }

    public long getGroupId(int groupPosition)
    {
        return 0;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {	
		View v;
		int res = StylesAndThemesUtils.getAppListResourceId(context, R.styleable.MEGAppList_MenuHeaderLayout);	
		v = View.inflate(context, res, null);

        return getHeaderView((MenuSection)this.getGroup(groupPosition), v, isExpanded);
    }

    public boolean hasStableIds()
    {
        return false;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    public boolean areAllItemsEnabled()
    {
        return false;
    }

    public long getCombinedChildId(long groupId, long childId)
    {
        // Every id is 0 and hasStableIds is false, so the list cannot tell rows apart by id.
        return 0;
    }

    public long getCombinedGroupId(long groupId)
    {
        return 0;
    }

    /**
     * Reports non-empty even when there are no groups.
     */
    public boolean isEmpty()
    {
        return false;
    }
    
    public void setUnreadEventNewsitems(int unreaditems)
    {
        this.unreaditems = unreaditems;
    }

    /**
     * Does not notify the list itself; the new section shows once notifyDataSetChanged runs.
     */
    public void add(MenuSection menu)
    {
        menus.add(menu);
    }

    public void clear()
    {
        if (menus != null)
        {
            menus.clear();
        }

        notifyDataSetChanged();
    }

    /**
     * Only records the position; the pressed state is applied when that child view is next built.
     */
    public void setSelected(int groupPosition, int childPosition)
    {
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;
    }

    public int getSelectedGroupPosition()
    {
        return this.groupPosition;
    }

    public int getSelectedChildPosition()
    {
        return this.childPosition;
    }



    private View getHeaderView(MenuSection menu, View convertView, boolean isExpanded)
    {		
        boolean showHeader = menu.isHeaderVisible();
        String title = menu.getTitle();

        View view = convertView;
        // When the header is hidden or the title is empty, the inflated view is returned
        // unchanged.
        if (showHeader && !TextUtils.isEmpty(title))
        {
            view.setVisibility(View.VISIBLE);

            view.findViewById(R.id.menuHeaderLayout).setVisibility(View.VISIBLE);

            final TextView headerTitleTextView = (TextView)view.findViewById(android.R.id.title);
            headerTitleTextView.setGravity(Gravity.CENTER_VERTICAL);
			headerTitleTextView.setText(LocalizationManager.getString(title));

			// The header is disabled and not focusable. If the layout has a group indicator, it
			// shows the collapse icon while expanded and the expand icon while collapsed.
			view.setEnabled(false);
			view.setFocusable(false);
            if (view.findViewById(R.id.groupIndicator) != null)
            {
                ImageView groupIndicator = (ImageView)view.findViewById(R.id.groupIndicator);
                groupIndicator.setImageResource(isExpanded ? R.drawable.navigation_collapse : R.drawable.navigation_expand);
			}
        }

        return convertView;
    }

    private View getChildView(final MenuShortcutItem menuItem, final View convertView, int groupPosition, int childPosition)
    {
        final View view = convertView;
        // Positions are stored as tags, so code that receives only the view can recover which item
        // it shows.
        view.setTag(R.id.groupPosition, groupPosition);
        view.setTag(R.id.childPosition, childPosition);
        String title = LocalizationManager.getString(menuItem.getTitle());
        String location = menuItem.getLocation();
        String iconName = menuItem.getNormalImageFile();
        String highlightedIconName = menuItem.getHighlightedImageFile();
		String style = menuItem.getStyle();

        configureMenuIndicator(view, location);
        configureMenuIcon(view, iconName, highlightedIconName, location);
        configureMenuBadge(view, style, location);
        configureMenuTitle(view, title, location);
        configureMenuItemBackground(view, location);

        // Posted through a Handler, so setPressed runs after this method has returned the view, on
        // the calling thread's looper.
        if (this.groupPosition == groupPosition && this.childPosition == childPosition)
        {
            new Handler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    view.setPressed(true);
                }
            });
        }

        return view;
    }

    private void configureMenuItemBackground(View view, String location)
    {
        View cellLayout = view.findViewById(R.id.cell_holder);
        final int color = 0x888888;
        // 0x66 << 24 | 0x888888 gives 0x66888888, grey at alpha 102 of 255, about 40 percent.
        final int defaultColor = 0x66 << 24 | color;

        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(defaultColor));
        sld.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(defaultColor));
        sld.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(defaultColor));
        // The empty state set matches everything, so it must come last or it would hide the
        // pressed, selected and focused entries.
        sld.addState(new int[]{}, new ColorDrawable(view.getSolidColor()));

        cellLayout.setBackgroundDrawable(sld);
        setViewSelected(cellLayout, location);
    }

    private void configureMenuTitle(View view, String title, String location)
    {
        TextView titleTextView = (TextView)view.findViewById(android.R.id.title);
        titleTextView.setText(title);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getMenuItemTextSize());
    }

    private void configureMenuBadge(View view, String style, String location)
    {
        String badgeText = null;
        // The checks run in order, and each later match overwrites the text of an earlier one. For
        // example, a "badge" item whose location contains "inbox" ends with getMessagesBadge's
        // null, so its badge is hidden.
        if (style.equals("news") && unreaditems > 0)
        {
            badgeText = getNewsMenuItemBadgeText();
        }

        if (location.contains("update"))
        {
            badgeText = getUpdatesMenuItemBadgeText();
        }

        if (style.equals("badge"))
        {
            badgeText = getFavoritesMenuItemBadge(location);
        }

        if (location.contains("inbox"))
        {
            badgeText = getMessagesBadge();
        }

        if (!TextUtils.isEmpty(badgeText))
        {
            view.findViewById(R.id.badgeText).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.badgeText)).setText(badgeText);
        }
        else
        {
            view.findViewById(R.id.badgeText).setVisibility(View.GONE);
        }
    }
	
    /**
     * Returns the count as text, capped at "99+" (for example, 120 gives "99+"), or null when the
     * count is 0 or the location matches none of the collections.
     */
    private String getFavoritesMenuItemBadge(String location)
    {
        int favItemsCount = 0;
		
		// The combined favorites-and-notes locations are tested first; the favorites-only and
		// notes-only locations follow as separate branches.
		if (location.contains("favoritesAndNotes/collection") || location.contains("favorites/collection"))
		{
			favItemsCount = FavoritesManager.getInstance(context).getFavoritesCount(EventsManager.getInstance().getLoggedAttendeeUuid())
				+ NotesManager.getInstance(context).getNotesCount();
		}
		else if (location.contains("favoritesOnly/collection"))
		{
			favItemsCount = FavoritesManager.getInstance(context).getFavoritesCount(EventsManager.getInstance().getLoggedAttendeeUuid());
		}
		else if (location.contains("notesOnly/collection"))
		{
			favItemsCount = NotesManager.getInstance(context).getNotesCount();
		}
		
		if(favItemsCount > 0)
		{
			return (favItemsCount <= 99) ? Integer.toString(favItemsCount) : "99+";
		}
		
        return null;
    }

    private String getMessagesBadge()
    {
        return null;
    }

    /**
     * Shows "1" whenever the current event's "android_data" subpackage has an update directory;
     * otherwise returns null, and the badge is hidden.
     */
    private String getUpdatesMenuItemBadgeText()
    {
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event != null)
        {
            File updateFile = PackageManager.getInstance().getSubpackageUpdateDirectory(event.getIdentifier(), "android_data");
            if (updateFile != null && updateFile.exists() && updateFile.isDirectory())
            {
                return "1";
            }
        }

        return null;
    }

    private String getNewsMenuItemBadgeText()
    {
        // With 100 or more unread items the text is "99+", so the badge never shows more than two
        // digits.
        return (unreaditems < 100) ? Integer.toString(unreaditems) : "99+";
    }

    private void configureMenuIcon(View view, String iconName, String highlightedIconName, String location)
    {
        StateListDrawable drawable = new StateListDrawable();
        try
        {
            // The ".png" suffix is stripped and the name mapped by MenuIconUtils, then looked up
            // as an R.drawable field by reflection. An unknown name throws and is caught below,
            // leaving the icon with an empty StateListDrawable.
            iconName = iconName.replace(".png", "");
            iconName = MenuIconUtils.getIconFileName(iconName);
            Field menuIconFileNameField = R.drawable.class.getField(iconName);
            
            int menuImageId = menuIconFileNameField.getInt(null);
            Drawable normalDrawable = ContextCompat.getDrawable(context, menuImageId);

            if (normalDrawable != null)
            {
				// mutate gives this drawable its own state, so the white tint does not carry over
				// to other uses of the same resource.
				normalDrawable.mutate().setColorFilter(view.getContext().getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
            }
			
			Drawable selectedDrawable = null;
			try
			{
				// A second mutated instance of the same resource is loaded, so it can take the
				// event colour without changing the white normal icon.
				selectedDrawable = ContextCompat.getDrawable(context, menuImageId).mutate();
			}
			catch(Exception e)
			{
				
			}
			
            if (selectedDrawable != null)
            {
                selectedDrawable.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
                drawable.addState(new int[]{android.R.attr.state_focused}, selectedDrawable);
                drawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
            }

            // Added last as the fallback state, for the same reason as the background's empty
            // state set.
            drawable.addState(new int[]{}, normalDrawable);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        ImageView icon = (ImageView)view.findViewById(R.id.menu_icon);

        icon.setBackgroundDrawable(drawable);
        setViewSelected(icon, location);
    }

    /**
     * For a colour attribute, the resolved data is the ARGB value.
     */
    private int getAttributeColor(int attrColorPrimary)
    {
        TypedValue outValue = new TypedValue();
        this.context.getTheme().resolveAttribute(attrColorPrimary, outValue, true);
        return outValue.data;
    }

    private void configureMenuIndicator(View view, String location)
    {
        ImageView indicator = (ImageView)view.findViewById(R.id.menu_indicator);

        if (indicator != null)
        {
            StateListDrawable indicatorDrawable = new StateListDrawable();

            // While selected, the indicator is filled with the event's primary colour; otherwise
            // it is transparent.
            final ColorDrawable selectedColorDrawable = new ColorDrawable(CurrentEventConfigurationProvider.getEventPrimaryColor());
            indicatorDrawable.addState(new int[]{android.R.attr.state_selected}, selectedColorDrawable);
            indicatorDrawable.addState(new int[]{}, ContextCompat.getDrawable(context, android.R.color.transparent));

            indicator.setBackgroundDrawable(indicatorDrawable);
        }

        // Called even when the layout has no indicator; setViewSelected ignores a null view.
        setViewSelected(indicator, location);
    }

    private float getMenuItemTextSize()
    {
        // Fixed size in scaled pixels, applied as COMPLEX_UNIT_SP by configureMenuTitle.
        return 14;
    }

    private void setViewSelected(View v, String location)
    {
        // A view counts as selected when KMShortcutsManager says its selected meglink matches this
        // item's location. That selected state picks the highlighted entries in the indicator,
        // icon and background drawables.
        String meglink = KMShortcutsManager.getInstance(context).getShortcutMeglinkSelected();
        if (v != null)
        {
            v.setSelected(KMShortcutsManager.getInstance(context).isKMMeglinkSelected(meglink, location));
        }
    }
}
