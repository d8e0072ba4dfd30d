package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;

import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.logging.LoggingUtils;

/**
 * One query on the event database, run through MultiEventContentProvider. A plain query goes to
 * the provider as table, projection, selection and sort order; a query with a join or a grouping
 * goes as one SQL statement, with a sort order ending in "raw" (the provider's raw path).
 */
public class DBQuery {

    private static final String RAW = "raw";

    private final DatabaseEntityAliases entity;
    private final String[] projection;
    private final String join;
    private final String selection;
    private final String[] selectionArgs;
    private final String groupBy;
    private final String sortOrder;

    public DBQuery(DatabaseEntityAliases entity, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        this(entity, projection, null, selection, selectionArgs, null, sortOrder);
    }

    public DBQuery(DatabaseEntityAliases entity, String[] projection, String join, String selection, String[] selectionArgs,
                   String groupBy, String sortOrder) {
        this.entity = entity;
        this.projection = projection;
        this.join = join;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.groupBy = groupBy;
        this.sortOrder = sortOrder;
    }

    public DatabaseEntityAliases getEntity() {
        return entity;
    }

    public String[] getProjection() {
        return projection;
    }

    public String getJoin() {
        return join;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    /**
     * The selection with its arguments written in as quoted literals, for callers that keep a
     * query as text (ListQueryProvider.query).
     */
    public String getSelectionWithArguments() {
        if (selection == null || selectionArgs == null) {
            return selection;
        }
        StringBuilder text = new StringBuilder();
        int arg = 0;
        boolean quoted = false;
        for (char c : selection.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == '?' && !quoted && arg < selectionArgs.length) {
                text.append(android.database.DatabaseUtils.sqlEscapeString(selectionArgs[arg++]));
            } else {
                text.append(c);
            }
        }
        return text.toString();
    }

    private boolean isRaw() {
        return !TextUtils.isEmpty(join) || !TextUtils.isEmpty(groupBy);
    }

    private String getRawStatement() {
        String table = DatabaseEntityHelper.getTableName(entity);
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(projection != null && projection.length > 0 ? TextUtils.join(", ", projection) : table + ".*");
        sql.append(" FROM ").append(table);
        if (!TextUtils.isEmpty(join)) {
            sql.append(' ').append(join.trim());
        }
        if (!TextUtils.isEmpty(selection)) {
            sql.append(" WHERE ").append(selection);
        }
        if (!TextUtils.isEmpty(groupBy)) {
            sql.append(" GROUP BY ").append(groupBy);
        }
        return sql.toString();
    }

    private Uri getUri() {
        return DatabaseUtils.getContentUri(entity);
    }

    private String[] getProviderProjection() {
        return isRaw() ? null : projection;
    }

    private String getProviderSelection() {
        return isRaw() ? getRawStatement() : selection;
    }

    private String getProviderSortOrder() {
        if (!isRaw()) {
            return sortOrder;
        }
        return TextUtils.isEmpty(sortOrder) ? RAW : sortOrder + " " + RAW;
    }

    /**
     * The rows, or null when the database cannot answer the query.
     */
    public Cursor toCursor(Context context) {
        try {
            return context.getContentResolver().query(getUri(), getProviderProjection(), getProviderSelection(),
                    selectionArgs, getProviderSortOrder());
        } catch (RuntimeException e) {
            LoggingUtils.logMessage("Query on " + entity + " failed", e);
            return null;
        }
    }

    public CursorLoader toCursorLoader(Context context) {
        return new CursorLoader(context, getUri(), getProviderProjection(), getProviderSelection(), selectionArgs,
                getProviderSortOrder());
    }

    /**
     * The first row, or null when there is none.
     */
    public ContentValues toContentValues(Context context) {
        Cursor cursor = toCursor(context);
        ContentValues values = fromCursorToContentValues(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return values;
    }

    /**
     * The first row of the cursor, or null when it has none. The cursor stays open.
     */
    public ContentValues fromCursorToContentValues(Cursor cursor) {
        if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
            return null;
        }
        ContentValues values = new ContentValues();
        DatabaseUtils.copyCursorToContentValues(cursor, values);
        return values;
    }
}
