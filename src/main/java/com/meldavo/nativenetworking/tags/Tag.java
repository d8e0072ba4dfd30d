package com.meldavo.nativenetworking.tags;

/**
 * One attendee tag the networking server offers, such as "Speaker"; the title is also what an
 * attendee's tag list holds.
 */
public class Tag {

    private final String title;

    public Tag(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
