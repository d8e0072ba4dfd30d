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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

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
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.detail_view.AttendeeDetailsRequest;
import com.meldavo.nativenetworking.list.AllAttendeeContentCursorLoader.SortType;
import com.meldavo.nativenetworking.wallpost.WallPost;
import com.meldavo.nativenetworking.wallpost.WallPostComment;
import com.meldavo.nativenetworking.wallpost.WallPostCommentQueries;
import com.meldavo.nativenetworking.wallpost.WallPostQueries;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * A simple fragment for displaying the list of attendees who liked a wall post or comment.
 */

public class LikesListFragment extends NetworkingBaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, TextWatcher {

    /**
     * A constant to identify the all attendees loader.
     */
    public static final int ALL_ATTENDEES_LOADER_ID = 999;
    /**
     * The list of attendees.
     */
    private ListView listView;

    /**
     * The attendee list cursor adapter.
     */
    private AllAttendeesAdapter allAttendeesAdapter;

    public String tag;
    /**
     * The value used to store the scroll position.
     */
    private int firstVisiblePosition = -1;
    /**
     * The value used to store the query to search for attendees.
     */
    private String query;

    /**
     * The list of possible queries to use when searching for attendees.
     */
    private String[] searchQueriesArray;

    /**
     * The search input field.
     */
    private EditText searchEditBox;

    /**
     * The search filter query.
     */
    private String filterQuery;

    /**
     * A save instance state name for maintaining the spinner state selection.
     */
    private final static String STATE_SELECTED_SPINNER_TYPE = "spinnerItemSelected";

    /**
     * A reference to the check in broadcast receiver.
     */
    private BroadcastReceiver checkInBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equals("BROADCAST_ATTENDEE_CHECK_IN_FINISHED")) {
                // The checked-in attendee's uuid is taken from the broadcast extra.
                String uuid = intent.getStringExtra("BROADCAST_SECOND_PARAM_RESULT");
                AttendeeDetailsRequest request = AttendeeDetailsRequest.newRequest(context.getApplicationContext(),
                        uuid,
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(Request<JSONObject> request, JSONObject response, Response<JSONObject> rawResponse) {
                                // Observers of "allAttendees" are told to refresh once the
                                // checked-in attendee's details are fetched.
                                UserDatabaseHelper.getInstance(context)
                                        .notifyObserversOnUIThread("allAttendees");

                            }
                        },
                        LikesListFragment.this);
                getVolley().sendJSONRequest(request);
            }
        }
    };

    /**
     * A reference to the favorites broadcast receiver.
     */
    private BroadcastReceiver favoritesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (intent != null && intent.getAction() != null &&
                    intent.getAction().equals("BROADCAST_ENTITY_ITEM_FAVORITED")) {
                FavoritesManager favoritesManager = FavoritesManager.getInstance(getActivity());
                String idsSetAsString = favoritesManager.getFavoriteUuidsQueryForEntity(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES, EventsManager.getInstance().getLoggedAttendeeUuid());
                // The favorite attendee ids become the search query. Because it is non-empty,
                // getSearchQuery keeps it instead of rebuilding from the typed text.
                setSearchQuery(idsSetAsString);
                restartSearchQuery();
            }

            if (intent != null && intent.getAction() != null &&
                    intent.getAction().equals("BROADCAST_RECALCULATE_FINISHED")) {
                // Reloads only when the recalculation reported success. A missing extra counts as
                // false.
                Boolean result = intent.getBooleanExtra("BROADCAST_PARAM_RESULT",
                        false);
                if (result) {
                    restartSearchQuery();
                }
            }

            if (intent != null && intent.getAction() != null &&
                    intent.getAction().equals("BROADCAST_GET_FAVORITES_FINISHED")) {
                // Refreshes the like filter from the post or comment, clears the cached query and
                // reloads the list.
                setSharedContactsFilterQuery();
                setSearchQuery(null);
                restartSearchQuery();
            }
        }
    };

    /**
     * The title for the screen based on the section of the app we are in.
     */
    private String title;
    private ImageView searchIcon;
    private ImageView searchCancelButton;
    private SortType sortOrder = SortType.MATCHING;
    private ViewGroup listHeaderLayout;
    private ImageButton sortButton;

    /**
     * A set to hold all initialized content section loaders.  Used for shutting down initialized loaders.
     */
    private Set<String> sectionContentLoaderSet = new HashSet<String>();
    /**
     * The liked comment.
     */
    private WallPostComment comment;

    /**
     * The liked wall post.
     */
    private WallPost wallPost;
    private boolean isCommentLikes = false;

    /**
     * A default constructor for the class.
     */
    public LikesListFragment() {

    }

    /**
     * Creates an instance of the class.
     *
     * @param megLink the megLink for the like-post.
     * @return returns an instance of the class containing the values needed.
     */
    public static LikesListFragment newInstance(String megLink, boolean isComment) {
        // The bundle keeps the megLink and isComment so the post or comment is loaded in onCreate.
        // The megLink is also passed through setFragmentMegLink.
        Bundle args = new Bundle();
        args.putString("megLink", megLink);
        args.putBoolean("isComment", isComment);
        LikesListFragment fragment = new LikesListFragment();
        fragment.setFragmentMegLink(megLink);
        fragment.setArguments(args);
        fragment.isCommentLikes = isComment;
        return fragment;
    }

    /**
     * Called when the activity of the fragment is created.
     *
     * @param savedInstanceState returns any saved state data.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Called when the fragment is being created.
     *
     * @param savedInstanceState returns any saved state data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String megLink = args.getString("megLink");
        isCommentLikes = args.getBoolean("isComment");
        // Which of comment or wallPost gets loaded decides where the like filter comes from in
        // setSharedContactsFilterQuery.
        if(isCommentLikes) {
            comment = WallPostCommentQueries.getInstance(getContext()).getWallpostCommentWithUuid(MeglinkUtils.getUuidFromDetailViewMeglink(megLink));
        } else {
            wallPost = WallPostQueries.getInstance(getContext()).getWallpostWithUuid(MeglinkUtils.getUuidFromDetailViewMeglink(megLink));
        }
        // The adapter starts without a cursor. Rows appear once onLoadFinished swaps one in.
        allAttendeesAdapter = new AllAttendeesAdapter(getActivity(), null, sortOrder);
        allAttendeesAdapter.setImageLoader(getVolley().getImageLoader());
    }

    /**
     * Called when the fragment should create its user interface.
     *
     * @param inflater           the inflater to use for the fragment layout.
     * @param savedInstanceState returns any saved state data.
     * @return returns the view for the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.my_leads_list_fragment, container, false);

        this.listView = (ListView) view.findViewById(R.id.listView);
        searchEditBox = (EditText) view.findViewById(R.id.searchEditBox);
        searchIcon = (ImageView) view.findViewById(R.id.searchIcon);
        searchCancelButton = (ImageView) view.findViewById(R.id.searchCancelButton);
        sortButton = (ImageButton) view.findViewById(R.id.sort_button);
        listHeaderLayout = (ViewGroup) view.findViewById(R.id.listHeaderLayout);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView.setAdapter(allAttendeesAdapter);
        listView.setOnItemClickListener(this);

        searchEditBox.addTextChangedListener(this);

        searchIcon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
        searchCancelButton.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
        searchCancelButton.setOnClickListener(this);


        listHeaderLayout.setVisibility(View.VISIBLE);
        // Sorting is not offered here. The list stays in sortOrder, which starts as MATCHING.
        sortButton.setVisibility(View.GONE);

        setSharedContactsFilterQuery();
        reloadListAccordingToSortType(sortOrder);
    }

    /**
     * Called when the fragment is resumed.
     */
    @Override
    public void onResume() {
        registerBroadcastReceivers();

        // Restores a stored scroll position once, then resets it to -1 so later resumes leave the
        // list where it is. Position 0 is skipped.
        if (firstVisiblePosition > 0) {
            listView.setSelectionFromTop(firstVisiblePosition, 0);
            firstVisiblePosition = -1;
        }

        super.onResume();
    }

    /**
     * Called when the fragment is paused.
     */
    @Override
    public void onPause() {
        unregisterBroadcastReceivers();
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
        super.onPause();
    }

    /**
     * Called when the fragment view is destroyed.
     */
    @Override
    public void onDestroyView() {
        // Cancels Volley requests tagged with this fragment's hash code, so their responses are
        // not delivered after the view is gone.
        getVolley().cancelAllWithTag(this.hashCode());

        // Section loaders use the hash code of their label as the loader id.
        for (String label : sectionContentLoaderSet) {
            Bundle bundle = new Bundle();
            bundle.putString("label", label);
            getLoaderManager().destroyLoader(label.hashCode());
        }
        sectionContentLoaderSet.clear();

        super.onDestroyView();
    }

    /**
     * Called when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when a view on the fragment is clicked.
     *
     * @param view the view that was clicked.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view.getId() == R.id.searchCancelButton) {
            // Clearing the text calls onTextChanged with an empty value, which drops the search
            // patterns and reloads the unfiltered list.
            searchEditBox.setText(null);
            Utils.hideKeyBoard(getActivity(), searchEditBox.getWindowToken());
        }
    }

    /**
     * Creates the cursor loader for retrieving data from the database.
     *
     * @param loaderId the id of the loader
     * @param args     any passed in arguments.
     * @return returns a reference to the cursor loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // The sort type arrives as an int under the SortType class name.
        // reloadListAccordingToSortType is the only place shown that restarts this loader, and it
        // always passes that bundle.
        int allAttendeesSortTypeValue = args.getInt(SortType.class.toString());
        SortType sortType = SortType.valueOf(allAttendeesSortTypeValue);
        // The search query is read only when the loader is created. Any change to the terms or
        // filter needs a restartLoader to take effect.
        return new AllAttendeeContentCursorLoader(getContext(), getSearchQuery(), sortType);
    }

    /**
     * Called when the loader is finished loading.
     *
     * @param loader the loader whose load is complete.
     * @param cursor the cursor containing the data.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the old cursor. The loader owns it and closes it.
        allAttendeesAdapter.swapCursor(cursor);
    }

    /**
     * Called when the loader is being reset.
     *
     * @param loader the loader that is being reset.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // NO-OP
    }

    /**
     * Called when the user clicks on a row in the list.
     *
     * @param parent   the adapter parent view.
     * @param view     the view that was selected.
     * @param position the position in the list.
     * @param id       the id of the row.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = allAttendeesAdapter.getCursor();
        if (cursor != null
                && cursor.moveToPosition(position)) {

            String megLink = "meglink://attendees/" + cursor.getString(cursor.getColumnIndex("UUID"));

            // open the attendee details view
            FragmentUtils.openAttendeesDetailViewScreen(getActivity(),
                    megLink);
        }
    }

    /**
     * Called when we are notified in a change in the network connection and allows the class to handle the change itself.
     * Useful for notifying the user that there is no network connection.
     *
     * @param connected should be true if we have a network connection, false otherwise.
     */
    @Override
    protected void handleNetworkStateChange(boolean showError, boolean connected) {
        super.handleNetworkStateChange(showError, connected);

        // Reloads only when connected and no error is being shown.
        if (!showError && connected) {
            reloadListAccordingToSortType(sortOrder);
        }
    }

    /**
     * Called when the user submits the search query.
     *
     * @param query the query.
     * @return always returns false.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Utils.hideKeyBoard(getActivity(), getView().getWindowToken());

        searchView.clearFocus();

        return false;
    }

    /**
     * Called when the text changes in the search field.
     *
     * @param newText the new text for the query.
     * @return always returns true.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        if (newText != null && !TextUtils.isEmpty(newText)) {
            searchMenuItem.expandActionView();
            // escape single quotes so the text stays inside the SQL string literal
            String escaped = newText.replace("'", "''");
            // Each pattern becomes its own OR branch for every column: one in lower case and one
            // in upper case.
            searchQueriesArray = new String[]{
                    " like '%" + escaped.toLowerCase() + "%'",
                    " like '%" + escaped.toUpperCase() + "%'"
            };
        } else {
            searchQueriesArray = null;
        }

        // Clears the cached query so getSearchQuery rebuilds it from the new patterns.
        setSearchQuery(null);

        restartSearchQuery();

        return true;
    }

    /**
     * Not implemented.
     *
     * @param s the character sequence.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int state, int state2, int state3) {
        // NO-OP
    }

    /**
     * Called when the text changes.
     *
     * @param s     the character sequence.
     * @param start the start index.
     * @param count the count of changed characters.
     * @param after the number of characters after the change.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int count, int after) {
        // Text callbacks can arrive before the views exist. Without the edit box there is nothing
        // to search.
        if (searchEditBox == null
                || s == null) {
            return;
        }
        // escape single quotes so the text stays inside the SQL string literal
        String value = s.toString().replace("'", "''");
        if (!TextUtils.isEmpty(s)) {
            searchQueriesArray = new String[]{
                    " like '%" + value.toLowerCase() + "%'",
                    " like '%" + value.toUpperCase() + "%'"
            };
        } else {
            searchQueriesArray = null;
        }

        setSearchQuery(null);

        restartSearchQuery();
    }

    /**
     * Not implemented.
     *
     * @param s the editable.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // NO-OP
    }

    /**
     * Sets the title for the screen.
     *
     * @param label the label for the screen.
     */
    @Override
    public void setTitle(String label) {
        // An empty or null label falls back to the "liked_by" string.
        if (TextUtils.isEmpty(label)) {
            this.title = LocalizationManager.getString("liked_by");
        } else {
            this.title = LocalizationManager.getString(label);
        }
    }

    /**
     * Gets the title for the screen.
     *
     * @return returns the title for the screen.
     */
    @Override
    public String getTitle() {
        return this.title;
    }

    private int getTotalNumberOfAttendeeInList() {
        return allAttendeesAdapter.getCount();
    }

    /**
     * Checked-in count under the same query, over the number of rows in the adapter, e.g. "3/10".
     */
    private String getCheckedInValuesTitle() {
        String checkedInAttendees = AttendeeQueries.getInstance(getContext())
                .getNumberOfCheckedInAttendees(getSearchQuery()) + "/" + getTotalNumberOfAttendeeInList();
        return checkedInAttendees;
    }


    public void restartSearchQuery() {
        reloadListAccordingToSortType(sortOrder);
    }

    public void setSearchQuery(String query) {
        this.query = query;
    }

    /**
     * Builds the search condition lazily and keeps it in query; the like filter is added only to
     * the returned WHERE clause. Callers pass null to setSearchQuery first so that it is rebuilt
     * from the current search terms.
     */
    private String getSearchQuery() {
        // Only builds from the search terms when nothing is cached yet and at least one pattern
        // exists. A query set from outside, such as the favorites id list, is kept as it is.
        if (TextUtils.isEmpty(query)
                && searchQueriesArray != null
                && searchQueriesArray.length > 0) {
            query = "";

            String[] searchFilterColumns = getAttendeesSearchFilterColumns();
            if (searchFilterColumns.length > 0) {
                for (int i = 0; i < searchFilterColumns.length; i++) {
                    String searchFilterColumn = searchFilterColumns[i];

                    // Joins the groups of different columns. It runs after the previous group's
                    // trailing " or " was already trimmed.
                    if (i > 0) {
                        query += " or ";
                    }

                    for (String searchQuery : searchQueriesArray) {
                        query += searchFilterColumn;
                        // Example for the text "ann" and column FULL_NAME: "FULL_NAME like '%ann%'
                        // or FULL_NAME like '%ANN%' or ". The trailing " or " is trimmed below.
                        query += searchQuery + " or ";
                    }

                    // Removes the four characters of the trailing " or " left by the last pattern
                    // of this column. Every column adds at least one, because searchQueriesArray
                    // is non-empty here.
                    if (query != null && query.length() > 3) {
                        query = query.substring(0, query.length() - 4);
                    }
                }
                // The parentheses keep the OR chain together, so the AND filter added below
                // applies to every column match and not only the last one.
                query = "(".concat(query).concat(")");
            }
        }

        // The like filter is ANDed onto the search condition. With no search condition, the filter
        // alone becomes the query.
        String result = query;
        if (filterQuery != null
                && filterQuery.length() > 0
                && result != null
                && result.length() > 0) {
            result += " AND " + filterQuery;
        } else if (filterQuery != null
                && filterQuery.length() > 0) {
            result = filterQuery;
        }

        setSearchQuery(query);
        return result;
    }

    /**
     * Gets the list of columns to use for a global attendee search filter.
     */
    private String[] getAttendeesSearchFilterColumns() {
        List<String> filterColumns = new ArrayList<String>();

        filterColumns.add("FULL_NAME");
        filterColumns.add("LAST_NAME");
        filterColumns.add("FIRST_NAME");
        filterColumns.add("POSITION");
        filterColumns.add("COMPANY");
        filterColumns.add("TITLE");
        filterColumns.add("TAGS");

        String[] columns = new String[filterColumns.size()];
        filterColumns.toArray(columns);

        return columns;
    }

    /**
     * Precondition: either wallPost or comment is set. onCreate fills exactly one of them,
     * depending on isComment.
     */
    private void setSharedContactsFilterQuery() {
        if(wallPost != null) {
            filterQuery = wallPost.getLikeFilterQuery();
        } else {
            filterQuery = comment.getLikeFilterQuery();
        }
    }

    @Override
    public void saveInstanceState(Bundle bundle) {
        // The sort order is saved as its int value and read back by restoreInstanceState.
        bundle.putInt(STATE_SELECTED_SPINNER_TYPE, sortOrder.getValue());
        super.saveInstanceState(bundle);
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        // Restores the sort order only when a saved bundle exists and the view is already created.
        if ((savedInstanceState != null)
                && (getView() != null)) {
            int selectedPositionInGetSpinner = savedInstanceState.getInt(STATE_SELECTED_SPINNER_TYPE);
            sortOrder = SortType.valueOf(selectedPositionInGetSpinner);
        }
    }

    /**
     * Registers broadcast receivers for the fragment.
     */
    private void registerBroadcastReceivers() {
        // Without an attached activity there is nothing to register with, so no receivers are
        // added.
        if (getActivity() != null) {
            getActivity().registerReceiver(favoritesBroadcastReceiver, new IntentFilter(
                    "BROADCAST_RECALCULATE_FINISHED"));

            getActivity().registerReceiver(favoritesBroadcastReceiver, new IntentFilter(
                    "BROADCAST_POST_FAVORITE_FINISHED"));

            getActivity().registerReceiver(favoritesBroadcastReceiver, new IntentFilter(
                    "BROADCAST_GET_FAVORITES_FINISHED"));

            getActivity().registerReceiver(checkInBroadcastReceiver, new IntentFilter(
                    "BROADCAST_ATTENDEE_CHECK_IN_FINISHED"));
        }
    }

    /**
     * Unregisters broadcast receivers for the fragment.
     */
    private void unregisterBroadcastReceivers() {
        // unregisterReceiver throws when a receiver is not registered. Such failures are only
        // logged, so destroying the fragment still completes.
        try {
            if (getActivity() != null) {
                if (favoritesBroadcastReceiver != null) {
                    getActivity().unregisterReceiver(favoritesBroadcastReceiver);
                }

                if (checkInBroadcastReceiver != null) {
                    getActivity().unregisterReceiver(checkInBroadcastReceiver);
                }
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers",
                    null);
        }
    }

    /**
     * The adapter and the loader both get the same sort type. restartLoader drops the old loader,
     * so the new query and order are used.
     */
    private void reloadListAccordingToSortType(SortType sortType) {
        allAttendeesAdapter.setSortOrder(sortType);
        Bundle bundle = new Bundle();
        bundle.putInt(SortType.class.toString(), sortType.getValue());
        getLoaderManager().restartLoader(ALL_ATTENDEES_LOADER_ID, bundle, this);
    }
}
