package com.meldavo.news;

import android.content.Context;
import android.text.TextUtils;

import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NewsRSSUtils {


    /**
     * Parses an RSS pubDate (e.g. "Sun, 04 May 2008 12:54:00 +0000") or an Atom
     * date (e.g. "2008-05-04T12:54:00Z") into milliseconds since the epoch.
     *
     * @param pubDate the date string from the feed
     * @return the parsed time, or 0 if neither format matches
     */
    public static long pubDateToMillis(String pubDate) {

        Date date = null;

        try {
            // Locale.ENGLISH lets day and month names such as "Sun" and "May" parse whatever the
            // device locale is.
            SimpleDateFormat xmlDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
            date = xmlDateFormat.parse(pubDate.trim());

        } catch (ParseException e) {

            try {

                // Only matches a literal trailing Z. "2008-05-04T12:54:00.000Z" or "+02:00"
                // offsets fail and return 0, which displays as 1 Jan 1970.
                SimpleDateFormat atomDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                atomDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = atomDateFormat.parse(pubDate.trim());

            } catch (ParseException e2) {
                // Neither format matched
                return 0;
            }
        }

        return date.getTime();
    }


    public static String getRssNewsDisplayDate(Context context, String pubDate) {

        String formattedDate = "";
        Event event = EventsManager.getInstance().getCurrentEvent();



        // Without a current event the result is an empty string.
        if (event != null) {
            TimeZone eventTimeZone = event.getTimeZone();

            try {
                long date = 0;

                try {
                    // The feed date may already be epoch millis stored as text, for example
                    // "1209905640000".
                    date = Long.valueOf(pubDate);
                } catch (NumberFormatException e) {
                    date = NewsRSSUtils.pubDateToMillis(pubDate);
                }

                // The user's system date format is used when one is set. Otherwise the locale's
                // medium date format is used.
                String dateFormatSettings = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.DATE_FORMAT);

                SimpleDateFormat format = null;

                if (TextUtils.isEmpty(dateFormatSettings)) {
                    format = (SimpleDateFormat) android.text.format.DateFormat.getMediumDateFormat(context);
                } else {
                    format = new SimpleDateFormat(dateFormatSettings);
                }


                // Dates are shown in the event's time zone, not the device's.
                format.setTimeZone(eventTimeZone);
                formattedDate = format.format(new Date(date));

            } catch (Exception e) {

                // Something wrong in the initial date string
                // just return it plainly to the user
                formattedDate = pubDate.trim();

            }
        }

        return formattedDate;
    }

}
