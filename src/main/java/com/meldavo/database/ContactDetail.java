/*
 * Reads one cursor row into a value object, picking the columns by entity: attendee rows give
 * name, company, phone, email and websites, any other entity gives title, company, address parts,
 * phone, fax, email and website. Multi-valued columns are split, trimmed and stripped of empty
 * entries, each becoming a Phone, an Email or a website string. A missing or null column yields ""
 * or an empty list, so no getter returns null. getContactDetailsForEntity builds the query, reads
 * the row and closes the cursor.
 */
package com.meldavo.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The contact data of an entity: the CONTACT_DETAIL row of an event entity, or the contact columns
 * of an attendee row (networking database). Fields with several values separate them with "|".
 */
public class ContactDetail {

    /**
     * A regex for String.split: a bare "|" is an empty alternation and would split between every
     * character, so the pipe is escaped to match literally.
     */
    private static final String SEPARATOR = "\\|";

    private String title = "";
    private String company = "";
    private String address = "";
    private String city = "";
    private String zip = "";
    private String country = "";
    private final Vector<Email> emails = new Vector<>();
    private final List<Phone> phones = new ArrayList<>();
    private final List<String> webSites = new ArrayList<>();

    public static DBQuery getContactDetailDBQueryForEntity(Context context, String uuid, DatabaseEntityAliases entity) {
        // Matches on ENTITY_UUID with the uuid bound as an argument and no sort order; when
        // several rows match, the first one the database returns is read.
        return new DBQuery(DatabaseEntityAliases.CONTACT_DETAIL, null, EntityColumns.CONTACT_DETAIL.ENTITY_UUID + " = ?",
                new String[]{uuid}, null);
    }

    /**
     * The contact data of an event entity, or null when it has none.
     */
    public static ContactDetail getContactDetailsForEntity(Context context, String uuid, DatabaseEntityAliases entity) {
        // toCursor may give null, which the reader turns into a null result; the cursor is closed
        // once its strings have been copied out.
        Cursor cursor = getContactDetailDBQueryForEntity(context, uuid, entity).toCursor(context);
        ContactDetail detail = getContactDetailsForEntityFromCursor(cursor, entity);
        if (cursor != null) {
            cursor.close();
        }
        return detail;
    }

    /**
     * The contact data in the cursor's current row (its first row when it stands before it), or
     * null when there is no row.
     */
    public static ContactDetail getContactDetailsForEntityFromCursor(Cursor cursor, DatabaseEntityAliases entity) {
        if (cursor == null || cursor.isClosed() || cursor.getCount() == 0) {
            return null;
        }
        // A fresh cursor stands before its first row and is moved there; a cursor already on a row
        // is read where it stands.
        if ((cursor.isBeforeFirst() || cursor.isAfterLast()) && !cursor.moveToFirst()) {
            return null;
        }
        ContactDetail detail = new ContactDetail();
        if (entity == DatabaseEntityAliases.ATTENDEES) {
            // Attendee rows use plain column names and have no address fields, which stay "".
            // FIRST_NAME "Ana" with no LAST_NAME gives "Ana " trimmed to "Ana".
            detail.title = (text(cursor, "FIRST_NAME") + " " + text(cursor, "LAST_NAME")).trim();
            detail.company = text(cursor, "COMPANY");
            detail.addPhones("phone", text(cursor, "PHONE"));
            detail.addEmails(text(cursor, "EMAIL"));
            detail.addWebSites(text(cursor, "WEBSITES"));
        } else {
            detail.title = text(cursor, EntityColumns.TITLE);
            detail.company = text(cursor, EntityColumns.COMPANY);
            detail.address = text(cursor, EntityColumns.CONTACT_DETAIL.ADDRESS);
            detail.city = text(cursor, EntityColumns.CONTACT_DETAIL.CITY);
            detail.zip = text(cursor, EntityColumns.CONTACT_DETAIL.ZIP);
            detail.country = text(cursor, EntityColumns.CONTACT_DETAIL.COUNTRY);
            detail.addPhones("phone", text(cursor, EntityColumns.CONTACT_DETAIL.PHONE));
            detail.addPhones("fax", text(cursor, EntityColumns.CONTACT_DETAIL.FAX));
            detail.addEmails(text(cursor, EntityColumns.CONTACT_DETAIL.EMAIL));
            detail.addWebSites(text(cursor, EntityColumns.CONTACT_DETAIL.WEBSITE));
        }
        return detail;
    }

    /** The column's text; "" when the column is missing or empty. */
    private static String text(Cursor cursor, String column) {
        // getColumnIndex returns -1 for a column the cursor lacks.
        int index = cursor.getColumnIndex(column);
        String value = index >= 0 ? cursor.getString(index) : null;
        return value != null ? value.trim() : "";
    }

    private static List<String> split(String values) {
        List<String> list = new ArrayList<>();
        // " 123 | |456" splits into " 123 ", " ", "456" and yields ["123", "456"]; an empty string
        // splits into [""], which is dropped, giving an empty list.
        for (String value : values.split(SEPARATOR)) {
            if (!TextUtils.isEmpty(value.trim())) {
                list.add(value.trim());
            }
        }
        return list;
    }

    private void addPhones(String type, String numbers) {
        // Every number gets the same type ("phone" or "fax"), in the column's order, after any
        // earlier phones.
        for (String number : split(numbers)) {
            phones.add(new Phone(type, number));
        }
    }

    private void addEmails(String addresses) {
        for (String address : split(addresses)) {
            emails.add(new Email("email", address));
        }
    }

    private void addWebSites(String sites) {
        webSites.addAll(split(sites));
    }

    public String getTitle() {
        return title;
    }

    public String getCompany() {
        return company;
    }

    /**
     * Returns the held collection itself, so a caller's changes show in this object; the same goes
     * for getPhones and getWebSites.
     */
    public Vector<Email> getEmail() {
        return emails;
    }

    public List<Phone> getPhones() {
        return phones;
    }

    public List<String> getWebSites() {
        return webSites;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getZip() {
        return zip;
    }

    public String getCountry() {
        return country;
    }
}
