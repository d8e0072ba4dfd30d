package com.meldavo.nativenetworking.meeting;

/**
 * Lets a caller hand over string values by key without depending on the receiver's type.
 */
public interface StringKeyValueSetter {
    /**
     * Sets a string value for a given key.
     *
     * @param  key  The key associated with the value to set.
     * @param value the value to set
     */
    void setString(String key, String value);
}
