package com.meldavo.nativenetworking.meeting;

/**
 * The date/time chooser that a day's grid of slots reports a tapped slot to.
 */
public interface DateTimeSelector {
    void selectDateTime(DateTimeLocationObject dateTimeLocationObject);

    DateTimeLocationObject getSelectedDateTimeLocationObject();
}
