/*
 * Shows the available locations for a meeting in a list and returns the one the user picks.
 * Tapping a row goes through selectLocation, which stores the pair, tells the adapter to mark it,
 * and enables Select only when the pair has an id. Select hands the stored pair to the
 * LocationSetter and closes; Cancel closes without calling it. On resume the list scrolls to the
 * current selection when that selection is in the list.
 */
package com.meldavo.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.nativenetworking.meeting.LocationAdapter;
import com.meldavo.nativenetworking.meeting.LocationIdPair;
import com.meldavo.nativenetworking.meeting.LocationSelector;
import com.meldavo.nativenetworking.meeting.LocationSetter;

import java.util.List;

public class CreateLocationChooserDialog extends DialogFragment
        implements  LocationSelector {

    private TextView title;
    private Button setButton;
    private LocationSetter locationSetter;
    private RecyclerView locationListView;
    private LocationAdapter adapter;
    /**
     * May start null, in which case Select stays disabled until a row with an id is tapped.
     */
    private LocationIdPair selectedLocationIdPair;
    private List<LocationIdPair> locationPairList;

    public CreateLocationChooserDialog() {
    }

    public CreateLocationChooserDialog(LocationSetter locationSetter,
                                       List<LocationIdPair> locationPairList,
                                       LocationIdPair selectedLocationIdPair){
        super();
        this.locationSetter = locationSetter;
        this.selectedLocationIdPair = selectedLocationIdPair;
        this.locationPairList = locationPairList;
    }

    /**
     * The system re-creates a dialog that was showing through the no-argument constructor, without
     * the screen's callback and choices that it was opened with, so the re-created one closes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (locationPairList == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (locationPairList == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.location_picker_layout, container, false);

        title = (TextView) view.findViewById(R.id.location_picker_title);
        title.setText(LocalizationManager.getString("settings_choose_language_promt"));

        setButton = (Button) view.findViewById(R.id.submit_btn);
        setButton.setText(LocalizationManager.getString("select"));

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exceptions from the setter or from dismiss are swallowed, so if the setter
                // throws, the dialog simply stays open.
                try {
                    if (locationSetter != null) {
                        locationSetter.setLocation(selectedLocationIdPair);
                    }
                    CreateLocationChooserDialog.this.dismiss();
                } catch (Exception e) {}
            }
        });
        Button cancelButton = (Button) view.findViewById(R.id.cancel_btn);
        cancelButton.setText(LocalizationManager.getString("cancel"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateLocationChooserDialog.this.dismiss();
            }
        });

        adapter = new LocationAdapter(locationPairList);
        locationListView = (RecyclerView) view.findViewById(R.id.location_list);
        locationListView.setAdapter(adapter);
        locationListView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter.setOnItemClickListener(new LocationAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, LocationIdPair locationIdPair) {
                selectLocation(locationIdPair);
            }
        });
        // Gives the adapter the initial choice so it is marked before any tap.
        adapter.setSelectedLocationIdPair(selectedLocationIdPair);

        setSetButtonFor(selectedLocationIdPair);

        return view;
    }

    /**
     * Runs after onCreateView has set locationListView, and runs again each time the dialog
     * resumes, so the list returns to the selection each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        int selectedViewPosition = getSelectedViewPosition(locationPairList,selectedLocationIdPair);
        if(selectedViewPosition > -1) {
            // Only scrolls when the selection was found, since -1 is not a valid position.
            locationListView.scrollToPosition(selectedViewPosition);
        }
    }

    private void  setSetButtonFor(LocationIdPair locationIdPair) {
        if (locationIdPair != null
                && locationIdPair.getId() != null) {
            setButton.setEnabled(true);
        } else {
            setButton.setEnabled(false);
        }
    }

    @Override
    public void selectLocation(LocationIdPair locationIdPair) {
        this.selectedLocationIdPair = locationIdPair;
        adapter.setSelectedLocationIdPair(this.selectedLocationIdPair);
        // Rebinds every row so the previously marked row is redrawn as well as the new one.
        adapter.notifyDataSetChanged();
        setSetButtonFor(this.selectedLocationIdPair);
    }

    /**
     * Matches with equals, so a different but equal pair is found. With duplicates indexOf returns
     * the first one, and a pair that is not in the list gives -1.
     */
    private int getSelectedViewPosition(List<LocationIdPair> locationPairList,LocationIdPair selectedLocation){
        if(locationPairList.contains(selectedLocation)){
            return locationPairList.indexOf(selectedLocation);
        }
        return -1;
    }
}
