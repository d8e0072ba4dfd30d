/*
 * Builds an HTML page, once in the constructor, with a heading and one list item per row of
 * LIBRARIES (library name in bold, licence on the line below), and hands it to the WebviewFragment
 * base through setPage, using the localized "licenses" string as both page title and heading.
 */
package com.meldavo.licenses;

import com.meldavo.LocalizationManager;
import com.meldavo.fragments.WebviewFragment;

/**
 * The open-source licences of the libraries the app ships with.
 */
public class LicenseFragment extends WebviewFragment {

    /**
     * Each row is {library name, licence name}; the constructor reads index 0 as the bold name and
     * index 1 as the text under it, so every row needs both entries.
     */
    private static final String[][] LIBRARIES = {
            {"AndroidX (appcompat, core, fragment, loader, recyclerview, viewpager, cardview, leanback, ...)", "Apache License 2.0"},
            {"Gson", "Apache License 2.0"},
            {"Picasso", "Apache License 2.0"},
            {"Apache Commons Lang, Apache Commons Compress, Apache HttpClient", "Apache License 2.0"},
            {"AWS SDK for Android (core, SNS)", "Apache License 2.0"},
            {"Smack", "Apache License 2.0"},
            {"ScribeJava", "MIT License"},
            {"emoji-java", "MIT License"},
            {"opencsv", "Apache License 2.0"},
            {"KeyboardVisibilityEvent", "Apache License 2.0"},
            {"SystemBarTint", "Apache License 2.0"},
            {"JSON-java", "JSON License"},
    };

    public LicenseFragment() {
        StringBuilder html = new StringBuilder("<html><body><h3>").append(LocalizationManager.getString("licenses")).append("</h3><ul>");
        for (String[] library : LIBRARIES) {
            html.append("<li><b>").append(library[0]).append("</b><br/>").append(library[1]).append("</li>");
        }
        // The page is built when the fragment is created, so the localized strings are the ones
        // current at that moment, not when it is shown.
        setPage(LocalizationManager.getString("licenses"), null, html.append("</ul></body></html>").toString());
    }
}
