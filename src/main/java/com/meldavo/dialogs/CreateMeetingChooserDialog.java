/*
 * Lets the user pick a meeting date, time and location on three linked NumberPicker wheels, fed by
 * a map from date to time to a list of LocationIdPair entries. The constructor fills any null
 * starting choice from the container's first available one, and onCreate inflates the layout,
 * calls setUpPickers and wires the buttons. Changing the date rebuilds the time wheel and then
 * runs the time listener by hand, which rebuilds the location wheel, so a date change flows down
 * to both lower wheels. The chosen location lives in the locationIdPair field, which the listeners
 * keep current and the set button hands to the LocationSetter.
 */
package com.meldavo.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.nativenetworking.meeting.AvailabilitiesContainer;
import com.meldavo.nativenetworking.meeting.DateTimeSetter;
import com.meldavo.nativenetworking.meeting.LocationIdPair;
import com.meldavo.nativenetworking.meeting.LocationSetter;
import com.meldavo.widget.MegTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@Deprecated
public class CreateMeetingChooserDialog extends Dialog{

    private DateTimeSetter dateTimeSetter;
    private NumberPicker timePicker;
    private NumberPicker datePicker;
    private NumberPicker locationPicker;
    private AvailabilitiesContainer availabilitiesContainer;
    /**
     * Starting choices. Date and time are only read by setUpPickers, while locationIdPair is also
     * rewritten by the wheel listeners and read by the set button.
     */
    private String time;
    private String date;
    private LocationIdPair locationIdPair;
    private LocationSetter locationSetter;
    /**
     * Kept so the date listener can call the time listener directly after refilling the time
     * wheel; it is assigned in setUpPickers at the moment the listener is registered.
     */
    private NumberPicker.OnValueChangeListener timeValueChangeListener;

    public CreateMeetingChooserDialog(Activity activity, DateTimeSetter dateTimeSetter, LocationSetter locationSetter,
                                      AvailabilitiesContainer availabilitiesContainer, String date, String time, LocationIdPair locationIdPair) {
        super(activity);
        this.dateTimeSetter = dateTimeSetter;
        this.availabilitiesContainer = availabilitiesContainer;
        this.locationSetter = locationSetter;
        // A null argument falls back to the container's first available entry; a non-null one is
        // kept even if the map lacks it, in which case getIndexOf later opens that wheel on its
        // first label.
        this.date= (date==null)?availabilitiesContainer.getFirstAvailableDate():date;
        this.time=(time==null)?availabilitiesContainer.getFirstAvailableTime():time;
        this.locationIdPair = (locationIdPair==null)?availabilitiesContainer.getFirstAvailableLocation():locationIdPair;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which is why it precedes the
        // inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.date_time_location_picker_layout);

        timePicker = (NumberPicker) findViewById(R.id.meeting_details_time_picker);
        datePicker = (NumberPicker) findViewById(R.id.meeting_details_date_picker);
        locationPicker = (NumberPicker) findViewById(R.id.meeting_details_location_picker);

        // The pickers are looked up first because setUpPickers fills and wires all three.
        setUpPickers(date, time, locationIdPair);

        Button setBtn = (Button) findViewById(R.id.submit_btn);
        setBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (dateTimeSetter != null) {
                        // Date and time come from the wheels' current labels. The location comes
                        // from the locationIdPair field, which the location and time wheels'
                        // listeners update.
                        dateTimeSetter.setDateTime(
                                datePicker.getDisplayedValues()[datePicker.getValue()],
                                timePicker.getDisplayedValues()[timePicker.getValue()]);
                        // The location call sits inside the dateTimeSetter null check, so without
                        // a date-time setter neither value is reported; an exception from either
                        // setter skips dismiss() and leaves the dialog open.
                        locationSetter.setLocation(locationIdPair);
                    }
                    dismiss();
                } catch (Exception ignored) { }
            }
        });
        setBtn.setText(LocalizationManager.getString("settings_choose_language_promt"));
        // Both buttons take the event's primary colour as their background.
        setBtn.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());

        Button cancelBtn = (Button) findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CreateMeetingChooserDialog.this.dismiss();
            }
        });
        cancelBtn.setText(LocalizationManager.getString("cancel"));
        cancelBtn.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());

        MegTextView dateTextView = (MegTextView) findViewById(R.id.meeting_details_date_label);
        MegTextView timeTextView = (MegTextView) findViewById(R.id.meeting_details_time_label);
        MegTextView locationTextView = (MegTextView) findViewById(R.id.meeting_details_location_label);
        locationTextView.setText(LocalizationManager.getString("tab_title_locations"));
        timeTextView.setText(LocalizationManager.getString("meg_time"));
        dateTextView.setText(LocalizationManager.getString("meg_date"));
    }

    /**
     * Fills the wheels in the order date, time, location, each from the level of the map chosen by
     * the wheel above, then registers the value and scroll listeners. Every label array is sorted,
     * so wheel indexes refer to sorted order. The map needs at least one date with one time and
     * one location, because entries such as dates[datePicker.getValue()] are read without a length
     * check.
     */
    private void setUpPickers(String date, String time, LocationIdPair locationIdPair) {
        final Map<String, Map<String, List<LocationIdPair>>> availabilities = availabilitiesContainer.getAvailabilities();

        String[] dates = availabilities.keySet().toArray(new String[availabilities.keySet().size()]);
        Arrays.sort(dates);
        datePicker.setDisplayedValues(dates);
        datePicker.setMinValue(0);
        // The wheel indexes its labels from min 0, so max is size - 1: with four dates it runs
        // 0..3.
        datePicker.setMaxValue(availabilities.keySet().size() - 1);
        // Wrapping is off so scrolling past the last date does not jump back to the first.
        datePicker.setWrapSelectorWheel(false);
        // getIndexOf gives the label's position, or 0 when it is missing: "B" in ["A","B","C"]
        // gives 1, "D" gives 0.
        datePicker.setValue(getIndexOf(date,dates));

        // The time list is built for the date shown on the wheel.
        Map<String,List<LocationIdPair>> timesAvailabilities = availabilities.get(dates[datePicker.getValue()]);
        String[] timesArray = timesAvailabilities.keySet().toArray(new String[timesAvailabilities.keySet().size()]);
        Arrays.sort(timesArray);
        timePicker.setDisplayedValues(timesArray);
        timePicker.setMinValue(0);
        timePicker.setMaxValue(timesArray.length - 1);
        timePicker.setWrapSelectorWheel(false);
        timePicker.setValue(getIndexOf(time,timesArray));

        // The location labels are the pairs' names. Only the names are sorted, so the pair behind
        // a wheel index is found later by looking its name up in the unsorted list.
        List<LocationIdPair> locationIdPairList = timesAvailabilities.get(timesArray[timePicker.getValue()]);
        List<String> locationStringList = new ArrayList<>();
        for (LocationIdPair locationIdPairItem : locationIdPairList) {
            locationStringList.add(locationIdPairItem.getLocationName());
        }
        String[] locationsArray = locationStringList.toArray(new String[locationStringList.size()]);
        Arrays.sort(locationsArray);
        locationPicker.setDisplayedValues(locationsArray);
        locationPicker.setMinValue(0);
        locationPicker.setMaxValue(locationStringList.size() - 1);
        locationPicker.setWrapSelectorWheel(false);
        // The wheel is positioned by name, so it opens on the first pair with that name, or on
        // index 0 when no name matches.
        locationPicker.setValue(getIndexOf(locationIdPair.getLocationName(),locationsArray));


        // On a date change, rebuilds the time wheel for the new date, resets it to its first time,
        // then calls the time listener, which rebuilds the location wheel and updates
        // locationIdPair. Any exception is dropped and the wheels stay as they were at that point.
        datePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                try {
                    Map<String,List<LocationIdPair>> timesAvailabilities = availabilities.get(String.valueOf(datePicker.getDisplayedValues()[datePicker.getValue()]));
                    String[] timesArray = timesAvailabilities.keySet().toArray(new String[timesAvailabilities.keySet().size()]);
                    Arrays.sort(timesArray);
                    // The two branches order setDisplayedValues and setMaxValue so the label array
                    // is never shorter than the range 0..max the wheel draws from: growing from 3
                    // to 5 times sets the 5 labels before max 4, while shrinking from 5 to 3 sets
                    // max 2 before the 3 labels. The value goes to 0 first so it stays inside the
                    // new range.
                    if (timesArray.length - 1 > timePicker.getMaxValue()) {
                        timePicker.setMinValue(0);
                        timePicker.setValue(0);
                        timePicker.setDisplayedValues(timesArray);
                        timePicker.setMaxValue(timesArray.length - 1);
                    } else {
                        timePicker.setMinValue(0);
                        timePicker.setValue(0);
                        timePicker.setMaxValue(timesArray.length - 1);
                        timePicker.setDisplayedValues(timesArray);
                    }
                    // Passing the current value as both old and new only triggers the rebuild,
                    // since the time listener ignores these arguments.
                    timeValueChangeListener.onValueChange(timePicker, timePicker.getValue(), timePicker.getValue());
                } catch (Exception ignored) { }
            }
        });

        // While the date wheel is moving, the other two wheels are disabled, and they come back on
        // once it settles, so no time or location is picked while their lists are still being
        // replaced.
        datePicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                try {
                    if (scrollState == SCROLL_STATE_IDLE) {
                        timePicker.setEnabled(true);
                        locationPicker.setEnabled(true);
                    } else {
                        timePicker.setEnabled(false);
                        locationPicker.setEnabled(false);
                    }
                } catch (Exception ignored) { }
            }
        });

        // Assigning the field inside the call makes the registered listener and the one the date
        // listener calls the same object. On a time change it rebuilds the location wheel for the
        // current date and time, resets it to the first sorted name and stores the matching pair.
        timePicker.setOnValueChangedListener(timeValueChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                try {
                    List<LocationIdPair> locationIdPairList = availabilities.get(String.valueOf(datePicker.getDisplayedValues()[datePicker.getValue()])).get(String.valueOf(timePicker.getDisplayedValues()[timePicker.getValue()]));

                    List<String> locationStringList = new ArrayList<>();
                    for (LocationIdPair locationIdPairItem : locationIdPairList) {
                        locationStringList.add(locationIdPairItem.getLocationName());
                    }
                    String[] locationsArray = locationStringList.toArray(new String[locationStringList.size()]);
                    Arrays.sort(locationsArray);
                    if (locationStringList.size() - 1 > locationPicker.getMaxValue()) {
                        locationPicker.setMinValue(0);
                        locationPicker.setValue(0);
                        locationPicker.setDisplayedValues(locationsArray);
                        locationPicker.setMaxValue(locationStringList.size() - 1);
                    } else {
                        locationPicker.setMinValue(0);
                        locationPicker.setValue(0);
                        locationPicker.setMaxValue(locationStringList.size() - 1);
                        locationPicker.setDisplayedValues(locationsArray);
                    }
                    // Maps the sorted label back to its pair: for pairs named ["Hall B", "Hall
                    // A"], index 0 shows "Hall A", whose position in the unsorted name list is 1,
                    // so the second pair is stored. Duplicate names resolve to the first pair with
                    // that name.
                    CreateMeetingChooserDialog.this.locationIdPair = locationIdPairList.get(locationStringList.indexOf(locationsArray[locationPicker.getValue()]));
                } catch (Exception ignored) { }
            }
        });

        // Mirrors the date scroll listener: a moving time wheel disables the date and location
        // wheels until it is idle.
        timePicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                try {
                    if (scrollState == SCROLL_STATE_IDLE) {
                        datePicker.setEnabled(true);
                        locationPicker.setEnabled(true);
                    } else {
                        datePicker.setEnabled(false);
                        locationPicker.setEnabled(false);
                    }
                } catch (Exception ignored) { }
            }
        });

        // Stores the pair behind the newly shown location label, found by name in the unsorted
        // list for the current date and time.
        locationPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                List<LocationIdPair> locationIdPairList = availabilities.get(String.valueOf(datePicker.getDisplayedValues()[datePicker.getValue()])).get(String.valueOf(timePicker.getDisplayedValues()[timePicker.getValue()]));
                List<String> locationStringList = new ArrayList<>();
                for (LocationIdPair locationIdPairItem : locationIdPairList) {
                    locationStringList.add(locationIdPairItem.getLocationName());
                }
                final String[] locations = locationStringList.toArray(new String[locationStringList.size()]);
                String selectedLocation = locationPicker.getDisplayedValues()[locationPicker.getValue()];
                CreateMeetingChooserDialog.this.locationIdPair = locationIdPairList.get(getIndexOf(selectedLocation, locations));
            }
        });

        // All three wheels start enabled, and the scroll listeners toggle them afterwards.
        datePicker.setEnabled(true);
        timePicker.setEnabled(true);
        locationPicker.setEnabled(true);
    }

    /**
     * Linear search returning the first matching position, or 0 when the element is absent or
     * null, so a missing choice selects the wheel's first label instead of failing.
     */
    private int getIndexOf(String element, String[] array) {
        int counter = 0;
        for (String arrayElement : array) {
            if (arrayElement.equals(element)) return counter;
            counter++;
        }
        return 0;
    }

}
