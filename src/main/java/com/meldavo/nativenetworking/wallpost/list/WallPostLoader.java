/*
 * Loads one event's wall posts from the local WALLPOSTS table, newest first, with an option to
 * keep only posts that have an image. The base loader's content observer is registered and
 * unregistered with the database helper under the "allWallPosts" key.
 */
package com.meldavo.nativenetworking.wallpost.list;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.meldavo.database.MEGCursorLoader;
import com.meldavo.user_database.UserDatabaseHelper;

public class WallPostLoader extends MEGCursorLoader {

    private boolean onlyWithImage;
    private String eventUuid;

    public WallPostLoader(Context context, String eventUuid, boolean onlyWithImage) {
        super(context);
        this.eventUuid = eventUuid;
        this.onlyWithImage = onlyWithImage;
    }

    @Override
    protected void registerObserver(ContentObserver observer) {
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver("allWallPosts", observer);
    }

    @Override
    public Cursor loadCursor() {
        // Quotes are doubled so the uuid cannot break out of the SQL string literal
        String escapedUuid = eventUuid == null ? null : eventUuid.replace("'", "''");
        // Example: eventUuid ab'c gives WHERE EVENT_UUID='ab''c' ORDER BY CREATED_AT DESC. A null
        // uuid is concatenated as the text null, so only rows with that literal value match.
        String filter = " WHERE EVENT_UUID='"+ escapedUuid + "' ORDER BY CREATED_AT DESC";
        if(onlyWithImage) {
            // Same filter with IMAGE_URL NOT NULL added. The list fragment passes false, so it
            // uses the filter above.
            filter = " WHERE EVENT_UUID='"+ escapedUuid + "' AND IMAGE_URL NOT NULL ORDER BY CREATED_AT DESC";
        }
        return UserDatabaseHelper.getInstance(getContext().getApplicationContext()).query("WALLPOSTS", filter);
    }

    @Override
    protected void unregisterObserver(ContentObserver observer) {
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver("allWallPosts", observer);
    }
}
