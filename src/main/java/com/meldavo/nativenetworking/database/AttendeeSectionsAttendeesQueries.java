package com.meldavo.nativenetworking.database;

/**
 * The ATTENDEE_SECTION_ATTENDEES table of the networking database: which attendee is in which
 * attendee section. AttendeeQueries writes its rows with insert-or-replace on the pair.
 */
public class AttendeeSectionsAttendeesQueries {

    public static final String[] columns = {"ATTENDEE_UUID TEXT NOT NULL",
            "ATTENDEE_SECTION_UUID TEXT NOT NULL",
            "PRIMARY KEY(ATTENDEE_UUID,ATTENDEE_SECTION_UUID)"};
}
