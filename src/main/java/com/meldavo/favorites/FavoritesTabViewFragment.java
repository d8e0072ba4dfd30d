/*
 * Shows the user's favourited items, items with notes, or both, as one tab per entity type that
 * has at least one such item. The mode is an alias name passed through the fragment arguments;
 * every query, tab list, layout and delete action branches on it. onResume registers a broadcast
 * receiver and calls refreshFavoritesView, which rebuilds the tab names and tab adapter, toggles
 * the empty screen and re-queries the visible page. getFragment builds each page from a per-entity
 * query and the chosen sort filter. The receiver is unregistered in onPause, so refreshes from
 * favouriting only run while the screen is resumed.
 */
package com.meldavo.favorites;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.adapters.CustomSimpleCursorAdapter;
import com.meldavo.adapters.MEGArrayAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.detailview.TabsViewFragment;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.listview.ListViewFragment;
import com.meldavo.listview.ListViewFragmentFactory;
import com.meldavo.listview.ListViewFragmentUtils;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.nativenetworking.list.AttendeesListFragment;
import com.meldavo.ngn.services.SyncMyplanService;
import com.meldavo.utils.KMShortcutsManager;
import com.meldavo.widget.MegTextView;

import java.util.ArrayList;

public class FavoritesTabViewFragment extends TabsViewFragment {

	
	/**
	 * Argument keys; newInstance writes the alias and meglink under them and onCreate reads them
	 * back.
	 */
	private static String ALIAS_BUNDLE = "alias";
	private static String MEGLINK_BUNDLE = "meglink";
	
	/**
	 * Sort chosen in the filter spinner; null until a spinner item is selected, and
	 * getFilterTypeOf passes it on only to entities that offer it.
	 */
	FavoritesFilterItem.FavoritesFilterType filterType = null;
	private String alias;
	private String meglink;
	/**
	 * Set by restoreInstanceState so the first spinner callbacks after a restore do not overwrite
	 * the saved spinnerItemSelected.
	 */
	private boolean applyLastSelectedItem;
	private int spinnerItemSelected;
	/**
	 * Any item favourited elsewhere in the app rebuilds the tabs and the visible list while this
	 * screen is resumed.
	 */
	private BroadcastReceiver favoritesBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("BROADCAST_ENTITY_ITEM_FAVORITED")) {
                        refreshFavoritesView();
                }
        }
	};

	/**
	 * Entity alias names, one per tab, filled by setFavoriteEntitiesArray; an empty array means
	 * the empty screen is shown and no share or delete menu items are added.
	 */
	String[] favoriteEntitiesTabNames;
	private MEGArrayAdapter radioAdapter;

	public FavoritesTabViewFragment(){
		super();
	}
	
	/**
	 * Returns a new instance of this fragment for the given list alias
	 * and meglink.
	 * @param alias 
	 * @param meglink 
	 */
	public static FavoritesTabViewFragment newInstance(DatabaseEntityAliases alias, String meglink) { 
		// setFragmentMegLink runs first and any arguments already present are reused, so the alias
		// and meglink are added to them rather than replacing them.
		FavoritesTabViewFragment fragment = new FavoritesTabViewFragment();
		fragment.setFragmentMegLink(meglink);
		Bundle args = fragment.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		// The enum is stored by name; the is*List checks compare getAlias() against these names.
		args.putString(ALIAS_BUNDLE, alias.name());
		args.putString(MEGLINK_BUNDLE, meglink);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The mode and meglink are read before super.onCreate, so both fields are already set when
		// the superclass's onCreate runs.
		setFavoritesFilterEnabled(true);
		
		if (this.getArguments() != null) {
			this.alias = this.getArguments().getString(ALIAS_BUNDLE);
			this.meglink = this.getArguments().getString(MEGLINK_BUNDLE);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is chosen before super.onCreateView builds the root view; an alias matching
		// none of the three modes sets no layout and no empty-list text.
		if (isFavoritesList() || isFavoritesAndNotesList()) {
			setLayout(R.layout.my_favorites_screen);
		} else if (isNotesList()) {
			setLayout(R.layout.my_notes_screen);
		}
		
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		if (isFavoritesList() || isFavoritesAndNotesList()) {
			MegTextView emptyMessage = (MegTextView) rootView.findViewById(R.id.txtVwFavoritesEmptyListMessage);
			emptyMessage.setText(LocalizationManager.getString("empty_myPlan_text"));
		} else if (isNotesList()) {
			MegTextView emptyMessage = (MegTextView) rootView.findViewById(R.id.txtVwNotesEmptyListMessage);
			emptyMessage.setText(LocalizationManager.getString("empty_note_text"));
		}

		return rootView;
	}
	
    @Override
    public void onStart() {
        super.onStart();
    	LoggingUtils.logViewInGA("Favorites screen");
    }

	@Override
	public void onResume() {		
		// Uses the raw field, so with no alias argument the title is left alone even though
		// getAlias() falls back to the favourites mode.
		if (isTitleUpdateAllowed() && alias != null) {
			if (isNotesList()) {
				getActivity().setTitle(LocalizationManager.getString("menu_section_your_event_notes"));
			} else {
				getActivity().setTitle(LocalizationManager.getString("menu_section_your_event_favorites"));
			}
		}
		
		super.onResume();
		
		// Restores the meglink from the arguments, which the delete dialog clears with
		// setFragmentMegLink(null).
		setFragmentMegLink(meglink);

    	// Registered here and unregistered in onPause, so each resume pairs with one pause.
    	registerBroadcastReceivers();
        
        // Refresh the list view whenever we resume
    	refreshFavoritesView();
	}

    @Override
    public void onPause() {
            super.onPause();
            unregisterBroadcastReceivers();
    }
    
    @Override
    public boolean onNavigationItemSelected(int position, long id) {
    	// After a restore the saved position is kept until the spinner reports that same position,
    	// which clears the flag. Example: saved 2, spinner reports 0 then 2; the first call keeps
    	// 2, the second clears the flag.
    	if (!applyLastSelectedItem || position == spinnerItemSelected) {
    		applyLastSelectedItem = false;
        	spinnerItemSelected = position;
    	}
		
		// Every page is rebuilt through notifyDataSetChanged so it picks up the new sort via
		// getFilterTypeOf.
		FavoritesFilterItem filterItem = (FavoritesFilterItem) getFavoritesFilterAdapter().getItem(position);
		filterType = filterItem.getFilterType();
		
		getFragment(getPageSelected());
		getViewPager().getAdapter().notifyDataSetChanged();
		
		return false;
	}
    
    /**
     * Re-queries only the page on screen, using the current mode's query for its entity. List
     * pages get every query provider rewritten and their adapters notified, attendee pages get a
     * new filter query and a restarted search, and any other page updates itself.
     */
    private void updateSelectedCachedFragment() {
    	BaseFragment fragment = getCachedFragment(getPageSelected());
		if (fragment != null) {
			notifyDatasetChanged();
			if (fragment instanceof ListViewFragment) {
				ListViewFragment listFragment = ((ListViewFragment)fragment);
				if (listFragment.getAdapter() != null) {
					for (CustomSimpleCursorAdapter adapter : listFragment.getQueryProviderVector()) {
                        ListQueryProvider queryProvider = adapter.getQueryProvider();
                        queryProvider.query = getListQuery(queryProvider.entity);
                        adapter.notifyDataSetChanged();
					}
                    listFragment.getAdapter().notifyDataSetChanged();
				}
			} else if (fragment instanceof AttendeesListFragment) {
                AttendeesListFragment aListFragment = (AttendeesListFragment) fragment;
                aListFragment.setFilterQuery(getListQuery(DatabaseEntityAliases.ATTENDEES));
                aListFragment.restartSearchQuery();
			} else {			
				fragment.updateFragment();
			}
		}
    }

	/** The query of a page: the entity's items with a note in the notes list, else its favourites. */
	private String getListQuery(DatabaseEntityAliases alias) {
		return isNotesList() ? FavoritesFragmentFactory.getNotesListQuery(getContext(), alias) : FavoritesFragmentFactory.getFavoritesListQuery(getContext(), alias);
	}

	@Override
	protected Fragment getFragment(int position) {
		// Each position maps to a tab name, which must be an enum constant name for valueOf to
		// succeed. With no tabs, the fragment itself is returned.
		if (radioAdapter.getCount() > 0) {
			DatabaseEntityAliases alias = DatabaseEntityAliases.valueOf((String) radioAdapter.getItem(position));
			String parameter = getListQuery(alias);
			if (alias == DatabaseEntityAliases.ATTENDEES) {
				// attendees live in the networking database: their own list, not an event-database adapter
				AttendeesListFragment attendeesList = AttendeesListFragment.newInstance(parameter);
				attendeesList.setIsFavoritesList(true);
				return attendeesList;
			}
			
			// The last argument resolves this screen's mode alias, not the page entity, so the
			// list knows whether it shows favourites, notes or both.
			return ListViewFragmentFactory.getFavoritesListFragment(getActivity(), alias, parameter, false, meglink, getFilterTypeOf(alias), DatabaseEntityHelper.resolveToDatabaseEntity(this.alias));
		} else {
			return this;
		}
	}
	
	/**
	 * The chosen sort where the page's entity offers it, else none. A sort column of sessions, such
	 * as the start time of "By date", would leave another entity's page empty.
	 */
	private FavoritesFilterItem.FavoritesFilterType getFilterTypeOf(DatabaseEntityAliases alias) {
		for (FavoritesFilterItem item : ListViewFragmentUtils.getFavoritesFilterListForEntity(getActivity(), alias)) {
			if (item.getFilterType() == filterType) {
				return filterType;
			}
		}
		return null;
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// Delete is offered only when the manager enables it and not in the notes-only mode; both
		// items need at least one tab, so the menu is rebuilt by the invalidateOptionsMenu call at
		// the end of refreshFavoritesView.
		if (FavoritesManager.getInstance(getActivity()).isDeleteFavoritesEnabled() && !isNotesList()) {
			if (favoriteEntitiesTabNames != null && favoriteEntitiesTabNames.length > 0) {
				MenuItem deleteMyPlanItem = menu.add(Menu.FIRST, R.id.deleteMyPlan, Menu.FIRST, LocalizationManager.getString("settings_delete_button"));
				deleteMyPlanItem.setIcon(R.drawable.action_delete);
				deleteMyPlanItem.setTitle(LocalizationManager.getString("settings_delete_button"));
				deleteMyPlanItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		}
		if (favoriteEntitiesTabNames != null && favoriteEntitiesTabNames.length > 0) {
			MenuItem shareMyPlanItem = menu.add(Menu.FIRST, R.id.share, Menu.FIRST, LocalizationManager.getString("export_text"));	
			shareMyPlanItem.setIcon(R.drawable.we_mail);
			shareMyPlanItem.setTitle(LocalizationManager.getString("export_text"));
			shareMyPlanItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		
		 if (EventsManager.getInstance().isHomeButtonVisibleInApp()) {
	        	addHomeMenuItem(menu);
		 }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.deleteMyPlan) {		
			Dialog dialog = showDeleteFavoritesDialog();
			dialog.show();
		}
		else if (item.getItemId() == R.id.share) {
			LoggingUtils.logEventInGA("Favorites screen", "Export all", null);
			// The export covers every favourite, or every note in notes mode, not only the visible
			// tab.
			ExportFavoritesTask exportFavoritesTask  = new ExportFavoritesTask(getActivity(), null, isNotesList());
			exportFavoritesTask.execute();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void saveInstanceState(Bundle outState) {				
		// Saved under the same key restoreInstanceState reads back.
		outState.putInt("spinnerItemSelected", spinnerItemSelected);
		
		super.saveInstanceState(outState);
	}
	
	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {			
			spinnerItemSelected = savedInstanceState.getInt("spinnerItemSelected");
			// Marks the restored position for onNavigationItemSelected to keep until the spinner
			// reaches it.
			applyLastSelectedItem = true;
		}
	}
	
	private void registerBroadcastReceivers() {	
	    getActivity().registerReceiver(favoritesBroadcastReceiver, new IntentFilter("BROADCAST_ENTITY_ITEM_FAVORITED"));
    }
	
	/**
	 * Any failure while unregistering, such as an unregistered receiver, is logged and swallowed
	 * so onPause can complete.
	 */
	private void unregisterBroadcastReceivers() {
		try {
			if (favoritesBroadcastReceiver != null) {
				getActivity().unregisterReceiver(favoritesBroadcastReceiver);
			}
		}
		catch (Exception e) {
			LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
		}
    }
	
	private void createRadioAdapter() {
		// A new adapter is built on every refresh from the current tab names. Each tab's label is
		// looked up by entity; an entity outside the switch gets an empty label. The enum is kept
		// as the view's tag.
		radioAdapter = new MEGArrayAdapter(getActivity(), R.layout.detail_view_tab_button, R.id.radio, favoriteEntitiesTabNames) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) { 
				View listView = super.getView(position, convertView, parent);
				DatabaseEntityAliases alias = DatabaseEntityAliases.valueOf((String) this.getItem(position));
				String alias_to_string = "";
				switch (alias) {
				case SESSION:
					alias_to_string = LocalizationManager.getString("menu_section_your_event_sessions");
					break;
				case DOCUMENT:
					alias_to_string = LocalizationManager.getString("menu_section_your_event_documents");
					break;
				case BOOTH:
					alias_to_string = LocalizationManager.getString("menu_section_your_event_exhibitors");
					break;
				case PRODUCT:
					alias_to_string = LocalizationManager.getString("menu_section_your_event_products");
					break;
				case BRAND:
					alias_to_string = LocalizationManager.getString("menu_section_your_event_brands");
					break;
				case PERSON:
					alias_to_string = LocalizationManager.getString("menu_section_meg_persons");
					break;
				case ATTENDEES:
					alias_to_string = LocalizationManager.getString("menu_section_networking_attendees");
					break;
				default:
					break;
				}
				((TextView) listView.findViewById(R.id.radio)).setText(alias_to_string);
				listView.setTag(alias);
				return listView; 
			}
		};
		setTabsAdapter(radioAdapter);	
	}

	/**
	 * The alias matches at most one of the three modes, so an entity is added at most once.
	 * Example: in the combined mode, an entity with 0 favourites and 3 notes gets a tab; in
	 * favourites-only mode it does not. An alias matching no mode yields no tabs.
	 */
	private void setFavoriteEntitiesArray() {
		ArrayList<String> favoritesEntitiesArray = new ArrayList<String>();
		// Favourites are counted for the logged-in attendee, while the notes count takes no
		// attendee.
		String[] tabsArray = FavoritesManager.getInstance(getActivity()).getFavoriteEntitiesArray(EventsManager.getInstance().getLoggedAttendeeUuid());
				
		for (String entity : tabsArray) {
			int countOfFavoritesForEntity = FavoritesManager.getInstance(getActivity()).getFavoritesCountForEntity(DatabaseEntityHelper.resolveToDatabaseEntity(entity), EventsManager.getInstance().getLoggedAttendeeUuid());
			int countOfNotesForEntity = NotesManager.getInstance(getActivity()).getNotesCountForEntity(DatabaseEntityHelper.resolveToDatabaseEntity(entity));
			if (isNotesList() && countOfNotesForEntity > 0) {
				favoritesEntitiesArray.add(entity);
			} 
	
			if (isFavoritesList() && countOfFavoritesForEntity > 0) {
				favoritesEntitiesArray.add(entity);
			}
			
			if (isFavoritesAndNotesList() && (countOfFavoritesForEntity > 0 || countOfNotesForEntity > 0)) {
				favoritesEntitiesArray.add(entity);
			}
		}
		
		favoriteEntitiesTabNames = new String[favoritesEntitiesArray.size()];
		favoritesEntitiesArray.toArray(favoriteEntitiesTabNames);
	}
	
	/**
	 * Tab names must be rebuilt before the adapter, since createRadioAdapter reads them; the
	 * empty-screen toggle is skipped while no view exists.
	 */
	private void refreshFavoritesView() {
		setFavoriteEntitiesArray();
		createRadioAdapter();
						
		notifyDatasetChanged();
		
		if (getView() != null) {
			View emptyScreenInclude = getView().findViewById(R.id.emptyScreenMessage);
			View viewPagerLayout = getView().findViewById(R.id.tabsScreen);
		
			// Zero tabs hides the pager and shows the empty message set in onCreateView.
			if (radioAdapter.getCount() == 0) {
				emptyScreenInclude.setVisibility(View.VISIBLE);
				viewPagerLayout.setVisibility(View.GONE);
			} else {
				emptyScreenInclude.setVisibility(View.GONE);
				viewPagerLayout.setVisibility(View.VISIBLE);
			}
		}
		refreshFilterAdapterAndActionBar();
		updateSelectedCachedFragment();		
		
		getActivity().invalidateOptionsMenu();
	}
	
	private Dialog showDeleteFavoritesDialog() { 
		ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog_NoActionBar);
		AlertDialog dialog = new AlertDialog.Builder(ctw)
	        .setTitle(LocalizationManager.getString("settings_delete_myplan_alert_title"))
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setMessage(LocalizationManager.getString("settings_delete_myplan_alert_message"))
	        .setPositiveButton(LocalizationManager.getString("yes"), new DialogInterface.OnClickListener() {

	            @Override
	            public void onClick(DialogInterface dialog, int which) 
	            {
					LoggingUtils.logEventInGA("Favorites screen", "Delete", null);
					// Session reminders are deleted whenever favourites are, in the
					// favourites-only and combined modes, but not in the notes-only mode.
					if (isFavoritesList()) {
						deleteFavorites();
						SessionReminderManager.getInstance(getActivity()).deleteSesssionReminders();
					} else if (isNotesList()) {
						deleteNotes();
					} else if (isFavoritesAndNotesList()) {
						deleteFavorites();
						deleteNotes();
						SessionReminderManager.getInstance(getActivity()).deleteSesssionReminders();
					}
						
	            	// Clears the meglink and notifies both adapters before the refresh rebuilds
	            	// the tabs from the now-empty data.
	            	setFragmentMegLink(null);
	                getViewPager().getAdapter().notifyDataSetChanged();
	                notifyDatasetChanged();
	                
	                refreshFavoritesView();
	            }
	        })
	        .setNegativeButton(LocalizationManager.getString("cancel"), null)
	        .create();
		return dialog;
	}

	private void deleteNotes() {
		NotesManager.getInstance(getActivity()).deleteNotes();
		KMShortcutsManager.getInstance(getActivity()).refreshKMShortcutsBarFavoritesItem();
	}

	private void deleteFavorites() {
		FavoritesManager.getInstance(getActivity()).deleteFavorites();
		// After the local delete, the plan is posted to the server through the sync service when a
		// user is logged in, and the shortcut bar's favourites item is refreshed.
		SyncMyplanService.executePostMyPlanIfLoggedIn(getActivity());
		KMShortcutsManager.getInstance(getActivity()).refreshKMShortcutsBarFavoritesItem();
	}
	
	private void refreshFilterAdapterAndActionBar() {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
	
	private boolean isFavoritesList() {
		return getAlias().equals(DatabaseEntityAliases.MY_FAVORITES_ONLY.name());
	}
	
	private boolean isNotesList() {
		return getAlias().equals(DatabaseEntityAliases.MY_NOTES_ONLY.name());
	}
	
	private boolean isFavoritesAndNotesList() {
		return getAlias().equals(DatabaseEntityAliases.MY_NOTES_FAVORITES.name());
	}
	
	private String getAlias() {
		// A missing alias argument falls back to the favourites-only mode, so the is*List checks
		// never compare against null.
		return this.alias == null ? DatabaseEntityAliases.MY_FAVORITES_ONLY.name() : this.alias;
	}
}
