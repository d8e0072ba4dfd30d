package com.meldavo.database;

import com.meldavo.database.generated.EntityColumns;
import com.meldavo.favorites.FavoritesFilterItem;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The entities of the event database: which table each alias reads, how its lists sort, and how
 * the entity words of meglinks and favourite categories map to aliases.
 */
public class DatabaseEntityHelper {

    public enum DatabaseEntityAliases {
        ANNOTATION, ATTENDEES, BOOTH, BOOTH_LOCATION, BRAND, CONTACT_DETAIL, DOCUMENT, EDGE, EVENT, EVENT_NEWS,
        EVENT_NEWS_ENCLOSURES, LISTS, LOCATION, MAP, MAP_ANNOTATION, MODERATOR, MORE_TAB, MY_FAVORITES,
        MY_FAVORITES_ONLY, MY_NOTES_FAVORITES, MY_NOTES_ONLY, NODE, PEOPLE, PERSON, PRODUCT, PRODUCT_CATEGORY,
        PRODUCT_SPECIAL, RELATED_MODERATORS, SESSION, SESSION_LOCATION, SHORTEST_PATH, SOCIAL_MEDIA, SPEAKER,
        SURVEY, TOP_SPONSOR, TRACK, VERSION
    }

    /** Lower-case entity words of meglinks ("sessions/collection") and favourite categories. */
    private static final Map<String, DatabaseEntityAliases> WORDS = new HashMap<>();

    static {
        String[][] words = {
                {"SESSION", "session", "sessions", "agenda"},
                {"BOOTH", "booth", "booths", "exhibitors", "companies", "partners"},
                {"PEOPLE", "people", "persons"},
                {"SPEAKER", "speaker", "speakers"},
                {"ATTENDEES", "attendee", "attendees", "delegates"},
                {"PRODUCT", "product", "products"},
                {"PRODUCT_CATEGORY", "category", "categories"},
                {"DOCUMENT", "document", "documents"},
                {"EVENT_NEWS", "news"},
                {"TRACK", "track", "tracks", "types"},
                {"MAP", "maps"},
                {"LOCATION", "location", "locations"},
                {"BRAND", "brand", "brands"},
                {"LISTS", "list", "lists"},
                {"MORE_TAB", "more"},
                {"SURVEY", "survey", "surveys"},
                {"TOP_SPONSOR", "sponsors", "top_sponsors"},
                {"MY_FAVORITES", "favorites"}};
        for (String[] row : words) {
            for (int i = 1; i < row.length; i++) {
                WORDS.put(row[i], DatabaseEntityAliases.valueOf(row[0]));
            }
        }
    }

    /**
     * The table an alias reads: aliases for a subset or a view of a table share its name
     * (SPEAKER is a PERSON row, TOP_SPONSOR a BOOTH row); every other alias is its own table.
     */
    public static String getTableName(DatabaseEntityAliases alias) {
        switch (alias) {
            case PEOPLE:
            case SPEAKER:
            case RELATED_MODERATORS:
                return DatabaseEntityAliases.PERSON.name();
            case PRODUCT_SPECIAL:
                return DatabaseEntityAliases.PRODUCT.name();
            case TOP_SPONSOR:
                return DatabaseEntityAliases.BOOTH.name();
            case MAP:
            case SESSION_LOCATION:
                return DatabaseEntityAliases.LOCATION.name();
            default:
                return alias.name();
        }
    }

    /**
     * The default order of an entity's lists, qualified by table so that it holds in joins. Null
     * for entities without one.
     */
    public static String getSortOrder(DatabaseEntityAliases alias) {
        String table = getTableName(alias);
        switch (alias) {
            case SESSION:
                return table + "." + EntityColumns.START_TIME_EPOCH + " ASC, " + table + "." + EntityColumns.ROW_TOP + " COLLATE NOCASE ASC";
            case RELATED_MODERATORS:
                return DatabaseEntityAliases.MODERATOR.name() + "." + EntityColumns.CATEGORY + " ASC, " + table + "." + EntityColumns.ROW_TOP + " COLLATE NOCASE ASC";
            case BOOTH:
            case TOP_SPONSOR:
            case PERSON:
            case PEOPLE:
            case SPEAKER:
            case PRODUCT_CATEGORY:
            case DOCUMENT:
            case LOCATION:
            case MAP:
            case SESSION_LOCATION:
                return table + "." + EntityColumns.ROW_TOP + " COLLATE NOCASE ASC";
            case PRODUCT:
            case PRODUCT_SPECIAL:
            case BRAND:
            case TRACK:
            case LISTS:
            case SURVEY:
                return table + "." + EntityColumns.TITLE + " COLLATE NOCASE ASC";
            case EVENT_NEWS:
                return table + "." + EntityColumns.EVENT_NEWS.PUB_DATE + " DESC";
            case BOOTH_LOCATION:
                return table + "." + EntityColumns.BOOTH_NUMBER + " ASC";
            case NODE:
                return table + "." + EntityColumns.LABEL + " ASC";
            case MORE_TAB:
            case SOCIAL_MEDIA:
                return table + "." + EntityColumns._ID + " ASC";
            default:
                return null;
        }
    }

    /**
     * The entity whose detail screen an alias shows, or null when it has none.
     */
    public static EntityColumns.Entities resolveEntity(DatabaseEntityAliases alias) {
        if (alias == null) {
            return null;
        }
        switch (alias) {
            case BOOTH:
            case TOP_SPONSOR:
                return EntityColumns.Entities.BOOTH;
            case PERSON:
            case PEOPLE:
            case SPEAKER:
            case MODERATOR:
            case RELATED_MODERATORS:
                return EntityColumns.Entities.PERSON;
            case PRODUCT:
            case PRODUCT_SPECIAL:
                return EntityColumns.Entities.PRODUCT;
            case SESSION:
                return EntityColumns.Entities.SESSION;
            case LOCATION:
            case SESSION_LOCATION:
            case MAP:
                return EntityColumns.Entities.LOCATION;
            case MORE_TAB:
            case SOCIAL_MEDIA:
                return EntityColumns.Entities.MORE_TAB;
            case ATTENDEES:
                return EntityColumns.Entities.ATTENDEES;
            case EVENT_NEWS:
                return EntityColumns.Entities.EVENT_NEWS;
            default:
                return null;
        }
    }

    /**
     * The column that a favourites list of the entity is put into sections by, for the filter
     * chosen in its spinner: by date, location, track or category; none alphabetically.
     */
    public static String getSectionColumnFromFavoriteFilterType(DatabaseEntityAliases alias, FavoritesFilterItem.FavoritesFilterType filterType) {
        if (filterType == null) {
            return null;
        }
        switch (filterType) {
            case BY_DATE:
                return EntityColumns.START_TIME_EPOCH;
            case BY_LOCATION:
                return EntityColumns.LOCATION_TITLE;
            case BY_TRACK:
                return EntityColumns.TRACK_TITLE;
            case BY_CATEGORY:
                return EntityColumns.FIRST_PRODUCT_CATEGORY;
            default:
                return null;
        }
    }

    /** The order of a favourites list: by its section column first, then the entity's own order. */
    public static String getFavoritesFilterSortOrder(DatabaseEntityAliases alias, FavoritesFilterItem.FavoritesFilterType filterType) {
        String section = getSectionColumnFromFavoriteFilterType(alias, filterType);
        String order = getSortOrder(alias);
        if (section == null) {
            return order;
        }
        section = getTableName(alias) + "." + section + (filterType == FavoritesFilterItem.FavoritesFilterType.BY_DATE ? " ASC" : " COLLATE NOCASE ASC");
        return order == null ? section : section + ", " + order;
    }

    /**
     * The alias named by an enum name in any case ("SESSION", "session"), by an entity word of
     * meglinks or favourite categories ("sessions", "booths", "people", "delegates"), or by a
     * meglink, whose first entity segment counts ("meglink://events/x/sessions/collection",
     * "meglink://SESSION/uuid"). Null when nothing matches.
     */
    public static DatabaseEntityAliases resolveToDatabaseEntity(String name) {
        if (name == null) {
            return null;
        }
        String text = name.trim();
        int scheme = text.indexOf("://");
        if (scheme >= 0) {
            String[] segments = text.substring(scheme + 3).split("[/?]");
            int first = segments.length > 2 && segments[0].equalsIgnoreCase("events") ? 2 : 0;
            return first < segments.length ? resolveToDatabaseEntity(segments[first]) : null;
        }
        DatabaseEntityAliases alias = WORDS.get(text.toLowerCase(Locale.US));
        if (alias != null) {
            return alias;
        }
        try {
            return DatabaseEntityAliases.valueOf(text.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
