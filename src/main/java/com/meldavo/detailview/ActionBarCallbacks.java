package com.meldavo.detailview;

/**
 * The actions a detail screen's header offers; the header section calls them when its buttons are
 * pressed.
 */
public interface ActionBarCallbacks {
    void addToContacts();

    void shareContact();

    void emailContact();

    void addToFavorites();

    void notes();
}
