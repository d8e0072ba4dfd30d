/*
 * Reads and writes WALLPOSTS_COMMENTS rows through a shared UserDatabaseHelper, converting rows to
 * and from WallPostComment with toContentValues and wallpostCommentFromCursor. Callers get one
 * shared instance from getInstance, which on every call replaces the stored context with the
 * caller's application context. getAllWallPostCommentsFromCursor returns nothing while that
 * context is null. Writes and deletes use bound arguments, while the lookup and count queries
 * build SQL text with single quotes doubled.
 */
package com.meldavo.nativenetworking.wallpost;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldavo.user_database.UserDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class WallPostCommentQueries {

    private static WallPostCommentQueries instance = null;
    private UserDatabaseHelper userDb;
    private Context context;

    public WallPostCommentQueries(Context db){
        // The helper comes from the first context only; later getInstance calls change context but
        // keep this helper.
        userDb = UserDatabaseHelper.getInstance(db);
    }

    public static WallPostCommentQueries getInstance(Context context) {
        // The lock guards only creation; the context assignment below runs on every call, even
        // when the instance already exists.
        if(instance == null){
            synchronized (WallPostCommentQueries.class) {
                if (instance == null) {
                    instance = new WallPostCommentQueries(context);
                }
            }
        }

        //Always ensure the instance context is kept current with application context.
        instance.context = (context == null ? null : context.getApplicationContext());
        return instance;
    }

    private boolean insertWallpostComment(ContentValues contentValues){
        SQLiteDatabase db = userDb.getWritableDatabase();
        Long updateResult = db.insert("WALLPOSTS_COMMENTS", null, contentValues);
        // SQLiteDatabase.insert returns -1 on failure and the new row id otherwise.
        return updateResult != -1;
    }

    /**
     * Tries an update keyed on the UUID entry first and inserts only when no row matched. It
     * returns true when either step stored the row. contentValues needs a UUID entry for the
     * update to find an existing row.
     */
    public boolean insertOrUpdateWallPostComment(ContentValues contentValues){
        boolean updateResult = updateWallPostCommentContentValues(contentValues);
        if(!updateResult){
            updateResult = insertWallpostComment(contentValues);
        }
        return updateResult;
    }

    private boolean updateWallPostCommentContentValues(ContentValues contentValues){
        SQLiteDatabase db = userDb.getWritableDatabase();

        int updateResult = db.update("WALLPOSTS_COMMENTS", contentValues, "UUID" + " = ? ", new String[]{contentValues.getAsString("UUID")});
        return updateResult != 0;
    }

    public boolean deleteWallpostCommentWithUuid(String uuid){
        SQLiteDatabase db = userDb.getWritableDatabase();

        int updateResult = db.delete("WALLPOSTS_COMMENTS", "UUID" + " = ? ", new String[]{uuid});
        return updateResult > 0;
    }

    public boolean deleteWallpostCommentsForWallpostWithUuid(String wallpostUuid){
        SQLiteDatabase db = userDb.getWritableDatabase();

        int updateResult = db.delete("WALLPOSTS_COMMENTS", "WALLPOST_UUID" + " = ? ", new String[]{wallpostUuid});
        return updateResult > 0;
    }

    public boolean deleteWallpostCommentsForEvent(String eventUuid){
        SQLiteDatabase db = userDb.getWritableDatabase();

        int updateResult = db.delete("WALLPOSTS_COMMENTS", "EVENT_UUID" + " = ? ", new String[]{eventUuid});
        return updateResult > 0;
    }

    public WallPostComment getWallpostCommentWithUuid(String uuid){

        WallPostComment wallPostComment = null;


        // Single quotes in the uuid are doubled, e.g. a'b becomes a''b, so the value stays inside
        // the literal. Only the first matching row becomes a comment, and null means no row
        // matched.
        String query = String.format("SELECT * FROM WALLPOSTS_COMMENTS WHERE UUID = '%s'", uuid == null ? null : uuid.replace("'", "''"));
        Cursor cursor = userDb.rawQuery(query);
        if(cursor != null && cursor.moveToFirst()){
            wallPostComment = WallPostComment.wallpostCommentFromCursor(cursor);
        }
        if(cursor != null){
            cursor.close();
        }

        return wallPostComment;

    }

    /**
     * Each comment goes through a plain insert rather than insertOrUpdateWallPostComment, and the
     * per-row results are not returned.
     */
    public void insertWallpostComments(List<WallPostComment> wallPosts){
        for (WallPostComment wallPostComment : wallPosts) {
            insertWallpostComment(wallPostComment.toContentValues());
        }
    }

    /**
     * Reads every row from the first one and skips any row that wallpostCommentFromCursor cannot
     * parse. The cursor is closed before returning unless it is already closed, so callers must
     * not use it afterwards.
     */
    public List<WallPostComment> getAllWallPostCommentsFromCursor(Cursor cursor){
        List<WallPostComment> allWallPostComments = new ArrayList<>();
        if(!cursor.isClosed()) {
            if(cursor.moveToFirst()){
                if(context != null){
                    do{
                        try{
                            WallPostComment wallPost = WallPostComment.wallpostCommentFromCursor(cursor);
                            allWallPostComments.add(wallPost);
                        }catch (Exception e){
                            // rows that cannot be read are skipped
                        }
                    }while(cursor.moveToNext());
                }
            }
        }
        if(!cursor.isClosed()){
            cursor.close();
        }

        return allWallPostComments;
    }

    /**
     * Gets the number of comments a wall post has
     *
     * @param wallPost
     * @return The number of comments a wall post has
     */
    public int countCommentsForWallpost(WallPost wallPost){
        // Matches on both the event uuid and the wall post uuid, with quotes doubled as in
        // getWallpostCommentWithUuid. COUNT(*) returns exactly one row, so moveToFirst and
        // getInt(0) read it without a further check.
        String query = "SELECT COUNT(*) FROM " + "WALLPOSTS_COMMENTS" +
                " WHERE " + "EVENT_UUID" + "=" + "'" + (wallPost.getEventUuid() == null ? null : wallPost.getEventUuid().replace("'", "''")) + "'" +
                " AND " + "WALLPOST_UUID" + "=" + "'" + (wallPost.getUuid() == null ? null : wallPost.getUuid().replace("'", "''")) + "'";
        Cursor result = userDb.rawQuery(query);
        result.moveToFirst();
        int count = result.getInt(0);
        result.close();

        return count;
    }
}
