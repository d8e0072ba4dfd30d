package com.meldavo.listview;

/**
 * The sessions list: the sessions of the selected day, with the day selector and the track
 * filter. It is the list SessionsListViewFragmentOld draws, under the name the list screens use.
 */
public class SessionsListViewFragment extends SessionsListViewFragmentOld {

    public SessionsListViewFragment() {
    }

    public SessionsListViewFragment(String megLink, String query) {
        super(megLink, query);
    }
}
