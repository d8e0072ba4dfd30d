package com.meldavo.menu;

import java.util.List;

/**
 * A group of the side menu: a localization key for its header, whether the header shows, and its
 * items.
 */
public class MenuSection {

    private final String title;
    private final boolean headerVisible;
    private final List<MenuShortcutItem> menuItems;

    public MenuSection(String title, boolean headerVisible, List<MenuShortcutItem> menuItems) {
        this.title = title;
        this.headerVisible = headerVisible;
        this.menuItems = menuItems;
    }

    public String getTitle() {
        return title;
    }

    public boolean isHeaderVisible() {
        return headerVisible;
    }

    public List<MenuShortcutItem> getMenuItems() {
        return menuItems;
    }
}
