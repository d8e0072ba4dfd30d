package com.meldavo.detailview;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.favorites.FavoritesFilterItem;
import com.meldavo.listview.ListViewFragmentUtils;
import com.meldavo.main.BaseFragment;

import java.util.List;

/**
 * A screen of tabs over a pager: the tabs adapter gives one tab view per page, and subclasses give
 * each page's screen through getFragment. With the favorites filter on, a spinner offers the sort
 * and group options of the selected tab's entity, and a choice reaches onNavigationItemSelected.
 * The layout (set by the subclass) holds R.id.tabsLayout, R.id.tabsViewPager and
 * R.id.favoritesFilterSpinner.
 */
public abstract class TabsViewFragment extends BaseFragment implements ActionBar.OnNavigationListener {

    private ListAdapter tabsAdapter;
    private ViewGroup tabsLayout;
    private ViewPager viewPager;
    private Spinner favoritesFilterSpinner;
    private SpinnerAdapter favoritesFilterAdapter;
    private boolean favoritesFilterEnabled;
    private int pageSelected;
    private final SparseArray<BaseFragment> cachedFragments = new SparseArray<BaseFragment>();

    /**
     * The screen of the page at this position.
     */
    protected abstract Fragment getFragment(int position);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            tabsLayout = (ViewGroup) view.findViewById(R.id.tabsLayout);
            favoritesFilterSpinner = (Spinner) view.findViewById(R.id.favoritesFilterSpinner);
            viewPager = (ViewPager) view.findViewById(R.id.tabsViewPager);
            viewPager.setAdapter(new TabsPagerAdapter());
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    pageSelected = position;
                    refreshTabs();
                    refreshFavoritesFilter();
                }
            });
            favoritesFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                    onNavigationItemSelected(position, id);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            notifyDatasetChanged();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tabsLayout = null;
        viewPager = null;
        favoritesFilterSpinner = null;
        cachedFragments.clear();
    }

    public void setFavoritesFilterEnabled(boolean favoritesFilterEnabled) {
        this.favoritesFilterEnabled = favoritesFilterEnabled;
    }

    public void setTabsAdapter(ListAdapter tabsAdapter) {
        this.tabsAdapter = tabsAdapter;
    }

    /**
     * The sort and group options shown for the selected tab; null when there are none.
     */
    public SpinnerAdapter getFavoritesFilterAdapter() {
        return favoritesFilterAdapter;
    }

    /**
     * A sort or group option was chosen; subclasses rebuild their pages with it.
     */
    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        return false;
    }

    public int getPageSelected() {
        return pageSelected;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * The screen of the page at this position while the pager holds it, else null.
     */
    public BaseFragment getCachedFragment(int position) {
        return cachedFragments.get(position);
    }

    /**
     * Rebuilds the tabs and the pages after the tabs adapter or its data changed.
     */
    public void notifyDatasetChanged() {
        int count = tabsAdapter == null ? 0 : tabsAdapter.getCount();
        if (pageSelected >= count) {
            pageSelected = Math.max(count - 1, 0);
        }
        if (viewPager != null) {
            viewPager.getAdapter().notifyDataSetChanged();
            viewPager.setCurrentItem(pageSelected, false);
        }
        refreshTabs();
        refreshFavoritesFilter();
    }

    private void refreshTabs() {
        if (tabsLayout == null) {
            return;
        }
        tabsLayout.removeAllViews();
        int count = tabsAdapter == null ? 0 : tabsAdapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            View tab = tabsAdapter.getView(i, null, tabsLayout);
            tab.setSelected(i == pageSelected);
            if (tab instanceof Checkable) {
                ((Checkable) tab).setChecked(i == pageSelected);
            }
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager != null) {
                        viewPager.setCurrentItem(position);
                    }
                }
            });
            tabsLayout.addView(tab);
        }
    }

    /**
     * The options follow the selected tab's entity; the spinner is hidden when the filter is off
     * or the entity has none.
     */
    private void refreshFavoritesFilter() {
        favoritesFilterAdapter = null;
        if (favoritesFilterEnabled && tabsAdapter != null && pageSelected < tabsAdapter.getCount() && getActivity() != null) {
            DatabaseEntityHelper.DatabaseEntityAliases tabEntity =
                    DatabaseEntityHelper.resolveToDatabaseEntity(String.valueOf(tabsAdapter.getItem(pageSelected)));
            if (tabEntity != null) {
                List<FavoritesFilterItem> filterItems = ListViewFragmentUtils.getFavoritesFilterListForEntity(getActivity(), tabEntity);
                if (!filterItems.isEmpty()) {
                    ArrayAdapter<FavoritesFilterItem> adapter = new ArrayAdapter<FavoritesFilterItem>(getActivity(),
                            android.R.layout.simple_spinner_item, filterItems);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    favoritesFilterAdapter = adapter;
                }
            }
        }
        if (favoritesFilterSpinner != null) {
            favoritesFilterSpinner.setAdapter(favoritesFilterAdapter);
            favoritesFilterSpinner.setVisibility(favoritesFilterAdapter == null ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Pages are built anew on every data change, so a changed filter or tab list shows at once.
     */
    private class TabsPagerAdapter extends FragmentStatePagerAdapter {
        TabsPagerAdapter() {
            super(getChildFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            return getFragment(position);
        }

        @Override
        public int getCount() {
            return tabsAdapter == null ? 0 : tabsAdapter.getCount();
        }

        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (item instanceof BaseFragment) {
                cachedFragments.put(position, (BaseFragment) item);
            }
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (cachedFragments.get(position) == object) {
                cachedFragments.remove(position);
            }
            super.destroyItem(container, position, object);
        }
    }
}
