package com.meldavo.listview;

/**
 * The sessions screen turned to landscape: the sessions of the selected day, day by day with the
 * same selector as the portrait list.
 */
public class SessionsTimetableFragment extends SessionsListViewFragment {

    public SessionsTimetableFragment() {
        super(null, null);
    }

    public static SessionsTimetableFragment newInstance() {
        return new SessionsTimetableFragment();
    }
}
