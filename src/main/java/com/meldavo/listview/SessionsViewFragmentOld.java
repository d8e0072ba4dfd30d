/*
 * Hosts one child fragment in the sessions container and picks it by screen orientation: the
 * sessions list in portrait, the timetable in any other orientation. Each child is built on first
 * use, cached in a field and put back into the container on later switches. Options menu, item
 * clicks and action bar visibility are passed to whichever child the container currently holds. In
 * portrait, a help overlay dialog is shown while the event enables the timetable screen and its
 * shared-preferences flag is unset, and dismissing the dialog sets that flag.
 */
package com.meldavo.listview;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.widget.MegTextView;

@Deprecated
public class SessionsViewFragmentOld extends BaseFragment {
    /**
     * Cached children, so rotating back reuses the same instance instead of building and
     * configuring a new one.
     */
    SessionsListViewFragmentOld sessionsListViewFragment;
    SessionsTimetableFragment sessionsTimetableFragment;
    /**
     * Help overlay; stays null until showHelpOverLay first builds it.
     */
    Dialog dialog = null;
    /**
     * Set through setTitle and handed to the list child only when that child is created, so a
     * later setTitle does not reach an existing list child.
     */
    String title = null;
    String meglink;
    String query = null;

    public SessionsViewFragmentOld() {
    }

    /**
     * meglink and query are kept on the instance and passed to the list child on the first
     * portrait switch.
     */
    public static SessionsViewFragmentOld newInstance(String meglink, String query) {
        SessionsViewFragmentOld fragment = new SessionsViewFragmentOld();
        fragment.meglink = meglink;
        fragment.query = query;
        fragment.setLayout(R.layout.sessions_view_fragment_old);
        fragment.setFragmentMegLink(meglink);
        return fragment;
    }

    /**
     * Reports landscape as the wanted orientation only when the event enables the timetable
     * screen, and portrait otherwise.
     */
    @Override
    protected int getFragmentOrientation() {
        if (CurrentEventConfigurationProvider.isSessionsTimetableScreenEnabled()) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        return Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fills the container for the current orientation at start-up, because
        // onConfigurationChanged would otherwise run only after a later rotation.
        onConfigurationChanged(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any orientation other than portrait, including undefined, falls to the timetable branch.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (sessionsListViewFragment == null) {
                sessionsListViewFragment = SessionsListViewFragmentOld.newInstance(true, meglink, query);
                sessionsListViewFragment.setEmptyListText(getEmptyListText());
                sessionsListViewFragment.setTitle(title);
                sessionsListViewFragment.setTitleUpdateAllowed(true);
                // getParameters() must be non-null here, since the next call reads "tracksQuery"
                // from it.
                sessionsListViewFragment.setParameters(getParameters());
                sessionsListViewFragment.setTracksQuery(
                        getParameters().getString("tracksQuery"));
                sessionsListViewFragment.setEntity(
                        DatabaseEntityHelper.DatabaseEntityAliases.SESSION);
            }
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.sessionsContainer, sessionsListViewFragment);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Allowing state loss lets the swap run even after the host state is saved, but such a
            // swap may not survive a restore.
            fragmentTransaction.commitAllowingStateLoss();

            SharedPreferences sharedPreferences = EventsManager.getEventSharedPreferences(getActivity());
            boolean tooltipDisplayed = sharedPreferences.getBoolean("sessions_overlay_displayed", false);
            if (!tooltipDisplayed) {
                if (CurrentEventConfigurationProvider.isSessionsTimetableScreenEnabled()) {
                    // With no dialog, or a hidden one, a fresh dialog is built and the next check
                    // shows it; for example, on first portrait entry dialog is null, so it is
                    // built and then shown, while an already showing dialog is left alone.
                    if (dialog == null || !dialog.isShowing())
                        showHelpOverLay();
                    if (dialog != null && !dialog.isShowing())
                        dialog.show();
                }
            }
        } else {
            LoggingUtils.logInAnalytics("viewed_sessions_timeplan|");
            // Dismissing here also sets the displayed flag, so rotating away ends the overlay for
            // good.
            if (dialog != null && dialog.isShowing()) {
                dismissDialog();
            }

            if (sessionsTimetableFragment == null) {
                sessionsTimetableFragment = SessionsTimetableFragment.newInstance();
                sessionsTimetableFragment.setParameters(getParameters());
                sessionsTimetableFragment.setTitleUpdateAllowed(false);
                sessionsTimetableFragment.setTracksQuery(
                        getParameters().getString("tracksQuery"));
            }
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.sessionsContainer, sessionsTimetableFragment);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        // The container can still be empty before the first queued transaction runs; then no items
        // are added.
        BaseFragment baseFragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.sessionsContainer);
        if (baseFragment != null) {
            baseFragment.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BaseFragment baseFragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.sessionsContainer);
        if (baseFragment != null) {
            return baseFragment.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean shouldDisplayActionBar() {
        BaseFragment baseFragment = (BaseFragment) getChildFragmentManager().findFragmentById(R.id.sessionsContainer);
        if (baseFragment != null) {
            return baseFragment.shouldDisplayActionBar();
        }
        return super.shouldDisplayActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Builds but does not show a translucent, title-less dialog, and a tap anywhere on its layout
     * dismisses it; the caller shows it.
     */
    private void showHelpOverLay() {
        dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.sessions_list_overlay);
        RelativeLayout overlayLayout = (RelativeLayout) dialog.findViewById(R.id.sessions_overlay_layout);
        overlayLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        MegTextView text = (MegTextView) dialog.findViewById(R.id.sessions_overlay_text);
        text.setText(LocalizationManager.getString("sessions_overlay_text"));
    }

    /**
     * Requires dialog to be non-null; the flag is written with apply before dismissing, so later
     * portrait switches skip the overlay.
     */
    public void dismissDialog() {
        SharedPreferences sharedPreferences = EventsManager.getEventSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("sessions_overlay_displayed", true);
        editor.apply();
        dialog.dismiss();
    }

}
