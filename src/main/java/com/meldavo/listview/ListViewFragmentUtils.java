/*
 * Supplies the spinner layout ids for the list screens and builds the favorites filter choices.
 * getFavoritesFilterListForEntity assembles localized FavoritesFilterItem entries for a session or
 * booth entity. It adds the location, track or category options only when the database reports
 * that column's filter as enabled. getListViewHeaderAdapterForFavoriteEntity then wraps such a
 * list in a MultiAdapter that holds one MEGArrayAdapter, whose rows hide their color swatch.
 */
package com.meldavo.listview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.MEGArrayAdapter;
import com.meldavo.adapters.MultiAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.favorites.FavoritesFilterItem;

import java.util.ArrayList;
import java.util.List;

public class ListViewFragmentUtils {

    public static int getSpinnerLayout() {
        return R.layout.action_bar_spinner_item;
    }

    public static int getFilterSpinnerLayout() {
        return R.layout.sessions_view_tracks_filter;
    }

    public static MultiAdapter getListViewHeaderAdapterForFavoriteEntity(Context context, List<FavoritesFilterItem> list) {
        // The list is copied into an array of exactly its size because MEGArrayAdapter is built
        // from an array; an empty list gives an adapter with no rows.
        FavoritesFilterItem[] favoritesItemsArray = new FavoritesFilterItem[list.size()];
        list.toArray(favoritesItemsArray);

        MultiAdapter multiAdapter = new MultiAdapter();
        multiAdapter.addAdapter(new MEGArrayAdapter(context, getSpinnerLayout(), android.R.id.text1, favoritesItemsArray) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // findViewById returns null when the row layout has no spinnerColor view, so the
                // swatch is hidden only when it exists.
                View colorView = view.findViewById(R.id.spinnerColor);
                if (null != colorView) {
                    colorView.setVisibility(View.GONE);
                }
                return view;
            }

        });
        return multiAdapter;
    }

    public static List<FavoritesFilterItem> getFavoritesFilterListForEntity(Context context, DatabaseEntityHelper.DatabaseEntityAliases type) {
        List<FavoritesFilterItem> favoritesFilterList = new ArrayList<FavoritesFilterItem>();

        // Entity types other than SESSION and BOOTH reach the default branch and get an empty
        // list.
        switch (type) {
            case SESSION:
                // The second argument is fixed per option rather than taken from the list
                // position. For example, if location filtering is disabled, the track item sits at
                // list index 1 but still carries 2.
                favoritesFilterList.add(new FavoritesFilterItem(LocalizationManager.getString("by_date"), 0, FavoritesFilterItem.FavoritesFilterType.BY_DATE));
                if (DatabaseUtils.isFavoritesFilterForEntityEnabled(context, type, EntityColumns.LOCATION_TITLE)) {
                    favoritesFilterList.add(new FavoritesFilterItem(LocalizationManager.getString("by_location"), 1, FavoritesFilterItem.FavoritesFilterType.BY_LOCATION));
                }
                if (DatabaseUtils.isFavoritesFilterForEntityEnabled(context, type, EntityColumns.TRACK_TITLE)) {
                    favoritesFilterList.add(new FavoritesFilterItem(LocalizationManager.getString("by_track"), 2, FavoritesFilterItem.FavoritesFilterType.BY_TRACK));
                }
                break;

            case BOOTH:
                // Booths always start with the alphabetical option; the location, category and
                // track options follow in that order, each only if enabled.
                favoritesFilterList.add(new FavoritesFilterItem(LocalizationManager.getString("alphabetically"), 0, FavoritesFilterItem.FavoritesFilterType.ALPHABETICALLY));
                if (DatabaseUtils.isFavoritesFilterForEntityEnabled(context, type, EntityColumns.LOCATION_TITLE)) {
                    favoritesFilterList.add(new FavoritesFilterItem(LocalizationManager.getString("by_location"), 1, FavoritesFilterItem.FavoritesFilterType.BY_LOCATION));
                }
                if (DatabaseUtils.isFavoritesFilterForEntityEnabled(context, type, EntityColumns.FIRST_PRODUCT_CATEGORY)) {
                    favoritesFilterList.add(new FavoritesFilterItem(LocalizationManager.getString("by_category"), 2, FavoritesFilterItem.FavoritesFilterType.BY_CATEGORY));
                }
                if (DatabaseUtils.isFavoritesFilterForEntityEnabled(context, type, EntityColumns.TRACK_TITLE)) {
                    favoritesFilterList.add(new FavoritesFilterItem(LocalizationManager.getString("by_track"), 3, FavoritesFilterItem.FavoritesFilterType.BY_TRACK));
                }
                break;

            default:
                break;
        }

        return favoritesFilterList;
    }

}
