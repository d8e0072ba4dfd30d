package com.meldavo.utils;

import android.view.View;
import android.widget.ImageView;

import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

/**
 * Helpers of CustomSimpleCursorAdapter's list rows.
 */
public class CustomCursorAdapterUtils {

    /**
     * Hides the icon of a row that has no image. News and document lists whose icons the event
     * switches off drop the whole icon column, so their text takes the full width. Other lists
     * keep the column's room (invisible) so that their titles line up with rows that do have an
     * icon.
     */
    public static void configureListIconHiddenState(ImageView iconView, View iconLayout, DatabaseEntityAliases entityType) {
        if (iconView != null) {
            iconView.setVisibility(View.GONE);
        }
        boolean iconsSwitchedOff = (entityType == DatabaseEntityAliases.EVENT_NEWS && !CurrentEventConfigurationProvider.isNewsListIconsEnabled())
                || (entityType == DatabaseEntityAliases.DOCUMENT && !CurrentEventConfigurationProvider.isDocumentListIconsEnabled());
        if (iconLayout != null) {
            iconLayout.setVisibility(iconsSwitchedOff ? View.GONE : View.INVISIBLE);
        } else if (iconView != null && !iconsSwitchedOff) {
            iconView.setVisibility(View.INVISIBLE);
        }
    }
}
