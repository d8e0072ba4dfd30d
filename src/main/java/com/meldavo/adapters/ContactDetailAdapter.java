/*
 * Fills a contact section for a detail screen from the first row of a cursor. The rows are built
 * once into a list and then served from that list, not from the cursor. setContactDetailElements
 * chooses which kinds of contact data appear and in what order, so it has to run before
 * initContactDetails. If it is never called, every type is used in declaration order.
 * initContactDetails replaces the whole list on each call, and getCount, getItem and getView all
 * read that list.
 */
package com.meldavo.adapters;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.Email;
import com.meldavo.database.Phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The contact section of a detail screen: one row per website, phone number, email address and
 * the postal address of the item, each tapped to open, dial, write or show on a map (the screen's
 * action listener does that with the row's ContactDetailItem).
 */
public class ContactDetailAdapter extends MegCursorAdapter {

    /**
     * XING, TWITTER and LINKEDIN have no ContactDetail getter. They are read from cursor columns
     * named exactly after the constants.
     */
    public enum ContactDetailType {WEBSITE, PHONE, EMAIL, ADDRESS, XING, TWITTER, LINKEDIN}

    public static class ContactDetailItem {
        public ContactDetailType type;
        public String value;

        ContactDetailItem(ContactDetailType type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    private final FragmentActivity activity;
    private final List<ContactDetailItem> items = new ArrayList<>();
    /**
     * Until setContactDetailElements runs, all seven types are used in enum order, starting with
     * WEBSITE.
     */
    private List<ContactDetailType> elements = Arrays.asList(ContactDetailType.values());

    public ContactDetailAdapter(FragmentActivity activity, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(activity, layout, c, from, to, flags);
        this.activity = activity;
    }

    /** The kinds of contact data shown for the entity, in order: people first by email. */
    public void setContactDetailElements(DatabaseEntityAliases entity) {
        // For ATTENDEES the assignment just below this one overwrites the shorter list and adds
        // the three social profile types.
        if (entity == DatabaseEntityAliases.ATTENDEES || entity == DatabaseEntityAliases.PERSON || entity == DatabaseEntityAliases.SPEAKER) {
            elements = Arrays.asList(ContactDetailType.EMAIL, ContactDetailType.PHONE, ContactDetailType.WEBSITE, ContactDetailType.ADDRESS);
            if (entity == DatabaseEntityAliases.ATTENDEES) {
                elements = Arrays.asList(ContactDetailType.EMAIL, ContactDetailType.PHONE, ContactDetailType.WEBSITE, ContactDetailType.ADDRESS,
                        ContactDetailType.XING, ContactDetailType.TWITTER, ContactDetailType.LINKEDIN);
            }
        } else {
            // Every other entity, and a null entity, lists the postal address first.
            elements = Arrays.asList(ContactDetailType.ADDRESS, ContactDetailType.PHONE, ContactDetailType.EMAIL, ContactDetailType.WEBSITE);
        }
    }

    /** Reads the contact data of the cursor's row into the rows of this section. */
    public void initContactDetails(Cursor cursor, DatabaseEntityAliases entity) {
        // The list is cleared first, so a second call replaces the rows instead of adding to them.
        // A null or empty cursor leaves the section with no rows.
        items.clear();
        // Only the first row is read. Moving the cursor there also positions it for the column
        // reads in the default branch.
        ContactDetail detail = cursor != null && cursor.moveToFirst() ? ContactDetail.getContactDetailsForEntityFromCursor(cursor, entity) : null;
        if (detail != null) {
            for (ContactDetailType type : elements) {
                switch (type) {
                    case WEBSITE:
                        for (String website : detail.getWebSites()) {
                            add(type, website);
                        }
                        break;
                    case PHONE:
                        for (Phone phone : detail.getPhones()) {
                            add(type, phone.getNumber());
                        }
                        break;
                    case EMAIL:
                        for (Email email : detail.getEmail()) {
                            add(type, email.getAddress());
                        }
                        break;
                    case ADDRESS:
                        // Empty parts are dropped before joining. For example, address "Main St
                        // 1", zip "12345", no city and country "DE" give "Main St 1, 12345, DE".
                        // When all parts are empty the result is "", and add skips it.
                        List<String> parts = new ArrayList<>();
                        for (String part : new String[]{detail.getAddress(), join(detail.getZip(), detail.getCity()), detail.getCountry()}) {
                            if (!TextUtils.isEmpty(part)) {
                                parts.add(part);
                            }
                        }
                        add(type, TextUtils.join(", ", parts));
                        break;
                    default:
                        // an attendee's social profiles, in the ATTENDEES columns of the same names
                        int column = cursor.getColumnIndex(type.name());
                        add(type, column >= 0 ? cursor.getString(column) : null);
                        break;
                }
            }
        }
        // The adapter notifies even when nothing was added, so an emptied section is redrawn.
        notifyDataSetChanged();
    }

    private static String join(String first, String second) {
        // Zip and city become one part with no stray space. Null zip with city "Berlin" gives
        // "Berlin", and both null give "".
        return ((first == null ? "" : first) + " " + (second == null ? "" : second)).trim();
    }

    private void add(ContactDetailType type, String value) {
        // Null and empty values add no row. Kept values are trimmed, so a value of only spaces
        // still becomes an item holding "".
        if (!TextUtils.isEmpty(value)) {
            items.add(new ContactDetailItem(type, value.trim()));
        }
    }

    @Override
    public boolean hasDataToDisplay() {
        return !items.isEmpty();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id because the list is rebuilt on every initContactDetails
        // call.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused; every call inflates a fresh row.
        View view = LayoutInflater.from(activity).inflate(R.layout.detail_view_contact_item, parent, false);
        ContactDetailItem item = items.get(position);
        ((TextView) view.findViewById(R.id.rowTitle)).setText(item.value);
        int icon;
        switch (item.type) {
            case WEBSITE:
                icon = R.drawable.we_info;
                break;
            case PHONE:
                icon = R.drawable.we_phone;
                break;
            case EMAIL:
                icon = R.drawable.we_mail;
                break;
            case XING:
                icon = R.drawable.we_social_xing;
                break;
            case LINKEDIN:
                icon = R.drawable.we_social_linkedin;
                break;
            case TWITTER:
                // TWITTER has no icon of its own and shows the share icon. The default case covers
                // ADDRESS.
                icon = R.drawable.we_share;
                break;
            default:
                icon = R.drawable.we_location;
        }
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(icon);
        return view;
    }
}
