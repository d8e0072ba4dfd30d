/*
 * Shows an attendee's company data as one list row holding a two-column grid. getCount gives 1
 * when the base class reports data to display, and getView then copies the cursor's first row into
 * a ContentValues. It passes that row, with attendeeUUID, to a new CompanyDetailsAdaptor set on
 * the row's RecyclerView.
 */
package com.meldavo.detailview.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.R;
import com.meldavo.adapters.CompanyDetailsAdaptor;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseUtils;

public class CompanyDataSectionAdapter extends MegCursorAdapter {

    /**
     * Serves as the inflater's context and as the context of the inner adaptor.
     */
    FragmentActivity fragmentActivity;
    CompanyDetailsAdaptor companyDataAdaptor;
    String[] databaseColumns;
    String attendeeUUID;

    public CompanyDataSectionAdapter(FragmentActivity context, int layout, Cursor c,
                                  String[] from, int[] to, int flags, String[] databaseColumns, String attendeeUUID) {
        super(context, layout, c, from, to, flags);
        this.fragmentActivity = context;
        this.databaseColumns = databaseColumns;
        this.attendeeUUID = attendeeUUID;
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
            LayoutInflater inflater = (LayoutInflater) fragmentActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                // Inflating against parent without attaching gives the row the parent's layout
                // params while leaving adding it to the list.
                convertView = inflater.inflate(R.layout.detail_view_section_company_data, parent, false);
            }
            viewHolderItem = new ViewHolderItem();
            viewHolderItem.companyDetailsListView = (RecyclerView) convertView.findViewById(R.id.company_data_recycler);
            convertView.setTag(viewHolderItem);
        } else {
            viewHolderItem = (ViewHolderItem) convertView.getTag();
        }

        Cursor cursor = getCursor();

        // Each bind builds a new adaptor and grid layout manager, replacing those of the previous
        // bind, so a recycled row shows the current company data.
        if (cursor != null && !cursor.isClosed() && cursor.getCount() >0 && cursor.moveToFirst() && !cursor.isClosed()) {
            ContentValues contentValues = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(cursor, contentValues);
            companyDataAdaptor = new CompanyDetailsAdaptor(fragmentActivity,
                    attendeeUUID, contentValues, false);
            viewHolderItem.companyDetailsListView.setAdapter(companyDataAdaptor);
            viewHolderItem.companyDetailsListView.setLayoutManager(new GridLayoutManager(viewHolderItem.companyDetailsListView.getContext(),
                    2));
        }
        return convertView;
    }

    @Override
    public int getCount() {
        // hasDataToDisplay is the base class's check; the section is either one row or none.
        if (super.hasDataToDisplay())
            return 1;
        else
            return 0;
    }

    /**
     * Holds the recycler so recycled rows skip findViewById.
     */
    static class ViewHolderItem {
        RecyclerView companyDetailsListView;

    }


}
