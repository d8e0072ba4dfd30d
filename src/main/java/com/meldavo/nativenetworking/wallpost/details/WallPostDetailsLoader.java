/*
 * Loads the wall post whose UUID matches as a cursor over the WALLPOSTS table. While observed, it
 * keeps one observer registered under the shared "allWallPosts" key. Unlike the comments loader,
 * it does not also register under a per-post key.
 */
package com.meldavo.nativenetworking.wallpost.details;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.meldavo.database.MEGCursorLoader;
import com.meldavo.user_database.UserDatabaseHelper;

public class WallPostDetailsLoader extends MEGCursorLoader {

    private String eventUuid;
    private String wallpostUuid;

    public WallPostDetailsLoader(Context context, String eventUuid, String wallpostUuid) {
        super(context);

        this.eventUuid = eventUuid;
        this.wallpostUuid = wallpostUuid;
    }

    @Override
    protected void registerObserver(ContentObserver observer) {
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver("allWallPosts", observer);
    }

    @Override
    public Cursor loadCursor() {
        // Single quotes are doubled so the uuid cannot break out of the SQL literal.
        String whereConditional = " WHERE " +
                "UUID" + "=" +
                "'" + String.valueOf(wallpostUuid).replace("'", "''") + "'" +
                " ORDER BY " +
                "CREATED_AT" + " DESC";

        // Quoting works as in the comments loader: a'b is sent as 'a''b', and a null uuid becomes
        // the literal 'null'. The fragment reads only the first row of this result.
        return UserDatabaseHelper.getInstance(getContext().getApplicationContext()).query("WALLPOSTS", whereConditional);
    }

    @Override
    protected void unregisterObserver(ContentObserver observer) {
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver("allWallPosts", observer);
    }
}
