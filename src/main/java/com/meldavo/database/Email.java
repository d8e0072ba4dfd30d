package com.meldavo.database;

/**
 * One e-mail address of a contact; the type ("email") is the label a chooser shows above it.
 */
public class Email {

    private final String type;
    private final String address;

    public Email(String type, String address) {
        this.type = type;
        this.address = address;
    }

    public String getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return address;
    }
}
