package com.meldavo.listview;

import android.content.Context;
import android.text.format.DateFormat;

import com.meldavo.utils.DateTimeUtils;

import java.util.Calendar;

/**
 * A start time of the sessions' time selector; equal to another item when both show the same
 * time, so a day's set keeps each time once.
 */
public class TimeSpinnerItem {

    private final long millis;
    private final String time;

    public TimeSpinnerItem(Context context, Calendar calendar) {
        this.millis = calendar.getTimeInMillis();
        this.time = DateFormat.format(DateTimeUtils.getSessionSectionTimePattern(context), calendar).toString();
    }

    public long getMillis() {
        return millis;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TimeSpinnerItem && ((TimeSpinnerItem) other).time.equals(time);
    }

    @Override
    public int hashCode() {
        return time.hashCode();
    }

    @Override
    public String toString() {
        return time;
    }
}
