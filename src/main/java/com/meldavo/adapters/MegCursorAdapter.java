package com.meldavo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.SimpleCursorAdapter;

import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.detailview.DetailViewActionListenerManager;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.utils.MeglinkUtils;

/**
 * Cursor adapter of the list rows and of the detail screen's sections: besides its cursor it
 * knows the section it shows (name, title, entity of its rows), the detail meglink with the
 * entity and uuid taken from it, and the query provider of its rows.
 */
public class MegCursorAdapter extends SimpleCursorAdapter {

    protected DatabaseEntityAliases entity;
    protected String uuid;
    protected String meglink;
    private String detailSection;
    private String detailSectionTitle;
    private DatabaseEntityAliases detailSectionEntity;
    private ListQueryProvider queryProvider;
    private DetailViewActionListenerManager onClickListenersManager;

    public MegCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    /** Sets the meglink and the entity and uuid it names. */
    public void setMeglink(String meglink) {
        this.meglink = meglink;
        DatabaseEntityAliases alias = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
        if (alias != null) {
            entity = alias;
        }
        setUuidFromMeglink(meglink);
    }

    public String getMeglink() {
        return meglink;
    }

    public void setUuidFromMeglink(String meglink) {
        uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
    }

    public String getUuid() {
        return uuid;
    }

    public void setEntity(DatabaseEntityAliases entity) {
        this.entity = entity;
    }

    public void setDetailSection(String detailSection) {
        this.detailSection = detailSection;
    }

    public String getDetailSection() {
        return detailSection;
    }

    public void setDetailSectionTitle(String detailSectionTitle) {
        this.detailSectionTitle = detailSectionTitle;
    }

    public String getDetailSectionTitle() {
        return detailSectionTitle;
    }

    public void setDetailSectionEntity(DatabaseEntityAliases detailSectionEntity) {
        this.detailSectionEntity = detailSectionEntity;
    }

    public DatabaseEntityAliases getDetailSectionEntity() {
        return detailSectionEntity;
    }

    public void setQueryProvider(ListQueryProvider queryProvider) {
        this.queryProvider = queryProvider;
    }

    public ListQueryProvider getQueryProvider() {
        return queryProvider;
    }

    public void setOnClickListenersManager(DetailViewActionListenerManager onClickListenersManager) {
        this.onClickListenersManager = onClickListenersManager;
    }

    public DetailViewActionListenerManager getOnClickListenersManager() {
        return onClickListenersManager;
    }

    /**
     * True while the cursor is open and holds rows and, for a section bound to columns, one of
     * those columns of its first row has a value: an attendee without an "about me" shows no such section.
     */
    public boolean hasDataToDisplay() {
        Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed() || cursor.getCount() == 0) {
            return false;
        }
        if (mFrom == null || mFrom.length == 0) {
            return true;
        }
        int position = cursor.getPosition();
        try {
            if (cursor.moveToFirst()) {
                for (int column : mFrom) {
                    if (column >= 0 && !TextUtils.isEmpty(cursor.getString(column))) {
                        return true;
                    }
                }
            }
            return false;
        } finally {
            cursor.moveToPosition(position);
        }
    }
}
