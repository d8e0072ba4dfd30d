package com.meldavo.database;

/**
 * One phone number of a contact; the type ("phone", "fax") becomes its label in the address book.
 */
public class Phone {

    private final String type;
    private final String number;

    public Phone(String type, String number) {
        this.type = type;
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }
}
