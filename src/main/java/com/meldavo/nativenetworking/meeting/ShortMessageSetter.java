package com.meldavo.nativenetworking.meeting;

/**
 * Receives the short message typed for a meeting request.
 */
public interface ShortMessageSetter {
    void setShortMessage(String message);
}
