/*
 * Loads the comments of one wall post from the WALLPOSTS_COMMENTS table as a cursor, newest first.
 * The observer hooks add and remove the same observer under two keys in UserDatabaseHelper: the
 * post's uuid and the shared "allWallPostComments" key. Each register call therefore has an
 * unregister call with the same two keys.
 */
package com.meldavo.nativenetworking.wallpost.details;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.meldavo.database.MEGCursorLoader;
import com.meldavo.user_database.UserDatabaseHelper;

public class WallPostCommentsLoader extends MEGCursorLoader {

    private String eventUuid;
    private String wallpostUuid;

    public WallPostCommentsLoader(Context context, String eventUuid, String wallpostUuid) {
        super(context);

        this.eventUuid = eventUuid;
        this.wallpostUuid = wallpostUuid;
    }

    @Override
    protected void registerObserver(ContentObserver observer) {
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver(wallpostUuid, observer);
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver("allWallPostComments", observer);
    }

    @Override
    public Cursor loadCursor() {
        // Single quotes are doubled so the uuid cannot break out of the SQL literal.
        String whereConditional = " WHERE " +
                "WALLPOST_UUID" + "=" +
                "'" + String.valueOf(wallpostUuid).replace("'", "''") + "'" +
                " ORDER BY " +
                "CREATED_AT" + " DESC";

        // With uuid a'b the clause reads WHERE WALLPOST_UUID='a''b' ORDER BY CREATED_AT DESC. A
        // null uuid becomes the literal text 'null' through String.valueOf, so no exception is
        // thrown here.
        return UserDatabaseHelper.getInstance(getContext().getApplicationContext()).query("WALLPOSTS_COMMENTS", whereConditional);
    }

    @Override
    protected void unregisterObserver(ContentObserver observer) {
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver(wallpostUuid, observer);
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver("allWallPostComments", observer);
    }
}
