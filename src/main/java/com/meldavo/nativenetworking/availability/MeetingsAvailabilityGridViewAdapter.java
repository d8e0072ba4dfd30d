/*
 * Binds each cell to one AvailableTime of the day and styles it from whether the shared
 * blockedTimes list contains that time. A tap toggles the time's membership and
 * notifyDataSetChanged redraws, so the caller's list is changed in place and the caller reads the
 * result. contains and remove rely on equals, which AvailableTime does not override, so membership
 * is by identity: the objects in both lists must be the same instances.
 */
package com.meldavo.nativenetworking.availability;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.utils.GridFragmentUtils;

import java.util.ArrayList;

/**
 * The cells of one day of the attendee's own availability: each time shows free, or blocked when
 * it is in the blocked list. Tapping a time moves it in or out of that list.
 */
public class MeetingsAvailabilityGridViewAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<AvailableTime> availableTimes;
    private final ArrayList<AvailableTime> blockedTimes;

    public MeetingsAvailabilityGridViewAdapter(Context context, ArrayList<AvailableTime> availableTimes, ArrayList<AvailableTime> blockedTimes) {
        this.context = context;
        this.availableTimes = availableTimes;
        this.blockedTimes = blockedTimes;
    }

    @Override
    public int getCount() {
        // A null list shows no cells.
        return availableTimes == null ? 0 : availableTimes.size();
    }

    @Override
    public Object getItem(int position) {
        return availableTimes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused, and it is reset to not selected before being styled, so no
        // earlier state carries over.
        TextView cell = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.timepicker_grid_item, parent, false));
        final AvailableTime time = availableTimes.get(position);
        cell.setText(time.getStartTime24HFormat());
        GridFragmentUtils.setNotSelected(cell);
        if (blockedTimes.contains(time)) {
            GridFragmentUtils.setBlockedTime(cell);
        } else {
            GridFragmentUtils.setFreeTime(cell);
        }
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // remove returns false when the time is absent, and then the time is added.
                // Otherwise it has just been removed, which frees it.
                if (!blockedTimes.remove(time)) {
                    blockedTimes.add(time);
                }
                notifyDataSetChanged();
            }
        });
        return cell;
    }
}
