/*
 * Builds the drawer's expandable list from the current event's configured menu sections, filtered
 * by permissions, and rebuilds or refreshes it on local broadcasts received while the fragment is
 * started. loadMenu replaces the adapter and expands every group; a child click marks the row
 * selected, records its location as the selected shortcut and opens that location.
 */
package com.meldavo.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.core.content.ContextCompat;

import com.meldavo.R;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.utils.KMShortcutsManager;

import java.util.ArrayList;

/**
 * The side menu of the event screen (MainActivity's drawer): the "menu" sections of the current
 * event's android_home_screen package, limited to the rows the event's menu permissions allow. A
 * row opens its meglink; the rows are rebuilt when the home screen, texts or permissions change.
 */
public class MenuFragment extends BaseFragment implements ExpandableListView.OnChildClickListener {

    private ExpandableListView menuListView;
    private MenuAdapter menuAdapter;

    /**
     * An adapter-update broadcast only redraws the existing rows; a package install or permissions
     * update rebuilds the sections from the configuration.
     */
    private final BroadcastReceiver menuBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("BROADCAST_UPDATE_MENU_ADAPTER".equals(intent.getAction())) {
                if (menuAdapter != null) {
                    menuAdapter.notifyDataSetChanged();
                }
            } else {
                loadMenu();
            }
        }
    };

    public MenuFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_fragment, container, false);
        menuListView = view.findViewById(R.id.menu_list);
        // Sections stay expanded: a header is a label, not a toggle.
        menuListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the click, so the list's default collapse never runs.
                return true;
            }
        });
        menuListView.setOnChildClickListener(this);
        // Built here as well as on broadcasts, since the receiver is only registered between
        // onStart and onStop.
        loadMenu();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("BROADCAST_UPDATE_MENU_ADAPTER");
        filter.addAction("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED");
        filter.addAction("BROADCAST_UPDATE_CONTENT_PERMISSIONS_FINISHED");
        // Registered on the activity as not exported, so other apps' broadcasts do not reach it;
        // onStop unregisters it on the same activity.
        ContextCompat.registerReceiver(getActivity(), menuBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Rows may have changed while stopped with no receiver registered, so they are redrawn on
        // every start.
        if (menuAdapter != null) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(menuBroadcastReceiver);
        super.onStop();
    }

    private void loadMenu() {
        // A broadcast can arrive before onCreateView set the list or after the fragment lost its
        // activity; both cases are skipped.
        if (menuListView == null || getActivity() == null) {
            return;
        }
        menuAdapter = new MenuAdapter(getActivity(), getMenuSections(getActivity()));
        menuListView.setAdapter(menuAdapter);
        // Every group is expanded after the adapter is set, since headers cannot be clicked open.
        for (int i = 0; i < menuAdapter.getGroupCount(); i++) {
            menuListView.expandGroup(i);
        }
    }

    /**
     * The current event's menu; sections left without a permitted row are dropped.
     */
    static ArrayList<MenuSection> getMenuSections(Context context) {
        ArrayList<MenuSection> sections = new ArrayList<>();
        Event event = EventsManager.getInstance().getCurrentEvent();
        // No current event gives an empty menu.
        if (event == null) {
            return sections;
        }
        ArrayList<MenuSection> configured = MenuParser.parseMenuSections(
                event.getConfiguration("android_home_screen").getConfigurationValues().optJSONArray("menu"));
        PermissionsManager permissionsManager = PermissionsManager.getInstance(context);
        // Items are filtered only when the event has menu permissions at all; otherwise every
        // configured item shows.
        boolean filtered = permissionsManager.menuPermissionsExistForEvent(event.getUuid());
        for (MenuSection section : configured) {
            // The copy is what gets filtered and kept; a new section is built rather than the
            // parsed one being changed.
            ArrayList<MenuShortcutItem> items = new ArrayList<>(section.getMenuItems());
            if (filtered) {
                items = permissionsManager.getAccessibleMenuItems(event, items);
            }
            // For example, a section of three items of which none is permitted is dropped, header
            // included.
            if (!items.isEmpty()) {
                sections.add(new MenuSection(section.getTitle(), section.isHeaderVisible(), items));
            }
        }
        return sections;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        MenuShortcutItem item = (MenuShortcutItem) menuAdapter.getChild(groupPosition, childPosition);
        // The selection is stored before the meglink opens so the highlighted row matches it;
        // returning true marks the click handled.
        menuAdapter.setSelected(groupPosition, childPosition);
        KMShortcutsManager.getInstance(getActivity()).setShortcutSelected(item.getLocation());
        menuAdapter.notifyDataSetChanged();
        FragmentLauncher.handleMeglink(getActivity(), item.getTitle(), item.getLocation(), 0, null);
        return true;
    }
}
