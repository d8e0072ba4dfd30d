package com.meldavo.nativenetworking.meeting;

/**
 * Receives the position of the choice picked in a list chooser.
 */
public interface StringSetter {
    void setString(int position);
}
