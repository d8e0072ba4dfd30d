package com.meldavo.nativenetworking.detail_view;

/**
 * Moves the survey pager on; the question views call it once a screen is answered.
 */
public interface PageChanger {
    void goToNextPage();
}
