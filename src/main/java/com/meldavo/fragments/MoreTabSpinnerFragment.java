/*
 * Lists MORE_TAB rows and opens the one tapped. newInstance keeps the row query in a field, and
 * onCreate builds a single cursor adapter over it before calling the base onCreate. The click
 * listener maps the list position back to a cursor row, builds a meglink from the row's uuid and
 * asks FragmentLauncher for the matching fragment. That fragment is then pushed onto the back
 * stack.
 */
package com.meldavo.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.MEGAdapter;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;

/**
 * The "more" tab: its rows, each opening what its type says (a page, a link, a phone call, an
 * image, a detail screen) as the meglink router decides for More-tab rows.
 */
public class MoreTabSpinnerFragment extends ListViewFragment {

    /**
     * Set only by newInstance; an instance made with a constructor alone has no query.
     */
    private String queryForRows;

    /**
     * No-argument form the framework uses to recreate the fragment; such an instance carries
     * neither meglink nor query.
     */
    public MoreTabSpinnerFragment() {
    }

    public MoreTabSpinnerFragment(String meglink) {
        super(meglink);
    }

    public static BaseFragment newInstance(String query, String megLink, String title) {
        MoreTabSpinnerFragment fragment = new MoreTabSpinnerFragment(megLink);
        fragment.setTitle(title);
        fragment.setEntity(DatabaseEntityAliases.MORE_TAB);
        fragment.queryForRows = query;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The guard skips building a second adapter when a query provider is already registered.
        // It also skips it when there is no activity to give the adapter a context.
        if (getQueryProviderVector().isEmpty() && getActivity() != null) {
            // Starts with a null cursor and binds only the TITLE column to the row's title view;
            // rows arrive later through the query provider.
            CustomSimpleCursorAdapter adapter = new CustomSimpleCursorAdapter(getActivity(), R.layout.list_item_entity, null,
                    new String[]{EntityColumns.TITLE}, new int[]{R.id.rowTitle});
            ListQueryProvider provider = new ListQueryProvider();
            provider.entity = DatabaseEntityAliases.MORE_TAB;
            provider.query = queryForRows;
            adapter.setQueryProvider(provider);
            // Rows here show no favourite star.
            adapter.setStarInListEnabled(false);
            addListQueryProvider(adapter);
            addAdapter(adapter);
        }
        // Installed on every onCreate, even when the adapter block above was skipped.
        setOnItemOnClickListener((FragmentActivity activity, AdapterView<?> parent, View view, int position, String[] params) -> {
            MEGAdapter megAdapter = (MEGAdapter) parent.getAdapter();
            // The list position spans all nested adapters, so the outer adapter first picks the
            // nested one holding that position. It then converts the position to an index inside
            // it.
            Cursor row = (Cursor) megAdapter.getAdapterWithItemIndex(position).getItem(megAdapter.decodeAdapterIndex(position));
            if (row == null) {
                return;
            }
            String uuid = row.getString(row.getColumnIndex(EntityColumns.UUID));
            String rowTitle = row.getString(row.getColumnIndex(EntityColumns.TITLE));
            // The link is built from the alias's string form and the row's uuid, the same form the
            // launcher receives.
            String meglink = "meglink://" + DatabaseEntityAliases.MORE_TAB + "/" + uuid;
            BaseFragment fragment = FragmentLauncher.getMoreTabItemFragment(activity, null, rowTitle, meglink);
            // A null result means the launcher has nothing to open for this row, and the tap does
            // nothing.
            if (fragment != null) {
                pushDetailsFragmentToBackStack(activity.getSupportFragmentManager(), fragment, meglink, activity);
            }
        });
        // Called last, so the adapter and listener are already in place when the base onCreate
        // runs.
        super.onCreate(savedInstanceState);
    }
}
