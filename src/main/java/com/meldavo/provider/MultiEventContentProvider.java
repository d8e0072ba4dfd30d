/*
 * Serves the app's SQLite tables through the content provider interface, backed by one database
 * file whose path comes from the current event's data configuration. A static UriMatcher maps each
 * URI path to an index into TABLE_NAMES, and query, insert, update and delete use that index to
 * choose the table. The database helper is a static, lazily built object shared by every caller;
 * openDatabase and closeDatabase drive it through bulkInsert with an "action" value, and after a
 * close the next access rebuilds the helper against whatever event is current then. Change
 * notifications go out at once unless bulkInsertingEnabled is set, in which case the URIs are
 * collected in uriVector.
 */
package com.meldavo.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.configurations.DataConfiguration;
import com.meldavo.logging.LoggingUtils;

import java.util.Vector;

public class MultiEventContentProvider extends ContentProvider {
    /**
     * Null until addContentProviderURI runs; each path's match code is its table's index in
     * TABLE_NAMES, so the order of that array defines the codes.
     */
    private static UriMatcher sUriMatcher;
    public static String[] TABLE_NAMES;
    /**
     * Static so isDatabaseOpen and getCurrentDatabase can reach it without a provider instance;
     * null means the database is closed or not yet opened.
     */
    private static DatabaseHelper dbHelperWriter;
    private boolean bulkInsertingEnabled = false;
    /**
     * Holds each URI whose notification was deferred, at most once, since every add is guarded by
     * contains.
     */
    private Vector<Uri> uriVector = new Vector<Uri>();

    public static final int BULK_INSERT_ACTION_CLOSE = 1;
    public static final int BULK_INSERT_ACTION_OPEN = 2;

    /**
     * Synchronized so concurrent provider calls build a single helper; the path is read only at
     * construction, so a new current event takes effect only after a close nulls this field.
     */
    private synchronized DatabaseHelper getDatabaseHelper() {
        if (dbHelperWriter == null) {
            dbHelperWriter = new DatabaseHelper(getContext(), getDatabasePath());
        }
        return dbHelperWriter;
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context ctx, String dbPath) {
            // If getDatabasePath returned null, SQLiteOpenHelper opens an in-memory database
            // instead of a file; version 2 makes an older file go through onUpgrade.
            super(ctx, dbPath, null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (db.isReadOnly()) {
                db = getWritableDatabase();
                db.setVersion(2);
            }
            // Creates no tables here; it only caps the file at 20,000,000 bytes, which SQLite
            // rounds to whole pages.
            db.setMaximumSize(20000000L);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only records the new version number; existing tables and rows are kept as they are.
            db.setVersion(newVersion);
        }
    }

    /**
     * Must run before any query, insert, update or delete, since those call sUriMatcher.match;
     * later calls do nothing. A path equal to TABLE_NAMES[4], the event table, matches code 4.
     */
    public static void addContentProviderURI() {
        if (sUriMatcher == null) {
            sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            for (int i = 0; i < TABLE_NAMES.length; i++) {
                sUriMatcher.addURI(MultiEventsApplication.getInstance().getContentProvider(), TABLE_NAMES[i], i);
            }
        }
    }

    @Override
    public boolean onCreate() {
        // Opens nothing; the helper and the database are built on first use.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String strNewSelection = "";
        SQLiteDatabase db;
        Cursor c = null;
        try {
            db = getDatabaseHelper().getReadableDatabase();
            // A sort order ending in "raw" makes selection the whole SQL statement, ignoring the
            // URI's table and the projection. For "name raw", orderBy is "name" and the statement
            // becomes selection + " order by name"; for just "raw", nothing is appended.
            if (sortOrder != null && sortOrder.endsWith("raw")) {
                String orderBy = sortOrder.replace("raw", "").trim();
                strNewSelection = selection + (TextUtils.isEmpty(orderBy) ? "" : (" order by " + orderBy));
                c = db.rawQuery(strNewSelection, selectionArgs);
            } else {
                c = db.query(TABLE_NAMES[sUriMatcher.match(uri)], projection, selection, selectionArgs, null, null, sortOrder);
            }
            // Tell the cursor what uri to watch, so it knows when its source data changes
            c.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception e) {
            // Any failure, including an unmatched URI (match gives -1, an invalid index), leaves c
            // null and null is returned.
            e.printStackTrace();
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Returns an empty string for every URI.
        return "";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Resolved outside the try, so an unmatched URI throws out of update instead of returning
        // 0.
        String tableName = TABLE_NAMES[sUriMatcher.match(uri)];
        SQLiteDatabase db;
        int nRowsUpdated = 0;
        try {
            db = getDatabaseHelper().getWritableDatabase();
            nRowsUpdated = db.update(tableName, values, selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Notifies even when no row changed or the update threw.
        if (!bulkInsertingEnabled) {
            getContext().getContentResolver().notifyChange(uri, null);
        } else if (uriVector != null && !uriVector.contains(uri)) {
            uriVector.add(uri);
        }
        return nRowsUpdated;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            ContentValues v;
            if (values != null) {
                v = new ContentValues(values);
            } else {
                v = new ContentValues();
            }

            String tableName = TABLE_NAMES[sUriMatcher.match(uri)];

            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            long rowID = db.insert(tableName, null, v);
            // If record is added successfully
            if (!bulkInsertingEnabled && rowID > 0) {
                Uri _uri = ContentUris.withAppendedId(uri, rowID);
                getContext().getContentResolver().notifyChange(uri, null);
                return _uri;
            } else {
                if (!uriVector.contains(uri)) {
                    uriVector.add(uri);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The plain table URI, without a row id, signals a failed or deferred insert.
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db;
        String tableName = TABLE_NAMES[sUriMatcher.match(uri)];
        // Stays -1 when the delete throws; that value and 0 both take the queuing branch below.
        int nRowsDeleted = -1;
        try {
            db = getDatabaseHelper().getWritableDatabase();
            nRowsDeleted = db.delete(tableName, selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!bulkInsertingEnabled && nRowsDeleted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        } else {
            try {
                if (!uriVector.contains(uri))
                    uriVector.add(uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return nRowsDeleted;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int rowCount = 0;
        int action = 0;
        if (values != null) {
            // Only the first element's "action" is read; nothing is inserted and 0 is always
            // returned.
            action = values[0].getAsInteger("action");
        }

        switch (action) {
            case BULK_INSERT_ACTION_CLOSE:
                // getDatabaseHelper never returns null, so this always runs; with no helper open
                // it first builds one, reading the path, and then closes it.
                if (getDatabaseHelper() != null) {
                    dbHelperWriter.close();
                    dbHelperWriter = null;
                }
                break;
            case BULK_INSERT_ACTION_OPEN:
                // Only builds the helper; SQLiteOpenHelper opens the file on the first
                // getReadableDatabase or getWritableDatabase call.
                getDatabaseHelper();
                break;
            default:
                break;
        }
        return rowCount;
    }

    private String getDatabasePath() {
        String dbPath = null;
        try {
            // Returns null when there is no current event or when the lookup throws, such as a
            // ClassCastException from the configuration; the failure is logged, not rethrown.
            Event currentEvent = EventsManager.getInstance().getCurrentEvent();
            if (currentEvent != null) {
                DataConfiguration dataConfig = (DataConfiguration) currentEvent.getConfiguration("android_data");
                dbPath = dataConfig.getDatabasePath();
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Database path cannot be found. Attempt to restore data. (The app did not crash.)", e);
        }
        return dbPath;
    }

    public static void closeDatabase(Context context) {
        ContentValues value = new ContentValues();
        value.put("action", BULK_INSERT_ACTION_CLOSE);
        // The URI only routes the call to this provider's bulkInsert, which does not read it.
        context.getContentResolver().bulkInsert(DatabaseUtils.getContentUri(DatabaseEntityHelper.DatabaseEntityAliases.EVENT), new ContentValues[]{value});
    }

    public static void openDatabase(Context context) {
        ContentValues value = new ContentValues();
        value.put("action", BULK_INSERT_ACTION_OPEN);
        context.getContentResolver().bulkInsert(DatabaseUtils.getContentUri(DatabaseEntityHelper.DatabaseEntityAliases.EVENT), new ContentValues[]{value});
    }

    public static boolean isDatabaseOpen() {
        // getReadableDatabase opens the database if it is not yet open, so this check can itself
        // open it.
        return dbHelperWriter != null && dbHelperWriter.getReadableDatabase().isOpen();
    }

    public static SQLiteDatabase getCurrentDatabase() {
        if (dbHelperWriter != null) {
            // Like isDatabaseOpen, this can open the database as a side effect.
            return dbHelperWriter.getReadableDatabase();
        }
        return null;
    }

    static {
        dbHelperWriter = null;
        // The order here fixes the URI match codes: inserting or moving an entry changes the code
        // of every table after it.
        TABLE_NAMES = new String[]{
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BRAND),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.CONTACT_DETAIL),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.EVENT),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.LOCATION),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.PERSON),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.SESSION),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.VERSION),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.ANNOTATION),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.TRACK),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.SOCIAL_MEDIA),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS_ENCLOSURES),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.NODE),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.EDGE),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.MODERATOR),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.MAP_ANNOTATION),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.LISTS),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.SHORTEST_PATH),
                DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.SURVEY)
        };
    }
}
