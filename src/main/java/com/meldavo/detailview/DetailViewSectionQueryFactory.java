/*
 * Turns a section name and the detail screen's meglink into the query provider for that section's
 * rows. The meglink supplies the item's entity alias and uuid. Sections that show the item itself
 * get a condition on its uuid. Section-adapter sections take that adapter's provider, and for
 * products, brands, documents and locations a condition is ANDed onto the provider's existing
 * query. Every condition value passes through sqlEscapeString before it enters the SQL text.
 */
package com.meldavo.detailview;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.DetailViewSectionAdapterFactory.DetailViewSections;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.utils.MeglinkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows a detail screen's section loads. The sections drawn from the item's own row (title,
 * image, description, ...) get that row; the related lists get the query of their section adapter,
 * with the where clause that ties them to the item filled in for those whose adapter has none
 * (products, brands, documents, locations, news enclosures). Null for sections without rows.
 */
public class DetailViewSectionQueryFactory {

    /**
     * Returns null when the meglink yields no alias or an empty uuid, or when the section is null.
     * Because the section is lower-cased before matching, a DetailViewSections constant containing
     * upper-case letters would never match.
     */
    public static ListQueryProvider getQueryForDetailViewSection(FragmentActivity activity, String section, String meglink) {
        DatabaseEntityAliases alias = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
        String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        if (alias == null || TextUtils.isEmpty(uuid) || section == null) {
            return null;
        }
        switch (section.toLowerCase()) {
            case DetailViewSections.TITLE:
            case DetailViewSections.IMAGE:
            case DetailViewSections.IMAGE_TITLE:
            case DetailViewSections.KM_HEADER:
            case DetailViewSections.DESCRIPTION:
            case DetailViewSections.SESSION_INFO:
            case DetailViewSections.PORTRAIT:
            case DetailViewSections.TOPICS:
            case DetailViewSections.KM_DOZENT:
            case DetailViewSections.KM_ART:
            case DetailViewSections.KM_THEMENSCHWERPUNKT:
            case DetailViewSections.FEED_HEADER:
            case DetailViewSections.SURVEY_SECTION:
                return itemRow(alias, uuid);
            case DetailViewSections.FEED_ENCLOSURES:
                return DBQueriesProvider.getListQueryProviderFromDBQuery(DBQueriesProvider.getEventNewsEnclosureQuery(uuid));
            default:
                break;
        }

        // Sections not handled above need an adapter with a query provider. Without one, the
        // section gets no rows.
        MegCursorAdapter adapter = DetailViewSectionAdapterFactory.getDetailViewSectionAdapter(activity, section, meglink);
        if (adapter == null || adapter.getQueryProvider() == null) {
            return null;
        }
        ListQueryProvider provider = adapter.getQueryProvider();
        String where = null;
        switch (section.toLowerCase()) {
            // For an item that is not a booth, literal(null) yields the quoted text 'null'. The
            // products are then matched against that text.
            case DetailViewSections.RELATED_PRODUCTS:
                where = column(DatabaseEntityAliases.PRODUCT, EntityColumns.PRODUCT.BOOTH) + " = " + literal(alias == DatabaseEntityAliases.BOOTH ? uuid : null);
                break;
            // The brand's booths text must contain the item's uuid anywhere, because the pattern
            // is '%<uuid>%'.
            case DetailViewSections.BRANDS:
                where = column(DatabaseEntityAliases.BRAND, EntityColumns.BOOTHS) + " like " + literal("%" + uuid + "%");
                break;
            case DetailViewSections.RELATED_DOCUMENTS:
                // The item's own row is read to get its documents column. A missing row or an
                // empty value produces an empty uuid list.
                ContentValues item = DBQueriesProvider.getFirstRowQueryForEntity(activity, alias, EntityColumns.UUID, uuid, true).toContentValues(activity);
                String documents = item != null ? item.getAsString(EntityColumns.DOCUMENTS) : null;
                // Document links ("meglink://DOCUMENT/<uuid>") or uuids, separated by commas.
                List<String> uuids = new ArrayList<>();
                for (String document : TextUtils.isEmpty(documents) ? new String[0] : documents.split("[,;]")) {
                    String documentUuid = document.trim().substring(document.trim().lastIndexOf('/') + 1);
                    // Empty parts, such as those left by a trailing comma, are dropped.
                    if (!documentUuid.isEmpty()) {
                        uuids.add(documentUuid);
                    }
                }
                where = column(DatabaseEntityAliases.DOCUMENT, EntityColumns.UUID) + " IN " + DBQueriesProvider.getINString(uuids);
                break;
            case DetailViewSections.LOCATIONS:
                // For booths and products, the conditions below name the booth-location table
                // explicitly, because the projection also pulls ROW_TOP from the location table.
                String boothLocations = DatabaseEntityHelper.getTableName(DatabaseEntityAliases.BOOTH_LOCATION);
                if (alias == DatabaseEntityAliases.BOOTH || alias == DatabaseEntityAliases.PRODUCT) {
                    // The rows show the hall's name from the joined location.
                    provider.projection = new String[]{boothLocations + ".*", column(DatabaseEntityAliases.LOCATION, EntityColumns.ROW_TOP)};
                }
                // A booth matches its own uuid, and a product matches the booth found by a
                // subselect on the product table. Every other entity is filtered on the session
                // table's uuid.
                if (alias == DatabaseEntityAliases.BOOTH) {
                    where = boothLocations + "." + EntityColumns.BOOTH_LOCATION.BOOTH + " = " + literal(uuid);
                } else if (alias == DatabaseEntityAliases.PRODUCT) {
                    where = boothLocations + "." + EntityColumns.BOOTH_LOCATION.BOOTH + " in (select " + EntityColumns.PRODUCT.BOOTH + " from "
                            + DatabaseEntityHelper.getTableName(DatabaseEntityAliases.PRODUCT) + " where " + EntityColumns.PRODUCT.UUID + " = " + literal(uuid) + ")";
                } else {
                    where = column(DatabaseEntityAliases.SESSION, EntityColumns.SESSION.UUID) + " = " + literal(uuid);
                }
                break;
            default:
                // Any other section keeps its adapter's query unchanged.
                return provider;
        }
        // The parentheses keep an OR in the existing query from binding to the new condition. For
        // example, "a or b" with "c" becomes "(a or b) and (c)".
        provider.query = TextUtils.isEmpty(provider.query) ? where : "(" + provider.query + ") and (" + where + ")";
        return provider;
    }

    /** The item's own row. */
    private static ListQueryProvider itemRow(DatabaseEntityAliases alias, String uuid) {
        ListQueryProvider provider = new ListQueryProvider();
        provider.entity = alias;
        // For example, a session with uuid s1 gives "<session table>.uuid = 's1'".
        provider.query = column(alias, EntityColumns.UUID) + " = " + literal(uuid);
        return provider;
    }

    private static String column(DatabaseEntityAliases alias, String column) {
        return DatabaseEntityHelper.getTableName(alias) + "." + column;
    }

    private static String literal(String value) {
        // String.valueOf turns null into "null". sqlEscapeString then wraps the value in single
        // quotes and doubles any quote inside it, so O'Neil becomes 'O''Neil'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
}
