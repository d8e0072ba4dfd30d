/*
 * Lists the entity types that can hold favorites for one list type, and opens a filtered favorites
 * list of the tapped type. The adapter is built in onCreate and refilled from EntityUtils on every
 * resume and on each favorited broadcast. That receiver is registered only between onResume and
 * onPause. The options menu exports favorites by email or starts a scanner whose result imports
 * another attendee's favorites.
 */
package com.meldavo.favorites;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesFilterItem.FavoritesFilterType;
import com.meldavo.listview.ListViewFragmentFactory;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.ScannerActivity;
import com.meldavo.utils.MeglinkUtils;

import java.util.List;

public class FavoritesListViewFragment extends BaseFragment implements OnItemClickListener {

	private FavoritesListViewAdapter adapter;
	private int listLayout = R.layout.favorites_list_view_fragment;
	/**
	 * Read during onCreate, onCreateView and every refresh, so setListType should be called before
	 * the fragment is created for the entity list and title to match.
	 */
	private DatabaseEntityAliases listType = DatabaseEntityAliases.MY_FAVORITES;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter exists before any view, and onCreateView relies on it being set here.
		adapter = new FavoritesListViewAdapter(getActivity(), getEntityList());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(listLayout, container, false);

		getActivity().setTitle(MeglinkUtils.getTitleForEntity(listType, null));

		ListView list = (ListView) view.findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setItemsCanFocus(true);

		return view;
	}

    @Override
	public void onResume() {
		super.onResume();

		// Reloads on resume because favorite changes made while paused arrive with no receiver
		// registered to catch them.
		adapter.replaceEntityList(getEntityList());
		
		registerFavoritesReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();

		unregisterFavoritesReceiver();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Entity entity = adapter.getItem(position);

		String listQuery = EntityUtils.getListQuery(getActivity(), entity.getDatabaseEntityAlias(), listType);
		String meglink = "meglink://favorites/" + entity.getDatabaseEntityAlias().name();
		FavoritesFilterType filterType = FavoritesFilterType.ALPHABETICALLY;
		
		// The title joins the two titles with a slash, for example the list type's title, then " /
		// ", then the tapped entity's title.
		String listTitle = MeglinkUtils.getTitleForEntity(listType, null).concat(" / ").concat(MeglinkUtils.getTitleForEntity(entity.getDatabaseEntityAlias(), null));
		BaseFragment fragment = ListViewFragmentFactory.getFavoritesListFragment(getActivity(), entity.getDatabaseEntityAlias(), listQuery, false, meglink, filterType, listType);
		fragment.setTitle(listTitle);
		FragmentLauncher.replaceFragmentToBackStack(getActivity(), fragment, meglink);
	}

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only export reports the item as handled; import still returns false after starting the
		// scanner, as does any other item.
		boolean result = true;
		
		if (item.getItemId() == R.id.favorites_export_email) {
			ExportFavoritesXml exportFavoritesXml = new ExportFavoritesXml(getActivity(), EventsManager.getInstance().getLoggedAttendeeUuid());
			exportFavoritesXml.generateAndSendXml();
		} else {
			if (item.getItemId() == R.id.km_favorites_import) {
				Intent intent = new Intent(getActivity(), ScannerActivity.class);
				// Request code 1 is never checked in onActivityResult, which acts on any OK
				// result.
				startActivityForResult(intent, 1);
			}
			result = false;
		}

		return result;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// The scanned attendee uuid arrives under "scanner_result_key" and runs the import on
			// the task named below.
			String scanedAttendeeUuid = data.getStringExtra("scanner_result_key");
			new ImportFavoritesXmlScannerTask(getActivity()).execute(scanedAttendeeUuid);
		}
	}

	 private BroadcastReceiver favoritesBroadcastReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();

	            // The filter in registerFavoritesReceiver only delivers this one action, so this
	            // branch runs for every broadcast received.
	            if (action.equals("BROADCAST_ENTITY_ITEM_FAVORITED")) {
	                adapter.replaceEntityList(getEntityList());
	            }
	        }
	    };

    public void registerFavoritesReceiver() {
        getActivity().registerReceiver(favoritesBroadcastReceiver, new IntentFilter("BROADCAST_ENTITY_ITEM_FAVORITED"));
    }

    public void unregisterFavoritesReceiver() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered; that is caught and only logged.
        try {
            if (favoritesBroadcastReceiver != null) {
                getActivity().unregisterReceiver(favoritesBroadcastReceiver);
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

	public void setListType(DatabaseEntityAliases listType) {
		this.listType = listType;
	}

    private List<Entity> getEntityList() {
        // Recomputed on each call, so it reflects the current listType and the stored favorites.
        return EntityUtils.getMarkableEntitiesKM(getActivity(), listType);
    }
}
