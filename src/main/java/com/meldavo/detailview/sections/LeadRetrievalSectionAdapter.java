/*
 * Shows a single row with the date and location of the shared-contact favourite that
 * FavoritesManager holds for the attendee uuid, and no row when there is none. getCount, getItem
 * and getView each look the favourite up again instead of caching it, so each reflects the
 * manager's state at that moment.
 */
package com.meldavo.detailview.sections;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.favorites.FavoriteEntity;
import com.meldavo.favorites.FavoritesManager;

/**
 * The lead section of an attendee's screen: when and where the logged attendee and this attendee
 * shared their contacts (the shared-contact favourite: its creation time and its value).
 */
public class LeadRetrievalSectionAdapter extends MegCursorAdapter {

    private final Context context;
    private final int layout;
    private final String attendeeUuid;

    public LeadRetrievalSectionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, String attendeeUuid) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.layout = layout;
        this.attendeeUuid = attendeeUuid;
    }

    private FavoriteEntity getLead() {
        return FavoritesManager.getInstance(context).getSharedContactIfPresent(attendeeUuid);
    }

    @Override
    public int getCount() {
        return getLead() != null ? 1 : 0;
    }

    @Override
    public Object getItem(int position) {
        return getLead();
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        FavoriteEntity lead = getLead();
        if (lead != null) {
            TextView date = view.findViewById(R.id.txtDate);
            TextView location = view.findViewById(R.id.txtLocation);
            // A missing creation time shows as blank.
            date.setText(TextUtils.isEmpty(lead.created_at) ? "" : lead.created_at);
            // A null value or the text "true", in any case, leaves the location blank. Any other
            // value is shown as the location.
            location.setText(lead.f_value == null || "true".equalsIgnoreCase(lead.f_value) ? "" : lead.f_value);
        }
        return view;
    }
}
