package com.meldavo.listview;

import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;

import java.io.Serializable;

/**
 * The parts of a list's query, filled in by the adapter factories and turned into SQL by
 * DBQueriesProvider.getQueryForListQueryProvider. Serializable so that launch bundles carry it.
 */
public class ListQueryProvider implements Serializable {

    /** The entity listed; its table is the one the query reads from. */
    public DatabaseEntityAliases entity;
    /** The where clause, without "where". */
    public String query;
    public String sortOrder;
    /** The column whose value changes start a new section. */
    public String sectionColumnName;
    /** The full join text, e.g. "left join TRACK on TRACK.uuid = SESSION.track_uuid". */
    public String join;
    public String groupBy;
    /** The selected columns; null selects all columns of the entity's table. */
    public String[] projection;
    /** The column the search text is matched against; null for the entity's title column. */
    public String filterColumn;
}
