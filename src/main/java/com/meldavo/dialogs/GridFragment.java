/*
 * Shows the available start times of one date as a grid of text cells and lets the user pick a
 * free slot. Each cell's look is chosen in order: the slot matching the DateTimeSelector's current
 * selection is marked selected, otherwise a meeting status of 1 or 2 wins over free or blocked. A
 * tap on a free slot with no meeting stores a new date-and-time choice in the selector and redraws
 * the grid, which moves the highlight because every cell rereads the selector.
 */
package com.meldavo.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.meldavo.R;
import com.meldavo.nativenetworking.availability.AvailableTime;
import com.meldavo.nativenetworking.meeting.DateTimeLocationObject;
import com.meldavo.nativenetworking.meeting.DateTimeSelector;
import com.meldavo.utils.GridFragmentUtils;

public class GridFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    private GridView gridView;
    private ArrayAdapter<AvailableTime> adapter;
    private String date;
    private AvailableTime[] availableTimesArray;
    private DateTimeSelector dateTimeSelector;

    public GridFragment() {
    }

    /**
     * Sets the date, times and selector straight on the new fragment's fields, which the grid
     * reads in onCreateView.
     */
    public static GridFragment newInstance(String date, DateTimeLocationObject selectedDateTimeLocationObject,
                                           AvailableTime[] availableTimesArray, DateTimeSelector dateTimeSelector) {
        GridFragment fragmentFirst = new GridFragment();

        fragmentFirst.date = date;
        fragmentFirst.availableTimesArray = availableTimesArray;
        fragmentFirst.dateTimeSelector = dateTimeSelector;


        return fragmentFirst;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.time_picker_grid, container, false);
        gridView = (GridView) view;


        // ArrayAdapter builds each cell from timepicker_grid_item, and setGridViewItemForTime
        // casts it to TextView, so that layout's root must be a TextView.
        adapter = new ArrayAdapter<AvailableTime>(getActivity(), R.layout.timepicker_grid_item, availableTimesArray) {
            @Override
              public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                AvailableTime availableTime = this.getItem(position);
                if(availableTime != null){
                    setGridViewItemForTime(view, availableTime);
                }
                return view;
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        return view;
    }

    private void setGridViewItemForTime(View view, AvailableTime availableTime) {
        TextView textView = (TextView) view;
        textView.setText(availableTime.getStartTime24HFormat());
        // Selection is checked first, so a selected slot shows as selected whatever its meeting
        // status.
        if (isSelectedDateAndTime(date, availableTime.getStartTime24HFormat())) {
            GridFragmentUtils.setSelected(textView);
        } else {
            GridFragmentUtils.setNotSelected(textView);

            // 1 = pending meeting, 2 = accepted meeting
            if (availableTime.getMeetingStatus() == 1L) {
                GridFragmentUtils.setMeetingStatusPending(textView);
            } else if (availableTime.getMeetingStatus() == 2L) {
                GridFragmentUtils.setMeetingStatusAccepted(textView);
            } else {
                // Free versus blocked decides the style only when there is no meeting status; a
                // slot with status 2 and free places still shows as accepted.
                if (availableTime.hasFreeTimeSlots()) {
                    GridFragmentUtils.setFreeTime(textView);
                } else {
                    GridFragmentUtils.setBlockedTime(textView);
                }
            }
        }
    }

    private boolean isSelectedDateAndTime(String date, String time) {
        DateTimeLocationObject selectedDateTimeLocationObject = dateTimeSelector.getSelectedDateTimeLocationObject();
        // True only when the selector holds an object with both fields set and equal to this
        // grid's date and the cell's start time.
        if (selectedDateTimeLocationObject != null && selectedDateTimeLocationObject.date != null
                && selectedDateTimeLocationObject.time != null && selectedDateTimeLocationObject.date.equals(date) && selectedDateTimeLocationObject.time.equals(time)) {
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final AvailableTime availableTime = availableTimesArray[i];

        // A tap counts only for a slot with free places and a status of 0 or less; pending (1),
        // accepted (2) or blocked slots do nothing. The new choice carries no location.
        if (availableTime.hasFreeTimeSlots() && availableTime.getMeetingStatus() <= 0) {
            DateTimeLocationObject newDateTimeLocationObject = new DateTimeLocationObject(date, availableTime.getStartTime24HFormat(), null);
            dateTimeSelector.selectDateTime(newDateTimeLocationObject);
            adapter.notifyDataSetChanged();
        }
    }

}
