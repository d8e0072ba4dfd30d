package com.meldavo.fragments;

/**
 * The Seroki service (event web services such as polls and Q&A) in an in-app page: its link is
 * opened with the page's title as the screen title.
 */
public class SerokiFragment extends WebviewFragment {

    public static SerokiFragment newInstance(String url) {
        SerokiFragment fragment = new SerokiFragment();
        fragment.setPage(null, url, null);
        fragment.setTitleUpdateAllowed(true);
        return fragment;
    }
}
