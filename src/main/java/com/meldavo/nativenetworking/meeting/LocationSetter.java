package com.meldavo.nativenetworking.meeting;

/**
 * Receives the meeting place chosen for a slot.
 */
public interface LocationSetter {
    void setLocation(LocationIdPair location);
}
