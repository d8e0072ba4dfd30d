/*
 * A dialog list where the user picks a start booth for favorites navigation. Tapping a row that
 * has a booth-location uuid shows a blocking progress dialog. The route computation
 * (executeTSPTask) then runs on the map navigation executor. Its result goes back to the main
 * thread, which closes the progress dialog, shows either an updated favorites list with the
 * navigation button or a toast, and then dismisses this picker.
 */
package com.meldavo.listview;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.arasthel.asyncjob.AsyncJob;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.map.navigation.favorites.FavoritesNavigationUtils;
import com.meldavo.map.navigation.favorites.MapFavoritesNavigationManager;

public class MapFavoritesNavigationListViewFragment extends ListViewFragmentWithFakeActionBar {
    /**
     * Set by showLoadingDialog and read by cancelLoadingDialog, which tolerates it being null or
     * already hidden.
     */
    ProgressDialog dialog;

    public MapFavoritesNavigationListViewFragment() {
        super();
    }

    public MapFavoritesNavigationListViewFragment(String fragmentMegLink) {
        this();
        setFragmentMegLink(fragmentMegLink);
    }

    public static MapFavoritesNavigationListViewFragment newInstance(String meglink, boolean showTextAtTop) {
        MapFavoritesNavigationListViewFragment fragment = new MapFavoritesNavigationListViewFragment(meglink);
        // The instance opens as a cancelable dialog with no title bar and no search box; the top
        // text is shown only if showTextAtTop is true.
        fragment.title = LocalizationManager.getString("favorites_navigation_screen_title");
        fragment.setFragmentMegLink(meglink);
        fragment.setCancelable(true);
        fragment.setStyle(STYLE_NO_TITLE, 0);
        fragment.setShowSearchBox(false);

        fragment.setShowTopListViewText(showTextAtTop, LocalizationManager.getString("favorites_navigation_select_start_point"));
        return fragment;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
        final Cursor item = (Cursor) parent.getItemAtPosition(position);

        if (item != null) {
            ContentValues values = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(item, values);

            final String boothLocationUuid = item.getString(item.getColumnIndex(FavoritesNavigationUtils.BOOTH_LOCATION_UUID_COLUMN));
            // Rows without a booth-location uuid are ignored, and no dialog appears.
            if (!TextUtils.isEmpty(boothLocationUuid)) {
                showLoadingDialog();
                startTSPExecutionTask(boothLocationUuid);
            }
        }
    }

    private void showLoadingDialog() {

        // The dialog cannot be cancelled by back or outside taps, so it stays up until the
        // main-thread callback closes it.
        dialog = new ProgressDialog(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.setMessage(LocalizationManager.getString("favorites_navigation_loading"));
        dialog.show();
    }

    private void cancelLoadingDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void startTSPExecutionTask(final String boothLocationUuid) {
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {

            @Override
            public void doOnBackground() {
                // Runs off the main thread on the navigation executor; only its boolean result is
                // passed to the UI step.
                final boolean success = MapFavoritesNavigationManager.getInstance(getActivity()).executeTSPTask(boothLocationUuid);
                // Dialog, fragment and toast work must happen on the main thread, so the result is
                // posted there.
                AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {

                    @Override
                    public void doInUIThread() {
                        cancelLoadingDialog();
                        // The fragment may have been detached while the route was computed, so the
                        // activity is checked before any UI is shown.
                        if (success && getActivity() != null) {
                            ListViewFragment fragment = FavoritesNavigationUtils.getMapNavigationFavoritesListFragment(getActivity(), true, false, true);
                            fragment.setShowMapFavoritesNavigationButton(true);
                            // The updated list gets the navigation button and is shown as a dialog
                            // tagged "mapFavoriteBoothSelectUpdated".
                            fragment.show(getFragmentManager(), "mapFavoriteBoothSelectUpdated");
                        } else {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), LocalizationManager.getString("favorites_navigation_route_not_found"), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // This picker closes after either outcome; on success the new list
                        // replaces it. Once detached it has no fragment manager to dismiss with.
                        if (getActivity() != null) {
                            dismiss();
                        }
                    }

                });
            }

        }, MultiEventsApplication.getInstance().getMapNavigationExecutorService());
    }

}
