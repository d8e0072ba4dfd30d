/*
 * Builds the category screen from two row adapters, the child categories and the booths, whose
 * query providers are registered with the ListViewFragment base before its onCreate runs.
 * newInstance keeps the category uuid and the booths list both in fields and in the arguments
 * bundle; onCreate prefers the fields and falls back to the arguments, which are what a fragment
 * re-created by the system still has.
 */
package com.meldavo.listview;

import android.os.Bundle;

import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;

/**
 * The screen of a product category: its sub-categories, then the exhibitors (booths) the category
 * lists; the rows come from the category itself, not from the query of the list it was picked
 * from.
 */
public class CategoriesListViewFragment extends ListViewFragment {

    private static final String ARG_CATEGORY_UUID = "categoryUuid";
    private static final String ARG_BOOTHS = "booths";

    private String categoryUuid;
    private String booths;

    public CategoriesListViewFragment() {
    }

    public CategoriesListViewFragment(String meglink) {
        super(meglink);
    }

    public static CategoriesListViewFragment newInstance(String meglink, String query, String categoryUuid, String booths) {
        CategoriesListViewFragment fragment = new CategoriesListViewFragment(meglink);
        fragment.categoryUuid = categoryUuid;
        fragment.booths = booths;
        // Arguments already set through the meglink constructor are kept and extended; a new
        // bundle is made only when there are none.
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString(ARG_CATEGORY_UUID, categoryUuid);
        args.putString(ARG_BOOTHS, booths);
        fragment.setArguments(args);
        fragment.setEntity(DatabaseEntityAliases.PRODUCT_CATEGORY);
        fragment.setShowSearchBox(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            if (categoryUuid == null) {
                categoryUuid = args.getString(ARG_CATEGORY_UUID);
            }
            if (booths == null) {
                booths = args.getString(ARG_BOOTHS);
            }
        }
        // Adapters are added only while none are registered, so running onCreate again on an
        // instance that has them does not add them twice; without an activity no adapter can be
        // built.
        if (getQueryProviderVector().isEmpty() && getActivity() != null) {
            CustomSimpleCursorAdapter categories = AdapterFactory.adapterForId(getActivity(), DatabaseEntityAliases.PRODUCT_CATEGORY);
            // String.valueOf turns a null uuid into "null", which sqlEscapeString quotes as
            // 'null', so a missing uuid gives a where clause that compares with that text instead
            // of throwing.
            categories.getQueryProvider().query = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.PRODUCT_CATEGORY) + "."
                    + EntityColumns.PARENT_UUID + " = " + android.database.DatabaseUtils.sqlEscapeString(String.valueOf(categoryUuid));
            addListQueryProvider(categories);
            addAdapter(categories);

            CustomSimpleCursorAdapter exhibitors = AdapterFactory.adapterForId(getActivity(), DatabaseEntityAliases.BOOTH);
            exhibitors.getQueryProvider().query = DBQueriesProvider.getFlexibleListsQuery(DatabaseEntityAliases.BOOTH.name(), booths);
            addListQueryProvider(exhibitors);
            addAdapter(exhibitors);
        }
        // super.onCreate is called after both adapters are added, so the base sees both query
        // providers when it runs.
        super.onCreate(savedInstanceState);
    }
}
