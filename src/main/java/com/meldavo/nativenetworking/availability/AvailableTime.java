package com.meldavo.nativenetworking.availability;

import android.content.Context;

import com.meldavo.nativenetworking.meeting.LocationIdPair;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One interval of an attendee's meeting availability, with times in epoch milliseconds. Day and
 * 24-hour start time are in the device's time zone, as the meeting slot keys are. For a meeting
 * request it also carries the places bookable then (none: the time can't be chosen) and the
 * status of a meeting the attendee already has then (0: none, 1 pending, 2 accepted).
 */
public class AvailableTime {

    private final long startTimeMillis;
    private final long endTimeMillis;
    private List<LocationIdPair> timeSlotIds;
    private int meetingStatus;

    public AvailableTime(Context context, long startTimeMillis, long endTimeMillis, int intervalSeconds) {
        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = endTimeMillis;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    /** Midnight of the start's day. */
    public long getDayInMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTimeMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** The start as "HH:mm". */
    public String getStartTime24HFormat() {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(startTimeMillis));
    }

    public void setTimeSlotId(List<LocationIdPair> timeSlotIds) {
        this.timeSlotIds = timeSlotIds;
    }

    public boolean hasFreeTimeSlots() {
        return timeSlotIds != null && !timeSlotIds.isEmpty();
    }

    public int getMeetingStatus() {
        return meetingStatus;
    }

    public void setMeetingStatus(int meetingStatus) {
        this.meetingStatus = meetingStatus;
    }
}
