/*
 * Exports the logged-in attendee's shared contacts (favorites in the sharedcontacts category) as a
 * semicolon-separated CSV file in external storage, then opens a send intent for it through a
 * FileProvider. getCSVRows joins each favorite with its attendee record and prepends a header row.
 * exportSharedContactsToCSV writes those rows to disk and shares the file. Three problems end the
 * export without sharing, each reported by a toast: no shared contacts, a created_at value that
 * cannot be parsed, or an IOException while writing.
 */
package com.meldavo.utils;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoriteEntity;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.main.BaseActivity;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ShareContactUtils {

    /**
     * Stops when getCSVRows returns null, because it has already shown a toast in that case.
     */
    public static void exportSharedContactsToCSV(BaseActivity activity){

        List<String[]> allRows =getCSVRows(activity);
        if(allRows == null || allRows.size()<1){return;}
        String exPath = MultiEventsApplication.getInstance().getExternalStoragePath();

        // The file name is built from the logged-in attendee's first and last names, as
        // first_last_myleads.csv. A later export under the same names replaces the earlier file.
        String csvFileName = EventsManager.getInstance().getLoggedAttendee().getFirstName() + "_" +
                EventsManager.getInstance().getLoggedAttendee().getLastName() + "_myleads.csv";

        String csv = exPath +File.separator +csvFileName;

        CSVWriter csvWriter;

        File f = new File(csv);
        try{
            // Both branches truncate any existing file, since FileWriter(path) and
            // FileWriter(path, false) both overwrite. The writer uses ';' as separator, '"' as
            // both quote and escape character, and "\n" line endings.
            if(f.exists() && !f.isDirectory()) {
                //overwrite existing file
                csvWriter = new CSVWriter(new FileWriter(csv, false),';', '"','"',"\n");
            } else {
                csvWriter = new CSVWriter(new FileWriter(csv),';', '"','"', "\n");
            }
            // With false, opencsv quotes only the fields that need it rather than every field.
            csvWriter.writeAll(allRows,false);
            // Closing flushes the buffered rows to the file before it is shared.
            csvWriter.close();
        } catch (IOException e){
            Toast.makeText(activity, LocalizationManager.getString("export_failed"),Toast.LENGTH_SHORT).show();
            return;
        }
        // Must match the authority of the app's FileProvider, or getUriForFile throws
        // IllegalArgumentException.
        String authority = activity.getPackageName() + ".fileProvider";

        if(f.exists()){
            Uri uri = FileProvider.getUriForFile(activity, authority, f);
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI through
            // the provider.
            Intent chooser = ShareCompat.IntentBuilder.from(activity)
                    .setStream(uri)
                    .setType("text/csv")
                    .getIntent()
                    .setAction(Intent.ACTION_SEND)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(chooser);
        }
    }


    /**
     * Returns the header plus one row for each shared contact whose attendee is found. Returns
     * null after a toast when there are no shared contacts or a created_at value fails to parse.
     * Contacts whose attendee is missing are skipped without notice, so a non-null result can hold
     * only the header.
     */
    private static List<String[]>  getCSVRows(BaseActivity activity){

        // Expects created_at with milliseconds and a numeric offset such as +0100. Any other form
        // throws ParseException, which aborts the whole export.
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        Map<String, FavoriteEntity> mapSharedContacts = FavoritesManager.getInstance(activity).getFavoriteForCategory("sharedcontacts");
        if(mapSharedContacts == null || mapSharedContacts.size()<1){
            Toast.makeText(activity, LocalizationManager.getString("no_leads_available"),Toast.LENGTH_SHORT).show();
            return null;
        }

        try{
            // Loads all needed attendees in one query keyed by uuid instead of one lookup per
            // contact.
            Map<String, Attendee> mapAttendeesWithUuids = AttendeeQueries.getInstance(activity).getAllAttendeesWithUuidsMap(mapSharedContacts.keySet());
            List<String[]> allRows = new ArrayList<>();
            for (String attendeeId : mapSharedContacts.keySet())
            {
                FavoriteEntity sharedContact = mapSharedContacts.get(attendeeId);
                Attendee shareAttendee = mapAttendeesWithUuids.get(attendeeId);
                if(shareAttendee != null  && sharedContact != null){
                    Date parsedDate = formater.parse(sharedContact.created_at);

                    // The column order must match the header added below: date, time, the
                    // favorite's f_value, then the attendee fields.
                    allRows.add(new String[]
                            {
                                    DateTimeUtils.getLeadsDateOnlyString(parsedDate), // Date
                                    DateTimeUtils.getLeadsTimeOnlyString(parsedDate), //Time
                                    sharedContact.f_value,
                                    shareAttendee.getTitle(), //title
                                    shareAttendee.getFirstName(), //first name
                                    shareAttendee.getLastName(), //lastname
                                    shareAttendee.getPosition(),
                                    shareAttendee.getCompany(),
                                    shareAttendee.getPhone(),
                                    shareAttendee.getCompanyLocation(),
                                    shareAttendee.getEmail()});
                }
            }
            // Inserted at index 0 after the loop so it becomes the first line written.
            allRows.add(0,new String[]{"Date","Time","Location/Format","Salutation","First Name","Last Name","Jobtitle","Company","Phone","Country","Mailaddress"});
            return allRows;
        } catch (ParseException e) {
            Toast.makeText(activity, LocalizationManager.getString("export_failed"),Toast.LENGTH_SHORT).show();
        }
        return null;

    }
}
