/*
 * Holds one row of the My Day list, built from either a meeting or a favorite session, so the
 * fragment can sort, group and show both kinds the same way. Each constructor copies times, texts
 * and the image path up front and derives the start-of-day key and its formatted label. Only the
 * ongoing and passed checks read the clock later, each time they are called.
 */
package com.meldavo.favorites;

import android.content.Context;

import com.meldavo.database.Session;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.utils.DateTimeUtils;

public class MyDayListItem {

    /**
     * The click handler in MyDayListFragment uses this to decide whether the uuid opens a meeting
     * screen or a session screen.
     */
    enum TYPE {
        MEETING,
        SESSION
    }

    private Attendee attendee;
    private String title;
    private String subtitle;
    private String imageUrl;
    private String timeStartString;
    private String timeEndString;
    private String timeIntervalString;
    private String location;
    private String uuid;
    private long startDate;
    private long endDate;
    private TYPE type;
    private String dateString;
    private long date;

    public MyDayListItem(Context context, Meeting meeting) {
        this.uuid = meeting.getUuid();
        this.startDate = meeting.getStartDate();
        this.endDate = meeting.getEndDate();
        this.location = meeting.getLocation();

        // The attendee is looked up from local data. When none is found, the title falls back to
        // the meeting's status string, the subtitle to an empty string and the image path to null.
        this.attendee = AttendeeQueries.getInstance(context).getAttendee(meeting.getRemoteAttendeeUuid());
        this.title = (this.attendee == null) ? meeting.getStatusString() : this.attendee.getAttendeeFullName();
        this.subtitle = (this.attendee != null && this.attendee.getCompany() != null) ? this.attendee.getCompany() : "";
        this.timeStartString = meeting.getStartTimeString(context);
        this.timeEndString = meeting.getEndTimeString(context);
        this.timeIntervalString = meeting.getTimeString(context);
        this.imageUrl = (this.attendee != null) ? this.attendee.getBestQualityImagePath() : null;
        type = TYPE.MEETING;
        // date is the start of the item's day and drives header grouping; a start time of zero or
        // less gives date 0 and an empty label, so all such items share one header.
        date = this.startDate > 0 ? DateTimeUtils.getStartOfDay(this.startDate).longValue() : 0;
        dateString = this.startDate > 0 ? DateTimeUtils.getMyDayFormattedDate(context, this.startDate) : "";
    }

    public MyDayListItem(Context context, Session favoriteSession) {
        this.uuid = favoriteSession.uuid;
        this.startDate = favoriteSession.startTime;
        this.endDate = favoriteSession.endTime;
        this.imageUrl = favoriteSession.imageUrl;
        this.timeStartString = favoriteSession.getStartTimeString(context);
        this.timeEndString = favoriteSession.getEndTimeString(context);
        this.timeIntervalString = favoriteSession.getTimeString(context);
        this.location = favoriteSession.location;
        this.title = favoriteSession.title;
        this.subtitle = favoriteSession.subtitle;
        type = TYPE.SESSION;
        // Same rule as the meeting constructor: no positive start time means date 0 and an empty
        // label.
        date = this.startDate > 0 ? DateTimeUtils.getStartOfDay(favoriteSession.startTime).longValue() : 0;
        dateString = this.startDate > 0 ? DateTimeUtils.getMyDayFormattedDate(context, this.startDate) : "";
    }

    public String getUuid() {
        return uuid;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public TYPE getType() {
        return type;
    }

    public Attendee getAttendee() {
        return attendee;
    }

    public String getLocation() {
        return location;
    }

    public String getStartTimeString() {
        return timeStartString;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDateString() {
        return dateString;
    }

    public long getDate() {
        return date;
    }

    public String getEndTimeString() {
        return timeEndString;
    }

    public String getTimeIntervalString() {
        return timeIntervalString;
    }

    /**
     * Both bounds are strict. With start 1000 and end 2000, a current time of 1500 is ongoing,
     * while 1000 or 2000 is not.
     */
    public boolean isOngoing() {
        long currentTime = getCurrentTime();
        return getStartDate() < currentTime && getEndDate() > currentTime;
    }

    /**
     * An item ending at 2000 counts as passed only from 2001 on; at exactly 2000 it is neither
     * ongoing nor passed.
     */
    public boolean isPassed() {
        long currentTime = getCurrentTime();
        return getEndDate() < currentTime;
    }

    public static long getCurrentTime() {

        return System.currentTimeMillis();
    }
}
