/*
 * Screens build menus through ActionBarMenu, and each item they get back is one of these thin
 * wrappers around a platform MenuItem. The wrapper keeps no state besides that item, so anything
 * read back, such as the title, icon, checked state or action view, comes straight from the real
 * menu entry. Chained calls keep the ActionBarMenuItem type, so a screen can write
 * add(...).setIcon(...).setShowAsActionFlags(...) in one expression. The one extra method takes a
 * support-library expand listener and attaches it to that same item.
 */
package com.meldavo.actionbar;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.core.view.MenuItemCompat;

/**
 * A menu item of an ActionBarMenu. Every call goes to the wrapped item; the setters return this
 * wrapper so calls can be chained.
 */
public class ActionBarMenuItem implements MenuItem {
    /**
     * The item that Menu.add returned in ActionBarMenu.add. It is final, so one wrapper stays
     * bound to one menu entry for its whole life.
     */
    private final MenuItem item;

    /**
     * There is no null check here. A null item only fails on the first call that forwards to it.
     */
    public ActionBarMenuItem(MenuItem item) {
        this.item = item;
    }

    /**
     * The expand listener in the compat form that screens written for the support library use.
     */
    @SuppressWarnings("deprecation")
    public ActionBarMenuItem setOnActionExpandListenerCompact(MenuItemCompat.OnActionExpandListener listener) {
        // The compat helper adapts the listener and sets it on the wrapped item. Calling this and
        // then setOnActionExpandListener on the same item therefore leaves only the later listener
        // in effect.
        MenuItemCompat.setOnActionExpandListener(item, listener);
        return this;
    }

    @Override public int getItemId() { return item.getItemId(); }
    @Override public int getGroupId() { return item.getGroupId(); }
    @Override public int getOrder() { return item.getOrder(); }
    /**
     * The platform returns its own item from each setter, and that value is dropped here. This is
     * why a chain never falls back to the plain MenuItem type.
     */
    @Override public ActionBarMenuItem setTitle(CharSequence title) { item.setTitle(title); return this; }
    @Override public ActionBarMenuItem setTitle(int title) { item.setTitle(title); return this; }
    @Override public CharSequence getTitle() { return item.getTitle(); }
    @Override public ActionBarMenuItem setTitleCondensed(CharSequence title) { item.setTitleCondensed(title); return this; }
    @Override public CharSequence getTitleCondensed() { return item.getTitleCondensed(); }
    @Override public ActionBarMenuItem setIcon(Drawable icon) { item.setIcon(icon); return this; }
    @Override public ActionBarMenuItem setIcon(int iconRes) { item.setIcon(iconRes); return this; }
    @Override public Drawable getIcon() { return item.getIcon(); }
    @Override public ActionBarMenuItem setIntent(Intent intent) { item.setIntent(intent); return this; }
    @Override public Intent getIntent() { return item.getIntent(); }
    @Override public ActionBarMenuItem setShortcut(char numericChar, char alphaChar) { item.setShortcut(numericChar, alphaChar); return this; }
    @Override public ActionBarMenuItem setNumericShortcut(char numericChar) { item.setNumericShortcut(numericChar); return this; }
    @Override public char getNumericShortcut() { return item.getNumericShortcut(); }
    @Override public ActionBarMenuItem setAlphabeticShortcut(char alphaChar) { item.setAlphabeticShortcut(alphaChar); return this; }
    @Override public char getAlphabeticShortcut() { return item.getAlphabeticShortcut(); }
    @Override public ActionBarMenuItem setCheckable(boolean checkable) { item.setCheckable(checkable); return this; }
    @Override public boolean isCheckable() { return item.isCheckable(); }
    @Override public ActionBarMenuItem setChecked(boolean checked) { item.setChecked(checked); return this; }
    @Override public boolean isChecked() { return item.isChecked(); }
    @Override public ActionBarMenuItem setVisible(boolean visible) { item.setVisible(visible); return this; }
    @Override public boolean isVisible() { return item.isVisible(); }
    @Override public ActionBarMenuItem setEnabled(boolean enabled) { item.setEnabled(enabled); return this; }
    @Override public boolean isEnabled() { return item.isEnabled(); }
    @Override public boolean hasSubMenu() { return item.hasSubMenu(); }
    @Override public SubMenu getSubMenu() { return item.getSubMenu(); }
    @Override public ActionBarMenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) { item.setOnMenuItemClickListener(listener); return this; }
    @Override public ContextMenu.ContextMenuInfo getMenuInfo() { return item.getMenuInfo(); }
    /**
     * MenuItem declares this method void, so it cannot be chained. Use setShowAsActionFlags just
     * below to set the same flags in the middle of a chain.
     */
    @Override public void setShowAsAction(int actionEnum) { item.setShowAsAction(actionEnum); }
    @Override public ActionBarMenuItem setShowAsActionFlags(int actionEnum) { item.setShowAsActionFlags(actionEnum); return this; }
    @Override public ActionBarMenuItem setActionView(View view) { item.setActionView(view); return this; }
    @Override public ActionBarMenuItem setActionView(int resId) { item.setActionView(resId); return this; }
    @Override public View getActionView() { return item.getActionView(); }
    @Override public ActionBarMenuItem setActionProvider(ActionProvider actionProvider) { item.setActionProvider(actionProvider); return this; }
    @Override public ActionProvider getActionProvider() { return item.getActionProvider(); }
    /**
     * The result is the platform's. It is false when the item has no action view or an expand
     * listener refuses the expansion.
     */
    @Override public boolean expandActionView() { return item.expandActionView(); }
    @Override public boolean collapseActionView() { return item.collapseActionView(); }
    @Override public boolean isActionViewExpanded() { return item.isActionViewExpanded(); }
    /**
     * This listener and the compat one above share a single slot on the wrapped item.
     */
    @Override public ActionBarMenuItem setOnActionExpandListener(OnActionExpandListener listener) { item.setOnActionExpandListener(listener); return this; }
}
