package com.meldavo.main;

import android.view.View;

/**
 * A screen in R.id.fragment_container that uses MainActivity's bottom action bar. The activity
 * shows the bar only when onCreateBottomBar returns true, and passes the bar's clicks and spinner
 * selections on.
 */
public interface OnCreateBottomBarListener {
    /**
     * Fills the bar's buttons and spinner; the bar is shown only if this returns true.
     */
    boolean onCreateBottomBar(View bottomBar);

    /**
     * Called with the id of the pressed bar button.
     */
    boolean onBottomBarItemClick(int viewId);

    /**
     * Called with the position selected in the bar's spinner.
     */
    boolean onBottomBarSpinnerItemSelected(int position);
}
