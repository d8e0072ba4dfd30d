/*
 * Turns a "My event" pager item into the fragment that shows it, and builds the SQL list queries
 * that fragment and other list screens use. Entity-type items get a favorites list driven by the
 * logged attendee's favorite query, "MyDay" gets a day list of accepted and pending items, and any
 * other type yields null. Note lists are built the same way from the uuids NotesManager reports
 * for an entity.
 */
package com.meldavo.favorites;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.listview.ListViewFragmentFactory;
import com.meldavo.main.BaseFragment;

public class FavoritesFragmentFactory {
	
	@SuppressWarnings("deprecation")
	public static BaseFragment getFragmentForFavorite(FragmentActivity activity, MyEventPagerItem favorite) {
		BaseFragment fragment = null;
		
		// A type string matching no case leaves fragment null, so the title step is skipped and
		// callers receive null.
		switch (favorite.getType()) {
			case "SESSION":
			case "BOOTH":
			case "PRODUCT":
			case "BRAND":
			case "PRODUCT_CATEGORY":
			case "ATTENDEES":
			case "SPEAKER":
			case "PERSON":
			case "DOCUMENT":
				// speakers and persons are both listed from the people table
				DatabaseEntityAliases alias = (favorite.getType().equals("SPEAKER") || favorite.getType().equals("PERSON")) ? DatabaseEntityAliases.PEOPLE : DatabaseEntityAliases.valueOf(favorite.getType()); 
				fragment = 
					ListViewFragmentFactory.getFavoritesListFragment(activity, alias, getFavoritesListQuery(activity, alias), false,
							favorite.getMeglink(), null, favorite.getAlias());
				break;
			case "MyDay":
				fragment = MyDayListFragment.newInstance(new String[] { "accepted", "pending" });
				break;
		}
		
		if (fragment != null) {
			fragment.setTitle(LocalizationManager.getString("menu_section_my_event"));
		}
		
		return fragment;
	}

	public static String getFavoritesListQuery(Context context, DatabaseEntityAliases databaseEntityAlias) {
		DatabaseEntityHelper.getTableName(databaseEntityAlias);
		// The query is scoped to the attendee EventsManager reports as logged in, so its result
		// depends on who is signed in when the fragment is built.
		return FavoritesManager.getInstance(context).getFavoriteUuidsQueryForEntity(databaseEntityAlias, EventsManager.getInstance().getLoggedAttendeeUuid());
	}	

	/**
	 * The query of the entity's items that have a note.
	 */
	public static String getNotesListQuery(Context context, DatabaseEntityAliases databaseEntityAlias) {
		// The uuids are joined with commas, for example "a1,b2"; an entity with no notes passes an
		// empty string.
		return DBQueriesProvider.getFlexibleListsQuery(databaseEntityAlias.name(), TextUtils.join(",", NotesManager.getInstance(context).getUuidsWithNotesForEntity(databaseEntityAlias)));
	}
}
