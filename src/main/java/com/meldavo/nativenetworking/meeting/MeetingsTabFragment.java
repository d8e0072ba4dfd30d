/*
 * Hosts a ViewPager of four meeting lists: all, accepted, pending, and cancelled or rejected. Each
 * tab is a MeetingsListFragment built with that tab's status set and the current priority filter.
 * A popup next to the tabs picks a priority. The pager adapter then stores it and re-creates every
 * page with the new filter, and the filter button is tinted in that priority's colour. Options
 * menu handling and the action bar choice go to the child fragment in sessionsContainer when one
 * is present. A deep link carrying a meeting_uuid opens the pager on the pending tab.
 */
package com.meldavo.nativenetworking.meeting;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.main.BaseFragment;
import com.meldavo.utils.SlidingTabLayout;
import com.meldavo.utils.Utils;

public class MeetingsTabFragment extends BaseFragment {

    private MeetingPagerAdapter meetingPagerAdapter;
    private ViewPager meetingsViewPager;

    private ImageButton filterButton;
    private String filter;

    private String selectedAttendeeUUID;

    /**
     * Popup rows map one-to-one to this array by position. The empty string at index 0 is the
     * "all" choice, meaning no priority.
     */
    private final String[] filtering = new String[]{
            "",
            "low",
            "medium",
            "high"
    };


    public MeetingsTabFragment() {
    }

    /**
     * Only the meeting_uuid query parameter is read from the link. If it is non-null,
     * setViewPagerAdaptor opens the pending tab.
     */
    public MeetingsTabFragment(String link) {
        Uri uri = Uri.parse(link);
        selectedAttendeeUUID = uri.getQueryParameter("meeting_uuid");

        setFragmentMegLink(link);
    }


    /**
     * The method lets subclasses to say how the fragment should be oriented on the phone.
     * @return the orientation value for this fragment
     */
    @Override
    protected int getFragmentOrientation() {
        if (CurrentEventConfigurationProvider.isSessionsTimetableScreenEnabled()) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.meetings_tab_list_view_fragment);
        // The child fragment manager makes the page fragments children of this fragment, so they
        // are kept and destroyed with it.
        meetingPagerAdapter = new MeetingPagerAdapter(getChildFragmentManager());
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view exists by now, so the pager and tabs can be found and wired in.
        setViewPagerAdaptor(getView());
    }


    /**
     * Builds one tab page. The title, empty text and parameters of this fragment are copied to the
     * page so it shows the same header settings.
     */
    private Fragment getListFragment(String[] meetingStatuses, String priorityFilter){
        MeetingsListFragment oFragment = MeetingsListFragment.newInstance(meetingStatuses, priorityFilter);
        oFragment.setEmptyListText(getEmptyListText());
        oFragment.setTitle(title);
        oFragment.setTitleUpdateAllowed(true);
        oFragment.setParameters(getParameters());
        return oFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle();
    }


    public void setTitle() {

        // Falls back to the localized default when no title has been set, or when the title is
        // empty.
        if(TextUtils.isEmpty(title)) {
            title = LocalizationManager.getString("menu_section_general_meetings");
        }

        if(getActivity() != null){
            getActivity().setTitle(title);
        }
    }

    private Fragment getMeetingDetailViewFragment(String uuid){
        // An empty or null uuid yields no fragment, and callers must handle null.
        if(TextUtils.isEmpty(uuid)) {
            return null;
        }

        MeetingDetailViewFragment oFragment = new MeetingDetailViewFragment();
        oFragment.getParameters().putString("meetingUuid", uuid);

        return oFragment;
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        // Delegates to the child in sessionsContainer. With no such child, this fragment adds no
        // menu items itself.
        BaseFragment fragment = (BaseFragment)getChildFragmentManager().findFragmentById(R.id.sessionsContainer);

        if (fragment != null) {
            fragment.onCreateOptionsMenu(menu, inflater);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BaseFragment fragment = (BaseFragment)getChildFragmentManager().findFragmentById(R.id.sessionsContainer);

        if (fragment != null) {
            return fragment.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean shouldDisplayActionBar() {
        BaseFragment fragment = (BaseFragment)getChildFragmentManager().findFragmentById(R.id.sessionsContainer);

        if (fragment != null) {
            return fragment.shouldDisplayActionBar();
        }

        return super.shouldDisplayActionBar();
    }
    /**
     * Parallel to pageViewResourceIds by index. getCount uses this array's length while the tab
     * titles loop over the other, so both must keep the same length. The "all" tab passes null as
     * its status set.
     */
    private static final String[][] pageViewItems = {null, new String[] {"accepted"}, new String[] {"pending"}, new String[] {"cancelled", "rejected", "cancelled_by_system"}};
    private static final String[] pageViewResourceIds = {
            "all",
            "meeting_status_accepted",
            "meeting_status_pending",
            "meeting_status_cancelled"
    };


    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    private void setViewPagerAdaptor(View parentView){
        if(parentView == null){
            return;
        }

        meetingsViewPager = (ViewPager)parentView.findViewById(R.id.meetingsContainerPager);
        if(meetingsViewPager == null){
            return;
        }

        meetingsViewPager.setAdapter(meetingPagerAdapter);
        // The limit is above the four pages, so every page fragment stays created while the user
        // switches tabs.
        meetingsViewPager.setOffscreenPageLimit(10);

        if (selectedAttendeeUUID != null) {
            // Index 2 is the pending tab in pageViewItems.
            meetingsViewPager.setCurrentItem(2, true);
        }

        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) parentView.findViewById(R.id.meeting_sliding_tabs);
        mSlidingTabLayout.setDistributeEvenly(true);
        for (int i = 0; i < pageViewResourceIds.length; i++){
            mSlidingTabLayout.setCustomTitle(i, LocalizationManager.getString(pageViewResourceIds[i]));
        }
        // The same pager is looked up again here. Titles are set before the pager is attached.
        mSlidingTabLayout.setViewPager((ViewPager)parentView.findViewById(R.id.meetingsContainerPager));
        mSlidingTabLayout.setSelectedIndicatorColors(CurrentEventConfigurationProvider.getEventPrimaryColor());

        filterButton = (ImageButton)parentView.findViewById(R.id.filter_button);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openListPopup(filterButton);
            }
        });

    }

    private void openListPopup(View listButton){
        final ListPopupWindow popupWindow = new ListPopupWindow(getActivity());
        popupWindow.setAnchorView(listButton);
        popupWindow.setWidth(Utils.dpToPx(120));
        popupWindow.setAdapter(createArrayAdapter(getActivity()));
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup adapter is built from filtering, so the position indexes straight into
                // it.
                filter = filtering[position];
                meetingPagerAdapter.setFilter(filter);
                // Because getItemPosition returns POSITION_NONE, this drops every page and
                // rebuilds each through getItem with the new filter.
                meetingPagerAdapter.notifyDataSetChanged();
                // Context.getColor(int) exists only from API 23. On older versions the button
                // keeps its current tint.
                if (Build.VERSION.SDK_INT >= 23) {
                    // The "all" choice, an empty string, resets the tint to black.
                    if (filter == null || filter.length() < 1) {
                        filterButton.setColorFilter(view.getContext().getColor(android.R.color.black));
                    } else {
                        filterButton.setColorFilter(view.getContext().getColor(Meeting.textColorForPriority(filtering[position])));
                    }
                }
                popupWindow.dismiss();
            }
        });
        popupWindow.show();

    }

    private class MeetingPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Starts as null, so pages built before any choice get a null priority. After "all" is
         * picked it becomes the empty string.
         */
        private String filter = null;

        MeetingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getItem(int i) {
            return getListFragment(pageViewItems[i], filter);
        }

        public int getCount() {
            return pageViewItems.length;
        }

        public CharSequence getPageTitle(int pageIndex) {
            return LocalizationManager.getString(pageViewResourceIds[pageIndex]);
        }

        public void setFilter(String filter) {
            this.filter = filter;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    private ArrayAdapter<String> createArrayAdapter(final FragmentActivity activity){
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.attendee_filter_spinner_item, R.id.sort_text, filtering){

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setTag(position);
                String priority = filtering[position];
                TextView sortText = ((TextView) view.findViewById(R.id.sort_text));
                // Index 0, the empty string, shows the localized "all" label with no icon. Every
                // other entry gets the translated priority name, the priority colour and the
                // priority icon.
                if (priority != null && priority.length() >= 1) {
                    sortText.setText(Meeting.priorityTranslatedString(filtering[position]));
                    if (Build.VERSION.SDK_INT >= 23) {
                        sortText.setTextColor(view.getContext().getColor(Meeting.textColorForPriority(filtering[position])));
                    }
                    Drawable icon = ContextCompat.getDrawable(sortText.getContext(), Meeting.iconForPriority(priority));
                    if (icon != null) {
                        icon.setColorFilter(ContextCompat.getColor(sortText.getContext(), Meeting.textColorForPriority(priority)), PorterDuff.Mode.SRC_IN);
                        // A square icon one text line tall. Example: a 48 px line height gives
                        // 48×48 bounds. setCompoundDrawables needs these bounds set first.
                        int height = Math.round(sortText.getLineHeight());
                        icon.setBounds(0, 0, height, height);
                        sortText.setCompoundDrawables(icon, null, null, null);
                    }
                } else {
                    sortText.setText(LocalizationManager.getString("all"));
                }
                // The single-argument setTextSize treats 16 as scaled pixels.
                sortText.setTextSize(16);
                ImageView sortIcon = ((ImageView) view.findViewById(R.id.sort_icon));
                // The layout's sort icon is not used for these rows, so it is hidden.
                sortIcon.setVisibility(View.GONE);
                return view;
            }
        };
        return adapter;
    }
}
