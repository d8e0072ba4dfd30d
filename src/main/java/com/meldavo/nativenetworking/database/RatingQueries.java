/*
 * Stores and reads attendee ratings in RATING_TABLE of the user database, keyed by entity,
 * attendee and event UUIDs. The read methods return a single rating, an average or a count. They
 * build escaped SQL strings and fall back to null or 0 when SQLite throws. Writes go through
 * insertOrUpdateRating, which tries an update and falls back to an insert, then sends a rate
 * broadcast. pushRatingToBackend sends a rating to the server as a favorite entry in the ratings
 * category, and loadCurrentEventFavoritesFromList turns such entries back into local rows through
 * the same write path.
 */
package com.meldavo.nativenetworking.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.meldavo.favorites.FavoriteEntity;
import com.meldavo.favorites.PostFavoriteTask;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.FragmentUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class RatingQueries {

    /**
     * Created lazily by getInstance; the context of the first caller is the one kept, and contexts
     * passed later are ignored.
     */
    private static RatingQueries instance;
    /**
     * Column declarations for RATING_TABLE; as declared, the composite key covers only entity and
     * attendee, so one attendee holds a single row per entity even across different events.
     */
    public static final String[] columns = {"_id INTEGER",
            "ENTITY_UUID TEXT NOT NULL",
            "EVENT_UUID TEXT NOT NULL",
            "ATTENDEE_UUID TEXT NOT NULL",
            "RATING INTEGER",
            "TIMESTAMP INTEGER",
            "SUBMITTED INTEGER",
            "PRIMARY KEY(ENTITY_UUID,ATTENDEE_UUID)"};

    private UserDatabaseHelper userDb;
    /**
     * Held weakly so this long-lived singleton does not keep the context alive; get() can return
     * null after collection, which pushRatingToBackend checks before use.
     */
    private WeakReference<Context> context;
    public RatingQueries(Context context) {
        this.context = new WeakReference<>(context);
        this.userDb = UserDatabaseHelper.getInstance(context);
    }

    public static RatingQueries getInstance(Context context) {
        if (instance == null) {
            synchronized (RatingQueries.class) {
                if (instance == null)
                    instance = new RatingQueries(context);
            }
        }
        return instance;
    }

    /**
     * Returns the first matching row, or null when nothing matches or SQLite throws. Each argument
     * goes through String.valueOf before escaping, so a null UUID is searched as the literal text
     * null rather than as SQL NULL.
     */
    public Rating getRating(String event_uuid, String entity_uuid, String attendee_uuid) {
        Rating rating = null;
        try {
            String query = String.format("SELECT * FROM RATING_TABLE WHERE ENTITY_UUID = %s AND ATTENDEE_UUID = %s AND EVENT_UUID = %s",
                    DatabaseUtils.sqlEscapeString(String.valueOf(entity_uuid)),
                    DatabaseUtils.sqlEscapeString(String.valueOf(attendee_uuid)),
                    DatabaseUtils.sqlEscapeString(String.valueOf(event_uuid)));
            Cursor cursor = userDb.rawQuery(query);
            try {
                if(cursor != null && cursor.moveToFirst()) {
                    rating = Rating.ratingFromCursor(cursor);
                }
            } finally {
                // The finally block closes the cursor even if ratingFromCursor throws.
                if (cursor != null) cursor.close();
            }
        } catch (SQLiteException ex) {
            LoggingUtils.logMessage("SQL exception:", ex);
        }
        return rating;
    }

    /**
     * Averages RATING over every attendee row for this entity and event, for example ratings 4 and
     * 5 give 4.5; stays 0 when the query throws.
     */
    public double getRatingAverage(String event_uuid, String entity_uuid) {
        double average = 0;

        try {
            String query = String.format("SELECT AVG(RATING) FROM RATING_TABLE WHERE ENTITY_UUID = %s AND EVENT_UUID = %s",
                    DatabaseUtils.sqlEscapeString(String.valueOf(entity_uuid)),
                    DatabaseUtils.sqlEscapeString(String.valueOf(event_uuid)));
            Cursor cursor = userDb.rawQuery(query);
            try {
                if(cursor != null && cursor.moveToFirst()) {
                    average = cursor.getDouble(0);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (SQLiteException ex) {
            LoggingUtils.logMessage("SQL exception:", ex);
        }


        return average;
    }

    /**
     * COUNT(RATING) skips rows whose RATING is NULL, so only actual scores are counted; the
     * integer result is read as a double, for example 3 rows give 3.0.
     */
    public double getRatingCount(String event_uuid, String entity_uuid) {
        double count = 0;

            try {
            String query = String.format("SELECT COUNT(RATING) FROM RATING_TABLE WHERE ENTITY_UUID = %s AND EVENT_UUID = %s",
                    DatabaseUtils.sqlEscapeString(String.valueOf(entity_uuid)),
                    DatabaseUtils.sqlEscapeString(String.valueOf(event_uuid)));
            Cursor cursor = userDb.rawQuery(query);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    count = cursor.getDouble(0);
                }
            } finally {
                if (cursor != null) cursor.close();
            }

        } catch (SQLiteException ex) {
                LoggingUtils.logMessage("SQL exception:", ex);
            }

        return count;
    }

    /**
     * Trying the update first keeps an existing row in place; an insert is attempted only when no
     * row matches all three UUIDs. The rate broadcast goes out only when one of the two writes
     * succeeded.
     */
    public boolean insertOrUpdateRating(Rating rating) {
        boolean success = false;
        try {
            //First check if the rating exists
            success = updateRating(rating);
            if (!success) {
                success = insertRating(rating);
            }
        } catch (SQLiteException ex) {
            LoggingUtils.logMessage("SQL exception:", ex);
        }
        if (success) {
            FragmentUtils.sendRateBroadcast(context.get());
        }
        return success;
    }

    public void pushRatingToBackend(Rating rating) {
        if(context.get() != null) {
            FavoriteEntity favoriteEntity = new FavoriteEntity();
            favoriteEntity.event_uuid = rating.getEventUUID();
            favoriteEntity.attendee_uuid = rating.getAttendeeUUID();
            favoriteEntity.category = "ratings";
            favoriteEntity.f_key = rating.getEntityUUID();
            // The score is sent as text; loadCurrentEventFavoritesFromList parses it back with
            // Integer.valueOf.
            favoriteEntity.f_value = String.valueOf(rating.getRating());
            // The task receives the application context rather than the weakly held one.
            PostFavoriteTask postFavoriteTask = new PostFavoriteTask(context.get().getApplicationContext(), favoriteEntity);
            postFavoriteTask.execute();
        }
    }

    private boolean insertRating(Rating rating) {
        SQLiteDatabase db = userDb.getWritableDatabase();
        // CONFLICT_REPLACE lets this insert overwrite a row with the same entity and attendee but
        // a different event, which the three-column match in updateRating does not find.
        long rowId = db.insertWithOnConflict("RATING_TABLE", null, getContentValuesFromRating(rating), SQLiteDatabase.CONFLICT_REPLACE);
        return (rowId != -1);
    }

    private boolean updateRating(Rating rating) {
        boolean success = false;
        SQLiteDatabase db = userDb.getWritableDatabase();
        ContentValues values = getContentValuesFromRating(rating);
        // Matches on all three UUIDs taken from the same ContentValues being written, so the key
        // columns are rewritten with their own values.
        int count = db.update("RATING_TABLE", values, "EVENT_UUID = ? AND ATTENDEE_UUID = ? AND ENTITY_UUID = ?",
                new String[] {values.getAsString("EVENT_UUID"), values.getAsString("ATTENDEE_UUID"), values.getAsString("ENTITY_UUID")});
        if (count != 0) {
            success = true;
        }
        return success;
    }

    private ContentValues getContentValuesFromRating(Rating rating) {
        ContentValues values = new ContentValues();
        values.put("ENTITY_UUID", rating.getEntityUUID());
        values.put("ATTENDEE_UUID", rating.getAttendeeUUID());
        values.put("EVENT_UUID", rating.getEventUUID());
        values.put("RATING", rating.getRating());
        values.put("TIMESTAMP", rating.getTimestamp());
        values.put("SUBMITTED", rating.getSubmitted());
        return values;
    }

    /**
     * Rebuilds local ratings from server favorite entries: f_key becomes the entity UUID and
     * f_value the score, with timestamp and submitted set to 0. An entry whose f_value is not an
     * integer throws inside the try and is skipped, so the remaining entries are still processed;
     * each successful write sends its own rate broadcast.
     */
    public void loadCurrentEventFavoritesFromList(List<FavoriteEntity> data) {
        for(FavoriteEntity entity : data) {
            try {
                Rating rating = new Rating(entity.f_key,
                        entity.attendee_uuid,
                        entity.event_uuid,
                        Integer.valueOf(entity.f_value),
                        0L, 0);
                insertOrUpdateRating(rating);
            } catch (Exception e) {
            }
        }
    }
}
