/*
 * Manages one SQLite database file for the app, building its table schemas, serving reads and
 * writes, and letting UI code listen for changes by named section. Schema text comes from two
 * builders: one takes a map of column names to Java types and one joins ready-made column
 * definitions. onCreate runs every schema in a fixed sequence, and onUpgrade drops three tables
 * before re-running it. Writers call the insert methods and then notifyObserversOnUIThread with a
 * section key, which runs every observer registered under that key on the main thread.
 */
package com.meldavo.user_database;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.AttendeeSectionQueries;
import com.meldavo.nativenetworking.database.AttendeeSectionsAttendeesQueries;
import com.meldavo.nativenetworking.database.RatingQueries;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class UserDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Section keys for the observer map; the same string must be used to register and to notify,
     * or the observers are never reached.
     */
    public static final String CURRENT_CONVERSATION_OBSERVER = "conversation";
    public static final String INBOX_OBSERVER = "allConversations";

    public static final String ALL_FAVORITES_OBSERVER = "allFavorites";
    public static final String ALL_ATTENDEES_OBSERVER = "allAttendees";
    public static final String ALL_WALLPOSTS_OBSERVER = "allWallPosts";
    public static final String ALL_WALLPOSTS_COMMENTS_OBSERVER = "allWallPostComments";

    public static final String ALL_RATINGS_OBSERVER = "allRatings";
    public static final String ALL_NOTES_OBSERVER = "allNotes";
    public static final String SECTION_INFO_OBSERVER = "sectionInfo";
    public static final String ALL_MEETINGS_OBSERVER = "allMeetings";
    public static final String NOTIFICATIONS_OBSERVER = "allNotifications";

    /**
     * Maps each section key to its observers; register and unregister change it on the calling
     * thread, while notify reads it later on the main thread.
     */
    private Map<String, Set<ContentObserver>> contentObservers = new HashMap<>();
    private static UserDatabaseHelper instance;

    public UserDatabaseHelper(final Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Lazily creates one shared helper from the application context, so it holds no shorter-lived
     * context; version 22 is what SQLiteOpenHelper compares with the stored version to decide
     * whether onUpgrade runs.
     */
    public static UserDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new UserDatabaseHelper(context.getApplicationContext(), getNNDatabasePath(), null, 22);
        }
        return instance;
    }

    public static String getNNDatabasePath() {
        return "native_networking.sqlite";
    }

//    this method builds a CREATE TABLE query from a map of column names to Java types
    public static String createTableQuery(String tableName, String primaryKey, boolean isAutoincrement, Map<String, Class<?>> columns, String foreignKeyName, String referencedKeyName) {
        // Worked example: table MEETING, primaryKey UUID, columns {UUID: String, STATUS: Integer}
        // gives "CREATE TABLE IF NOT EXISTS MEETING (UUID TEXT PRIMARY KEY ,STATUS INTEGER ) ".
        StringBuilder query = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName + " (");
        if (!TextUtils.isEmpty(primaryKey)) {
            // Removing the key from the caller's map keeps it from being emitted a second time by
            // the loop below; the caller's map is changed as a result.
            Class<?> primaryKeyClass = columns.remove(primaryKey);
            if (primaryKeyClass != null) {
                String primaryKeyType = columnTypeToString(primaryKeyClass);
                query.append(primaryKey + " " + primaryKeyType + " PRIMARY KEY ");
                // AUTOINCREMENT is only added for an Integer key; any other type gets a plain
                // PRIMARY KEY.
                if (isAutoincrement && primaryKeyClass == Integer.class) {
                    query.append(" AUTOINCREMENT ");
                }

                query.append(",");
            }
        } else {
            query.append("_id INTEGER PRIMARY KEY AUTOINCREMENT");
            query.append(",");
        }

        // Columns come out in HashMap iteration order, which is not the order they were put in.
        for (Map.Entry<String, Class<?>> entry : columns.entrySet()) {
            String columnName = entry.getKey();
            Class<?> columnClass = entry.getValue();
            String columnType = columnTypeToString(columnClass);

            query.append(columnName + " " + columnType + ",");
        }
        // Drops the trailing comma left by the last column, or by the key when no other columns
        // remain.
        if (query.length() > 0) {
            query.deleteCharAt(query.length() - 1);
        }
        if (!TextUtils.isEmpty(foreignKeyName)) {
            query.append(" FOREIGN KEY (" + foreignKeyName + " )");
        }
        if (!TextUtils.isEmpty(referencedKeyName)) {
            query.append(" REFERENCES (" + referencedKeyName + " )");
        }
        query.append(" ) ");

        return query.toString();
    }

    /**
     * Only Integer, String and Boolean are mapped; any other class, including null, ends in the
     * NullPointerException below.
     */
    private static String columnTypeToString(Class<?> columnClass) {
        if (columnClass == Integer.class) {
            return "INTEGER";
        } else if (columnClass == String.class) {
            return "TEXT";
        } else if (columnClass == Boolean.class) {
            return "BOOLEAN";
        }
        throw new NullPointerException(columnClass + " has no mapping with Column Type");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table is built in turn from its schema string; IF NOT EXISTS lets this sequence run
        // again from onUpgrade without failing on tables that still exist.
        db.execSQL("PRAGMA foreign_keys=ON;");
        db.execSQL(attendeeSectionsCreateQuery());
        db.execSQL(getAttendeeTableCreateQuery());
        db.execSQL(createMessageTableQuery());
        db.execSQL(createUsersTableQuery());
        db.execSQL(getSpeedDatingTableCreateQuery());
        db.execSQL(getAttendeeSectionsAttendeesCreateQuery());
        db.execSQL(getCalendarEntriesCreateQuery());
        db.execSQL(getRatingTableCreateQuery());
        db.execSQL(createWallTableQuery());
        db.execSQL(createWallPostCommentsTableQuery());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only these three tables lose their data; the rest survive because onCreate skips tables
        // that already exist.
        db.execSQL("DROP TABLE IF EXISTS " + "ATTENDEE_SECTIONS");
        db.execSQL("DROP TABLE IF EXISTS " + "ATTENDEES");
        db.execSQL("DROP TABLE IF EXISTS " + "RATING_TABLE");
        db.execSQL(createUsersTableQuery());
        onCreate(db);
        // The TITLE and URL columns are added only when upgrading from version 1, after onCreate
        // has run.
        if (oldVersion == 1) {
            addMessagesTitleAndUrl(db);
        }
    }

    private String attendeeSectionsCreateQuery() {
        return createTableQuery("ATTENDEE_SECTIONS", AttendeeSectionQueries.columns);
    }

    private static String getAttendeeSectionsAttendeesCreateQuery() {
        return createTableQuery("ATTENDEE_SECTION_ATTENDEES", AttendeeSectionsAttendeesQueries.columns);
    }

    private static String getAttendeeTableCreateQuery() {
        return createTableQuery("ATTENDEES", AttendeeQueries.columns);
    }

    private static String getRatingTableCreateQuery() {
        return createTableQuery("RATING_TABLE", RatingQueries.columns);
    }

    private static String getCalendarEntriesCreateQuery() {
        return createTableQuery("CALENDAR_ENTRIES", CalendarEntriesQueries.columns);
    }

    private static String createTableQuery(String tableName, String[] queries) {
        // Joins the column definitions with ", ", e.g. {"A TEXT", "B INTEGER"} gives "CREATE TABLE
        // IF NOT EXISTS T (A TEXT, B INTEGER)".
        return "CREATE TABLE IF NOT EXISTS " + tableName + " (" + StringUtils.join(queries, ", ") + ")";
    }

    private void addMessagesTitleAndUrl(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + "MESSAGES" + " ADD COLUMN " + "TITLE" + " TEXT;");
        db.execSQL("ALTER TABLE " + "MESSAGES" + " ADD COLUMN " + "URL" + " TEXT;");
    }

    public long insert(String table, ContentValues values) {
        SQLiteDatabase writeableDatabase = getWritableDatabase();
        // Returns the new row id, or -1 if SQLite rejects the row.
        return writeableDatabase.insert(table, null, values);
    }

    public void insertOrReplace(String table, ContentValues values) {
        // On a key or unique conflict the existing row is deleted and the new one is inserted in
        // its place.
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void insertOrIgnore(String table, ContentValues values) {
        // On a conflict the new row is dropped and the existing row stays unchanged.
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Copies the current row of the cursor into ContentValues keyed by column name; the cursor
     * must already be on a row.
     */
    public ContentValues getContentValuesFromCursor(Cursor c) {
        String[] colArray = c.getColumnNames();
        ContentValues v = new ContentValues();
        for (String col : colArray) {
            int index = c.getColumnIndex(col);
            int type = c.getType(index);
            switch (type) {
                // Integer columns are read with getLong, so values are taken as 64-bit longs.
                case Cursor.FIELD_TYPE_INTEGER:
                    v.put(col, c.getLong(index));
                    break;
                // Float columns are read with getFloat, so values are narrowed to single
                // precision.
                case Cursor.FIELD_TYPE_FLOAT:
                    v.put(col, c.getFloat(index));
                    break;
                // Text and NULL columns both go through getString.
                default:
                    v.put(col, c.getString(index));
            }
        }
        return v;
    }

    public void notifyObserversOnUIThread(final String section) {
        // The observer set is looked up when the posted task runs on the main thread, not at the
        // time of the call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Set<ContentObserver> contentObserver = contentObservers.get(section);
                if (contentObserver != null && contentObserver.size() > 0) {
                    for (ContentObserver observer : contentObserver) {
                        // selfChange is always passed as true.
                        observer.onChange(true);
                    }
                }
            }
        });
    }

    public void registerContentObserver(String section, ContentObserver contentObserver) {
        Set<ContentObserver> observers = contentObservers.get(section);
        // Creates the set on first use; because it is a set, registering the same observer twice
        // keeps only one entry.
        if (observers == null) {
            observers = new HashSet<>();
            contentObservers.put(section, observers);
        }
        observers.add(contentObserver);
    }

    public void unregisterContentObserver(String section, ContentObserver contentObserver) {
        Set<ContentObserver> observers = contentObservers.get(section);
        // An emptied set stays in the map, so later notifications for that key simply find no
        // observers.
        if (observers != null) {
            observers.remove(contentObserver);
        }
    }

    public Cursor rawQuery(String query) {
        SQLiteDatabase rdb = getReadableDatabase();
        return rdb.rawQuery(query, null);
    }

    public Cursor query(String tableName, String query) {
        // The second argument is appended after the table name, e.g. ("MESSAGES", "WHERE READ =
        // 0") gives "SELECT * FROM MESSAGES WHERE READ = 0".
        return rawQuery("SELECT * FROM " + tableName + " " + query);
    }

    // an orderBy ending in "raw" makes selection a full raw SQL statement
    public Cursor query(String[] columns, String selection, String[] selectionArgs, String orderBy) {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = getReadableDatabase();
            if (orderBy != null && orderBy.endsWith("raw")) {
                // Strips every occurrence of "raw" and trims: "NAME raw" becomes "NAME" and adds "
                // order by NAME", while "raw" alone becomes empty and adds no ordering.
                orderBy = orderBy.replace("raw", "").trim();
                cursor = database.rawQuery(selection + (!TextUtils.isEmpty(orderBy) ? " order by " + orderBy : ""), selectionArgs);
            } else {
                // Without the marker the query always targets ATTENDEES.
                cursor = database.query("ATTENDEES", columns, selection, selectionArgs, null, null, orderBy);
            }
        } catch (Exception ex) {
            // On any error the stack trace is printed and null is returned, so callers must check
            // the cursor.
            ex.printStackTrace();
        }
        return cursor;
    }

    public String columns(List<String> columns, String tableName) {
        StringBuilder columnBuilder = new StringBuilder();
        for (String column : columns) {
            // Qualifies and aliases each column, e.g. (["NAME"], "ATTENDEES") gives
            // "ATTENDEES.NAME AS 'ATTENDEES.NAME'", so joined tables keep distinct column names.
            String columnName = tableName + "." + column;
            columnBuilder.append(columnName + " AS '" + columnName + "',");
        }
        // An empty list leaves nothing to delete and throws StringIndexOutOfBoundsException.
        columnBuilder.deleteCharAt(columnBuilder.length() - 1);
        return columnBuilder.toString();
    }

//    USED FOR 1 TO 1 MESSAGES
    public static String createMessageTableQuery() {
        // The composite key lets one UUID appear once per TYPE; _id is an ordinary INTEGER column
        // here, not the row id.
        return createTableQuery("MESSAGES", new String[]{
                "_id INTEGER",
                "EVENT_UUID TEXT NOT NULL",
                "UUID TEXT NOT NULL",
                "REMOTE_PARTICIPANT_UUID TEXT",
                "DATE INTEGER",
                "TEXT TEXT",
                "IS_INCOMING INTEGER",
                "DELIVERY_STATUS INTEGER",
                "READ INTEGER",
                "RELATED_ENTITY_UUID TEXT",
                "TYPE INTEGER",
                "MEETING_UUID TEXT",
                "MEETING_STATUS TEXT",
                "TITLE TEXT",
                "URL TEXT",
                "PRIMARY KEY(UUID,TYPE)"
        });
    }

    //    USED FOR ALL USERS
    public static String createUsersTableQuery() {
          // ID alone is the primary key, so inserting an existing ID conflicts.
          return createTableQuery("ZULIP_USERS", new String[]{
                "ID INTEGER",
                "EMAIL TEXT NOT NULL",
                "FULLNAME TEXT NOT NULL",
                "ISBOT TEXT",
                "PRIMARY KEY(ID)"
        });
    }

    private String getSpeedDatingTableCreateQuery() {
        Map<String, Class<?>> map = new HashMap<>();
        map.put("UUID", String.class);
        map.put("END_DATE", String.class);
        map.put("START_DATE", String.class);
        map.put("REMOTE_ATTENDEE_UUID", String.class);
        map.put("INITIATED_BY_REMOTE_ATTENDEE", Boolean.class);
        map.put("STATUS", Integer.class);
        map.put("LOCATION", String.class);
        map.put("PRIORITY", String.class);
        map.put("READ", Boolean.class);
        // UUID is the key, and as a String it gets no AUTOINCREMENT whatever the flag; the Boolean
        // columns are declared as BOOLEAN.
        return createTableQuery("MEETING", "UUID", false, map, null, null);
    }



    public static String createWallTableQuery() {
        // Each post is keyed by UUID alone, and EVENT_UUID and UUID must be non-null.
        return createTableQuery("WALLPOSTS", new String[] {
                "_id INTEGER",
                "EVENT_UUID TEXT NOT NULL",
                "UUID TEXT NOT NULL",
                "TITLE TEXT",
                "ATTENDEE_UUID TEXT",
                "CONTENT TEXT",
                "CREATED_AT INTEGER",
                "IMAGE_URL TEXT",
                "LIKES TEXT",
                "RELATED_ATTENDEES TEXT",
                "PRIMARY KEY(UUID)"
        });
    }

    public static String createWallPostCommentsTableQuery() {
        // Comments are stored in their own table keyed by UUID and point to a post through
        // WALLPOST_UUID, which has no declared foreign key.
        return createTableQuery("WALLPOSTS_COMMENTS", new String[] {
                "_id INTEGER",
                "EVENT_UUID TEXT NOT NULL",
                "UUID TEXT NOT NULL",
                "TEXT TEXT",
                "ATTENDEE_UUID TEXT",
                "WALLPOST_UUID TEXT",
                "CREATED_AT INTEGER",
                "PARENT TEXT",
                "LIKES TEXT",
                "PRIMARY KEY(UUID)"
        });
    }
}
