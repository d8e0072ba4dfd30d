package com.meldavo.listview;

import android.content.Context;

import com.meldavo.utils.DateTimeUtils;

/**
 * A day of the sessions' day selector: its time in milliseconds and its date as shown.
 */
public class DateSpinnerItem {

    private final long millis;
    private final String date;

    public DateSpinnerItem(Context context, long millis) {
        this.millis = millis;
        this.date = DateTimeUtils.getFormattedDate(context, millis);
    }

    public long getMillis() {
        return millis;
    }

    public String getDate() {
        return date;
    }

    @Override
    public String toString() {
        return date;
    }
}
