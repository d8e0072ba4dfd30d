package com.meldavo.interfaces;

import androidx.appcompat.app.ActionBarDrawerToggle;

/**
 * An activity with a navigation drawer, whose toggle screens switch between the drawer indicator
 * and the up arrow.
 */
public interface DrawerToggleProvider {
    ActionBarDrawerToggle getDrawerToggle();
}
