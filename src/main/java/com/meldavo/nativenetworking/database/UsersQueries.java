/*
 * Stores and looks up chat users in the ZULIP_USERS table of the user database. Users are written
 * with replace-on-conflict or looked up one at a time by email. They can also be read all at once
 * into a map keyed by user id, in which each user whose email matches an attendee's chat user gets
 * that attendee's UUID.
 */
package com.meldavo.nativenetworking.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.messaging.zulip.ZulipUser;
import com.meldavo.user_database.UserDatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class UsersQueries {

    private static UsersQueries instance;
    private UserDatabaseHelper userDb;
    /**
     * Set only in getInstance and not by the constructor, so getAllUserContainingAttendeeUuid
     * needs an instance obtained through getInstance.
     */
    private WeakReference<Context> context;
    public UsersQueries(Context context) {
        this.userDb = UserDatabaseHelper.getInstance(context);
    }

    public static UsersQueries getInstance(Context context) {
        if (instance == null) {
            synchronized (UsersQueries.class) {
                if (instance == null) {
                    instance = new UsersQueries(context);
                    instance.context = new WeakReference<>(context);
                }
            }
        }
        return instance;
    }

    public void storeUserWithReplace(ZulipUser user) {
        // A row that conflicts with an existing key replaces it instead of failing the insert.
        userDb.getWritableDatabase().insertWithOnConflict("ZULIP_USERS", null, user.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public ZulipUser getUserByEmail(String email) {
        ZulipUser user = null;
        if(email == null) {
            return null;
        }
        LoggingUtils.logd("getUser with email" + email);
        // The email is escaped before being placed into the WHERE clause text passed to the
        // helper.
        Cursor cursor = userDb.query("ZULIP_USERS", " WHERE EMAIL=" + DatabaseUtils.sqlEscapeString(email));
        if (cursor != null && cursor.moveToFirst()) {
            user = ZulipUser.userFromCursor(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return user;
    }

    public Map<String, ZulipUser> getAllUserContainingAttendeeUuid() {
        Map<String, ZulipUser> userMap = null;
        // Rows are read with the highest ID first; a null cursor returns null rather than an empty
        // map.
        Cursor cursor = userDb.rawQuery("SELECT * FROM ZULIP_USERS ORDER By ID DESC");
        if (cursor == null) {
            return null;
        }

        Map<String, Attendee> attendeeMap = AttendeeQueries.getInstance(context.get()).getAllAttendeesMapByChatUser();
        userMap = new HashMap<>();
        while (cursor.moveToNext()) {
            ZulipUser zulipUser = ZulipUser.userFromCursor(cursor);
            // Attendees are keyed by chat user email; a user with no matching attendee keeps
            // whatever UUID userFromCursor gave it.
            Attendee attendee = attendeeMap.get(zulipUser.email);
            if (attendee != null) {
                zulipUser.setUuid(attendee.getUuid());
            }
            // Keyed by user_id, so a later row with the same user_id replaces the earlier entry in
            // the map.
            userMap.put(zulipUser.user_id, zulipUser);
        }
        cursor.close();
        return userMap;
    }
}
