package com.meldavo.user_database;

/**
 * The CALENDAR_ENTRIES table of the networking database: which device calendar event was made for
 * which entity (session, meeting) of which event.
 */
public class CalendarEntriesQueries {

    public static final String[] columns = {"ENTITY_UUID TEXT NOT NULL",
            "EVENT_UUID TEXT NOT NULL",
            "CALENDAR_EVENT_ID INTEGER",
            "PRIMARY KEY(ENTITY_UUID,EVENT_UUID)"};
}
