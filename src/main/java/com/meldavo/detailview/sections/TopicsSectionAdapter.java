/*
 * Shows a detail-view entity's topics as a single row. The first cursor row's column named by
 * databaseColumn holds topic JSON, which TopicsUtils adds into a wrapping tag layout. getCount
 * reports one row when the base adapter says there is data to display, and none otherwise.
 */
package com.meldavo.detailview.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.nativenetworking.tags.TagViewWrapLayout;
import com.meldavo.utils.TopicsUtils;

public class TopicsSectionAdapter extends MegCursorAdapter {

    Context context;
    /**
     * Name of the column holding the topic JSON, fixed at construction and read on every bind.
     */
    String databaseColumn;

    public TopicsSectionAdapter(final Context context, final int layout, final Cursor c, final String[] from, final int[] to, final int flags, final String databaseColumn) {
        super(context, layout, c, from, to, flags);

        this.context = context;
        this.databaseColumn = databaseColumn;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        ViewHolderItem viewHolderItem;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // This adapter always inflates its own topics layout; the layout passed to the
            // constructor goes only to the superclass.
            view = inflater.inflate(R.layout.detail_view_section_topics_item, null);
            viewHolderItem = new ViewHolderItem();
            viewHolderItem.tagViewWrapLayout = view.findViewById(R.id.topicsView);
            view.setTag(viewHolderItem);
        } else {
            viewHolderItem = (ViewHolderItem) view.getTag();
        }

        Cursor cur = getCursor();

        // The first cursor row is read whatever the position, since the section has only one row.
        if (cur != null && !cur.isClosed() && cur.getCount() > 0 && cur.moveToFirst() && !cur.isClosed()) {
            ContentValues contentValues = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(cur, contentValues);
            String topicJSON = contentValues.getAsString(databaseColumn);

            // Runs on every bind, and gets the same tag layout instance again when the view is
            // recycled.
            TopicsUtils.addTopicToView(context, viewHolderItem.tagViewWrapLayout, topicJSON);
        }

        return view;
    }

    @Override
    public int getCount() {
        return super.hasDataToDisplay() ? 1 : 0;
    }

    @Override
    public Object getItem(final int position) {
        return null;
    }

    @Override
    public long getItemId(final int position) {
        return 0L;
    }

    static class ViewHolderItem {
        TagViewWrapLayout tagViewWrapLayout;
    }
}
