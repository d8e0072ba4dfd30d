package com.meldavo.nativenetworking.meeting;

/**
 * A list chooser that marks the value tapped in its list as the current choice.
 */
public interface StringSelector {
    void selectString(String value);
}
