package com.meldavo.utils;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import androidx.core.content.ContextCompat;

import com.meldavo.LocalizationManager;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.meeting.Meeting;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates and times as the app shows them. Database times are epoch milliseconds; session and
 * meeting times are shown in the current event's time zone (the device's when no event is open),
 * message times in the device's time zone.
 */
public class DateTimeUtils {

    /**
     * Time pattern of session and meeting times, e.g. "14:05" or "2:05 PM" after the device's
     * 12/24-hour setting.
     */
    public static String getSessionTimePattern(Context context) {
        return is12HoursFormat(context) ? "h:mm a" : "HH:mm";
    }

    /**
     * Pattern of the time sections and time filter of session lists.
     */
    public static String getSessionSectionTimePattern(Context context) {
        return getSessionTimePattern(context);
    }

    public static boolean is12HoursFormat(Context context) {
        return !DateFormat.is24HourFormat(context);
    }

    /**
     * A database time (epoch milliseconds as text) in the event's time zone; null when it is
     * empty or not a number.
     */
    public static Calendar parseDatabaseTimeToCalendar(String databaseTime) {
        Long millis = parseMillis(databaseTime);
        return millis == null ? null : parseDatabaseTimeToCalendar(millis);
    }

    public static Calendar parseDatabaseTimeToCalendar(long millis) {
        Calendar calendar = Calendar.getInstance(getEventTimeZone());
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * Like parseDatabaseTimeToCalendar, in the device's time zone.
     */
    public static Calendar parseDatabaseTimeToCalendarWithoutTimezone(String databaseTime) {
        Long millis = parseMillis(databaseTime);
        if (millis == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * Midnight (event time zone) of the day of the time, in epoch milliseconds.
     */
    public static Long getStartOfDay(long millis) {
        Calendar calendar = parseDatabaseTimeToCalendar(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The full date, e.g. "Monday, March 2, 2026": session dates, date sections and the day
     * filter of session lists.
     */
    public static String getFormattedDate(Context context, long millis) {
        return format("EEEEMMMMdyyyy", millis, getEventTimeZone());
    }

    /**
     * Section titles of the meetings list and the meeting date, e.g. "Monday, March 2".
     */
    public static String getMeetingFormattedDate(Context context, long millis) {
        return format("EEEEMMMMd", millis, getEventTimeZone());
    }

    /**
     * The same for a day given as "yyyy-MM-dd" (device time zone), as the meeting time chooser
     * gives it.
     */
    public static String getMeetingFormattedDate(Context context, String date) {
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            return format("EEEEMMMMd", parser.parse(date).getTime(), TimeZone.getDefault());
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * Day headers of My Day, e.g. "Monday, March 2".
     */
    public static String getMyDayFormattedDate(Context context, long millis) {
        return format("EEEEMMMMd", millis, getEventTimeZone());
    }

    /**
     * Day tabs of the meeting time chooser, e.g. "Mon, Mar 2" (device time zone, like the
     * chooser's day keys).
     */
    public static CharSequence getTitleTabFormattedDate(Context context, Long millis) {
        return format("EEEMMMd", millis, TimeZone.getDefault());
    }

    /**
     * The device's medium date, e.g. "Mar 2, 2026".
     */
    public static String getMediumFormattedDate(Context context, long millis) {
        return DateFormat.getMediumDateFormat(context).format(new Date(millis));
    }

    /**
     * Hours and minutes in the event's time zone, after the device's 12/24-hour setting.
     */
    public static String getFormattedTimeWithoutSeconds(Context context, long millis) {
        java.text.DateFormat format = DateFormat.getTimeFormat(context);
        format.setTimeZone(getEventTimeZone());
        return format.format(new Date(millis));
    }

    public static String getDefaultTimezoneFormattedTimeWithoutSeconds(Context context, long millis) {
        java.text.DateFormat format = DateFormat.getTimeFormat(context);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new Date(millis));
    }

    /**
     * A chosen meeting slot: day "yyyy-MM-dd" and time "HH:mm" in the device's time zone, as
     * epoch milliseconds.
     */
    public static long getFormattedAvailabilitiesDateTimeInMillis(Context context, String date, String time) {
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        try {
            return parser.parse(date + " " + time).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date and time: " + date + " " + time, e);
        }
    }

    /**
     * Message times: the time for today, otherwise date and time (device time zone).
     */
    public static String getConversationTimeDateString(Date date) {
        return getConversationTimeDateStringWithTimezone(date, TimeZone.getDefault());
    }

    public static String getConversationTimeDateStringWithTimezone(Date date, TimeZone timeZone) {
        TimeZone zone = timeZone != null ? timeZone : TimeZone.getDefault();
        Calendar now = Calendar.getInstance(zone);
        Calendar then = Calendar.getInstance(zone);
        then.setTime(date);
        java.text.DateFormat timeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
        timeFormat.setTimeZone(zone);
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
            return timeFormat.format(date);
        }
        java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM);
        dateFormat.setTimeZone(zone);
        return dateFormat.format(date) + ", " + timeFormat.format(date);
    }

    /**
     * "5 minutes ago", "2 days ago".
     */
    public static String getTimeAgoDateString(Date date) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Date column of the leads CSV export, "yyyy-MM-dd".
     */
    public static String getLeadsDateOnlyString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /**
     * Time column of the leads CSV export, "HH:mm".
     */
    public static String getLeadsTimeOnlyString(Date date) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(date);
    }

    /**
     * Opens the device calendar's new-event screen filled in. Begin and end may be null.
     */
    public static void addToCalendar(Context context, Calendar begin, Calendar end, String title, String location, String description) {
        Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        if (begin != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin.getTimeInMillis());
        }
        if (end != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getTimeInMillis());
        }
        intent.putExtra(CalendarContract.Events.TITLE, title);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LoggingUtils.logMessage("No calendar app", e);
        }
    }

    /**
     * Writes the sessions (rows with START_TIME_EPOCH, END_TIME_EPOCH, TITLE, ROW_BOTTOM) into the
     * device's first calendar.
     */
    public static void bulkAddToCalendar(Context context, List<ContentValues> sessions) {
        int added = 0;
        for (ContentValues session : sessions) {
            Long start = parseMillis(session.getAsString(EntityColumns.SESSION.START_TIME_EPOCH));
            Long end = parseMillis(session.getAsString(EntityColumns.SESSION.END_TIME_EPOCH));
            if (start != null && end != null
                    && insertCalendarEvent(context, start, end, session.getAsString(EntityColumns.TITLE), session.getAsString(EntityColumns.ROW_BOTTOM), null)) {
                added++;
            }
        }
        logCalendarResult(added);
    }

    /**
     * Writes the meetings of the cursor (MEETING rows) into the device's first calendar, titled
     * with the other attendee's name.
     */
    public static void addBulkMeetingsToCalendar(Context context, Cursor meetings) {
        int added = 0;
        if (meetings != null && !meetings.isClosed() && meetings.moveToFirst()) {
            do {
                Meeting meeting = Meeting.fromCursor(meetings);
                Attendee attendee = AttendeeQueries.getInstance(context).getAttendee(meeting.getRemoteAttendeeUuid());
                String title = attendee != null ? attendee.getAttendeeFullName() : LocalizationManager.getString("legend_meeting_set");
                if (insertCalendarEvent(context, meeting.getStartDate(), meeting.getEndDate(), title, meeting.getLocation(),
                        LocalizationManager.getString("legend_meeting_set"))) {
                    added++;
                }
            } while (meetings.moveToNext());
        }
        logCalendarResult(added);
    }

    private static boolean insertCalendarEvent(Context context, long begin, long end, String title, String location, String description) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        try (Cursor calendars = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, null)) {
            if (calendars == null || !calendars.moveToFirst()) {
                return false;
            }
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendars.getLong(0));
            values.put(CalendarContract.Events.DTSTART, begin);
            values.put(CalendarContract.Events.DTEND, end);
            values.put(CalendarContract.Events.TITLE, title);
            values.put(CalendarContract.Events.EVENT_LOCATION, location);
            values.put(CalendarContract.Events.DESCRIPTION, description);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, getEventTimeZone().getID());
            Uri inserted = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
            return inserted != null;
        } catch (RuntimeException e) {
            LoggingUtils.logMessage("Calendar not writable", e);
            return false;
        }
    }

    private static void logCalendarResult(int added) {
        LoggingUtils.logi("Added to calendar: " + added);
    }

    private static Long parseMillis(String databaseTime) {
        if (TextUtils.isEmpty(databaseTime)) {
            return null;
        }
        try {
            return Long.parseLong(databaseTime.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String format(String skeleton, long millis, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton), Locale.getDefault());
        format.setTimeZone(timeZone);
        return format.format(new Date(millis));
    }

    private static TimeZone getEventTimeZone() {
        Event event = EventsManager.getInstance().getCurrentEvent();
        return event != null && event.getTimeZone() != null ? event.getTimeZone() : TimeZone.getDefault();
    }
}
