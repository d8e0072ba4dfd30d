package com.meldavo.database;

import android.content.Context;
import android.text.TextUtils;

import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.favorites.FavoriteEntity;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.listview.ListQueryProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Builds the queries the screens run on the event database. Values go in as arguments; the
 * methods that return a where clause as text (for ListQueryProvider.query) quote them.
 * A boolean exactMatch compares with "=", otherwise with "like" (no wildcards: equal up to case).
 */
public class DBQueriesProvider {

    private static String table(DatabaseEntityAliases alias) {
        return DatabaseEntityHelper.getTableName(alias);
    }

    private static String column(DatabaseEntityAliases alias, String column) {
        return column.contains(".") ? column : table(alias) + "." + column;
    }

    private static String and(String... parts) {
        List<String> clauses = new ArrayList<>();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part) && !TextUtils.isEmpty(part.trim())) {
                clauses.add("(" + part.trim() + ")");
            }
        }
        return clauses.isEmpty() ? null : TextUtils.join(" and ", clauses);
    }

    private static DBQuery rowsWhere(DatabaseEntityAliases alias, String column, String value, boolean exactMatch) {
        return new DBQuery(alias, null, column(alias, column) + (exactMatch ? " = ?" : " like ?"),
                new String[]{value}, DatabaseEntityHelper.getSortOrder(alias));
    }

    /** The column a list's search text is matched against. */
    private static String getSearchColumn(ListQueryProvider provider) {
        if (!TextUtils.isEmpty(provider.filterColumn)) {
            return column(provider.entity, provider.filterColumn);
        }
        switch (provider.entity) {
            case PRODUCT:
            case PRODUCT_SPECIAL:
            case BRAND:
            case TRACK:
            case EVENT_NEWS:
            case LISTS:
            case MORE_TAB:
            case SOCIAL_MEDIA:
            case SURVEY:
                return column(provider.entity, EntityColumns.TITLE);
            case NODE:
                return column(provider.entity, EntityColumns.LABEL);
            default:
                return column(provider.entity, EntityColumns.ROW_TOP);
        }
    }

    /**
     * A list's rows: its provider's where clause, the extra filter (track, location) and the search
     * fragments (" like '%abc%'"), any of which matches the search column.
     */
    public static DBQuery getQueryForListQueryProvider(Context context, ListQueryProvider provider, String[] searchLikeFragments, String filter) {
        String search = null;
        if (searchLikeFragments != null && searchLikeFragments.length > 0) {
            List<String> likes = new ArrayList<>();
            for (String fragment : searchLikeFragments) {
                likes.add(getSearchColumn(provider) + fragment);
            }
            search = TextUtils.join(" or ", likes);
        }
        String sortOrder = provider.sortOrder != null ? provider.sortOrder : DatabaseEntityHelper.getSortOrder(provider.entity);
        return new DBQuery(provider.entity, provider.projection, provider.join, and(provider.query, filter, search), null,
                provider.groupBy, sortOrder);
    }

    public static ListQueryProvider getListQueryProviderFromDBQuery(DBQuery query) {
        ListQueryProvider provider = new ListQueryProvider();
        provider.entity = query.getEntity();
        provider.projection = query.getProjection();
        provider.join = query.getJoin();
        provider.query = query.getSelectionWithArguments();
        provider.groupBy = query.getGroupBy();
        provider.sortOrder = query.getSortOrder();
        return provider;
    }

    public static DBQuery getQueryForEntity(Context context, DatabaseEntityAliases alias, String[] projection, String where, String sortOrder) {
        return new DBQuery(alias, projection, where, null, sortOrder);
    }

    public static DBQuery getFirstRowQueryForEntity(Context context, DatabaseEntityAliases alias, String column, String value, boolean exactMatch) {
        return rowsWhere(alias, column, value, exactMatch);
    }

    /**
     * The tracks of the rows that a list query selects, for the list's track filter.
     */
    public static DBQuery getTracksQueryForEntity(Context context, DatabaseEntityAliases alias, String listQuery) {
        String entityTable = table(alias);
        String rows = "SELECT " + entityTable + "." + EntityColumns.TRACK_UUID + " FROM " + entityTable
                + (TextUtils.isEmpty(listQuery) ? "" : " WHERE " + listQuery);
        return new DBQuery(DatabaseEntityAliases.TRACK, null, column(DatabaseEntityAliases.TRACK, EntityColumns.TRACK.UUID) + " IN (" + rows + ")",
                null, DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.TRACK));
    }

    /**
     * One row per booth location title of the booths that a list query selects.
     */
    public static DBQuery getBoothLocationFilterQuery(Context context, String listQuery) {
        String title = column(DatabaseEntityAliases.BOOTH, EntityColumns.LOCATION_TITLE);
        return new DBQuery(DatabaseEntityAliases.BOOTH,
                new String[]{"min(" + column(DatabaseEntityAliases.BOOTH, EntityColumns._ID) + ") as " + EntityColumns._ID, title},
                null, and(title + " != ''", listQuery), null, title, title + " COLLATE NOCASE ASC");
    }

    public static DBQuery getSessionQuery(Context context, String[] projection, String sortOrder, String where) {
        return new DBQuery(DatabaseEntityAliases.SESSION, projection, where, null, sortOrder);
    }

    public static DBQuery getSessionsQuery(Context context, List<String> uuids) {
        return getSessionsIn(null, uuids);
    }

    private static DBQuery getSessionsIn(String[] projection, List<String> uuids) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < uuids.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        return new DBQuery(DatabaseEntityAliases.SESSION, projection,
                column(DatabaseEntityAliases.SESSION, EntityColumns.SESSION.UUID) + " IN (" + marks + ")",
                uuids.toArray(new String[0]), DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.SESSION));
    }

    /** The sessions that ended before the given time (epoch milliseconds). */
    public static DBQuery getPastSessionQuery(Context context, String[] projection, String nowMillis) {
        return new DBQuery(DatabaseEntityAliases.SESSION, projection,
                column(DatabaseEntityAliases.SESSION, EntityColumns.SESSION.END_TIME_EPOCH) + " < ?", new String[]{nowMillis},
                column(DatabaseEntityAliases.SESSION, EntityColumns.SESSION.START_TIME_EPOCH) + " DESC");
    }

    /** The sessions running or starting after the given time (epoch milliseconds), soonest first. */
    public static DBQuery getFutureSessionQuery(Context context, String[] projection, String nowMillis) {
        return new DBQuery(DatabaseEntityAliases.SESSION, projection,
                column(DatabaseEntityAliases.SESSION, EntityColumns.SESSION.END_TIME_EPOCH) + " > ?", new String[]{nowMillis},
                DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.SESSION));
    }

    /** The location a session location row stands for. */
    public static DBQuery getSessionLocationFirstRowQuery(Context context, String uuid) {
        return rowsWhere(DatabaseEntityAliases.SESSION_LOCATION, EntityColumns.UUID, uuid, true);
    }

    public static DBQuery getLocationFirstRowQuery(Context context, String value, String column, boolean exactMatch) {
        return rowsWhere(DatabaseEntityAliases.LOCATION, column, value, exactMatch);
    }

    public static DBQuery getAnnotationQuery(Context context, String value, String column, boolean exactMatch) {
        return rowsWhere(DatabaseEntityAliases.ANNOTATION, column, value, exactMatch);
    }

    /**
     * The booths whose column has the value; with a null value the column argument is a whole
     * where clause (the query a map marker carries for the booths of one spot).
     */
    public static DBQuery getBoothQuery(Context context, String value, String column) {
        if (value == null) {
            return new DBQuery(DatabaseEntityAliases.BOOTH, null, column, null, DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.BOOTH));
        }
        return rowsWhere(DatabaseEntityAliases.BOOTH, column, value, true);
    }

    public static DBQuery getBoothLocationQuery(Context context, String value, String column, String[] projection) {
        return new DBQuery(DatabaseEntityAliases.BOOTH_LOCATION, projection, column(DatabaseEntityAliases.BOOTH_LOCATION, column) + " = ?",
                new String[]{value}, DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.BOOTH_LOCATION));
    }

    /** The booths a brand lists in its comma-separated BOOTHS column. */
    public static DBQuery getBoothsForBrandQuery(Context context, String brandUuid) {
        String booths = "SELECT " + EntityColumns.BOOTHS + " FROM " + table(DatabaseEntityAliases.BRAND) + " WHERE " + EntityColumns.UUID + " = ?";
        return new DBQuery(DatabaseEntityAliases.BOOTH, null,
                "instr(',' || replace((" + booths + "), ' ', '') || ',', ',' || " + column(DatabaseEntityAliases.BOOTH, EntityColumns.UUID) + " || ',') > 0",
                new String[]{brandUuid}, DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.BOOTH));
    }

    /** The person whose name and company a session organizer row shows. */
    public static DBQuery getSessionOrganizerContactDetailsQuery(String uuid) {
        return rowsWhere(DatabaseEntityAliases.PERSON, EntityColumns.UUID, uuid, true);
    }

    public static DBQuery getEventNewsEnclosureQuery(String newsUuid) {
        return new DBQuery(DatabaseEntityAliases.EVENT_NEWS_ENCLOSURES, null, EntityColumns.EVENT_NEWS_ENCLOSURES.NEWS_UUID + " = ?",
                new String[]{newsUuid}, EntityColumns._ID + " ASC");
    }

    public static DBQuery getAllSurveyQuery(Context context) {
        return new DBQuery(DatabaseEntityAliases.SURVEY, null, null, null, DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.SURVEY));
    }

    public static DBQuery getSurveyQuery(Context context, String surveyUuid) {
        return rowsWhere(DatabaseEntityAliases.SURVEY, EntityColumns.UUID, surveyUuid, true);
    }

    /** All nodes, or those whose column has the value. */
    public static DBQuery getNodeQuery(Context context, String column, String value, String sortOrder) {
        if (column == null) {
            return new DBQuery(DatabaseEntityAliases.NODE, null, null, null, sortOrder);
        }
        return new DBQuery(DatabaseEntityAliases.NODE, null, column(DatabaseEntityAliases.NODE, column) + " = ?", new String[]{value}, sortOrder);
    }

    public static DBQuery getEdgesQuery(Context context) {
        return new DBQuery(DatabaseEntityAliases.EDGE, null, null, null, null);
    }

    private static String boothsWithAnnotation() {
        return "SELECT " + EntityColumns.BOOTH_LOCATION.BOOTH + " FROM " + table(DatabaseEntityAliases.BOOTH_LOCATION)
                + " WHERE " + EntityColumns.BOOTH_LOCATION.ANNOTATION + " != ''";
    }

    /**
     * The booths shown on a map whose title contains the search text, each with its booth numbers
     * as the column "boothNumber" (the map's search rows show it).
     */
    public static DBQuery getSearchInMapQuery(Context context, String searchText) {
        String like = "%" + (searchText == null ? "" : searchText) + "%";
        String boothLocation = table(DatabaseEntityAliases.BOOTH_LOCATION);
        String[] projection = {table(DatabaseEntityAliases.BOOTH) + ".*", "(SELECT group_concat(" + EntityColumns.BOOTH_LOCATION.BOOTH_NUMBER
                + ", ', ') FROM " + boothLocation + " WHERE " + boothLocation + "." + EntityColumns.BOOTH_LOCATION.BOOTH + " = "
                + column(DatabaseEntityAliases.BOOTH, EntityColumns.UUID) + ") AS boothNumber"};
        return new DBQuery(DatabaseEntityAliases.BOOTH, projection,
                and(column(DatabaseEntityAliases.BOOTH, EntityColumns.ROW_TOP) + " like ? or " + column(DatabaseEntityAliases.BOOTH, EntityColumns.TITLE) + " like ?",
                        column(DatabaseEntityAliases.BOOTH, EntityColumns.UUID) + " IN (" + boothsWithAnnotation() + ")",
                        TextUtils.isEmpty(searchText) ? "0" : null), // an empty query finds nothing
                new String[]{like, like}, DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.BOOTH));
    }

    private static String annotationBoothsJoin() {
        String annotation = table(DatabaseEntityAliases.ANNOTATION);
        String boothLocation = table(DatabaseEntityAliases.BOOTH_LOCATION);
        String booth = table(DatabaseEntityAliases.BOOTH);
        return "JOIN " + boothLocation + " ON " + boothLocation + "." + EntityColumns.BOOTH_LOCATION.ANNOTATION + " = " + annotation + "." + EntityColumns.UUID
                + " JOIN " + booth + " ON " + booth + "." + EntityColumns.UUID + " = " + boothLocation + "." + EntityColumns.BOOTH_LOCATION.BOOTH;
    }

    /**
     * Per booth with a logo on the map, in this column order: the annotation's uuid, centroid, map,
     * label, path and bounding box, then the logo URL and the booth uuid (MapBoothLogosLayer).
     */
    public static DBQuery getBoothsWithLogosInMapQuery(String mapUuid) {
        String annotation = table(DatabaseEntityAliases.ANNOTATION) + ".";
        String booth = table(DatabaseEntityAliases.BOOTH) + ".";
        String[] projection = {annotation + EntityColumns.UUID, annotation + EntityColumns.CENTROID_NORMALIZED,
                annotation + EntityColumns.MAP_LOCATION, annotation + EntityColumns.LABEL, annotation + EntityColumns.SVG_PATH_NORMALIZED,
                annotation + EntityColumns.BOUNDING_BOX_NORMALIZED, booth + EntityColumns.MEG_TABLE_IMAGE_FULL_URL, booth + EntityColumns.UUID};
        return new DBQuery(DatabaseEntityAliases.ANNOTATION, projection, annotationBoothsJoin(),
                and(annotation + EntityColumns.MAP_LOCATION + " = ?", booth + EntityColumns.MEG_TABLE_IMAGE_FULL_URL + " != ''"),
                new String[]{mapUuid}, null, null);
    }

    /** The annotations of a map that hold booths, once each. */
    public static DBQuery getBoothsInMapQuery4Venues(Context context, String mapUuid) {
        String annotation = table(DatabaseEntityAliases.ANNOTATION);
        return new DBQuery(DatabaseEntityAliases.ANNOTATION, new String[]{annotation + ".*"}, annotationBoothsJoin(),
                annotation + "." + EntityColumns.MAP_LOCATION + " = ?", new String[]{mapUuid}, annotation + "." + EntityColumns.UUID,
                DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.ANNOTATION));
    }

    public static DBQuery getProductCategoriesQuery(Context context, String uuid) {
        return rowsWhere(DatabaseEntityAliases.PRODUCT_CATEGORY, EntityColumns.UUID, uuid, true);
    }

    /**
     * The list query of a tapped category's screen: the list's own query, narrowed by the params.
     */
    public static String getOnClickProductCategoryQuery(DatabaseEntityAliases alias, String providerQuery, String[] params) {
        List<String> parts = new ArrayList<>();
        parts.add(providerQuery);
        if (params != null) {
            parts.addAll(Arrays.asList(params));
        }
        return and(parts.toArray(new String[0]));
    }

    public static DBQuery getMoreTabQuery(Context context, String column, String value, String sortOrder, boolean exactMatch, boolean caseSensitive) {
        String compare = exactMatch ? (caseSensitive ? " = ?" : " = ? COLLATE NOCASE") : " like ?";
        return new DBQuery(DatabaseEntityAliases.MORE_TAB, null, column(DatabaseEntityAliases.MORE_TAB, column) + compare, new String[]{value},
                sortOrder != null ? sortOrder : DatabaseEntityHelper.getSortOrder(DatabaseEntityAliases.MORE_TAB));
    }

    /** The documents collection: the documents that have a file to open. */
    public static String getDocumentsCollectionQuery(String query, Context context) {
        String file = column(DatabaseEntityAliases.DOCUMENT, EntityColumns.DOCUMENT.FILE_FULL_URL);
        return and(query, file + " is not null and " + file + " != ''");
    }

    /** The speakers collection: the people who speak at or moderate a session. */
    public static String getSpeakersCollectionQuery(String query, Context context) {
        return and(query, column(DatabaseEntityAliases.SPEAKER, EntityColumns.UUID) + " IN (SELECT " + EntityColumns.MODERATOR.PERSON
                + " FROM " + table(DatabaseEntityAliases.MODERATOR) + ")");
    }

    public static DBQuery getListsQuery(Context context, String uuid) {
        return rowsWhere(DatabaseEntityAliases.LISTS, EntityColumns.UUID, uuid, true);
    }

    /**
     * The where clause of a flexible list: the rows of its entity type whose uuid is one of the
     * items (separated by commas or semicolons, or a JSON array).
     */
    public static String getFlexibleListsQuery(String entityType, String items) {
        DatabaseEntityAliases alias = DatabaseEntityHelper.resolveToDatabaseEntity(entityType);
        List<String> uuids = new ArrayList<>();
        for (String item : (items == null ? "" : items).replaceAll("[\\[\\]\"\\s]", "").split("[,;]")) {
            if (!item.isEmpty()) {
                uuids.add(item);
            }
        }
        return column(alias, EntityColumns.UUID) + " IN " + getINString(uuids);
    }

    /** "('a','b')", each value quoted. */
    public static String getINString(Collection<String> values) {
        List<String> quoted = new ArrayList<>();
        for (String value : values) {
            quoted.add(android.database.DatabaseUtils.sqlEscapeString(String.valueOf(value)));
        }
        return "(" + TextUtils.join(",", quoted) + ")";
    }

    /** The uuids of the favourites whose category is the entity's, e.g. "sessions" or "SESSION". */
    private static List<String> getFavoriteUuids(DatabaseEntityAliases alias, HashMap<String, FavoriteEntity> favorites) {
        List<String> uuids = new ArrayList<>();
        if (alias != null && favorites != null) {
            for (FavoriteEntity favorite : favorites.values()) {
                DatabaseEntityAliases category = favorite != null ? DatabaseEntityHelper.resolveToDatabaseEntity(favorite.category) : null;
                if (category != null && table(category).equals(table(alias)) && favorite.f_key != null) {
                    uuids.add(favorite.f_key);
                }
            }
        }
        return uuids;
    }

    public static String getFavoriteUuidsStringForEntity(DatabaseEntityAliases alias, HashMap<String, FavoriteEntity> favorites) {
        return TextUtils.join(",", getFavoriteUuids(alias, favorites));
    }

    /** The where clause selecting the entity's rows that are among the favourites. */
    public static String getFavoriteUuidsQueryForEntity(DatabaseEntityAliases alias, HashMap<String, FavoriteEntity> favorites) {
        return column(alias, EntityColumns.UUID) + " IN " + getINString(getFavoriteUuids(alias, favorites));
    }

    /** The uuids of the entity's rows that the attendee marked as favourites (FavoritesManager). */
    private static List<String> getFavoriteUuids(Context context, DatabaseEntityAliases alias, String attendeeUuid) {
        String uuids = FavoritesManager.getInstance(context).getFavoriteUuidsStringForEntity(alias, attendeeUuid);
        return TextUtils.isEmpty(uuids) ? new ArrayList<String>() : Arrays.asList(uuids.split(","));
    }

    private static String marks(int count) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < count; i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        return marks.toString();
    }

    /** The entity's rows that the attendee marked as favourites, in the entity's order. */
    public static DBQuery getFavoritesQueryForEntity(Context context, DatabaseEntityAliases alias, String attendeeUuid) {
        List<String> uuids = getFavoriteUuids(context, alias, attendeeUuid);
        return new DBQuery(alias, null, column(alias, EntityColumns.UUID) + " IN (" + marks(uuids.size()) + ")",
                uuids.toArray(new String[0]), DatabaseEntityHelper.getSortOrder(alias));
    }

    /** The sessions that the attendee marked as favourites. */
    public static DBQuery getFavoriteSessionsQuery(Context context, String[] projection, String attendeeUuid) {
        return getSessionsIn(projection, getFavoriteUuids(context, DatabaseEntityAliases.SESSION, attendeeUuid));
    }

    /** The annotations of a map that hold booths the attendee marked as favourites, once each. */
    public static DBQuery getFavoriteBoothsInMapQuery(Context context, String mapUuid, String attendeeUuid) {
        String annotation = table(DatabaseEntityAliases.ANNOTATION);
        List<String> args = new ArrayList<>();
        args.add(mapUuid);
        args.addAll(getFavoriteUuids(context, DatabaseEntityAliases.BOOTH, attendeeUuid));
        return new DBQuery(DatabaseEntityAliases.ANNOTATION, new String[]{annotation + ".*"}, annotationBoothsJoin(),
                and(annotation + "." + EntityColumns.MAP_LOCATION + " = ?",
                        column(DatabaseEntityAliases.BOOTH, EntityColumns.UUID) + " IN (" + marks(args.size() - 1) + ")"),
                args.toArray(new String[0]), annotation + "." + EntityColumns.UUID, null);
    }

    public static DBQuery getDBEventQuery() {
        return new DBQuery(DatabaseEntityAliases.EVENT, null, null, null, null);
    }

    public static DBQuery getDocumentFirstRowQuery(Context context, String uuid) {
        return rowsWhere(DatabaseEntityAliases.DOCUMENT, EntityColumns.UUID, uuid, true);
    }
}
