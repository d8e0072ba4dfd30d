/*
 * Shows the database rows of one entity as a scrolling list assembled from one or more cursor
 * adapters, with an optional search box, a filter spinner and a companion view pager. Each adapter
 * in queryProviderVector has a loader whose id is its index in the vector, while
 * TRACK_FILTER_QUERY_ID and LOCATION_FILTER_QUERY_ID load the spinner's track or booth-location
 * rows. Typed search text becomes a pair of LIKE fragments in searchQueriesArray, and a spinner
 * choice becomes a WHERE condition in filter; onCreateLoader passes both to every list query, and
 * restartListLoaders reruns those queries after either changes. onLoadFinished swaps each new
 * cursor into its adapter, updates the placeholder and, for sessions, restores the selection or
 * scrolls to the current time. Entity, providers and flags are set before the fragment is created,
 * since onCreate and onActivityCreated read them.
 */
package com.meldavo.listview;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.adapters.AdapterFactory;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.MEGAdapter;
import com.meldavo.adapters.MultiAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.EntityUtils;
import com.meldavo.favorites.ExportFavoritesTask;
import com.meldavo.favorites.FavoritesFilterItem;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.map.navigation.favorites.FavoritesNavigationUtils;
import com.meldavo.map.navigation.favorites.MapFavoritesNavigationManager;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.DeactivateViewPager;
import com.meldavo.widget.PlaceholderScreen;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Implements the loader, text, click, scroll and spinner callbacks itself, so every listener it
 * installs calls back into this one object; onItemSelected and onNavigationItemSelected both end
 * in handleSpinnerItemSelected.
 */
public class ListViewFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, TextWatcher,
        View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        ActionBar.OnNavigationListener, AdapterView.OnItemSelectedListener {

    public static final String LIST_HEADER_RIGHT_SPINNER_TAG = "km_session_time_filter_tag";

    ListView listView;

    /**
     * Fixed loader ids for the two spinner queries. List loaders use ids 0 to size-1 of
     * queryProviderVector, so the vector must hold fewer than 999 providers or a list loader id
     * would reach a filter loader id and onLoadFinished would route its cursor to the wrong
     * adapter.
     */
    private static final int TRACK_FILTER_QUERY_ID = 999;
    private static final int LOCATION_FILTER_QUERY_ID = 1000;
    /**
     * One cursor adapter per list section, each carrying its ListQueryProvider; an adapter's index
     * is its loader id in onCreateLoader and onLoadFinished, so entries keep their order while
     * loaders run.
     */
    private Vector<CustomSimpleCursorAdapter> queryProviderVector;

    /**
     * Key under which the current spinner condition is mirrored into getParameters().
     */
    private static final String FILTER_QUERY = "FILTER_QUERY";
    /**
     * Spinner rows: an "all" entry followed by either the track rows or the booth-location rows;
     * null when neither filter applies, which hides the spinner.
     */
    private MultiAdapter filterAdapter;
    private MultiAdapter timesAdapter;
    /**
     * Combined adapter the ListView shows; onDestroy sets it to null, so later callbacks check it
     * before use.
     */
    private MultiAdapter adapter;
    private View listViewLayout;
    private View listHeaderLayout;
    private View searchBoxLayout;
    private EditText searchEditBox;
    private ImageView searchIcon;
    private ImageView searchCancelButton;
    private View navigateLayout;
    private TextView navigateText;
    private ImageView navigationIcon;
    private TextView listViewTopText;
    private ProgressBar progressBar;
    private DatabaseEntityHelper.DatabaseEntityAliases entity;
    private View footerView;
    /**
     * SQL condition from the spinner, such as <table>.<track uuid column>='t1', or null for no
     * filter; every list query receives it through onCreateLoader.
     */
    private String filter;

    private DatabaseEntityHelper.DatabaseEntityAliases favoriteListType;

    private boolean isListEmpty;
    private PlaceholderScreen placeHolder;
    private ListViewItemClickListener onItemClickListener;
    private boolean showSearchBox;
    private boolean showTopListViewText;
    private String topListViewText;
    private boolean showToolbarSearch;
    /**
     * True after a state restore until the spinner reports the saved position again;
     * handleSpinnerItemSelected uses it to keep early spinner callbacks from overwriting the
     * restored selection.
     */
    private boolean applyLastSelectedItem;
    /**
     * Tapped row position with list header rows already subtracted; session lists reselect it
     * after each load.
     */
    private int listItemSelectedPosition;
    private CustomSimpleCursorAdapter tracksAdapter;

    private boolean showMapFavoritesNavigationButton = false;

    private boolean displayHeaderRightButton;

    private String headerButtonText;
    private boolean bottomAdViewEnabled;
    private View adViewBottom;
    private int headerButtonIcon;
    private String searchBoxHint;
    private String title;
    /**
     * Gate for the delayed banner refresh in onScroll; unhideRunnable resets it to false after
     * running.
     */
    boolean unhideAllowed;
    private Handler mHandler;
    private ImageView adViewBottomImage;
    boolean isScrollToTimeEnabled = false;

    private Spinner listHeaderLeftSpinner;
    private Spinner listHeaderRightSpinner;

    private String meglink;

    /**
     * Defaults used before any configuration setter runs: no search box, no top text, no toolbar
     * search, no header button, and the standard list layout.
     */
    public ListViewFragment() {
        adapter = new MultiAdapter();
        queryProviderVector = new Vector<CustomSimpleCursorAdapter>();
        listLayout = R.layout.list_view_fragment;
        showSearchBox = false;
        showTopListViewText = false;
        topListViewText = null;
        showToolbarSearch = false;
        onItemClickListener = new ListViewItemClickListenerImpl();
        displayHeaderRightButton = false;
        headerButtonText = null;
        headerButtonIcon = 0;
    }

    /**
     * Stores the meglink both in the field, which restoreInstanceState passes to the factory, and
     * through setFragmentMegLink.
     */
    public ListViewFragment(String meglink) {
        this();
        this.meglink = meglink;
        setFragmentMegLink(meglink);
    }

    public static ListViewFragment newInstance(String fragmentMegLink) {
        ListViewFragment fragment = new ListViewFragment(fragmentMegLink);
        fragment.meglink = fragmentMegLink;
        fragment.setFragmentMegLink(fragmentMegLink);
        return fragment;
    }

    /**
     * Copies configuration from a fragment built by the factory. The providers and child adapters
     * are added as references, so both fragments hold the same adapter objects; loader ids follow
     * their order in this fragment's vector after the copy.
     */
    protected void selfInit(ListViewFragment other) {
        queryProviderVector.addAll(other.queryProviderVector);
        for (MEGAdapter adapter : other.adapter.getAdapters()) {
            this.adapter.addAdapter(adapter);
        }
        setSearchBoxHint(other.searchBoxHint);
        setTitle(other.title);
        setBottomAdViewEnabled(other.bottomAdViewEnabled);
        entity = other.entity;
        showSearchBox = other.showSearchBox;
        showTopListViewText = other.showTopListViewText;
    }

    /**
     * Layout inflated by onCreateView; setListLayout must be called before the view is created for
     * a custom layout to take effect.
     */
    private int listLayout;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Setters called before the view existed only stored their values, so each one is
        // reapplied here against the inflated views.
        super.onActivityCreated(savedInstanceState);

        // An unset or empty hint falls back to the localized search text.
        if (TextUtils.isEmpty(searchBoxHint)) {
            searchBoxHint = LocalizationManager.getString("search");
        }

        setShowSearchBox(showSearchBox);
        setSearchBoxHint(searchBoxHint);
        setShowTopListViewText(showTopListViewText, topListViewText);
        setTitle(title);

        setStandardNavigationMode();

        // First load of the filter and list queries; providers added before the fragment was
        // attached start loading only here, because addListQueryProvider skips restartLoader until
        // isAdded.
        restartLoaders();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Handler() binds to the looper of the thread running onCreate, the main thread, so
        // unhideRunnable updates the banner image there.
        mHandler = new Handler();
        super.onCreate(savedInstanceState);

        // The track filter takes precedence over the booth-location filter. Both tests read entity
        // and the first provider's query, so those must be set before onCreate, otherwise
        // filterAdapter stays null and the spinner is hidden.
        if (isTrackFilterEnabled(getListQueryProviderQuery())) {
            filterAdapter = getTracksFilterAdapter();
        } else if (isBoothLocationFilterEnabled()) {
            filterAdapter = getBoothLocationsAdapter(this.getActivity());
        }

        // Uses the child fragment manager, so the pager's pages belong to this fragment rather
        // than to the activity.
        viewPagerCursorAdaptor = new ViewPagerCursorAdaptor(getActivity(), getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // References are looked up first, because configureViews and
        // configureMapFavoritesNavigationButton use them without looking views up again.
        View v = View.inflate(getActivity(), listLayout, null);
        initViewReferences(v);
        configureViews(v);
        configureMapFavoritesNavigationButton(v);
        return v;
    }

    /**
     * An id missing from a custom listLayout leaves its field null. configureViews uses
     * searchEditBox, listView, searchIcon, searchCancelButton and viewPager without null checks,
     * and configureMapFavoritesNavigationButton uses navigateLayout, so a custom layout must
     * contain all of these.
     */
    private void initViewReferences(View v) {
        if (v == null)
            return;
        listViewLayout = v.findViewById(R.id.list_view_layout);
        listView = (ListView) v.findViewById(android.R.id.list);

        listHeaderLayout = v.findViewById(R.id.listHeaderLayout);

        searchEditBox = (EditText) v.findViewById(R.id.searchEditBox);
        searchIcon = (ImageView) v.findViewById(R.id.searchIcon);
        searchCancelButton = (ImageView) v.findViewById(R.id.searchCancelButton);

        navigateLayout = v.findViewById(R.id.favorites_navigation_layout);
        navigateText = (TextView) v.findViewById(R.id.favorites_navigation_text);
        navigationIcon = (ImageView) v.findViewById(R.id.favorites_navigation_icon);

        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        adViewBottom = v.findViewById(R.id.adViewBottom);
        adViewBottomImage = (ImageView) v.findViewById(R.id.adViewBottomImage);

        searchBoxLayout = v.findViewById(R.id.searchBoxLayout);

        listViewTopText = (TextView) v.findViewById(R.id.list_view_top_text);

        viewPager = (DeactivateViewPager) v.findViewById(R.id.horizontalContainerPager);

        placeHolder = new PlaceholderScreen(v);
    }

    private void configureViews(View v) {
        searchEditBox.addTextChangedListener(this);
        searchEditBox.setHint(LocalizationManager.getString("search"));

        // A zero cache hint and a fully transparent selector drawable mean rows get no solid
        // scrolling background and no pressed highlight.
        listView.setCacheColorHint(0);
        listView.setSelector(new ColorDrawable(0));

        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        // The combined adapter is attached once; onLoadFinished only swaps cursors in its children
        // and notifies it.
        listView.setAdapter(getAdapter());

        // The placeholder is visible from the start and stays until a load returns rows, so a list
        // whose first load is empty keeps this text.
        placeHolder.getPlaceholderText().setText(getEmptyListText());
        placeHolder.getPlaceholderButton().setText(LocalizationManager.getString("open_sessions"));
        placeHolder.hideButton();
        placeHolder.showPlaceholder();

        if (isFavoritesList) {
            placeHolder.showImage();
        } else {
            placeHolder.hideImage();
        }

        // The bottom banner appears only when the layout contains it and bottomAdViewEnabled was
        // set before the view was created.
        if (adViewBottom != null && bottomAdViewEnabled) {
            adViewBottom.setVisibility(View.VISIBLE);
            adViewBottom.setOnClickListener(this);
        }

        searchIcon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
        searchCancelButton.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
        searchCancelButton.setOnClickListener(this);

        viewPager.setAdapter(viewPagerCursorAdaptor);

        // Now that the views exist, the stored flag can decide whether the search header is
        // visible.
        setShowSearchBox(showSearchBox);
        setUpFilterSpinner(listHeaderLayout);
    }

    private void setUpFilterSpinner(View listHeaderLayout) {
        if (listHeaderLayout == null)
            return;
        Spinner tracksFilterSpinner = (Spinner) listHeaderLayout.findViewById(R.id.tracks_filter_spinner);
        // getTracksFilterAdapter builds a new adapter and reassigns tracksAdapter. Cursors from
        // the track loader therefore go to this spinner's adapter, not to the one created in
        // onCreate.
        // A list without tracks but with the booth-location filter shows that filter (filterAdapter
        // from onCreate, which the location loader fills) and handles its selection.
        final boolean locationFilter = filterAdapter != null && !isTrackFilterEnabled(getListQueryProviderQuery());
        tracksFilterSpinner.setAdapter(locationFilter ? filterAdapter : getTracksFilterAdapter());
        // Starts on the first row, the "all" entry, before the listener is attached.
        tracksFilterSpinner.setSelection(0, false);
        tracksFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (locationFilter) {
                    handleSpinnerItemSelected(position);
                    return;
                }

                // On the tracks path a cursor row selects one track and the String "all" entry
                // clears the filter; both paths then reload the spinner and the list.
                Object spinnerItem = parent.getSelectedItem();
                if (spinnerItem instanceof Cursor) {
                    loadListsForSelection((Cursor) spinnerItem);
                } else {
                    loadListsForAllTracks();
                }
                restartLoaders();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Visibility depends on filterAdapter even when the spinner shows a freshly built tracks
        // adapter, so a track filter is visible only if onCreate also created filterAdapter.
        if (filterAdapter != null && filterAdapter.getCount() > 0) {
            tracksFilterSpinner.setVisibility(View.VISIBLE);
        } else {
            tracksFilterSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the uuid from whatever row the selected cursor is positioned on. A uuid t1 gives
     * <table>.<track uuid column>='t1', and the same string is written into the parameters.
     */
    private void loadListsForSelection(Cursor spinnerItem) {
        String trackUuid = spinnerItem
                .getString(spinnerItem.getColumnIndex(EntityColumns.TRACK.UUID));
        filter = DatabaseEntityHelper.getTableName(getEntity()) + "."
                + EntityColumns.TRACK_UUID + "='"
                + escapeSqlLiteral(trackUuid) + "'";
        getParameters().putString(FILTER_QUERY, filter);
    }

    /**
     * Writing null keeps the parameters in step with the field, so an earlier track condition is
     * not left behind.
     */
    private void loadListsForAllTracks() {
        filter = null;
        getParameters().putString(FILTER_QUERY, filter);
    }

    // Doubles single quotes so the value can be embedded in a quoted SQL literal.
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * navigateLayout is used unconditionally, while the text and icon are tinted only when the
     * layout provides them.
     */
    private void configureMapFavoritesNavigationButton(View v) {
        navigateLayout.setVisibility(showMapFavoritesNavigationButton ? View.VISIBLE : View.GONE);
        navigateLayout.setOnClickListener(this);

        if (navigateText != null) {
            navigateText.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        }

        if (navigationIcon != null) {
            navigationIcon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
        }
    }

    @Override
    public void onResume() {
        // Receivers are registered on every resume and unregistered in onPause.
        registerBroadcastReceivers();
        super.onResume();
    }

    /**
     * Both filters match on action strings alone, so senders must use exactly these actions.
     */
    private void registerBroadcastReceivers() {
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED"));
        getActivity().registerReceiver(favoritesBroadcastReceiver, new IntentFilter("BROADCAST_ENTITY_ITEM_FAVORITED"));
    }

    @Override
    public void onDestroy() {
        if (queryProviderVector != null)
            queryProviderVector.clear();
        if (adapter != null) {
            adapter = null;
        }

        super.onDestroy();

        // onPause has already unregistered the receivers by this point, so this call relies on the
        // catch below.
        unregisterBroadcastReceivers();
    }

    private void unregisterBroadcastReceivers() {
        // unregisterReceiver throws for a receiver that is not registered; the catch turns that
        // into a log entry instead of an exception out of a lifecycle call.
        try {
            if (favoritesBroadcastReceiver != null) {
                getActivity().unregisterReceiver(favoritesBroadcastReceiver);
            }
            if (broadcastReceiver != null) {
                getActivity().unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    @Override
    public void onPause() {
        // Collapses the toolbar search before the screen is left.
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
        if (!isFavoritesList) {
            setStandardNavigationMode();
        }
        unregisterBroadcastReceivers();
        super.onPause();
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        // The enum is saved through toString and read back with valueOf, which requires toString
        // to return the constant's name.
        if (entity != null) {
            outState.putString("entity", entity.toString());
        }
        outState.putInt("spinnerItemSelected", getSpinnerItemSelected());

        // Only a single-provider list saves its query, because restoreInstanceState rebuilds
        // providers through the factory from one entity and one filter query.
        if (queryProviderVector.size() == 1) {
            String query = queryProviderVector.firstElement().getQueryProvider().query;
            if (!TextUtils.isEmpty(query)) {
                outState.putString("filterApplied", query);
            } else {
                outState.remove("filterApplied");
            }
        }
        super.saveInstanceState(outState);
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        // Restoring needs a live view; without one, the saved spinner position and filter are
        // ignored.
        if (savedInstanceState != null && this.getView() != null) {
            String savedEntity = savedInstanceState.getString("entity");
            String filterQuery = savedInstanceState.getString("filterApplied");
            if (!TextUtils.isEmpty(savedEntity) && queryProviderVector.isEmpty()) {
                DatabaseEntityAliases entity = DatabaseEntityHelper.DatabaseEntityAliases.valueOf(savedEntity);
                // A page recreated without its providers gets them from a fresh fragment built for
                // the saved entity and filter, through selfInit; a page built with its own (a pager's
                // new page handed the state of the one it replaces) keeps them.
                ListViewFragment restoredListViewFragment = (ListViewFragment) ListViewFragmentFactory.getListViewFragment(getActivity(), entity,
                        filterQuery, true, meglink);
                selfInit(restoredListViewFragment);
            }
            // applyLastSelectedItem makes handleSpinnerItemSelected record the position only once
            // the spinner reports this restored value again.
            setSpinnerItemSelected(savedInstanceState.getInt("spinnerItemSelected"));
            applyLastSelectedItem = true;
        }
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
        // The activity title changes only when the base class allows it; the field is updated in
        // either case, so onCreateOptionsMenu can apply it later.
        if (isTitleUpdateAllowed()) {
            getActivity().setTitle(title + "");
        }
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        setTitle(title);

        // isListEmpty becomes true only when a search returned no rows, so the toolbar search is
        // offered until then and again after a non-empty load.
        if (showToolbarSearch && !isListEmpty) {
            addSearchView(menu);
        }

        if (EventsManager.getInstance().isHomeButtonVisibleInApp()) {
            addHomeMenuItem(menu);
        }

        // A favourites list offers the actions onOptionsItemSelected handles for its entity.
        if (isFavoritesList && entity == DatabaseEntityAliases.SESSION) {
            menu.add(0, R.id.add_to_calendar, 0, LocalizationManager.getString("add_to_calendar"));
        } else if (isFavoritesList && entity == DatabaseEntityAliases.BOOTH && CurrentEventConfigurationProvider.isFavoritesNavigationEnabled()) {
            menu.add(0, R.id.favorites_navigation, 0, LocalizationManager.getString("favorites_navigation_screen_title"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        if (item.getItemId() == R.id.share) {
            LoggingUtils.logEventInGA("Favorites screen", "Export all", null);
            // Export covers all favourites of the list's entity, not only the rows currently
            // filtered.
            new ExportFavoritesTask(getActivity(), entity, false).execute();

        } else if (item.getItemId() == R.id.add_to_calendar) {
            // Reads every favourite session of the logged-in attendee, regardless of this list's
            // search or filter.
            Cursor allItemsCursor = DBQueriesProvider.getFavoritesQueryForEntity(getActivity(), DatabaseEntityAliases.SESSION,
                    EventsManager.getInstance().getLoggedAttendeeUuid()).toCursor(getActivity());
            // With no cursor or no rows, nothing is added and false is returned; an empty cursor
            // is closed first.
            if (allItemsCursor == null || allItemsCursor.getCount() < 1) {
                if (allItemsCursor != null)
                    allItemsCursor.close();
                return false;
            }

            List<ContentValues> list = new ArrayList<ContentValues>();

            // moveToFirst cannot fail here because the count was checked above, so the do-while
            // copies every row exactly once before the cursor is closed.
            allItemsCursor.moveToFirst();
            do {
                ContentValues cv = new ContentValues();
                DatabaseUtils.copyCursorToContentValues(allItemsCursor, cv);
                list.add(cv);
            } while (allItemsCursor.moveToNext());
            allItemsCursor.close();
            DateTimeUtils.bulkAddToCalendar(getActivity(), list);

        } else if (item.getItemId() == R.id.favorites_navigation) {
            FavoritesNavigationUtils.getMapNavigationFavoritesListFragment(getActivity(), false, true, false)
                    .show(getFragmentManager(), "mapFavoriteBoothSelect");
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Redraws the list and both spinner adapters without requerying, for example after new strings
     * or banner images arrive.
     */
    @Override
    public void updateFragment() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
        if (filterAdapter != null)
            filterAdapter.notifyDataSetChanged();
        if (timesAdapter != null)
            timesAdapter.notifyDataSetChanged();
    }

    @Override
    public void setSearchBoxHint(String string) {
        searchBoxHint = string;

        if (searchEditBox != null) {
            searchEditBox.setHint(string);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
        if (searchView != null) {
            searchView.setQuery("", true);
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Builds the same two fragments as onTextChanged: "Ann" gives " like '%ann%'" and " like
        // '%ANN%'". searchMenuItem must be set whenever non-empty text can arrive here.
        if (!TextUtils.isEmpty(newText)) {
            searchMenuItem.expandActionView();
            String firstPart = " like '%" + escapeSqlLiteral(newText.toLowerCase()) + "%'";
            String secondPart = " like '%" + escapeSqlLiteral(newText.toUpperCase()) + "%'";
            searchQueriesArray = new String[]{firstPart, secondPart};
        } else {
            searchQueriesArray = null;
        }
        // Only the list loaders rerun; the spinner's filter rows do not depend on the search text.
        restartListLoaders();
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Closing the toolbar search drops the search fragments and reloads the full list.
        Utils.hideKeyBoard(getActivity(), getView().getWindowToken());
        searchQueriesArray = null;
        restartListLoaders();
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        super.onMenuItemActionExpand(item);
        return true;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void setFilterAdapter(MultiAdapter adapter) {
        this.filterAdapter = adapter;
    }

    /**
     * Booths and products get the location filter only when the event enables it and the list is
     * not a favourites list; every other entity, or a null one, gets false.
     */
    private boolean isBoothLocationFilterEnabled() {
        boolean isBoothLocationFilterEnabled = false;
        // booth location filter only for booths and products
        if (entity != null) {
            if (entity.name().equalsIgnoreCase(DatabaseEntityAliases.BOOTH.name())) {
                isBoothLocationFilterEnabled = CurrentEventConfigurationProvider.isExhibitorLocationFilterEnabled();
                isBoothLocationFilterEnabled &= !isFavoritesList;
                if (isBoothLocationFilterEnabled) {
                    return true;
                }
            }
            if (entity.name().equalsIgnoreCase(DatabaseEntityAliases.PRODUCT.name())) {
                isBoothLocationFilterEnabled = CurrentEventConfigurationProvider.isExhibitorLocationFilterEnabled();
                isBoothLocationFilterEnabled &= !isFavoritesList;
                if (isBoothLocationFilterEnabled) {
                    return true;
                }
            }
        }
        return false;
    }

    private CustomSimpleCursorAdapter locationsAdapter;

    /**
     * First row is a localized "all locations" entry, followed by location titles from a cursor
     * adapter that starts empty and is filled by the LOCATION_FILTER_QUERY_ID loader through
     * locationsAdapter.
     */
    public MultiAdapter getBoothLocationsAdapter(FragmentActivity activity) {
        MultiAdapter boothLocationsadapter = new MultiAdapter();
        boothLocationsadapter.addAdapter(AdapterFactory.getArrayAdapterForFilterTitle(activity, ListViewFragmentUtils.getSpinnerLayout(),
                new String[]{LocalizationManager.getString("all_locations")}));

        // The cast of null only names the class for a static field read; Java does not dereference
        // the null for that, so nothing is thrown. Each location row is recoloured with the
        // event's primary and font colours.
        boothLocationsadapter.addAdapter(locationsAdapter = new CustomSimpleCursorAdapter(activity, ListViewFragmentUtils.getSpinnerLayout(),
                null, new String[]{((EntityColumns.BOOTH) null).LOCATION_TITLE}, new int[]{android.R.id.text1}) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                v.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
                ((TextView) v.findViewById(android.R.id.text1)).setTextColor(CurrentEventConfigurationProvider.getEventFontColor());

                View spinnerColor = v.findViewById(R.id.spinnerColor);
                if (spinnerColor != null)
                    spinnerColor.setVisibility(View.GONE);
                return v;
            }
        });
        return boothLocationsadapter;
    }

    /**
     * Also reassigns tracksAdapter, so the TRACK_FILTER_QUERY_ID loader fills whichever tracks
     * adapter was built most recently.
     */
    private MultiAdapter getTracksFilterAdapter() {
        MultiAdapter tracksAndScheduleFilterAdapter = new MultiAdapter();
        tracksAndScheduleFilterAdapter.addAdapter(AdapterFactory.getArrayAdapterForSessionsFilterTitle(getActivity(),
                ListViewFragmentUtils.getFilterSpinnerLayout(), new String[]{LocalizationManager.getString("all_tracks")}));
        tracksAndScheduleFilterAdapter.addAdapter(tracksAdapter = new CustomSimpleCursorAdapter(getActivity(),
                R.layout.attendee_filter_spinner_item, null, new String[]{EntityColumns.TRACK.TITLE}, new int[]{R.id.sort_text}) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                Cursor cursor = (Cursor) getItem(position);
                // The colour column must hold a decimal integer colour; "-16777216", for example,
                // parses to 0xFF000000, opaque black, while any other non-empty text makes
                // parseInt throw. An empty value hides the colour swatch.
                String color = cursor.getString(cursor.getColumnIndex(EntityColumns.TRACK.COLOR));

                View sort_icon = v.findViewById(R.id.sort_icon);
                TextView sort_text = (TextView) v.findViewById(R.id.sort_text);
                if (!TextUtils.isEmpty(color)) {
                    sort_icon.setVisibility(View.VISIBLE);
                    v.findViewById(R.id.sort_list_item).setVisibility(View.VISIBLE);
                    sort_icon.setBackgroundColor(Integer.parseInt(color));
                    sort_text.setTextColor(Integer.parseInt(color));
                } else {
                    sort_icon.setVisibility(View.GONE);
                }
                return v;
            }
        });
        return tracksAndScheduleFilterAdapter;
    }

    /**
     * The spinner query is restarted first, then every list query; at most one of the two filter
     * loaders runs, with the same precedence as in onCreate.
     */
    private void restartLoaders() {
        if (isTrackFilterEnabled(getListQueryProviderQuery())) {
            getLoaderManager().restartLoader(TRACK_FILTER_QUERY_ID, null, this);
        } else if (isBoothLocationFilterEnabled()) {
            getLoaderManager().restartLoader(LOCATION_FILTER_QUERY_ID, null, this);
        }
        restartListLoaders();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Filter loaders build their queries from the first provider's query; any other id is a
        // list loader whose provider sits at that index, and its query receives the current search
        // fragments and filter.
        if (id == TRACK_FILTER_QUERY_ID) {
            return DBQueriesProvider.getTracksQueryForEntity(getActivity(), getEntity(), getListQueryProviderQuery()).toCursorLoader(getActivity());
        } else if (id == LOCATION_FILTER_QUERY_ID) {
            return DBQueriesProvider.getBoothLocationFilterQuery(getActivity(), getListQueryProviderQuery()).toCursorLoader(getActivity());
        } else {
            ListQueryProvider listQueryProvider = queryProviderVector.get(id).getQueryProvider();
            return DBQueriesProvider.getQueryForListQueryProvider(getActivity(), listQueryProvider, searchQueriesArray, filter).toCursorLoader(
                    getActivity());
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> l, Cursor data) {
        // A null or already closed cursor is ignored, so the adapters keep their previous data.
        if (data != null && !data.isClosed()) {
            if (l.getId() == TRACK_FILTER_QUERY_ID) {
                // Filter rows are applied only when the matching cursor adapter exists;
                // refreshFilterAdapterAndActionBar assumes filterAdapter is set whenever they do.
                if (tracksAdapter != null) {
                    tracksAdapter.changeCursor(data);
                    refreshFilterAdapterAndActionBar();
                }
            } else if (l.getId() == LOCATION_FILTER_QUERY_ID) {
                if (locationsAdapter != null) {
                    locationsAdapter.changeCursor(data);
                    refreshFilterAdapterAndActionBar();
                }
            } else {

                // The loader id is the index of the provider whose query produced this cursor.
                CustomSimpleCursorAdapter currentAdapter = queryProviderVector.get(l.getId());
                currentAdapter.changeCursor(data);
                updateTopViewsImageServiceInAdapters();
                adapter.notifyDataSetChanged();

                // view pager uses the first list query.
                if (l.getId() == 0) {
                    viewPagerCursorAdaptor.swapCursor(data, currentAdapter.getQueryProvider().entity);
                    viewPagerCursorAdaptor.notifyDataSetChanged();
                }

                // The progress bar goes away on the first finished list load, whether or not it
                // returned rows.
                progressBar.setVisibility(View.GONE);

                // Empty is judged across all providers together. An empty result shows the
                // placeholder only while a search is active; an empty list without a search
                // changes neither view.
                if (isCursorAdaptersEmpty()) {
                    if (placeHolder != null && searchQueriesArray != null) {
                        listView.setVisibility(View.GONE);
                        placeHolder.showPlaceholder();
                        placeHolder.getPlaceholderText().setText(LocalizationManager.getString("empty_search_text"));
                        isListEmpty = true;
                    }
                } else {
                    listView.setVisibility(View.VISIBLE);
                    if (placeHolder != null) {
                        placeHolder.hidePlaceholder();
                    }
                    isListEmpty = false;
                }
                // Session lists return to the last tapped row after each load; with scroll-to-time
                // enabled, that selection is then replaced by the current time's section when one
                // is found.
                if (entity != null
                        && entity.name().equalsIgnoreCase(DatabaseEntityAliases.SESSION.name())) {
                    listView.setSelection(listItemSelectedPosition);
                    if (isScrollToTimeEnabled) {
                        scrollToTimePosition(currentAdapter);
                    }
                }
            }
        }
    }

    /**
     * Refreshes only filterAdapter; a spinner that shows a separately built tracks adapter relies
     * on that adapter's own cursor change.
     */
    private void refreshFilterAdapterAndActionBar() {
        filterAdapter.notifyDataSetChanged();
    }

    /**
     * Switches between the pager and the list: when shown, the pager gets focus of the given page
     * and the list becomes invisible; when hidden, the pager is disabled. A position of 5 with 3
     * pages leaves the pager on its current page.
     */
    public void showViewPagerWithPosition(boolean show, int position) {
        if (viewPager != null) {
            viewPager.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }

        if (viewPager != null) {
            viewPager.setEnabled(show);
        }
        if (viewPager != null && show && viewPager.getAdapter() != null && viewPager.getAdapter().getCount() > position) {
            viewPager.setCurrentItem(position);
        }

        if (listView != null) {
            listView.bringToFront();
        }
        if (listView != null) {
            listView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Sums the counts of every provider adapter: counts 0 and 0 give true, 0 and 4 give false, and
     * a null vector counts as empty.
     */
    private boolean isCursorAdaptersEmpty() {
        int totalItems = 0;
        if (queryProviderVector != null) {
            for (CustomSimpleCursorAdapter adapter : queryProviderVector) {
                totalItems += adapter.getCount();
            }
        }
        return totalItems == 0;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public void setShowMapFavoritesNavigationButton(boolean display) {
        this.showMapFavoritesNavigationButton = display;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.favorites_navigation_layout) {
            dismiss();
            // The navigation link lists the favourite booth location uuids, comma separated, after
            // the fixed prefix; the dialog is dismissed before the link is handled.
            String meglink = "meglink://favorites_navigation|"
                    + Utils.getCommaSeparatedListString(MapFavoritesNavigationManager.getInstance(getActivity()).getFavoritesBoothLocationUuidList());
            FragmentLauncher.handleMeglink(getActivity(), null, meglink, 0, null);
        } else if (v.getId() == R.id.searchCancelButton) {
            // Clearing the box triggers onTextChanged through the text watcher, which drops the
            // search fragments and reloads the list.
            searchEditBox.setText(null);
            Utils.hideKeyBoard(getActivity(), searchEditBox.getWindowToken());
        } else if (v.getId() == R.id.adViewBottom) {
            // An empty banner link makes the tap do nothing.
            if (!TextUtils.isEmpty(CurrentEventConfigurationProvider.getBottomBannerAdsLink())) {
                FragmentLauncher.handleMeglink(getActivity(), null, CurrentEventConfigurationProvider.getBottomBannerAdsLink(),
                        0, null);
            }
        } else if (v.getId() == R.id.open_map_halls_layout){
            FragmentLauncher.handleMeglink(getActivity(), MeglinkUtils.getTitleForEntity(DatabaseEntityAliases.MAP, null), "meglink://maps/collection", 0, null);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        handleSpinnerItemSelected(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long id) {
        return handleSpinnerItemSelected(itemPosition);
    }

    private boolean handleSpinnerItemSelected(int position) {
        // Records the position unless a restore is pending and this is a different position.
        // Example: saved position 2 restored, spinner first reports 0, which is not recorded, then
        // 2, which is recorded and clears the pending flag.
        if (!applyLastSelectedItem || position == getSpinnerItemSelected()) {
            applyLastSelectedItem = false;
            setSpinnerItemSelected(position);
        }

        Object spinnerItem = filterAdapter.getItem(position);
        // Reset before the type test, so the "all" entry, a favourites choice and an unknown item
        // all leave no condition behind.
        filter = null;
        if (spinnerItem instanceof String) {
            // the "all" entry: no filter
        } else if (spinnerItem instanceof Cursor) {
            // A cursor row becomes an equality condition on the track uuid or the location title,
            // each quoted after escaping; with neither filter enabled, the row yields no
            // condition.
            if (isTrackFilterEnabled(getListQueryProviderQuery())) {
                String trackUuid = ((Cursor) spinnerItem)
                        .getString(((Cursor) spinnerItem).getColumnIndex(EntityColumns.TRACK.UUID));
                filter = DatabaseEntityHelper.getTableName(getEntity()) + "."
                        + EntityColumns.TRACK_UUID + "='"
                        + escapeSqlLiteral(trackUuid) + "'";
            } else if (isBoothLocationFilterEnabled()) {
                String filterName = ((Cursor) spinnerItem)
                        .getString(((Cursor) spinnerItem).getColumnIndex(((EntityColumns.BOOTH) null).LOCATION_TITLE));
                filter = DatabaseEntityHelper.getTableName(getEntity()) + "."
                        + EntityColumns.LOCATION_TITLE + "='"
                        + escapeSqlLiteral(filterName) + "'";
            }
        } else if (spinnerItem instanceof FavoritesFilterItem) {
            // Favourites lists change sections and sort order instead of filtering rows; the new
            // filter type is applied to every provider before the reload below.
            filterType = ((FavoritesFilterItem) spinnerItem).getFilterType();
            updateFavoritesListQueryProviders();
        } else {
            // Unknown items report the selection as unhandled and skip the reload, although filter
            // has already been cleared.
            return false;
        }
        restartListLoaders();
        return true;
    }

    /**
     * Two LIKE fragments, lower-cased and upper-cased search text, or null when there is no
     * search.
     */
    private String[] searchQueriesArray;

    FavoritesFilterItem.FavoritesFilterType filterType = null;

    /**
     * Last spinner position recorded through handleSpinnerItemSelected or restored state; saved in
     * saveInstanceState.
     */
    private int spinnerItemSelected;

    private ViewPagerCursorAdaptor viewPagerCursorAdaptor;

    DeactivateViewPager viewPager;
    boolean outAnimRunning = false;

    public int getSpinnerItemSelected() {
        return spinnerItemSelected;
    }

    public void setSpinnerItemSelected(int spinnerItemSelected) {
        this.spinnerItemSelected = spinnerItemSelected;
    }

    /**
     * Adds a row source to the visible list only; it gets no loader unless it is also registered
     * through addListQueryProvider.
     */
    public void addAdapter(MEGAdapter adapter) {
        this.adapter.addAdapter(adapter);
    }

    public MultiAdapter getAdapter() {
        return adapter;
    }

    public void setTabListViewOnItemOnClickListener(ListViewItemClickListener onItemOnclickListener) {
        this.onItemClickListener = onItemOnclickListener;
    }

    public void setOnItemOnClickListener(ListViewItemClickListener onItemOnclickListener) {
        this.onItemClickListener = onItemOnclickListener;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        if (getView() != null) {
            Utils.hideKeyBoard(getActivity(), getView().getWindowToken());

            if (CurrentEventConfigurationProvider.isActionBarIconEnabled() && getActivity() != null) {
                getActivity().getActionBar();
            }
        }

        // Without a click listener the tap only hides the keyboard.
        if (onItemClickListener != null) {
            // ListView positions include header rows, so one header and a tap on position 3 give
            // adapter position 2; this value is stored for reselection and passed to the listener
            // with the current search fragments.
            position -= listView.getHeaderViewsCount();
            setListItemSelectedPosition(position);
            onItemClickListener.onItemClick(getActivity(), adapter, view, position, searchQueriesArray);
        }
    }

    public void setAdViewInListItemsEnabled(boolean isAdViewEnabledInListItem) {
        adapter.setAdViewEnabled(isAdViewEnabledInListItem);
    }

    public void setBottomAdViewEnabled(boolean isBottomAdViewEnabled) {
        this.bottomAdViewEnabled = isBottomAdViewEnabled;
    }

    public void setListHeaderRightButtonParameters(boolean displayButton, String buttonText, int buttonIcon) {
        this.displayHeaderRightButton = displayButton;
        this.headerButtonText = buttonText;
        this.headerButtonIcon = buttonIcon;
    }

    /**
     * Each scroll event cancels the pending banner refresh and, while unhideAllowed is set,
     * schedules a new one 200 ms later, so the image is set only after scrolling pauses.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (bottomAdViewEnabled) {
            if (adViewBottomImage != null) {
                mHandler.removeCallbacks(unhideRunnable);
                if (unhideAllowed)
                    mHandler.postDelayed(unhideRunnable, 200);
            }
        }
    }

    /**
     * Clearing unhideAllowed means the banner image is loaded once per time the flag is set again.
     */
    private Runnable unhideRunnable = new Runnable() {
        @Override
        public void run() {
            if (getView() != null && adViewBottom != null) {
                unhideAllowed = false;
                adViewBottomImage.setImageBitmap(CurrentEventConfigurationProvider.getBottomBannerAdsImage());
            }
        }
    };

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scroll state change hides the keyboard opened from the search box.
        if (searchEditBox != null)
            Utils.hideKeyBoard(getActivity(), searchEditBox.getWindowToken());
    }

    public void setShowSearchBox(boolean showSearchbox) {
        // Before the view exists, only the flag is stored. onActivityCreated and
        // configureViews reapply the stored value once the views are there.
        setShowSearchBoxFlag(showSearchbox);
        if (getView() == null)
            return;

        // The whole list header follows the search box, so hiding the search box also hides the
        // filter spinner inside that header.
        if (listHeaderLayout != null) {
            if (showSearchBox && searchEditBox != null) {
                searchEditBox.requestFocus();
                searchBoxLayout.setVisibility(View.VISIBLE);
                listHeaderLayout.setVisibility(View.VISIBLE);
            } else {
                searchBoxLayout.setVisibility(View.GONE);
                listHeaderLayout.setVisibility(View.GONE);
            }
        }
    }

    public void setShowSearchBoxFlag(boolean showSearchbox) {
        this.showSearchBox = showSearchbox;
    }

    @Override
    public void toggleSearchBoxVisibility() {
        setShowSearchBox(!showSearchBox);
    }

    /**
     * Both values are stored, but the view is touched only for non-empty text, so an empty text
     * leaves the current top text and its visibility as they are.
     */
    public void setShowTopListViewText(boolean showTopListViewText, String text) {
        this.showTopListViewText = showTopListViewText;
        this.topListViewText = text;

        if (text != null && !TextUtils.isEmpty(text)) {

            if (listViewTopText != null) {
                listViewTopText.setVisibility(this.showTopListViewText ? View.VISIBLE : View.GONE);
                listViewTopText.setText(text);
            }
        }
    }

    public void setShowToolbarSearch(boolean showToolbarSearch) {
        this.showToolbarSearch = showToolbarSearch;
    }

    /**
     * Loader ids run from 0 to size-1, matching queryProviderVector. While the fragment is hidden
     * no loader restarts, so a search or filter change made then shows only after a later restart.
     */
    public void restartListLoaders() {
        try {
            if (getQueryProviderVector() != null) {
                int loaderCount = getQueryProviderVector().size();
                for (int i = 0; i < loaderCount; i++) {
                    if (!this.isHidden())
                        getLoaderManager().restartLoader(i, null, this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the whole box instead of the changed range and builds the same case pair as the
        // toolbar search: "rob" gives " like '%rob%'" and " like '%ROB%'".
        if (searchEditBox != null) {
            String searchString = searchEditBox.getText().toString();
            if (!TextUtils.isEmpty(searchString)) {
                String firstPart = " like '%" + escapeSqlLiteral(searchString.toLowerCase()) + "%'";
                String secondPart = " like '%" + escapeSqlLiteral(searchString.toUpperCase()) + "%'";
                searchQueriesArray = new String[]{firstPart, secondPart};
            } else {
                searchQueriesArray = null;
            }
            restartListLoaders();
        }

    }

    public void setEntity(DatabaseEntityAliases entity) {
        this.entity = entity;
    }

    public DatabaseEntityAliases getEntity() {
        return this.entity;
    }

    /**
     * Only non-favourites booth and session lists ask the database whether tracks apply to the
     * given query; other entities, a null entity or a favourites list give false.
     */
    public boolean isTrackFilterEnabled(String query) {
        boolean ret = false;
        if (!isFavoritesList && entity != null) {
            switch (entity) {
                case BOOTH: {
                    ret = DatabaseUtils.isTracksForEntityEnabled(getActivity(), query, DatabaseEntityAliases.BOOTH);
                    break;
                }
                case SESSION: {
                    ret = DatabaseUtils.isTracksForEntityEnabled(getActivity(), query, DatabaseEntityAliases.SESSION);
                    break;
                }
                default:
                    ret = false;
            }
        }
        return ret;
    }

    /**
     * With one provider its query is returned; with two or more, the second provider's query is
     * used, so for providers A and B the filter queries follow B. An empty or null vector gives
     * null.
     */
    private String getListQueryProviderQuery() {
        ListQueryProvider qp = null;
        String ret = null;
        if (queryProviderVector != null && queryProviderVector.size() > 0) {
            if (queryProviderVector.size() <= 1) {
                qp = queryProviderVector.get(0).getQueryProvider();
            } else {
                qp = queryProviderVector.get(1).getQueryProvider();
            }
        }
        if (qp != null) {
            ret = qp.query;
        }
        return ret;
    }

    /**
     * indexOf returns the first match, so adding the same adapter twice restarts the first one's
     * loader. Before attachment the loader is started later by restartLoaders.
     */
    public void addListQueryProvider(CustomSimpleCursorAdapter query) {
        queryProviderVector.add(query);
        int loaderId = queryProviderVector.indexOf(query);
        if (isAdded())
            getLoaderManager().restartLoader(loaderId, null, this);
    }

    public Vector<CustomSimpleCursorAdapter> getQueryProviderVector() {
        return queryProviderVector;
    }

    public void setIsFavoritesList(boolean b) {
        this.isFavoritesList = b;

    }

    public void setFavoriteListType(DatabaseEntityAliases entity) {
        this.favoriteListType = entity;
    }

    /**
     * Must be set before onCreate, because the filter tests, menu entries, placeholder image and
     * header title all read it.
     */
    boolean isFavoritesList = false;

    private BroadcastReceiver favoritesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Favourites changed elsewhere: the rows redraw their stars.
            if (adapter != null) {
                // Only redraws the rows, so favourite markers refresh without requerying.
                adapter.notifyDataSetChanged();
            }
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED")) {
                String packageName = intent.getStringExtra("BROADCAST_PARAM_PACKAGE_NAME");
                // Only updates to these four packages trigger a refresh; any other package name,
                // or a missing one, is ignored.
                if (packageName != null && (packageName.equals("android_i18n") || packageName.equals("android_table_banner_ads")
                        || packageName.equals("android_bottom_banner_ads") || packageName.equals("android_data"))) {
                    updateFragment();
                }

            }
        }
    };

    /**
     * Finds the first section of today's sessions that is current or still to come and selects its
     * row. Section values must be millisecond timestamps written as digits, since Long.parseLong
     * throws on other text.
     */
    private void scrollToTimePosition(CustomSimpleCursorAdapter currentCursorAdapter) {
        if (listView == null) {
            return;
        }

        // Cleared on each call so positions from an earlier cursor cannot be chosen.
        sectionPositions.clear();
        for (int i = 0; i < currentCursorAdapter.getCursor().getCount(); i++) {
            // Each row is rendered through the combined adapter before currentCursorAdapter's
            // section value is read, and the index i is used directly as a list position.
            if (getAdapter().getView(i, null, listView) != null) {
                String sessTime = currentCursorAdapter.getSectionValue();
                if (!TextUtils.isEmpty(sessTime)) {
                    if (EventsManager.getInstance().isCurrentDay(Long.parseLong(sessTime))) {
                        // A HashMap keyed by time keeps the last row index seen for each time:
                        // rows 0, 1 and 2 all at 9:00 leave 9:00 mapped to 2.
                        sectionPositions.put(Long.parseLong(sessTime), i);
                    }
                }
            }
        }

        Event event = EventsManager.getInstance().getCurrentEvent();
        if (sectionPositions.size() > 0 && event != null) {
            Calendar cal = Calendar.getInstance(event.getTimeZone());

            // The TreeMap orders the sections by ascending time, so the loop stops at the earliest
            // match.
            Map<Long, Integer> sessionTimeMap = new TreeMap<Long, Integer>(sectionPositions);
            long timeNow = cal.getTimeInMillis();

            Set set = sessionTimeMap.entrySet();
            Iterator i = set.iterator();

            while (i.hasNext()) {
                Map.Entry me = (Map.Entry) i.next();
                Long time = (Long) me.getKey();
                int scrollPosition = (Integer) me.getValue();
                // A section matches when its converted value equals that of the current time, or
                // when it starts now or later. If every section of the day is earlier and none
                // converts to the same value as now, nothing is selected.
                if (currentCursorAdapter.convertSectionValue(Long.toString(time)).equalsIgnoreCase(
                        currentCursorAdapter.convertSectionValue(Long.toString(timeNow))) || timeNow <= time) {
                    listView.setSelection(scrollPosition);
                    currentCursorAdapter.setScrollSectionInMillis(time);
                    break;
                }

            }
        }
    }

    protected void updateTopViewsImageServiceInAdapters() {
        if (listView != null) {
            // Hands the list view and the base class's activityComponent to every child adapter
            // after each load.
            adapter.setImageServiceComponents(listView, activityComponent, 0);
        }
    }

    public void setIsScrollToTimeEnabled(boolean enabled) {
        this.isScrollToTimeEnabled = enabled;
    }

    public void setListItemSelectedPosition(int adapterPosition) {
        this.listItemSelectedPosition = adapterPosition;
    }

    public void setListLayout(int listLayout) {
        this.listLayout = listLayout;
    }

    public Spinner getListHeaderLeftSpinner() {
        return listHeaderLeftSpinner;
    }

    public Spinner getListHeaderRightSpinner() {
        return listHeaderRightSpinner;
    }

    /**
     * Favourites lists use the sort icon attribute and all other lists use the filter icon
     * attribute.
     */
    private int getHeaderViewIcon() {
        if (isFavoritesList) {
            return R.styleable.MEGAppList_sortListSectionIcon;
        } else {
            return R.styleable.MEGAppList_filterListSectionIcon;
        }
    }

    private void setStandardNavigationMode() {
    }

    /**
     * Favourites lists get the sort caption; booth lists get the track or location caption with
     * the same precedence as the filters; session lists get the date caption; anything else gets
     * an empty string.
     */
    private String getHeaderViewTitle() {
        String headerViewTitle = "";
        if (isFavoritesList) {
            headerViewTitle = LocalizationManager.getString("sort_list");
        } else if (entity != null) {
            switch (entity) {
                case BOOTH: {
                    if (isTrackFilterEnabled(getListQueryProviderQuery())) {
                        headerViewTitle = LocalizationManager.getString("track_select_title_caption_booth");
                    } else if (isBoothLocationFilterEnabled()) {
                        headerViewTitle = LocalizationManager.getString("location_filter_title");
                    }
                    break;
                }
                case SESSION:
                    headerViewTitle = LocalizationManager.getString("date_filter_title");
                    break;
                default:
                    break;
            }
        }
        return headerViewTitle;
    }

    /**
     * Time of a section in milliseconds mapped to a list position; filled by scrollToTimePosition.
     */
    Map<Long, Integer> sectionPositions = new HashMap<Long, Integer>();

    /**
     * For favourites lists, each provider's section column, sort order and filter column are
     * derived from filterType and the list's entity, with sections enabled; every adapter is then
     * redrawn. The caller reloads afterwards so the new sort takes effect.
     */
    private void updateFavoritesListQueryProviders() {
        if (getQueryProviderVector() != null) {
            for (
                    CustomSimpleCursorAdapter customSimpleCursorAdapter : getQueryProviderVector()){
                ListQueryProvider listProvider = customSimpleCursorAdapter.getQueryProvider();
                if (isFavoritesList) {
                    listProvider.sectionColumnName = DatabaseEntityHelper.getSectionColumnFromFavoriteFilterType(this.entity, filterType);
                    listProvider.sortOrder = DatabaseEntityHelper.getFavoritesFilterSortOrder(this.entity, filterType);
                    listProvider.filterColumn = DatabaseEntityHelper.getSectionColumnFromFavoriteFilterType(this.entity, filterType);
                    customSimpleCursorAdapter.setDisplaySection(true, DatabaseEntityHelper.getSectionColumnFromFavoriteFilterType(
                            listProvider.entity, filterType));
                }
                customSimpleCursorAdapter.notifyDataSetChanged();
            }
        }
    }
}
