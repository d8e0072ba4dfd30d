/*
 * Checks the time texts of DateTimeUtils and Session with the JVM default zone set to UTC and the
 * locale to US, both restored after each test. No event is open, so the device zone applies. The
 * three constants are UTC epoch milliseconds for one Monday: 09:00, 10:30 and its midnight.
 */
package com.meldavo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.meldavo.database.Session;
import com.meldavo.eventsmanager.EventsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time texts of session lists and meetings (no event open: device time zone, UTC here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DateTimeUtilsTest {

    private static final long MONDAY_0900 = 1772442000000L; // 2026-03-02 09:00 UTC
    /**
     * 90 minutes after MONDAY_0900: 1772442000000 + 5400000.
     */
    private static final long MONDAY_1030 = 1772447400000L;
    /**
     * Midnight of the same day, 9 hours before MONDAY_0900: 1772442000000 − 32400000.
     */
    private static final long MONDAY_0000 = 1772409600000L;

    private TimeZone savedTimeZone;
    private Locale savedLocale;
    private Context context;

    @Before
    public void setUp() {
        // The JVM defaults are shared by every test, so they are saved here for tearDown to
        // restore.
        savedTimeZone = TimeZone.getDefault();
        savedLocale = Locale.getDefault();
        // an earlier test's event (and its time zone) may still be open
        EventsManager.getInstance().setCurrentEvent(null);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.US);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedTimeZone);
        Locale.setDefault(savedLocale);
    }

    @Test
    public void sessionAndMeetingTimesFollowTheDeviceClock() {
        Session session = new Session("s-1");
        session.startTime = MONDAY_0900;
        session.endTime = MONDAY_1030;

        // Each block sets the 24-hour setting first, so both formats are checked in one test.
        ShadowSettings.set24HourTimeFormat(true);
        assertEquals("09:00 - 10:30", session.getTimeString(context));
        assertEquals("10:30", DateTimeUtils.getFormattedTimeWithoutSeconds(context, MONDAY_1030));

        ShadowSettings.set24HourTimeFormat(false);
        assertEquals("9:00 AM - 10:30 AM", session.getTimeString(context));
        // The formatter may put a narrow no-break space before AM. It is replaced so the text
        // compares with a plain space.
        assertEquals("10:30 AM", DateTimeUtils.getFormattedTimeWithoutSeconds(context, MONDAY_1030).replace('\u202f', ' '));
    }

    @Test
    public void meetingDateIsTheSameFromMillisAndFromTheChosenDay() {
        assertEquals("Monday, March 2", DateTimeUtils.getMeetingFormattedDate(context, MONDAY_1030));
        // The date-only string must give the same text as the millisecond time of a moment on that
        // day.
        assertEquals("Monday, March 2", DateTimeUtils.getMeetingFormattedDate(context, "2026-03-02"));
        // Unlike the meeting form, getFormattedDate adds the year.
        assertEquals("Monday, March 2, 2026", DateTimeUtils.getFormattedDate(context, MONDAY_0900));
        // The day and time strings are read in the default zone, and 10:00 equals MONDAY_1030
        // minus 30 × 60000 ms.
        assertEquals(MONDAY_1030 - 30 * 60000, DateTimeUtils.getFormattedAvailabilitiesDateTimeInMillis(context, "2026-03-02", "10:00"));
    }

    @Test
    public void databaseTimesAreEpochMilliseconds() {
        assertEquals(MONDAY_0900, DateTimeUtils.parseDatabaseTimeToCalendar(String.valueOf(MONDAY_0900)).getTimeInMillis());
        // Empty and non-numeric strings give null rather than throwing.
        assertNull(DateTimeUtils.parseDatabaseTimeToCalendar(""));
        assertNull(DateTimeUtils.parseDatabaseTimeToCalendar("9:00"));
        // The start of the day cuts 10:30 back to midnight in the default zone.
        assertEquals(MONDAY_0000, DateTimeUtils.getStartOfDay(MONDAY_1030).longValue());
    }
}
