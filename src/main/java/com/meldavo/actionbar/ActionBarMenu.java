package com.meldavo.actionbar;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Menu;

/**
 * The options menu as screens build it: a wrapper over the activity's Menu whose items come back
 * as ActionBarMenuItem.
 */
public class ActionBarMenu {
    private final Menu menu;
    private final Activity activity;

    /**
     * The menu of the given activity; items take their texts and icons from the activity's
     * resources.
     */
    public ActionBarMenu(Menu menu, Resources resources, Activity activity) {
        this.menu = menu;
        this.activity = activity;
    }

    /**
     * One options menu can be built twice by the same screen: EventsListActivity hands the menu to
     * its fragment, and the fragment manager asks the fragment again, as it does for a parent
     * fragment that hands the menu on to its child. So an item whose id is already in the menu
     * takes the place of the earlier one instead of showing twice.
     */
    public ActionBarMenuItem add(int groupId, int itemId, int order, CharSequence title) {
        if (itemId != Menu.NONE && menu.findItem(itemId) != null) {
            menu.removeItem(itemId);
        }
        return new ActionBarMenuItem(menu.add(groupId, itemId, order, title));
    }

    /**
     * The activity owning the menu, the context of the items' action views.
     */
    public Activity getActivity() {
        return activity;
    }
}
