/*
 * Shows a searchable, sortable list of attendees read from a local database through a cursor
 * loader. Text typed into the search box or action bar search becomes case-varied LIKE clauses
 * over seven columns, and an optional filter query is ANDed onto them. Every reload restarts
 * loader 999 with the current sortOrder, and onCreateLoader rebuilds the selection through
 * getSearchQuery. onLoadFinished swaps the cursor into the adapter and picks a placeholder for the
 * empty, offline, recommendations or favorites cases. Broadcast receivers are registered in
 * onResume and removed in onPause; they reload the list after favoriting or recalculation, or
 * fetch attendee details after a check-in and then notify database observers.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.Request;
import com.android.volley.Response;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.detail_view.AttendeeDetailsRequest;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.PlaceholderScreen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Acts as its own loader callback, list row click handler and search box text watcher, so the
 * search, load and click paths all meet in this one object.
 */
public class AttendeesListFragment extends NetworkingBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, TextWatcher {

    /**
     * The same id is passed to every restartLoader call, so each reload replaces the previous
     * loader instead of adding another.
     */
    public static final int ALL_ATTENDEES_LOADER_ID = 999;
    private ListView listView;
    private EditText searchEditBox;
    private ImageView searchCancelButton;
    private ViewGroup listHeaderLayout;
    private View emptyView;
    /**
     * Set by the host; when true, an empty list shows the fill-profile prompt in handleViewLayout.
     */
    public boolean isRecommendationsList = false;
    /**
     * Appended to the preference key written in onLoadFinished, and checked for the localized
     * "all" text before the checked-in broadcast is sent.
     */
    public String tag;
    /**
     * onResume restores the scroll position only for values above zero, then resets the field to
     * -1 so it is applied once.
     */
    private int firstVisiblePosition = -1;
    private ImageView searchIcon;
    private String title;
    /**
     * Saved as its integer value under "spinnerItemSelected" and restored in restoreInstanceState.
     */
    private AllAttendeeContentCursorLoader.SortType sortOrder = AllAttendeeContentCursorLoader.SortType.MATCHING;
    private PlaceholderScreen placeHolder;
    private AllAttendeesAdapter allAttendeesAdapter;
    private ImageButton sortButton;
    /**
     * Extra SQL condition appended after " AND " by getSearchQuery; null or empty means no filter.
     */
    private String filterQuery;
    /**
     * Holds the selection that getSearchQuery last built.
     */
    private String query;
    /**
     * Holds two LIKE suffixes, one lowercase and one uppercase; null means there is no search
     * text.
     */
    private String[] searchQueriesArray;
    private boolean hideActionBarList = false;
    private boolean isFavoritesList = false;
    /**
     * Each label's hashCode is used as a loader id that onDestroyView destroys.
     */
    private Set<String> sectionContentLoaderSet;

    /**
     * After a check-in finishes, fetches that attendee's details and, on a response, notifies the
     * "allAttendees" observers so cursor-backed lists reload.
     */
    private BroadcastReceiver checkInBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equals("BROADCAST_ATTENDEE_CHECK_IN_FINISHED")) {
                // The uuid comes from the broadcast extra and is passed to the request as it is.
                final String uuid = intent.getStringExtra("BROADCAST_SECOND_PARAM_RESULT");
                AttendeeDetailsRequest request = AttendeeDetailsRequest.newRequest(context.getApplicationContext(), uuid, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(Request<JSONObject> request, JSONObject jsonObject, Response<JSONObject> response) {
                        UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread("allAttendees");
                    }
                }, AttendeesListFragment.this);
                // Sent through the shared Volley wrapper.
                getVolley().sendJSONRequest(request);
            }
        }
    };

    /**
     * One receiver serves two actions, and each of them ends in restartSearchQuery.
     */
    private BroadcastReceiver favoritesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equals("BROADCAST_ENTITY_ITEM_FAVORITED")) {
                // The host (FavoritesTabViewFragment) knows whether this page lists favourites or
                // notes and hands the new filter in through setFilterQuery; only reload here.
                restartSearchQuery();
            }

            if (intent != null && intent.getAction() != null && intent.getAction().equals("BROADCAST_RECALCULATE_FINISHED")) {
                // Defaults to false when the extra is absent, so no reload happens then.
                boolean isCalculated = intent.getBooleanExtra("BROADCAST_PARAM_RESULT", false);
                if (isCalculated) {
                    restartSearchQuery();
                }
            }
        }
    };

    /**
     * Creates new instance of AttendeesListFragment
     *
     * @param filterQuery additional selection appended to the search query
     * @return AttendeesListFragment instance with the created arguments.
     */
    public static AttendeesListFragment newInstance(String filterQuery) {
        Bundle arguments = new Bundle();
        AttendeesListFragment instance = new AttendeesListFragment();
        // filterQuery is kept in this field and in the arguments bundle.
        instance.filterQuery = filterQuery;
        // The arguments bundle survives fragment recreation, so onCreate can read the filter back
        // after a new instance is created with a null field.
        arguments.putString("filterQuery", filterQuery);
        instance.setArguments(arguments);
        return instance;
    }

    public AttendeesListFragment() {
        super();
        // Created in the constructor so onDestroyView can always iterate it, even when it is
        // empty.
        sectionContentLoaderSet = new HashSet<>();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A value in the arguments replaces whatever was in the field.
        if (getArguments() != null && getArguments().containsKey("filterQuery")) {
            filterQuery = getArguments().getString("filterQuery");
        }
        // Starts with a null cursor; onLoadFinished fills it. Because it is built in onCreate, it
        // outlives any recreation of the view.
        allAttendeesAdapter = new AllAttendeesAdapter(getActivity(), null, sortOrder);
        allAttendeesAdapter.setImageLoader(getVolley().getImageLoader());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.attendees_list_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        searchEditBox = (EditText) view.findViewById(R.id.searchEditBox);
        searchIcon = (ImageView) view.findViewById(R.id.searchIcon);
        searchCancelButton = (ImageView) view.findViewById(R.id.searchCancelButton);
        emptyView = view.findViewById(R.id.empty_view);
        sortButton = view.findViewById(R.id.sort_button);
        listHeaderLayout = (ViewGroup) view.findViewById(R.id.listHeaderLayout);
        placeHolder = new PlaceholderScreen(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        listView.setAdapter(allAttendeesAdapter);
        listView.setOnItemClickListener(this);
        searchEditBox.addTextChangedListener(this);
        searchEditBox.setHint(LocalizationManager.getString("search"));

        searchIcon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
        searchCancelButton.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
        // A tap reaches this fragment's onClick, which clears the search text.
        searchCancelButton.setOnClickListener(this);

        listHeaderLayout.setVisibility(View.VISIBLE);
        // Decides the first layout before any cursor exists: an empty adapter while offline shows
        // the placeholder.
        handleViewLayout(NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Online);

        // Besides wiring the popup, this runs the first load through
        // reloadListAccordingToSortType.
        setUpSortButton(sortOrder);
    }

    @Override
    public void onResume() {
        // Registered before super.onResume and unregistered in onPause, so broadcasts only arrive
        // while the fragment is resumed.
        registerBroadcastReceivers();
        getActivity().setTitle(null);
        if (firstVisiblePosition > 0) {
            listView.setSelectionFromTop(firstVisiblePosition, 0);
            firstVisiblePosition = -1;
        }

        super.onResume();

    }


    @Override
    public void onPause() {
        // Collapsing the action bar search view keeps it from staying expanded when the fragment
        // comes back.
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
        unregisterBroadcastReceivers();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Cancels pending Volley requests tagged with this fragment's hashCode.
        getVolley().cancelAllWithTag(hashCode());
        for (String label : sectionContentLoaderSet) {
            Bundle bundle = new Bundle();
            bundle.putString("label", label);
            // The loader id is the label's hashCode, which matches how section loaders are keyed.
            getLoaderManager().destroyLoader(label.hashCode());

        }

        sectionContentLoaderSet.clear();

        super.onDestroyView();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.searchCancelButton) {
            // Setting null text fires onTextChanged with empty text, which clears
            // searchQueriesArray and reloads the list without search terms.
            searchEditBox.setText(null);
            Utils.hideKeyBoard(getActivity(), searchEditBox.getWindowToken());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reads the sort value under the same key that reloadListAccordingToSortType writes; args
        // is the bundle handed to restartLoader.
        int sortType = args.getInt(AllAttendeeContentCursorLoader.SortType.class.toString());
        // The selection is built now, so the loader uses the search text and filter as they stand
        // at restart time.
        return new AllAttendeeContentCursorLoader(getContext(), getSearchQuery(), AllAttendeeContentCursorLoader.SortType.valueOf(sortType));

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        allAttendeesAdapter.swapCursor(cursor);
        // Re-run after the swap because the placeholder choice depends on the new row count.
        handleViewLayout(NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Online);
        if (NativeNetworkingManager.getInstance(getActivity()).isLoggedAttendeeAdmin()) {
            // For admins only, stores a "checked-in/total" string such as "12/40" (12 checked in
            // out of 40 rows) under a key ending in tag.
            EventsManager.getEventSharedPreferences(getActivity()).edit().putString("selectedAttendeeTabName" + tag, getCheckedInValuesTitle().toString()).apply();
            Intent checkedInIntent = new Intent("BROADCAST_CHECKED_IN_NUMBER_UPDATED");
            if (getActivity() != null && tag != null) {
                // Only a tab whose tag contains the localized "all" text broadcasts the updated
                // checked-in number.
                if (tag.contains(LocalizationManager.getString("all"))) {
                    getActivity().sendBroadcast(checkedInIntent);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Cursor data = allAttendeesAdapter.getCursor();
        // moveToPosition returns false for positions outside the cursor, and then nothing opens.
        if (data != null && data.moveToPosition(position)) {
            String uri = "meglink://attendees/" + data.getString(data.getColumnIndex("UUID"));
            FragmentUtils.openAttendeesDetailViewScreen(getActivity(), uri);
        }
    }

    @Override
    protected void handleNetworkStateChange(boolean wasOffline, boolean isOnline) {
        super.handleNetworkStateChange(wasOffline, isOnline);
        handleViewLayout(isOnline);
        // Reloads only when wasOffline is false and isOnline is true.
        if (!wasOffline && isOnline) {
            reloadListAccordingToSortType(sortOrder);
        }
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView run its default submit handling after the keyboard
        // is hidden.
        Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
        searchView.clearFocus();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        if (newText != null && !TextUtils.isEmpty(newText)) {
            searchMenuItem.expandActionView();
            // Quotes are doubled so the text stays inside the SQL string literal
            String escapedText = newText.replace("'", "''");
            searchQueriesArray = new String[]{" like '%" + escapedText.toLowerCase() + "%'", " like '%" + escapedText.toUpperCase() + "%'"};
        } else {
            searchQueriesArray = null;
        }
        // Clears the previous selection; getSearchQuery rebuilds it when the loader is created.
        setSearchQuery(null);
        restartSearchQuery();
        // Returning true marks the text change as handled.
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The searchEditBox check skips text events that come in before onCreateView has run.
        if (searchEditBox != null && s != null) {
            // Quotes are doubled so the text stays inside the SQL string literal
            String query = s.toString().replace("'", "''");
            // Empty text clears the array, so the list falls back to the filter query alone.
            if (!TextUtils.isEmpty(s)) {
                searchQueriesArray = new String[]{" like '%" + query.toLowerCase() + "%'", " like '%" + query.toUpperCase() + "%'"};
            } else {
                searchQueriesArray = null;
            }
            setSearchQuery(null);
            restartSearchQuery();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void setTitle(String title) {
        // A non-empty title is treated as a localization key, not as display text.
        if (TextUtils.isEmpty(title)) {
            this.title = LocalizationManager.getString("related_attendees");
        } else {
            this.title = LocalizationManager.getString(title);
        }
    }


    private int getTotalNumberOfAttendeeInList() {
        // Counts rows in the adapter's current cursor, which is the last loaded result.
        return allAttendeesAdapter.getCount();
    }

    private String getCheckedInValuesTitle() {
        // The checked-in count runs over the same selection as the list, so both numbers describe
        // the same rows.
        return AttendeeQueries.getInstance(getContext()).getNumberOfCheckedInAttendees(getSearchQuery()) + "/" + getTotalNumberOfAttendeeInList();
    }

    public void enableHideDisableActionBarList(boolean hideActionBar) {
        // Only stores the flag.
        hideActionBarList = hideActionBar;
    }

    public void restartSearchQuery() {
        // The selection is rebuilt inside onCreateLoader during this restart.
        reloadListAccordingToSortType(sortOrder);
    }

    public void setSearchQuery(String query) {
        this.query = query;
    }

    /**
     * Replaces the filter that getSearchQuery ANDs onto the search terms, and keeps it in the
     * arguments so a recreated fragment gets it back.
     */
    public void setFilterQuery(String filterQuery) {
        // Does not reload by itself; callers follow it with restartSearchQuery.
        this.filterQuery = filterQuery;
        if (getArguments() != null) {
            getArguments().putString("filterQuery", filterQuery);
        }
    }

    private String getSearchQuery() {
        String newQuery = "";
        // newQuery is always empty at this point, so only the search array decides whether a
        // search clause is built.
        if (TextUtils.isEmpty(newQuery) && searchQueriesArray != null && searchQueriesArray.length > 0) {
            // Reset here; the final selection is stored again at the end of the method.
            setSearchQuery("");

            String[] searchFilterColumns = getAttendeesSearchFilterColumns();

            if (searchFilterColumns.length > 0) {

                // For each column, both suffixes are added with a trailing " or ". With text "ab"
                // and two columns the result is "(FULL_NAME like '%ab%' or FULL_NAME like '%AB%'
                // or LAST_NAME like '%ab%' or LAST_NAME like '%AB%')".
                for (int i = 0; i < searchFilterColumns.length; i++) {
                    String field = searchFilterColumns[i];
                    if (i > 0) {
                        newQuery += " or ";
                    }
                    for (String searchQuery : searchQueriesArray) {
                        newQuery += field + searchQuery + " or ";
                    }

                    if (newQuery != null && newQuery.length() > 3) {
                        // Removes the four characters of the last trailing " or ".
                        newQuery = newQuery.substring(0, newQuery.length() - 4);
                    }
                }
                // The brackets keep the ORs together when a filter is ANDed on afterwards.
                newQuery = "(" + newQuery + ")";
            }
        }

        if (filterQuery != null && filterQuery.length() > 0) {
            if (newQuery != null && newQuery.length() > 0) {
                // The filter is appended as it is, with no brackets of its own.
                newQuery += " AND " + filterQuery;
            } else {
                newQuery = filterQuery;
            }
        }
        // With no search text and no filter, the selection is the empty string.
        setSearchQuery(newQuery);
        return newQuery;
    }

    private String[] getAttendeesSearchFilterColumns() {
        // These seven columns, in this order, set the order of the OR clauses.
        List<String> fields = new ArrayList<>();
        fields.add("FULL_NAME");
        fields.add("LAST_NAME");
        fields.add("FIRST_NAME");
        fields.add("POSITION");
        fields.add("COMPANY");
        fields.add("TITLE");
        fields.add("TAGS");
        String[] result = new String[fields.size()];
        fields.toArray(result);
        return result;
    }


    private void handleViewLayout(boolean isOnline) {
        // An empty adapter while offline hides the list and the empty view and sets the offline
        // text.
        if (allAttendeesAdapter != null && allAttendeesAdapter.getCount() == 0 && !isOnline) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            placeHolder.getPlaceholderText().setText(LocalizationManager.getString("attendees_list_empty_text"));
            placeHolder.showPlaceholder();
        } else if (!isFavoritesList) {
            listView.setVisibility(View.VISIBLE);
            placeHolder.getPlaceholderText().setVisibility(View.GONE);
        }
        // The recommendations and favorites branches return early, so their placeholders stay
        // visible.
        if (isRecommendationsList) {
            if (allAttendeesAdapter != null && allAttendeesAdapter.getCount() == 0) {
                placeHolder.getPlaceholderText().setText(LocalizationManager.getString("fill_profile_data"));
                placeHolder.getPlaceholderText().setVisibility(View.VISIBLE);
                placeHolder.getPlaceholderButton().setText(LocalizationManager.getString("edit_profile"));
                placeHolder.getPlaceholderImage().setImageDrawable(getResources().getDrawable(R.drawable.we_attendee));
                if (getActivity() != null) {
                    // Sizes the image to 50dp square, and only while attached to an activity.
                    placeHolder.getPlaceholderImage().setLayoutParams(new LinearLayout.LayoutParams(Utils.dpToPx(50, getActivity()), Utils.dpToPx(50, getActivity())));
                }
                placeHolder.getPlaceholderButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getActivity() != null) {
                            // Opens the profile editor for the logged-in attendee's uuid.
                            FragmentUtils.openEditProfileScreen(getActivity(), false, false, null, EventsManager.getInstance().getLoggedAttendee().getUuid());
                        }

                    }
                });
                placeHolder.showPlaceholder();
                return;
            }
        }
        if (isFavoritesList) {
            if (allAttendeesAdapter != null && allAttendeesAdapter.getCount() == 0) {
                placeHolder.getPlaceholderText().setText(LocalizationManager.getString("empty_myPlan_text"));
                placeHolder.showPlaceholder();
                return;
            }
        }

        // Reached whenever neither the recommendations branch nor the favorites branch returned
        // early.
        placeHolder.hidePlaceholder();


    }

    public void setIsFavoritesList(boolean isFavoritesList) {
        // Must be set before onResume, because registration of the favorited action and the
        // placeholder choice both read it.
        this.isFavoritesList = isFavoritesList;
    }


    @Override
    public void saveInstanceState(Bundle outputState) {
        // Stores the enum's integer value, and restore maps it back with SortType.valueOf.
        outputState.putInt("spinnerItemSelected", sortOrder.getValue());
        super.saveInstanceState(outputState);
    }

    @Override
    protected void restoreInstanceState(Bundle inputState) {
        super.restoreInstanceState(inputState);
        // Restores only while a view exists.
        if (inputState != null && getView() != null) {
            sortOrder = AllAttendeeContentCursorLoader.SortType.valueOf(inputState.getInt("spinnerItemSelected"));
        }
    }

    private void registerBroadcastReceivers() {
        if (isFavoritesList) {
            // The same receiver is registered again below with another filter; a single
            // unregisterReceiver call removes all of its filters.
            getActivity().registerReceiver(favoritesBroadcastReceiver, new IntentFilter("BROADCAST_ENTITY_ITEM_FAVORITED"));
        }
        if (getActivity() != null) {
            getActivity().registerReceiver(favoritesBroadcastReceiver, new IntentFilter("BROADCAST_RECALCULATE_FINISHED"));
            getActivity().registerReceiver(checkInBroadcastReceiver, new IntentFilter("BROADCAST_ATTENDEE_CHECK_IN_FINISHED"));
        }
    }

    private void unregisterBroadcastReceivers() {
        // unregisterReceiver throws for a receiver that is not registered; the exception is caught
        // and only logged.
        try {
            if(getActivity() != null){
                if (favoritesBroadcastReceiver != null) {
                    getActivity().unregisterReceiver((favoritesBroadcastReceiver));
                }

                if (checkInBroadcastReceiver != null) {

                    getActivity().unregisterReceiver((checkInBroadcastReceiver));
                }
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    // Load Attendees according to Selected Sort Type
    private void reloadListAccordingToSortType(AllAttendeeContentCursorLoader.SortType sort) {
        // The adapter gets the sort order before the loader restarts, so rows are bound with the
        // order the new cursor uses.
        allAttendeesAdapter.setSortOrder(sort);
        Bundle bundle = new Bundle();
        bundle.putInt(AllAttendeeContentCursorLoader.SortType.class.toString(), sort.getValue());
        // restartLoader with the shared id throws away the old loader, so onCreateLoader runs
        // again with the current query.
        getLoaderManager().restartLoader(ALL_ATTENDEES_LOADER_ID, bundle, this);
        // For in-range sort values the button shows the generic filter icon, not the icon of the
        // selected sort.
        if (sort.getValue() < sortingIcon.length) {
            sortButton.setImageResource(R.drawable.we_sorting_filter);
        }
    }


    /**
     * Popup row i is passed to SortType.valueOf, so this array's order maps each row to its sort
     * type. The labels are resolved once, when the fragment is constructed.
     */
    final String[] sorting = new String[]{LocalizationManager.getString("by_name"), LocalizationManager.getString("by_matching_score"), LocalizationManager.getString("by_company"), LocalizationManager.getString("by_company_size"), LocalizationManager.getString("by_job_level")};
    /**
     * Uses the same row positions as the labels; the third and fourth rows share one icon.
     */
    final int[] sortingIcon = new int[]{R.drawable.we_sorting_alphabet, R.drawable.we_app_machfinder, R.drawable.we_sorting_company, R.drawable.we_sorting_company, R.drawable.we_training_session};

    private void setUpSortButton(AllAttendeeContentCursorLoader.SortType sort) {
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openListPopup(sortButton);
            }
        });
        // Performs the first load with the saved or default sort order.
        reloadListAccordingToSortType(sort);
    }

    // Open Popup window for choosing Sort type
    private void openListPopup(View view) {

        final ListPopupWindow listPopupWindow = new ListPopupWindow(getActivity());
        listPopupWindow.setAnchorView(view);
        // The popup is 150dp wide and anchored to the sort button.
        listPopupWindow.setWidth(Utils.dpToPx(150));
        listPopupWindow.setAdapter(createArrayAdapter(getActivity()));
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked row position becomes the new sort order, and the list reloads with
                // it right away.
                sortOrder = AllAttendeeContentCursorLoader.SortType.valueOf(i);
                reloadListAccordingToSortType(sortOrder);
                listPopupWindow.dismiss();
            }
        });
        listPopupWindow.show();
    }

    // Create Array Adapter with Sort Option view
    private ArrayAdapter<String> createArrayAdapter(final FragmentActivity fragmentActivity) {
        // Each row highlights the current sort order in the event's primary color; the other rows
        // are drawn in black.
        return new ArrayAdapter<String>(fragmentActivity, R.layout.attendee_filter_spinner_item, R.id.sort_text, sorting) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // The row position is stored as the view's tag.
                view.setTag(position);
                TextView textView = (TextView) view.findViewById(R.id.sort_text);

                if (textView != null) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(sorting[position]);
                    if (position == sortOrder.getValue()) {
                        textView.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
                    } else {
                        textView.setTextColor(ContextCompat.getColor(fragmentActivity, android.R.color.black));
                    }
                }
                ImageView imageView = (ImageView) view.findViewById(R.id.sort_icon);

                if (imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                    // The bounds check keeps a row without a matching icon entry from indexing
                    // past the array.
                    if (position < sortingIcon.length)
                        imageView.setImageResource(sortingIcon[position]);
                    if (position == sortOrder.getValue()) {
                        imageView.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
                    } else {

                        imageView.setColorFilter(ContextCompat.getColor(fragmentActivity, android.R.color.black));
                    }
                }

                return view;
            }
        };
    }
}
