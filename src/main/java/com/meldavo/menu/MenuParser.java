package com.meldavo.menu;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the menu and shortcut lists of the android_home_screen package. An item is an object with
 * "title", "location", "image", "image_highlighted" and "style"; entries that are not objects
 * are skipped.
 */
public class MenuParser {

    public static ArrayList<MenuShortcutItem> parseShortcutItems(JSONArray items) {
        ArrayList<MenuShortcutItem> result = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                result.add(new MenuShortcutItem(item.optString("title"), item.optString("location"),
                        item.optString("image"), item.optString("image_highlighted"), item.optString("style")));
            }
        }
        return result;
    }

    /**
     * The "version" of the shortcuts list's header object; 1 when it has none.
     */
    public static int getMenuShortcutsVersion(JSONObject header) {
        return header.optInt("version", 1);
    }

    /**
     * The sections of the "menu" list: each has "title", "header_visible" and "items".
     */
    public static ArrayList<MenuSection> parseMenuSections(JSONArray sections) {
        ArrayList<MenuSection> result = new ArrayList<>();
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            if (section != null) {
                result.add(new MenuSection(section.optString("title"), section.optBoolean("header_visible", true),
                        parseShortcutItems(section.optJSONArray("items"))));
            }
        }
        return result;
    }
}
