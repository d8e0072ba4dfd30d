/*
 * Shows one description column of the cursor's first row as HTML in a single TextView row. The
 * layout comes from the theme's MEGAppDetail detailViewDescriptionLayout attribute, so each theme
 * can supply its own, but it must hold a TextView with id txtDescription. Links in the rendered
 * HTML are made tappable through LinkMovementMethod.
 */
package com.meldavo.detailview.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.utils.StylesAndThemesUtils;
import com.meldavo.utils.Utils;

/**
 * This is the section adapter displaying the description in a textview.
 */
public class DescriptionInTextViewSectionAdapter extends MegCursorAdapter {

    Context context;
    String databaseColumn;

    public DescriptionInTextViewSectionAdapter(Context context, int layout, Cursor c,
                                               String[] from, int[] to, int flags, String databaseColumn) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.databaseColumn = databaseColumn;
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolderItem;
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(StylesAndThemesUtils.getStyleableResourceId(context, R.styleable.MEGAppDetail,
                    R.styleable.MEGAppDetail_detailViewDescriptionLayout), null);

            viewHolderItem = new ViewHolderItem();
            viewHolderItem.textView = (TextView) convertView.findViewById(R.id.txtDescription);
            convertView.setTag(viewHolderItem);
        } else {
            viewHolderItem = (ViewHolderItem) convertView.getTag();
        }

        // Set on every bind, so new and recycled rows both react to taps on link spans; without a
        // movement method the spans would not respond.
        viewHolderItem.textView.setMovementMethod(LinkMovementMethod.getInstance());
        viewHolderItem.textView.setLinksClickable(true);

        Cursor cursor = getCursor();

        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0 && cursor.moveToFirst() && !cursor.isClosed()) {
            ContentValues contentValues = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(cursor, contentValues);
            // getAsString gives null when the column is absent or null; the value is passed on
            // unchanged.
            String description = contentValues.getAsString(databaseColumn);
            Utils.bindHtmlToTextView(context, description, viewHolderItem.textView);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // One row when the base class reports data to display, else none.
        if (super.hasDataToDisplay())
            return 1;
        else
            return 0;
    }

    static class ViewHolderItem {
        TextView textView;
    }
}
