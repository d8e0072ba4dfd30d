/*
 * Turns each row of a cursor into one pager page. swapCursor sets the cursor and entity type
 * together and refreshes the pager. getItem moves to the row, reads its UUID and picks a fragment
 * by entity type: most types get a detail view opened from a meglink built from the entity name
 * and UUID, and product categories get a category list. Because getItemPosition always returns
 * POSITION_NONE, every page is rebuilt after a swap.
 */
package com.meldavo.listview;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.main.BaseFragment;

public class ViewPagerCursorAdaptor extends FragmentStatePagerAdapter {
    /**
     * Set only through swapCursor; getItem assumes both cursor and entity are non-null, while
     * getCount reports 0 pages until a cursor arrives.
     */
    private Cursor c;
    private DatabaseEntityHelper.DatabaseEntityAliases entity;
    private String navigationMeglink = null;
    private Context context;

    public ViewPagerCursorAdaptor(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // The pager asks only for positions below getCount, so the move stays within the cursor's
        // rows.
        c.moveToPosition(position);

        BaseFragment fragment = null;
        String uuid = c.getString(c.getColumnIndex(EntityColumns.UUID));
        switch (entity) {
            case PERSON:
            case PRODUCT:
            case PRODUCT_SPECIAL:
            case SPEAKER:
            case SESSION:
            case BOOTH:
            case EVENT:
            case MODERATOR:
            case MORE_TAB:
            case SOCIAL_MEDIA:
            case MAP:
            case RELATED_MODERATORS:
                String megLink = "meglink://" + entity.name() + "/" + uuid;
                fragment = DetailViewWithSectionsFragment.getInstance(megLink);
                break;
            case SESSION_LOCATION:
                ContentValues sessionLocation = DBQueriesProvider.getSessionLocationFirstRowQuery(context, uuid).toContentValues(context);
                if (sessionLocation != null) {
                    String productCategoriesIds = sessionLocation.getAsString(EntityColumns.LOCATION);
                    megLink = "meglink://" + entity.name() + "/" + uuid;
                    fragment = DetailViewWithSectionsFragment.getInstance(megLink);
                } else {
                    megLink = "meglink://" + entity.name() + "/" + uuid;
                    fragment = DetailViewWithSectionsFragment.getInstance(megLink);
                }
                break;
            case LOCATION:
                // LOCATION rows have no page, so any page request for them throws.
                throw new NullPointerException("No Detail View assinged to this view");
            // For LISTS no fragment is assigned and getItem returns null.
            case LISTS:
                String listType = entity.name().toLowerCase();
                break;
            case PRODUCT_CATEGORY:
                // The title and booths columns of the row are passed to the category list, and the
                // title becomes its page title.
                String query = DBQueriesProvider.getOnClickProductCategoryQuery(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY, "", null);
                String title = c.getString(c.getColumnIndex(EntityColumns.TITLE));
                String booths = c.getString(c.getColumnIndex(EntityColumns.BOOTHS));
                fragment = CategoriesListViewFragment.newInstance("meglink://categories/collection", query, uuid, booths);
                fragment.setTitle(title);
                break;
            default:
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return c == null ? 0 : c.getCount();

    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A fixed label followed by the zero-based position.
        return "Tilele nr." + position;
    }

    public void swapCursor(Cursor c, DatabaseEntityHelper.DatabaseEntityAliases entity) {
        this.c = c;
        this.entity = entity;
        // Both fields are set before the refresh, so getCount and getItem see the new cursor and
        // entity together.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // The entity type can change on a swap, so no old page is kept and every page is rebuilt.
        return POSITION_NONE;
    }
}
