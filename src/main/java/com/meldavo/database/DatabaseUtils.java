package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.map.Edge;
import com.meldavo.map.Vertex;
import com.meldavo.map.navigation.ShortestPath;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.provider.MultiEventContentProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Helpers on the current event's database: content URIs, row checks, and the care of the
 * "android_data" package's database files around updates.
 */
public class DatabaseUtils {

    /** The authority the manifest gives MultiEventContentProvider (MultiEventsApplication.getContentProvider()). */
    private static final String AUTHORITY = "com.meldavo.provider.ContentProvider";
    private static final String DATA_PACKAGE = "android_data";
    private static final String DATABASE_SUFFIX = ".sqlite";

    public static void copyCursorToContentValues(Cursor cursor, ContentValues values) {
        android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
    }

    public static Uri getContentUri(DatabaseEntityAliases alias) {
        return Uri.parse("content://" + AUTHORITY + "/" + DatabaseEntityHelper.getTableName(alias));
    }

    private static int count(Context context, DatabaseEntityAliases alias, String selection, String[] args) {
        Cursor cursor = new DBQuery(alias, new String[]{"count(*)"}, selection, args, null).toCursor(context);
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    public static boolean isTablePopulated(Context context, DatabaseEntityAliases alias) {
        return count(context, alias, null, null) > 0;
    }

    /**
     * True when the rows of the list query have tracks to filter by.
     */
    public static boolean isTracksForEntityEnabled(Context context, String query, DatabaseEntityAliases alias) {
        Cursor cursor = DBQueriesProvider.getTracksQueryForEntity(context, alias, query).toCursor(context);
        boolean enabled = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return enabled;
    }

    /**
     * True when some row of the entity has a value in the column a favourites filter groups by.
     */
    public static boolean isFavoritesFilterForEntityEnabled(Context context, DatabaseEntityAliases alias, String column) {
        return count(context, alias, column + " is not null and " + column + " != ''", null) > 0;
    }

    /**
     * The navigation node placed on a map annotation, or null when it has none.
     */
    public static Vertex getNodeForAnnotation(Context context, String annotationUuid) {
        ContentValues node = DBQueriesProvider.getNodeQuery(context, EntityColumns.NODE.ANNOTATION, annotationUuid, null)
                .toContentValues(context);
        return node != null ? new Vertex(node) : null;
    }

    /**
     * The route cached in SHORTEST_PATH under uuid ("source|destination"), with its edges in the
     * stored order, or null when it is not cached or one of its nodes or edges is gone.
     */
    public static ShortestPath getShortestPathFromDB(Context context, String uuid) {
        ContentValues path = new DBQuery(DatabaseEntityAliases.SHORTEST_PATH, null, EntityColumns.SHORTEST_PATH.UUID + " = ?",
                new String[]{uuid}, null).toContentValues(context);
        if (path == null) {
            return null;
        }
        Vertex source = getNode(context, path.getAsString(EntityColumns.SHORTEST_PATH.SOURCE));
        Vertex destination = getNode(context, path.getAsString(EntityColumns.SHORTEST_PATH.DESTINATION));
        if (source == null || destination == null) {
            return null;
        }
        ArrayList<Edge> edges = new ArrayList<Edge>();
        String edgeUuids = path.getAsString(EntityColumns.SHORTEST_PATH.EDGES);
        for (String edgeUuid : TextUtils.isEmpty(edgeUuids) ? new String[0] : edgeUuids.split(",")) {
            ContentValues edge = new DBQuery(DatabaseEntityAliases.EDGE, null, EntityColumns.UUID + " = ?",
                    new String[]{edgeUuid.trim()}, null).toContentValues(context);
            Vertex nodeA = edge == null ? null : getNode(context, edge.getAsString(EntityColumns.EDGE.NODE_A));
            Vertex nodeB = edge == null ? null : getNode(context, edge.getAsString(EntityColumns.EDGE.NODE_B));
            if (nodeA == null || nodeB == null) {
                return null;
            }
            edges.add(new Edge(edge, nodeA, nodeB));
        }
        return new ShortestPath(source, destination, path.getAsDouble(EntityColumns.SHORTEST_PATH.WEIGHT), edges);
    }

    private static Vertex getNode(Context context, String nodeUuid) {
        ContentValues node = DBQueriesProvider.getNodeQuery(context, EntityColumns.NODE.UUID, nodeUuid, null).toContentValues(context);
        return node != null ? new Vertex(node) : null;
    }

    /**
     * The sessions starting on the calendar day that starts at dayMillis, within the list query.
     */
    public static Cursor getCursorForSessionDay(Context context, long dayMillis, String query) {
        Calendar nextDay = Calendar.getInstance();
        nextDay.setTimeInMillis(dayMillis);
        nextDay.add(Calendar.DATE, 1);
        String start = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.SESSION) + "." + EntityColumns.SESSION.START_TIME_EPOCH;
        String selection = start + " >= ? and " + start + " < ?" + (TextUtils.isEmpty(query) ? "" : " and (" + query + ")");
        return new DBQuery(DatabaseEntityAliases.SESSION, null, selection,
                new String[]{String.valueOf(dayMillis), String.valueOf(nextDay.getTimeInMillis())},
                DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.SESSION)).toCursor(context);
    }

    /**
     * False only for a detail link ("meglink://SESSION/uuid", "meglink://lists/uuid") whose row is
     * not in the event database; every other link counts as accessible.
     */
    public static boolean isMeglinkAccessible(Context context, String meglink) {
        if (TextUtils.isEmpty(meglink) || !meglink.startsWith("meglink://")) {
            return true;
        }
        String[] segments = meglink.substring("meglink://".length()).split("\\?")[0].split("/");
        int first = segments.length > 2 && segments[0].equalsIgnoreCase("events") ? 2 : 0;
        if (segments.length - first != 2 || segments[first + 1].equals("collection")) {
            return true;
        }
        DatabaseEntityAliases alias = DatabaseEntityHelper.resolveToDatabaseEntity(segments[first]);
        if (alias == null || alias == DatabaseEntityAliases.ATTENDEES
                || DatabaseEntityHelper.getTableName(alias).startsWith("MY_")) {
            return true;
        }
        return count(context, alias, DatabaseEntityHelper.getTableName(alias) + "." + EntityColumns.UUID + " = ?",
                new String[]{Uri.decode(segments[first + 1])}) > 0;
    }

    /**
     * True when the provider can read the EVENT table of the current event's database.
     */
    public static boolean isDatabaseReadable(Context context) {
        Cursor cursor = new DBQuery(DatabaseEntityAliases.EVENT, null, null, null, null).toCursor(context);
        if (cursor == null) {
            return false;
        }
        cursor.close();
        return true;
    }

    /** The file of the database the provider has open, or null. */
    private static File getOpenDatabaseFile(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(getContentUri(DatabaseEntityAliases.EVENT), null,
                    "SELECT file FROM pragma_database_list WHERE name = 'main'", null, "raw");
        } catch (RuntimeException e) {
            LoggingUtils.logMessage("Database file not found", e);
        }
        File file = null;
        if (cursor != null) {
            if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                file = new File(cursor.getString(0));
            }
            cursor.close();
        }
        return file;
    }

    private static List<File> getDatabaseFiles(File directory) {
        List<File> files = new ArrayList<>();
        File[] all = directory != null ? directory.listFiles() : null;
        if (all != null) {
            for (File file : all) {
                if (file.getName().endsWith(DATABASE_SUFFIX)) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /**
     * Copies what the user changed in one database file (the read marks of news) into another.
     */
    private static void copyUserValues(File from, File to) {
        SQLiteDatabase source = SQLiteDatabase.openDatabase(from.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        SQLiteDatabase target = null;
        String news = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.EVENT_NEWS);
        try {
            target = SQLiteDatabase.openDatabase(to.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            Cursor read = source.query(news, new String[]{EntityColumns.EVENT_NEWS.UUID},
                    EntityColumns.EVENT_NEWS.READ + " = 1", null, null, null, null);
            try {
                ContentValues values = new ContentValues();
                values.put(EntityColumns.EVENT_NEWS.READ, 1);
                target.beginTransaction();
                try {
                    while (read.moveToNext()) {
                        target.update(news, values, EntityColumns.EVENT_NEWS.UUID + " = ?", new String[]{read.getString(0)});
                    }
                    target.setTransactionSuccessful();
                } finally {
                    target.endTransaction();
                }
            } finally {
                read.close();
            }
        } finally {
            source.close();
            if (target != null) {
                target.close();
            }
        }
    }

    /**
     * Carries the user values of the package's other database files (the other languages) into
     * the database now open, so that switching the language keeps them.
     */
    public static void copyUserValuesFromPreviousToCurrentDatabase(Context context) {
        File current = getOpenDatabaseFile(context);
        if (current == null) {
            return;
        }
        for (File other : getDatabaseFiles(current.getParentFile())) {
            if (!other.equals(current)) {
                try {
                    copyUserValues(other, current);
                } catch (RuntimeException e) {
                    LoggingUtils.logMessage("User values not copied from " + other, e);
                }
            }
        }
    }

    private static String getCurrentEventIdentifier() {
        Event event = EventsManager.getInstance().getCurrentEvent();
        return event != null ? event.getIdentifier() : null;
    }

    /**
     * True when a downloaded data package of the current event waits to be installed.
     */
    public static boolean downloadedDataPackageIsWaitingToBeInstalled() {
        String identifier = getCurrentEventIdentifier();
        return identifier != null
                && PackageManager.getInstance().getSubpackageUpdateDirectory(identifier, DATA_PACKAGE).isDirectory();
    }

    /**
     * Forgets the installed data package's version, so that the next update check downloads it anew.
     */
    public static void resetDataPackageVersion() {
        String identifier = getCurrentEventIdentifier();
        if (identifier != null) {
            PackageManager.getInstance().setInstalledVersion(identifier, DATA_PACKAGE, 0);
        }
    }

    /**
     * Copies the user values of the open database into every database file of the waiting data
     * package. False when one of them fails.
     */
    public static boolean copyUserDataOnAllAvailableLanguageUpdateDatabases(Context context) {
        String identifier = getCurrentEventIdentifier();
        File current = getOpenDatabaseFile(context);
        if (identifier == null || current == null) {
            return false;
        }
        boolean copied = true;
        for (File update : getDatabaseFiles(PackageManager.getInstance().getSubpackageUpdateDirectory(identifier, DATA_PACKAGE))) {
            try {
                copyUserValues(current, update);
            } catch (RuntimeException e) {
                LoggingUtils.logMessage("User values not copied to " + update, e);
                copied = false;
            }
        }
        return copied;
    }

    /**
     * Puts the data package that an update replaced back in place, the database closed meanwhile.
     */
    public static void restoreDataPackageAfterUnsuccessfulUpdate(Context context) {
        String identifier = getCurrentEventIdentifier();
        if (identifier == null) {
            return;
        }
        setDatabaseOpen(context, false);
        if (!PackageManager.getInstance().restorePreviousPackage(identifier, DATA_PACKAGE)) {
            LoggingUtils.logi("No previous data package to restore for " + identifier);
        }
        PackageManager.getInstance().deleteTmpAndUpdateFiles(identifier, DATA_PACKAGE);
        setDatabaseOpen(context, true);
    }

    /** The provider's close and open actions. */
    private static void setDatabaseOpen(Context context, boolean open) {
        ContentValues action = new ContentValues();
        action.put("action", open ? MultiEventContentProvider.BULK_INSERT_ACTION_OPEN : MultiEventContentProvider.BULK_INSERT_ACTION_CLOSE);
        context.getContentResolver().bulkInsert(getContentUri(DatabaseEntityAliases.EVENT), new ContentValues[]{action});
    }
}
