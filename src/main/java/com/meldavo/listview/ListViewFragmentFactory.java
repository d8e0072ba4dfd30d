package com.meldavo.listview;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.dialogs.MegDialogManager;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesFilterItem;
import com.meldavo.favorites.FavoritesTabViewFragment;
import com.meldavo.main.BaseFragment;
import com.meldavo.map.MapParentViewFragment;

/**
 * Builds the list screen of an entity: the entity's row adapter (AdapterFactory) with the given
 * where clause as its query, in a ListViewFragment that loads it. Sessions get the sessions list
 * with its day selector, the maps the venue map, the My Event entities the favourites tabs; a
 * documents list behind the documents password asks for it first (and gives no fragment until it
 * is entered).
 */
public class ListViewFragmentFactory {

    public static BaseFragment getListViewFragment(FragmentActivity activity, DatabaseEntityAliases alias, String query,
                                                   boolean showSearchBox, String meglink) {
        if (alias == null) {
            return null;
        }
        ListViewFragment fragment;
        switch (alias) {
            case MY_FAVORITES:
            case MY_FAVORITES_ONLY:
            case MY_NOTES_FAVORITES:
            case MY_NOTES_ONLY:
                return FavoritesTabViewFragment.newInstance(alias, meglink);
            case MAP:
                return MapParentViewFragment.newInstance();
            case SESSION:
                // The sessions list builds its own adapter for the query, by day.
                fragment = new SessionsListViewFragment(meglink, query);
                fragment.setEntity(alias);
                fragment.setShowSearchBox(showSearchBox);
                return fragment;
            case DOCUMENT:
                if (!TextUtils.isEmpty(CurrentEventConfigurationProvider.getDocumentsPasswordValue())
                        && !EventsManager.getEventSharedPreferences(activity).getBoolean(alias + "_authenticated", false)) {
                    MegDialogManager.showDocumentsAuthenticationDialog(activity, alias, query, meglink);
                    return null;
                }
                break;
            default:
                break;
        }
        fragment = ListViewFragment.newInstance(meglink);
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(activity, alias);
        if (!TextUtils.isEmpty(query)) {
            adapter.getQueryProvider().query = query;
        }
        addAdapter(fragment, adapter, alias);
        fragment.setShowSearchBox(showSearchBox);
        return fragment;
    }

    /**
     * A list of the favourites (or notes) of one entity, in sections after the filter type (by
     * date, track, location, ...; alphabetically without one).
     */
    public static BaseFragment getFavoritesListFragment(FragmentActivity activity, DatabaseEntityAliases alias, String query,
                                                        boolean showSearchBox, String meglink,
                                                        FavoritesFilterItem.FavoritesFilterType filterType, DatabaseEntityAliases listType) {
        ListViewFragment fragment = ListViewFragment.newInstance(meglink);
        fragment.setIsFavoritesList(true);
        fragment.setFavoriteListType(listType);
        CustomSimpleCursorAdapter adapter = AdapterFactory.adapterForId(activity, alias);
        ListQueryProvider provider = adapter.getQueryProvider();
        provider.query = query;
        if (filterType != null) {
            String sectionColumn = DatabaseEntityHelper.getSectionColumnFromFavoriteFilterType(alias, filterType);
            provider.sectionColumnName = sectionColumn;
            provider.sortOrder = DatabaseEntityHelper.getFavoritesFilterSortOrder(alias, filterType);
            adapter.setDisplaySection(true, sectionColumn);
        }
        adapter.setIsFavoritesAdapter(true);
        addAdapter(fragment, adapter, alias);
        fragment.setShowSearchBox(showSearchBox);
        return fragment;
    }

    private static void addAdapter(ListViewFragment fragment, CustomSimpleCursorAdapter adapter, DatabaseEntityAliases alias) {
        fragment.addListQueryProvider(adapter);
        fragment.addAdapter(adapter);
        fragment.setEntity(alias);
    }
}
