/*
 * Chat user record, Gson-mapped from its exposed fields, that converts to and from database rows
 * through the columns ID, EMAIL and FULLNAME.
 */
package com.meldavo.nativenetworking.messaging.zulip;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.Expose;

public class ZulipUser {
    @Expose
    public String user_id;
    @Expose
    public String email;
    @Expose
    public String full_name;
    /**
     * Not exposed to Gson and not part of the row mapping, so it is set only through setUuid.
     */
    public String uuid;

    public ZulipUser(String user_id, String email, String full_name) {
        this.user_id = user_id;
        this.email = email;
        this.full_name = full_name;
    }

    /**
     * Reads the cursor's current row, so the caller must position it first; uuid stays null.
     */
    public static ZulipUser userFromCursor(Cursor cursor) {
        return new ZulipUser(
                cursor.getString(cursor.getColumnIndex("ID")),
                cursor.getString(cursor.getColumnIndex("EMAIL")),
                cursor.getString(cursor.getColumnIndex("FULLNAME")));
    }

    /**
     * Writes the same three columns userFromCursor reads, so a stored user reads back the same
     * except for uuid.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("ID", this.user_id);
        cv.put("EMAIL", this.email);
        cv.put("FULLNAME", this.full_name);
        return cv;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
