package com.meldavo.utils;

/**
 * Path fragments by which meglinks are told apart (FragmentLauncher matches links that contain
 * them). SURVEYS is also handed on as a redirect value.
 */
public class Meglink {
    public static final String ATTENDEES = "attendees";
    public static final String ATTENDEES_COLLECTION = "attendees/collection";
    public static final String SURVEYS = "surveys";
    public static final String MY_LEADS = "myleads";
    public static final String WALLPOST_LIKES = "networking/wallpost/likes";
    public static final String COMMENT_LIKES = "networking/wallpost/comment/likes";
}
