/*
 * Downloads a favorites XML list in the background, reads booth and session external ids from it,
 * and turns them into local UUIDs before asking the user to import them. doInBackground copies the
 * URL to a temporary cache file, then parseXmlForExternalIds collects ids and checks the list's
 * year and fair attributes against the stored event, and getUuids looks each id list up in the
 * database. onPostExecute either shows a failure toast (any exception yields null) or opens a
 * confirmation dialog. Only the dialog's click listener calls importFavorites, which writes one
 * favorite per UUID and then sends the favorites broadcast.
 */
package com.meldavo.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.util.Xml;
import android.widget.Toast;

import com.meldavo.LocalizationManager;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.dialogs.MegDialogManager;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.service.HttpsNetworkManager;
import com.meldavo.utils.FragmentUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ImportFavoritesXmlScannerTask extends AsyncTask<String, Void, HashMap<String, List<String>>>{

    private Context context;
    /**
     * Both keys are used for the external-id map from parsing and for the UUID map passed to the
     * dialog.
     */
    private final String SESSION_KEY = "sessions";
    private final String BOOTH_KEY = "booths";

    public ImportFavoritesXmlScannerTask(Context context) {
        this.context = context;
    }

    // this is happening in background
    @Override
    protected HashMap<String, List<String>> doInBackground(String... params) {
        File downloadedXmlFile = null;
        try {
            // The first parameter must be the download URL; a missing one throws inside the try
            // and ends as a null result.
            String url = params[0];
            downloadedXmlFile = File.createTempFile("favorites_import", ".xml", this.context.getCacheDir());
            HttpsNetworkManager.copyUrlToFile(context, url, downloadedXmlFile);
            // The finally block deletes the file as soon as the work ends, so this only covers a
            // run where that delete does not happen.
            downloadedXmlFile.deleteOnExit();// remove the temporary file when the VM exits

            //get the external ids from xml data
            HashMap<String, List<String>> externalIdsHashMap = parseXmlForExternalIds(downloadedXmlFile);
            List<String> externalIdsBooth = externalIdsHashMap.get(BOOTH_KEY);
            List<String> externalIdsSession = externalIdsHashMap.get(SESSION_KEY);
            HashMap<String, List<String>> itemsToBeAddedToFavorites = new HashMap<>();


            //get UUIDs of booths and sessions which to be bookmarked based on external id's retrieved from xml
            List<String> boothUuidList = getUuids(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH, externalIdsBooth);
            List<String> sessionUuidList = getUuids(DatabaseEntityHelper.DatabaseEntityAliases.SESSION, externalIdsSession);

            itemsToBeAddedToFavorites.put(BOOTH_KEY, boothUuidList);
            itemsToBeAddedToFavorites.put(SESSION_KEY, sessionUuidList);

            return itemsToBeAddedToFavorites;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (downloadedXmlFile != null) downloadedXmlFile.delete();
        }
        return null;
    }

    // ask the user to confirm the import, or report the failure
    @Override
    protected void onPostExecute(HashMap<String, List<String>> itemsToBeAddedToFavorites) {
        super.onPostExecute(itemsToBeAddedToFavorites);
        if (itemsToBeAddedToFavorites != null) {
            displayConfirmationDialogue(itemsToBeAddedToFavorites);
        } else {
            // Runs on the main thread, as AsyncTask calls onPostExecute there, so showing the
            // toast is allowed.
            Toast.makeText(context, LocalizationManager.getString("import_favorites_xml_message_fail"), Toast.LENGTH_SHORT).show();
        }
    }


    private HashMap<String, List<String>> parseXmlForExternalIds(File xmlFile) throws IOException, XmlPullParserException {

        XmlPullParser parser = Xml.newPullParser();
        InputStream is = new FileInputStream(xmlFile);
        try {
        String CURRENT_YEAR = null;
        String FAIR_ID = null;

        // With namespaces off, getAttributeValue with an empty namespace matches the plain
        // attribute names below.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(is, null);

        // Move to the first tag
        parser.nextTag();
        List<String> sessionsExternalIds = new ArrayList<String>();
        List<String> boothExternalIds = new ArrayList<String>();

        // Check until file is ended
        do {
            //Check to filter only start tags
            if(parser.getEventType() == XmlPullParser.START_TAG) {
                //Check if the current tag is the list root carrying the event attributes
                if (parser.getName().equalsIgnoreCase("merkliste")) {
                    CURRENT_YEAR = parser.getAttributeValue("", "jahr");
                    FAIR_ID = parser.getAttributeValue("", "messe");
                }
                // Get external booths
                else if (parser.getName().equalsIgnoreCase("kundennummer")) {
                    // Steps to the event right after the start tag; only that first text event is
                    // read, and a blank or missing text is skipped. The text is stored as read,
                    // without trimming.
                    parser.next();
                    if(StringUtils.isNotBlank(parser.getText())) {
                        boothExternalIds.add(parser.getText());
                    }
                }
                // Get external sessions
                else if (parser.getName().equalsIgnoreCase("Veranstaltung")) {
                    parser.next();
                    if(StringUtils.isNotBlank(parser.getText())) {
                        sessionsExternalIds.add(parser.getText());
                    }
                }
            }
        } while (parser.next() != XmlPullParser.END_DOCUMENT); //move to next element

        // The check runs only after the whole document is read, so a missing or mismatched
        // attribute discards every collected id.
        ascertainEventsCorrectness(CURRENT_YEAR, FAIR_ID);

        HashMap<String, List<String>> itemsToBeAddedToFavorites = new HashMap<>();
        itemsToBeAddedToFavorites.put(SESSION_KEY, sessionsExternalIds);
        itemsToBeAddedToFavorites.put(BOOTH_KEY, boothExternalIds);

        return itemsToBeAddedToFavorites;
        } finally {
            is.close();
        }
    }

    private void ascertainEventsCorrectness(String currentYear, String fairId) throws XmlPullParserException {
        ContentValues dbEventContent = DBQueriesProvider.getDBEventQuery().toContentValues(this.context);

        // Either attribute missing, or either one differing from the stored event's year or event
        // number, throws. The caller turns that into the failure toast.
        if(fairId == null || currentYear == null || !dbEventContent.getAsString(EntityColumns.EVENT.KM_JAHR).equals(currentYear) ||  !dbEventContent.getAsString(EntityColumns.EVENT.KM_VERANSTALTUNGSNUMMER).equals(fairId)) {
            throw new XmlPullParserException("Event attributes `jahr', `messe' in XML does not match the app.");
        }

    }

    private List<String> getUuids(DatabaseEntityHelper.DatabaseEntityAliases dbEntityName, List<String> itemsExternalIdsFromImportedXml) {
        // for an empty list of items does not return any selects
        List<String> itemsUuids;

        // Returning early avoids building "IN ()", which is not valid SQL. An empty id list
        // therefore never queries the database.
        if (itemsExternalIdsFromImportedXml.isEmpty()) return new ArrayList<>();

        String[] columns = new String[]{EntityColumns.UUID};

        String prepareUuidListQuery = makeWhereQuery(itemsExternalIdsFromImportedXml);

        // Only rows whose external id matches come back, so ids without a local row are dropped,
        // and the dialog counts reflect rows found.
        Cursor itemsCursor = DBQueriesProvider.getQueryForEntity(this.context, dbEntityName, columns, prepareUuidListQuery, null).toCursor(this.context);

        itemsUuids = collectUuids(itemsCursor);
        return itemsUuids;
    }

    private String makeWhereQuery(List<String> itemsUuids) {
        for (int i = 0; i < itemsUuids.size(); i++) {
            // Replaces each element of the caller's list in place with its quoted, escaped form.
            // For example ["A1", "B'2"] becomes "IN ('A1','B''2')".
            itemsUuids.set(i, DatabaseUtils.sqlEscapeString(itemsUuids.get(i)));
        }
        String uuuids = StringUtils.join(itemsUuids, ",");
        return EntityColumns.EXTERNAL_ID + " IN (" + uuuids + ")";
    }

    private List<String> collectUuids(Cursor itemsUuidsCursor) {
        List<String> extractedUuids;
        // A null or empty cursor gives an empty list. The cursor is closed on both paths once
        // read.
        if(itemsUuidsCursor != null && itemsUuidsCursor.getCount() >= 1) {
            itemsUuidsCursor.moveToFirst();//move to first element
            extractedUuids = new ArrayList<>();
            do {
                extractedUuids.add(itemsUuidsCursor.getString(itemsUuidsCursor.getColumnIndex(EntityColumns.UUID)));
            } while (itemsUuidsCursor.moveToNext());
            itemsUuidsCursor.close();
        } else {
            extractedUuids = new ArrayList<>();
            if (itemsUuidsCursor != null) itemsUuidsCursor.close();
        }
        return extractedUuids;
    }


    /**
     * Creates one favorite per UUID, tagged with the alias name (value and category) and with the
     * current event and logged-in attendee.
     */
    private void addItemsToFavorite(FavoritesManager fManager, DatabaseEntityHelper.DatabaseEntityAliases aliases, List<String> itemUuids){
        FavoriteEntity fEntity;
        for (String s : itemUuids) {
            fEntity = new FavoriteEntity();
            // The current event and logged-in attendee are read again for each item, so both must
            // be set while the import runs.
            fEntity.event_uuid = EventsManager.getInstance().getCurrentEvent().getUuid();
            fEntity.attendee_uuid = EventsManager.getInstance().getLoggedAttendeeUuid();
            fEntity.f_key = s;
            fEntity.f_value = aliases.name();
            // the category, as the detail view sets it: without one the favourite was neither
            // counted nor posted, and removing it threw
            fEntity.category = aliases.name();
            fManager.addItemToFavorites(aliases, fEntity);
        }
    }


    private void displayConfirmationDialogue(HashMap<String, List<String>> itemsToBeAddedToFavorites) {
        final List<String> boothList = itemsToBeAddedToFavorites.get(BOOTH_KEY);
        final List<String> sessionList = itemsToBeAddedToFavorites.get(SESSION_KEY);
        MegDialogManager megDialogManager = new MegDialogManager(this.context);
        // Nothing is written until the user confirms; the booth and session counts shown are the
        // sizes of the resolved UUID lists.
        megDialogManager.showXmlImportDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                importFavorites(boothList, sessionList);
            }
        }, boothList.size(), sessionList.size() );
    }

    private void importFavorites(List<String> boothList, List<String> sessionList){
        FavoritesManager manager = FavoritesManager.getInstance(this.context);
        addItemsToFavorite(manager, DatabaseEntityHelper.DatabaseEntityAliases.BOOTH, boothList);
        addItemsToFavorite(manager, DatabaseEntityHelper.DatabaseEntityAliases.SESSION, sessionList);

        Toast.makeText(this.context, LocalizationManager.getString("import_favorites_xml_message_success"), Toast.LENGTH_SHORT).show();
        // Sent only after both lists have been added.
        FragmentUtils.sendFavoritesBroadcast(this.context);
    }
}
