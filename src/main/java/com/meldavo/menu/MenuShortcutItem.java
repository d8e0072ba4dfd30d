package com.meldavo.menu;

/**
 * One entry of the side menu or of the home screen shortcuts: a localization key for its title,
 * the meglink it opens, its icon files and a style ("badge", "news" or none).
 */
public class MenuShortcutItem {

    private final String title;
    private final String location;
    private final String normalImageFile;
    private final String highlightedImageFile;
    private final String style;

    public MenuShortcutItem(String title, String location, String normalImageFile, String highlightedImageFile, String style) {
        this.title = title;
        this.location = location;
        this.normalImageFile = normalImageFile;
        this.highlightedImageFile = highlightedImageFile;
        this.style = style;
    }

    public String getTitle() {
        return title;
    }

    public String getLocation() {
        return location;
    }

    public String getNormalImageFile() {
        return normalImageFile;
    }

    public String getHighlightedImageFile() {
        return highlightedImageFile;
    }

    public String getStyle() {
        return style;
    }
}
