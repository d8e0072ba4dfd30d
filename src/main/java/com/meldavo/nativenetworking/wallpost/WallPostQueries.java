/*
 * Stores and reads WALLPOSTS rows through a shared UserDatabaseHelper and turns cursor rows into
 * WallPost objects with WallPost.wallpostFromCursor. Writes go through insertOrUpdateWallPost,
 * which updates by UUID and falls back to an insert. The deletes, by event or by post uuid, report
 * whether any row was removed. getInstance refreshes the stored application context on every call.
 * The two list readers return empty lists while that context is null, and they close the cursor
 * they are given.
 */
package com.meldavo.nativenetworking.wallpost;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldavo.user_database.UserDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class WallPostQueries {

    private static WallPostQueries instance = null;
    private UserDatabaseHelper userDb;
    private Context context;

    public WallPostQueries(Context context){
        // Only the first context's helper is kept; later getInstance calls update context alone.
        userDb = UserDatabaseHelper.getInstance(context);
    }

    public static WallPostQueries getInstance(Context context) {
        if(instance == null){
            synchronized (WallPostQueries.class) {
                if (instance == null) {
                    instance = new WallPostQueries(context);
                }
            }
        }

        //Always ensure the instance context is kept current with application context.
        instance.context = (context == null ? null : context.getApplicationContext());
        return instance;
    }

    private boolean insertWallpost(ContentValues contentValues){
        SQLiteDatabase db = userDb.getWritableDatabase();
        Long updateResult = db.insert("WALLPOSTS", null, contentValues);
        return updateResult != -1;
    }

    /**
     * Returns true when the update changed at least one row or the fallback insert did not fail;
     * contentValues needs a UUID entry for the update to match.
     */
    public boolean insertOrUpdateWallPost(ContentValues contentValues){
        boolean updateResult = updateWallPostContentValues(contentValues);
        if(!updateResult){
            updateResult = insertWallpost(contentValues);
        }
        return updateResult;
    }

    private boolean updateWallPostContentValues(ContentValues contentValues){
        SQLiteDatabase db = userDb.getWritableDatabase();

        int updateResult = db.update("WALLPOSTS", contentValues, "UUID" + " = ? ", new String[]{contentValues.getAsString("UUID")});
        return updateResult != 0;
    }

    /**
     * Removes every post of the event from WALLPOSTS only; WALLPOSTS_COMMENTS rows are not touched
     * here.
     */
    public boolean deleteAllWallpostsForEventUuid(String eventUuid){
        SQLiteDatabase db = userDb.getWritableDatabase();

        int updateResult = db.delete("WALLPOSTS", "EVENT_UUID" + " = ? ", new String[]{eventUuid});
        return updateResult > 0;
    }

    public boolean deleteWallpostWithUuid(String uuid){
        SQLiteDatabase db = userDb.getWritableDatabase();

        int updateResult = db.delete("WALLPOSTS", "UUID" + " = ? ", new String[]{uuid});
        return updateResult > 0;
    }

    public WallPost getWallpostWithUuid(String uuid){

        WallPost wallPost = null;


        // Doubles single quotes so the uuid stays inside the literal; the finally block closes the
        // cursor even when wallpostFromCursor throws.
        String query = String.format("SELECT * FROM WALLPOSTS WHERE UUID = '%s'", uuid == null ? null : uuid.replace("'", "''"));
        Cursor cursor = userDb.rawQuery(query);
        try {
            if(cursor != null && cursor.moveToFirst()){
                wallPost = WallPost.wallpostFromCursor(cursor);
            }
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }

        return wallPost;

    }

    /**
     * Collects at most five posts, counting only rows that parse, since a failing row is skipped
     * and does not count. For example, if the second row fails, the sixth row becomes the fifth
     * post.
     */
    public List<WallPost> getFirstFiveWallPostListFromCursor(Cursor cursor){
        List<WallPost> allWallPosts = new ArrayList<>();
        if(!cursor.isClosed()) {
            if(cursor.moveToFirst()){
                if(context != null){
                    do{
                        try{
                            WallPost wallPost = WallPost.wallpostFromCursor(cursor);
                            allWallPosts.add(wallPost);
                            // break leaves the do-while before moveToNext, so no further rows are
                            // read.
                            if(allWallPosts.size() >=5 ){
                                break;
                            }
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

        return allWallPosts;
    }

    /**
     * Walks the rows like getFirstFiveWallPostListFromCursor but without the limit; the cursor is
     * closed on return, so the caller must not reuse it.
     */
    public List<WallPost> getAllWallPostListFromCursor(Cursor cursor){
        List<WallPost> allWallPosts = new ArrayList<>();
        if(!cursor.isClosed()) {
            if(cursor.moveToFirst()){
                if(context != null){
                    do{
                        try{
                            WallPost wallPost = WallPost.wallpostFromCursor(cursor);
                            allWallPosts.add(wallPost);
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

        return allWallPosts;
    }
}
