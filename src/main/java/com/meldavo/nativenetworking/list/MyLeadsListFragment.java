/*
 * Shows attendees whose UUIDs are stored as favorites in the "sharedcontacts" category, in a
 * searchable list fed by a cursor loader. setSharedContactsFilterQuery turns those favorites into
 * a WHERE fragment kept in filterQuery. getSearchQuery joins that fragment with any typed search
 * terms and caches the result in query. reloadListAccordingToSortType restarts the loader, and
 * onLoadFinished swaps the new cursor into the adapter before handleViewLayout chooses between the
 * list and the placeholder. Receivers registered in onResume react to favorite, recalculation and
 * check-in broadcasts by refetching favorites, rebuilding the filter or restarting the query.
 */
package com.meldavo.nativenetworking.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoriteEntity;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.detail_view.AttendeeDetailsRequest;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.PlaceholderScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class MyLeadsListFragment extends NetworkingBaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, TextWatcher {

    /**
     * Created in onCreate with a null cursor; rows arrive only when the loader delivers a cursor
     * to onLoadFinished.
     */
    private AllAttendeesAdapter allAttendeesAdapter;
    private ListView listView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * WHERE fragment limiting rows to shared-contact UUIDs; setSharedContactsFilterQuery replaces
     * it in onViewCreated and again after every GET_FAVORITES_FINISHED broadcast.
     */
    private String filterQuery;
    /**
     * Cached SQL selection; while it is null or empty, getSearchQuery rebuilds it from
     * searchQueriesArray and filterQuery.
     */
    private String query;
    /**
     * Two LIKE suffixes, one for the lower-case and one for the upper-case form of the search
     * text, or null when the search box is empty.
     */
    private String[] searchQueriesArray;
    /**
     * -1 means no scroll position to restore; onResume only scrolls when the value is above 0.
     */
    private int firstVisiblePosition = -1;
    private AllAttendeeContentCursorLoader.SortType sortOrder = AllAttendeeContentCursorLoader.SortType.MATCHING;
    /**
     * On a finished check-in, fetches the attendee's details for the UUID in the broadcast and, on
     * response, notifies "allAttendees" observers on the UI thread; the fragment itself is the
     * request's last argument.
     */
    private BroadcastReceiver checkInBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equals("BROADCAST_ATTENDEE_CHECK_IN_FINISHED")) {
                String uuid = intent.getStringExtra("BROADCAST_SECOND_PARAM_RESULT");

                final AttendeeDetailsRequest request = AttendeeDetailsRequest.newRequest(context.getApplicationContext(), uuid, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(Request<JSONObject> request, JSONObject jsonObject, com.android.volley.Response<JSONObject> response) {
                        UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread("allAttendees");
                    }
                }, MyLeadsListFragment.this);
                getVolley().sendJSONRequest(request);
            }
        }
    };
    /**
     * One receiver for several actions; each branch checks the action separately, so only the
     * matching branch runs for a given intent.
     */
    private BroadcastReceiver favoritesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( intent != null && intent.getAction() != null && intent.getAction().equals("BROADCAST_ENTITY_ITEM_FAVORITED") ) {
                // Replaces the cached query with the favorite-UUID query for the logged attendee;
                // getSearchQuery then appends filterQuery with AND, because the new query does not
                // end with it.
                setSearchQuery(FavoritesManager.getInstance(getActivity()).getFavoriteUuidsQueryForEntity(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, EventsManager.getInstance().getLoggedAttendeeUuid()));
                restartSearchQuery(); //refresh list
            }

            if ( intent != null && intent.getAction() != null && intent.getAction().equals("BROADCAST_RECALCULATE_FINISHED")) {
                // A missing result extra reads as false, so the list reloads only on an explicit
                // success.
                boolean success = intent.getBooleanExtra("BROADCAST_PARAM_RESULT", false);
                if (success) {
                    restartSearchQuery(); //refresh list
                }
            }

            if (intent != null && intent.getAction() != null && intent.getAction().equals("BROADCAST_POST_FAVORITE_FINISHED") ) {
                if (getContext() != null && EventsManager.getInstance().getCurrentEvent() != null) {
                    // Skipped when there is no context or current event, for example after the
                    // fragment has detached.
                    FavoritesManager.getInstance(getContext()).fetchAllSharedContactFavorites(getContext(), EventsManager.getInstance().getCurrentEvent().getUuid());
                }
            }

            if (intent != null && intent.getAction() != null && intent.getAction().equals("BROADCAST_GET_FAVORITES_FINISHED") ) {
                // The filter is rebuilt and the cache cleared before reloading, so the next load's
                // selection includes the newly fetched favorites; this is also where a
                // pull-to-refresh spinner is stopped.
                setSharedContactsFilterQuery();
                setSearchQuery(null);
                restartSearchQuery(); //refresh list
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        }
    };
    private String title;
    private PlaceholderScreen placeHolder;
    private EditText searchEditBox;
    private ImageView searchIcon;
    private ImageView searchCancelButton;
    private ImageButton sortButton;
    private ProgressBar emptyView;
    private ViewGroup listHeaderLayout;
    public String tag;

    /**
     * Labels are indexed by SortType value, because the popup turns a clicked position straight
     * into SortType.valueOf(position); sortingIcon must keep the same order.
     */
    final String[] sorting = new String[]{LocalizationManager.getString("by_name"), LocalizationManager.getString("by_matching_score"), LocalizationManager.getString("by_company"), LocalizationManager.getString("by_job_level")};
    final int[] sortingIcon = new int[]{R.drawable.we_sorting_alphabet, R.drawable.we_app_machfinder, R.drawable.we_sorting_company, R.drawable.we_training_session};

    public static final int ALL_ATTENDEES_LOADER_ID = 999;
    /**
     * Labels whose hashCode serves as a loader id; onDestroyView destroys each of those loaders
     * and empties the set.
     */
    private Set<String> sectionContentLoaderSet = new HashSet<>();

    /**
     * filterQuery is kept only in the field and the arguments bundle stays empty, so the framework
     * does not restore it when it recreates the fragment.
     */
    public static MyLeadsListFragment newInstance(String filterQuery) {
        Bundle args = new Bundle();

        MyLeadsListFragment fragment = new MyLeadsListFragment();
        fragment.filterQuery = filterQuery;
        fragment.setArguments(args);
        return fragment;
    }

    public MyLeadsListFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here, before onViewCreated sets it on the list, with the default sort order the
        // first reload also uses.
        allAttendeesAdapter = new AllAttendeesAdapter(getActivity(), null, sortOrder);
        allAttendeesAdapter.setImageLoader(getVolley().getImageLoader());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates and binds views; all wiring and the first load happen in onViewCreated.
        View fragmentView = inflater.inflate(R.layout.my_leads_list_fragment, container, false);
        listView = (ListView) fragmentView.findViewById(R.id.listView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.attendee_list_refresher);
        searchEditBox = (EditText) fragmentView.findViewById(R.id.searchEditBox);
        searchIcon = (ImageView) fragmentView.findViewById(R.id.searchIcon);
        searchCancelButton = (ImageView) fragmentView.findViewById(R.id.searchCancelButton);
        emptyView = (ProgressBar) fragmentView.findViewById(R.id.empty_view);
        sortButton = (ImageButton) fragmentView.findViewById(R.id.sort_button);
        listHeaderLayout = (ViewGroup) fragmentView.findViewById(R.id.listHeaderLayout);

        placeHolder = new PlaceholderScreen(fragmentView);

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView.setAdapter(allAttendeesAdapter);
        listView.setOnItemClickListener(this);
        searchEditBox.addTextChangedListener(this);
        searchEditBox.setHint(LocalizationManager.getString("search"));
        searchIcon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
        searchCancelButton.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
        searchCancelButton.setOnClickListener(this);
        listHeaderLayout.setVisibility(View.VISIBLE);

        // Initial placeholder state; handleViewLayout right after replaces the text with the
        // "my_leads_empty_text" string whenever the adapter is empty.
        placeHolder.getPlaceholderText().setText(getEmptyListText());
        placeHolder.hideImage();
        placeHolder.hideButton();
        placeHolder.showPlaceholder();

        // The returned state is not used here.
        NetworkStateManager.getInstance().getCurrentNetworkState();
        handleViewLayout();

        sortButton.setVisibility(View.GONE);

        // The filter must be built before the reload, because onCreateLoader reads getSearchQuery
        // when the loader is restarted.
        setSharedContactsFilterQuery();
        reloadListAccordingToSortType(sortOrder);
        // Fetching favorites ends in a GET_FAVORITES_FINISHED broadcast handled by
        // favoritesBroadcastReceiver, which rebuilds the filter and reloads.
        if (getContext() != null && EventsManager.getInstance().getCurrentEvent() != null) {
            FavoritesManager.getInstance(getContext()).fetchAllSharedContactFavorites(getContext(), EventsManager.getInstance().getCurrentEvent().getUuid());
        }
        // Pull-to-refresh only refetches favorites; the spinner keeps turning until the
        // GET_FAVORITES_FINISHED broadcast clears it.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });
    }

    @Override
    public void onResume() {
        // Receivers are registered here and unregistered in onDestroy. The earlier registration
        // is dropped first, so a second resume does not register them twice.
        unregisterBroadcastReceivers();
        registerBroadcastReceivers();

        // Restores the scroll position once, then resets it so a later resume does not jump back.
        if (firstVisiblePosition > 0) {
            listView.setSelectionFromTop(firstVisiblePosition, 0);
            firstVisiblePosition = -1;
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Collapses an expanded search action view so it is not left open when the fragment comes
        // back.
        if (searchMenuItem != null ) {
            searchMenuItem.collapseActionView();
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Drops pending Volley requests tagged with this fragment's hash code, so their callbacks
        // do not reach a destroyed view.
        getVolley().cancelAllWithTag(this.hashCode());

        for(String loaderLabel : sectionContentLoaderSet) {
            Bundle bundle = new Bundle();
            bundle.putString("label", loaderLabel);
            // Loader ids are the label hash codes, matching how those loaders are keyed in
            // sectionContentLoaderSet.
            getLoaderManager().destroyLoader(loaderLabel.hashCode());
        }

        sectionContentLoaderSet.clear();
        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runs after super.onDestroy; failures are logged inside unregisterBroadcastReceivers, not
        // thrown.
        unregisterBroadcastReceivers();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view.getId() == R.id.searchCancelButton) {
            // Clearing the text fires onTextChanged with an empty string, which drops the search
            // terms and reloads with only the shared-contacts filter.
            searchEditBox.setText(null);
            Utils.hideKeyBoard(getActivity(), searchEditBox.getWindowToken());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The sort value travels in the bundle under the SortType class name; args is never null
        // on the path through reloadListAccordingToSortType, which always passes a bundle.
        int sortOrder = args.getInt( AllAttendeeContentCursorLoader.SortType.class.toString() );

        // The selection is computed now, so each restart uses the search text and filter current
        // at that moment.
        return new AllMyLeadsContentCursorLoader(getContext(), getSearchQuery(), AllMyLeadsContentCursorLoader.SortType.valueOf(sortOrder));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Replaces the adapter's cursor with the new result; the visibility check must follow,
        // because it depends on the new row count.
        allAttendeesAdapter.swapCursor(cursor);

        handleViewLayout();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = allAttendeesAdapter.getCursor();
        // List positions map one-to-one to cursor rows; moveToPosition returns false for a
        // position outside the cursor, which skips the click.
        if(cursor != null && cursor.moveToPosition(position)) {
            String linkString = "meglink://attendees/" + cursor.getString(cursor.getColumnIndex("UUID"));

            FragmentUtils.openAttendeesDetailViewScreen(getActivity(), linkString);
        }
    }

    @Override
    protected void handleNetworkStateChange(boolean connected, boolean isNetworkConnectedBefore) {
        super.handleNetworkStateChange(connected, isNetworkConnectedBefore);

        handleViewLayout();

        // Reloads only on a change from connected to disconnected; a reconnect only updates the
        // layout.
        if ( connected == false && isNetworkConnectedBefore == true) {
            reloadListAccordingToSortType(sortOrder);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
        searchView.clearFocus();
        // Returning false leaves the SearchView to apply its default handling after the keyboard
        // is hidden.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText != null && !TextUtils.isEmpty(newText)) {
            searchMenuItem.expandActionView();
            // Doubling single quotes keeps the text inside the SQL literal: "O'Neil" becomes "
            // like '%o''neil%'" and " like '%O''NEIL%'".
            String escapedText = newText.replace("'", "''");
            searchQueriesArray = new String[]{" like '%" + escapedText.toLowerCase() + "%'", " like '%" + escapedText.toUpperCase() + "%'"};
        } else {
            searchQueriesArray = null;
        }

        // Clearing the cached query forces getSearchQuery to rebuild it from the new terms.
        setSearchQuery(null); //search term changed
        restartSearchQuery(); //refresh list
        return true;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Guards against text events arriving before the view is bound.
        if(searchEditBox == null || s == null ) {
            return;
        }

        // Same escaping and case variants as onQueryTextChange, applied to the in-layout search
        // box.
        String newText = s.toString().replace("'", "''");

        if (!TextUtils.isEmpty(s)) {
            searchQueriesArray = new String[]{" like '%" + newText.toLowerCase() + "%'", " like '%" + newText.toUpperCase() + "%'"};
        } else {
            searchQueriesArray = null;
        }

        setSearchQuery(null); //search term changed
        restartSearchQuery(); //refresh list
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void afterTextChanged(Editable s) { }

    @Override
    public void setTitle(String title) {
        // A non-empty title is treated as a localization key, not as display text; an empty one
        // falls back to the "my_leads" string.
        if (TextUtils.isEmpty(title)) {
            title = LocalizationManager.getString("my_leads");
        } else {
            title = LocalizationManager.getString(title);
        }
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }


    private int getTotalNumberOfAttendeeInList() {
        return allAttendeesAdapter.getCount();
    }


    /**
     * Returns "checked-in/total", for example "3/10" when 3 of the 10 rows in the current cursor
     * are checked in; the checked-in count uses the same selection as the list.
     */
    private String getCheckedInValuesTitle() {
        String numberOfCheckedInUsers = String.valueOf(AttendeeQueries.getInstance(getContext()).getNumberOfCheckedInAttendees(getSearchQuery()));
        String numberOfTotalUsersOnLIst = String.valueOf(getTotalNumberOfAttendeeInList());

        return numberOfCheckedInUsers + "/" + numberOfTotalUsersOnLIst;
    }

    public void restartSearchQuery() {
        reloadListAccordingToSortType(sortOrder);
    }

    public void setSearchQuery(String query) {
        this.query = query;
    }

    private String getSearchQuery() {
        // The OR clause is built only when nothing is cached and search terms exist;
        // setSearchQuery("") starts it as an empty string that the loop appends to.
        if (TextUtils.isEmpty(query)
                && searchQueriesArray != null && searchQueriesArray.length > 0) {
            setSearchQuery("");
            String[] columns = getAttendeesSearchFilterColumns();
            if (columns.length > 0) {
                for (int index = 0; index < columns.length; index++) {
                    String column = columns[index];
                    if(index > 0) {
                        // Joins each column's group to the previous one with " or ".
                        query += " or ";
                    }
                    for (String searchQuery : searchQueriesArray) {
                        // For column FULL_NAME and text "a" this appends "FULL_NAME like '%a%' or
                        // FULL_NAME like '%A%' or ".
                        query += (column + searchQuery + " or ");
                    }
                    // Trims the four characters of the trailing " or " after each column, so
                    // groups never end in a dangling OR.
                    if (query != null && query.length() > 3) {
                        //cut off the trailing ' or '
                        query = query.substring(0, query.length() - 4);
                    }
                }
                // Wraps the whole OR chain, for example "(FULL_NAME like '%a%' or ... or TAGS like
                // '%A%')", so the AND added below applies to all of it.
                query = "(" + query + ")";
            }
        }
        // The endsWith check stops a cached query from getting filterQuery appended a second time
        // on later calls.
        if(filterQuery != null && filterQuery.length() > 0 && (query == null || !query.endsWith(filterQuery))) {
            if(query != null && query.length() > 0) {
                // Example: "(FULL_NAME like '%a%' or ...)" becomes "(...) AND
                // ATTENDEES.UUID='u1'".
                query += (" AND " + filterQuery);
            } else {
                query = filterQuery;
            }
        }
        // The result stays cached until a caller clears it with setSearchQuery(null).
        setSearchQuery(query);
        return query;
    }

    /**
     * Columns searched, in the order their clauses appear in the OR chain.
     */
    private String[] getAttendeesSearchFilterColumns() {
        List<String> columns = new ArrayList<>();
        columns.add("FULL_NAME");
        columns.add("LAST_NAME");
        columns.add("FIRST_NAME");
        columns.add("POSITION");
        columns.add("COMPANY");
        columns.add("TITLE");
        columns.add("TAGS");

        String[] columnsArray = new String[columns.size()];
        columns.toArray(columnsArray);

        return columnsArray;

    }

    private void handleViewLayout() {
        // A null adapter takes the else branch and shows the list; only a zero count switches to
        // the placeholder.
        if (allAttendeesAdapter != null && allAttendeesAdapter.getCount() == 0) {
            listView.setVisibility(View.GONE);

            placeHolder.getPlaceholderText().setText(LocalizationManager.getString("my_leads_empty_text"));
            placeHolder.showPlaceholder();
        } else {
            listView.setVisibility(View.VISIBLE);
            placeHolder.getPlaceholderText().setVisibility(View.GONE);
            placeHolder.hidePlaceholder();
        }
    }

    /**
     * Builds one equality test per favorite key joined with OR, for example "ATTENDEES.UUID='u1'
     * OR ATTENDEES.UUID='u2'"; HashMap iteration order is unspecified, so the term order can vary.
     */
    public void setSharedContactsFilterQuery () {
        HashMap<String, FavoriteEntity> favoritedItems = FavoritesManager.getInstance(getContext()).getFavoriteForCategory("sharedcontacts");

        StringBuilder queryTextIds = new StringBuilder("");

        if (favoritedItems != null) {
            for (String uuid : favoritedItems.keySet()) {
                if (queryTextIds.length() != 0) {
                    queryTextIds.append(" OR ");
                }

                queryTextIds.append("ATTENDEES").append(".").append("UUID").append("=");
                queryTextIds.append("\'").append(uuid).append("\'");
            }
        }
        // With no favorites, or a null map, the filter compares against an empty literal, so
        // filterQuery is never empty and getSearchQuery still appends it.
        if (queryTextIds.length() < 1) {
            queryTextIds.append("ATTENDEES").append(".").append("UUID").append("=");
            queryTextIds.append("\'\'");
        }

        filterQuery = queryTextIds.toString();
    }

    @Override
    public void saveInstanceState(Bundle instanceStateBundle) {
        // Stored under the key "spinnerItemSelected", which restoreInstanceState reads back.
        instanceStateBundle.putInt("spinnerItemSelected", sortOrder.getValue());

        super.saveInstanceState(instanceStateBundle);
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);

        // The saved sort is applied only when there is a bundle and the view already exists.
        if(savedInstanceState == null || getView() == null) { return; }

        sortOrder = AllAttendeeContentCursorLoader.SortType.valueOf(savedInstanceState.getInt("spinnerItemSelected"));
    }

    /**
     * favoritesBroadcastReceiver is registered once per action, for three actions;
     * checkInBroadcastReceiver is registered for the check-in action only. Nothing is registered
     * while detached.
     */
    private void registerBroadcastReceivers() {
        if(getActivity() != null) {
            getActivity().registerReceiver(favoritesBroadcastReceiver, new IntentFilter("BROADCAST_RECALCULATE_FINISHED"));
            getActivity().registerReceiver(favoritesBroadcastReceiver, new IntentFilter("BROADCAST_POST_FAVORITE_FINISHED"));
            getActivity().registerReceiver(favoritesBroadcastReceiver, new IntentFilter("BROADCAST_GET_FAVORITES_FINISHED"));
            getActivity().registerReceiver(checkInBroadcastReceiver, new IntentFilter("BROADCAST_ATTENDEE_CHECK_IN_FINISHED"));
        }
    }

    private void unregisterBroadcastReceivers() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // happens on the first onResume; the catch logs it so the lifecycle continues.
        try {
            if(getActivity() != null) {
                if(favoritesBroadcastReceiver != null) getActivity().unregisterReceiver(favoritesBroadcastReceiver);
                if(checkInBroadcastReceiver != null) getActivity().unregisterReceiver(checkInBroadcastReceiver);
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    private void reloadListAccordingToSortType(AllAttendeeContentCursorLoader.SortType newSortType) {
        // The adapter's sort order is set before the restart, so it matches the cursor the new
        // load returns.
        allAttendeesAdapter.setSortOrder(newSortType);

        Bundle bundle = new Bundle();
        bundle.putInt(AllAttendeeContentCursorLoader.SortType.class.toString(), newSortType.getValue());
        // restartLoader discards the current loader's data and calls onCreateLoader again with
        // this bundle, even when the sort did not change.
        getLoaderManager().restartLoader(ALL_ATTENDEES_LOADER_ID, bundle, this);

        // Any sort value below sortingIcon.length, currently 4, shows the generic filter icon on
        // the button.
        if (newSortType.getValue() <  sortingIcon.length) {
            sortButton.setImageResource(R.drawable.we_sorting_filter);
        }
    }

    /**
     * Wires the button to the sort popup and then loads with the given sort.
     */
    private void setUpSortButton(AllAttendeeContentCursorLoader.SortType sortOrderType) {
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openListPopup(sortButton);
            }
        });
        reloadListAccordingToSortType(sortOrderType);
    }

    private void openListPopup(final View sortButton) {
        final ListPopupWindow popupWindow = new ListPopupWindow(getActivity());

        popupWindow.setAnchorView(sortButton);
        // Fixed width of 150dp, converted to pixels.
        popupWindow.setWidth(Utils.dpToPx(150));
        popupWindow.setAdapter(createArrayAdapter(getActivity()));

        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position becomes the sort value directly, so popup rows must stay in
                // SortType order.
                sortOrder = AllAttendeeContentCursorLoader.SortType.valueOf(position);

                reloadListAccordingToSortType(sortOrder);

                popupWindow.dismiss();
            }
        });

        popupWindow.show();
    }

    private ArrayAdapter<String> createArrayAdapter(final FragmentActivity activity) {
        // Rows show each label and icon, with the current sort drawn in the event's primary color
        // and the others in black.
        return new ArrayAdapter<String>(activity, R.layout.attendee_filter_spinner_item, R.id.sort_text, sorting) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View superView = super.getView(position, convertView, parent);
                // The position is stored as the view's tag.
                superView.setTag(position);

                TextView textView = (TextView) superView.findViewById(R.id.sort_text);
                if(textView != null) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(sorting[position]);

                    if( position == sortOrder.getValue() ) {
                        textView.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
                    } else {
                        textView.setTextColor(ContextCompat.getColor(activity, android.R.color.black));
                    }
                }

                ImageView imageView = (ImageView) superView.findViewById(R.id.sort_icon);
                if(imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                    // Positions without an entry in sortingIcon keep whatever image the row layout
                    // provides.
                    if (position < sortingIcon.length) {
                        imageView.setImageResource(sortingIcon[position]);
                    }

                    if( position == sortOrder.getValue() ) {
                        imageView.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
                    } else {
                        imageView.setColorFilter(ContextCompat.getColor(activity, android.R.color.black));
                    }
                }
                return superView;
            }
        };
    }

    /**
     * Only starts a favorites fetch; the list reloads and the spinner stops when the
     * GET_FAVORITES_FINISHED broadcast arrives.
     */
    private void refreshContent() {
        if (getContext() != null && EventsManager.getInstance().getCurrentEvent() != null) {
            FavoritesManager.getInstance(getContext()).fetchAllSharedContactFavorites(getContext(), EventsManager.getInstance().getCurrentEvent().getUuid());
        }
    }
}
