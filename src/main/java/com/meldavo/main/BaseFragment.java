package com.meldavo.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.actionbar.ActionBarMenuItem;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.imagesmanager.ImageServiceActivityComponent;
import com.meldavo.interfaces.DrawerToggleProvider;
import com.meldavo.interfaces.OnAdsTitleBarListener;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;

import java.util.Hashtable;

/**
 * Base of every screen. A screen lives in R.id.fragment_container of its activity and is reached
 * through a meglink, or is shown as a dialog with show(). The screen in the container sets the
 * activity's title, orientation, action bar and drawer indicator when it resumes. Its options menu
 * is built through onCreateOptionsMenu(ActionBarMenu, MenuInflater).
 */
public abstract class BaseFragment extends DialogFragment implements View.OnKeyListener,
        SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener, Response.Listener, Response.ErrorListener,
        View.OnClickListener {

    private static final String STATE_TITLE = "BaseFragment.title";
    protected static final String STATE_MEGLINK = "BaseFragment.meglink";
    private static final String STATE_LAYOUT = "BaseFragment.layout";
    private static final String STATE_PARAMETERS = "BaseFragment.parameters";

    protected String title;
    public DatabaseEntityHelper.DatabaseEntityAliases entity;
    protected ActionBarMenuItem searchMenuItem;
    protected SearchView searchView;
    protected ImageServiceActivityComponent activityComponent;

    private int layout;
    private String fragmentMegLink;
    private String redirectMeglink;
    private Hashtable<String, String> megLinkParameters;
    private Bundle parameters;
    private String emptyListText;
    private String searchBoxHint;
    private boolean titleUpdateAllowed;
    private boolean drawerIndicatorVisible = true;

    private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Object previous = intent.getSerializableExtra(NetworkStateManager.BROADCAST_PARAM_PREVIOUS_NETWORK_STATE);
            Object current = intent.getSerializableExtra(NetworkStateManager.BROADCAST_PARAM_CURRENT_NETWORK_STATE);
            handleNetworkStateChange(previous == NetworkStateManager.NetworkState.Online,
                    current == NetworkStateManager.NetworkState.Online);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            layout = savedInstanceState.getInt(STATE_LAYOUT, layout);
        }
        setHasOptionsMenu(true);
        activityComponent = new ImageServiceActivityComponent(getActivity());
    }

    /**
     * Inflates the layout given to setLayout; without one the screen builds its own view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (layout != 0) {
            return inflater.inflate(layout, container, false);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Saved state comes back here after the view exists, so restoreInstanceState can reach the
     * screen's views.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        restoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(networkStateReceiver, new IntentFilter(NetworkStateManager.BROADCAST_NETWORK_STATE_CHANGED));

        if (isInContentContainer()) {
            getActivity().setRequestedOrientation(getFragmentOrientation());
            applyDrawerIndicatorVisibility();
            if (getActivity() instanceof AppCompatActivity) {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    if (shouldDisplayActionBar()) {
                        actionBar.show();
                    } else {
                        actionBar.hide();
                    }
                }
            }
            if (isTitleUpdateAllowed() && title != null) {
                getActivity().setTitle(title);
            }
        }
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(networkStateReceiver);
        super.onPause();
    }

    /**
     * True for the screen shown in the activity's content container, false for a dialog, a child
     * screen or the drawer's menu.
     */
    private boolean isInContentContainer() {
        return !getShowsDialog() && getParentFragment() == null && getId() == R.id.fragment_container;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Keeps the title; the activity shows it too once title updates are allowed and the screen is
     * attached.
     */
    public void setTitle(String title) {
        this.title = title;
        if (isTitleUpdateAllowed() && getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    public boolean isTitleUpdateAllowed() {
        return titleUpdateAllowed;
    }

    public void setTitleUpdateAllowed(boolean titleUpdateAllowed) {
        this.titleUpdateAllowed = titleUpdateAllowed;
    }

    public String getFragmentMegLink() {
        return fragmentMegLink;
    }

    public void setFragmentMegLink(String fragmentMegLink) {
        this.fragmentMegLink = fragmentMegLink;
    }

    public void setRedirectMeglink(String redirectMeglink) {
        this.redirectMeglink = redirectMeglink;
    }

    public Hashtable<String, String> getMegLinkParameters() {
        return megLinkParameters;
    }

    public void setMegLinkParameters(Hashtable<String, String> megLinkParameters) {
        this.megLinkParameters = megLinkParameters;
    }

    /**
     * The screen's parameters; never null, so callers can put values straight in.
     */
    public Bundle getParameters() {
        if (parameters == null) {
            parameters = new Bundle();
        }
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public String getEmptyListText() {
        return emptyListText;
    }

    public void setEmptyListText(String emptyListText) {
        this.emptyListText = emptyListText;
    }

    /**
     * Refreshes the screen after its data changed; screens with data override it.
     */
    public void updateFragment() {
    }

    /**
     * An open drawer covers the screen, so an expanded search is closed.
     */
    public void onDrawerOpened(View drawerView) {
        if (searchMenuItem != null) {
            searchMenuItem.collapseActionView();
        }
    }

    public void onDrawerClosed(View drawerView) {
    }

    /**
     * The activity's requested orientation while this screen is shown, an ActivityInfo
     * SCREEN_ORIENTATION value.
     */
    protected int getFragmentOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public boolean shouldDisplayActionBar() {
        return true;
    }

    /**
     * Shows the drawer indicator, or the up arrow in its place. The choice is kept and applied
     * again whenever the screen resumes.
     */
    protected void configureDrawerIndicatorVisibility(boolean visible) {
        drawerIndicatorVisible = visible;
        applyDrawerIndicatorVisibility();
    }

    private void applyDrawerIndicatorVisibility() {
        if (getActivity() instanceof DrawerToggleProvider) {
            ActionBarDrawerToggle drawerToggle = ((DrawerToggleProvider) getActivity()).getDrawerToggle();
            if (drawerToggle != null) {
                drawerToggle.setDrawerIndicatorEnabled(drawerIndicatorVisible);
            }
        }
    }

    /**
     * Brings the action bar and system bars back, e.g. after an action mode ends.
     */
    public void showNavigationUI() {
        if (getActivity() == null) {
            return;
        }
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        if (getActivity() instanceof AppCompatActivity && shouldDisplayActionBar()) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    }

    /**
     * The activity's title-bar ads, to which lists report their scrolling; null when the activity
     * has none.
     */
    public OnAdsTitleBarListener getAdsTitleBarListener() {
        if (getActivity() instanceof OnAdsTitleBarListener) {
            return (OnAdsTitleBarListener) getActivity();
        }
        return null;
    }

    protected void enableTitleBarAds(boolean enabled) {
        OnAdsTitleBarListener listener = getAdsTitleBarListener();
        if (listener != null) {
            if (enabled) {
                listener.showAdsTitleBar();
            } else {
                listener.hideAdsTitleBar();
            }
        }
    }

    /**
     * The activity's bottom action bar (see OnCreateBottomBarListener).
     */
    protected View getBottomActionBar() {
        return getActivity().findViewById(R.id.bottomActionBar);
    }

    public VolleyNetworkQueue getVolley() {
        return VolleyNetworkQueue.getInstance(getActivity());
    }

    /**
     * Called while the screen is resumed, whenever the device goes online or offline.
     */
    protected void handleNetworkStateChange(boolean wasOnline, boolean isOnline) {
    }

    /**
     * Stores the screen's state; screens add their own values and call through.
     */
    public void saveInstanceState(Bundle outState) {
        outState.putString(STATE_TITLE, title);
        outState.putString(STATE_MEGLINK, fragmentMegLink);
        outState.putInt(STATE_LAYOUT, layout);
        outState.putBundle(STATE_PARAMETERS, parameters);
    }

    /**
     * Reads back what saveInstanceState stored; null when there is no saved state.
     */
    protected void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            title = savedInstanceState.getString(STATE_TITLE, title);
            fragmentMegLink = savedInstanceState.getString(STATE_MEGLINK, fragmentMegLink);
            layout = savedInstanceState.getInt(STATE_LAYOUT, layout);
            if (savedInstanceState.getBundle(STATE_PARAMETERS) != null) {
                parameters = savedInstanceState.getBundle(STATE_PARAMETERS);
            }
        }
    }

    /**
     * Back reaches the screen first; it returns true when it handled it.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        onCreateOptionsMenu(new ActionBarMenu(menu, getResources(), getActivity()), inflater);
    }

    /**
     * Where screens add their menu items.
     */
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
    }

    /**
     * The home item returns to the home screen, or to the first screen when the home screen is not
     * on the back stack. The up arrow goes back one screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_home) {
            popToHomeScreen(getParentFragmentManager());
            return true;
        }
        if (item.getItemId() == android.R.id.home && !drawerIndicatorVisible) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void addHomeMenuItem(ActionBarMenu menu) {
        ActionBarMenuItem homeItem = menu.add(Menu.NONE, R.id.action_home, Menu.NONE, LocalizationManager.getString("home"));
        homeItem.setIcon(R.drawable.we_home);
        homeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Adds the search item with this screen as the listener of its search view and of its
     * expanding and collapsing.
     */
    protected void addSearchView(ActionBarMenu menu) {
        searchView = new SearchView(menu.getActivity());
        searchView.setQueryHint(searchBoxHint != null ? searchBoxHint : LocalizationManager.getString("search"));
        searchView.setOnQueryTextListener(this);
        searchMenuItem = menu.add(Menu.NONE, R.id.search_icon, Menu.NONE, LocalizationManager.getString("search"));
        searchMenuItem.setIcon(R.drawable.action_search).setActionView(searchView);
        searchMenuItem.setOnActionExpandListener(this);
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
    }

    protected SearchView getCustomizedSearchView(String hint) {
        SearchView customizedSearchView = new SearchView(getActivity());
        customizedSearchView.setQueryHint(hint);
        return customizedSearchView;
    }

    public void setSearchBoxHint(String hint) {
        searchBoxHint = hint;
        if (searchView != null) {
            searchView.setQueryHint(hint);
        }
    }

    public void toggleSearchBoxVisibility() {
        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            } else {
                searchMenuItem.expandActionView();
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        return true;
    }

    /**
     * Shows the screen in R.id.fragment_container on top of the current one; back returns to the
     * current one. The back stack entry is named after the meglink.
     */
    public static void pushDetailsFragmentToBackStack(FragmentManager fragmentManager, BaseFragment fragment, String megLink, Context context) {
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(megLink)
                .commit();
    }

    /**
     * Shows the screen in place of the current one: the current screen's back stack entry is
     * dropped first, so back skips it. The first entry stays: in MainActivity it holds the drawer
     * menu.
     */
    public static void replaceFragmentInBackStack(FragmentManager fragmentManager, BaseFragment fragment, String megLink, Context context) {
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack();
        }
        pushDetailsFragmentToBackStack(fragmentManager, fragment, megLink, context);
    }

    private static void popToHomeScreen(FragmentManager fragmentManager) {
        for (int i = fragmentManager.getBackStackEntryCount() - 1; i >= 0; i--) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
            if (entry.getName() != null && entry.getName().contains("home_screen")) {
                fragmentManager.popBackStack(entry.getId(), 0);
                return;
            }
        }
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
            if (entry.getName() != null) {
                fragmentManager.popBackStack(entry.getId(), 0);
                return;
            }
        }
    }

    /**
     * Screens send their requests through getVolley() with themselves as listener and override
     * these (calling through) to handle the answers of their own request types.
     */
    @Override
    public void onResponse(Request request, Object response, Response handledResponse) {
        LoggingUtils.logd(getClass().getSimpleName() + " answer to " + (request != null ? request.getUrl() : null));
    }

    @Override
    public void onErrorResponse(Request request, VolleyError error) {
        LoggingUtils.logMessage(getClass().getSimpleName() + " request failed: " + (request != null ? request.getUrl() : null)
                + (error != null && error.networkResponse != null ? " (HTTP " + error.networkResponse.statusCode + ")" : ""), error);
    }

    /** Screens that take their buttons' clicks override this (calling through). */
    @Override
    public void onClick(View view) {
    }
}
