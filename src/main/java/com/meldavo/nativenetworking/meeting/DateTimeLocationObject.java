package com.meldavo.nativenetworking.meeting;

/**
 * A (partly) chosen meeting slot: day "yyyy-MM-dd", start time "HH:mm" and place; any may be null.
 */
public class DateTimeLocationObject {

    public String date;
    public String time;
    public LocationIdPair location;

    public DateTimeLocationObject(String date, String time, LocationIdPair location) {
        this.date = date;
        this.time = time;
        this.location = location;
    }
}
