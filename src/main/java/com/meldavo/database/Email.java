package com.meldavo.database;

/**
 * One e-mail address of a contact.
 */
public class Email {

    private final String address;

    public Email(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return address;
    }
}
