package com.meldavo.nativenetworking.meeting;

/**
 * Receives a chosen meeting day ("yyyy-MM-dd") and start time ("HH:mm").
 */
public interface DateTimeSetter {
    void setDateTime(String date, String time);
}
