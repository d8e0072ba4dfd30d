/*
 * Shows one row holding the attendee's tags, drawn as chips by TagsManager into the tagsView
 * container, or no row when the list is empty. The list passed to setAttendeeTagsList decides both
 * the row count and the chips. The string from setAttendeeTags is only returned by getItem.
 */
package com.meldavo.detailview.sections;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.nativenetworking.tags.TagsManager;

import java.util.ArrayList;

/**
 * The tags section of an attendee's screen: the attendee's tags as tag chips.
 */
public class NetworkingTagsAdapter extends MegCursorAdapter {

    private final Context context;
    private final int layout;
    private String attendeeTags;
    /**
     * Starts empty and stays non-null, because the setter replaces null with a new list. getCount
     * relies on this.
     */
    private ArrayList<String> attendeeTagsList = new ArrayList<>();

    public NetworkingTagsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.layout = layout;
    }

    public void setAttendeeTags(String attendeeTags) {
        this.attendeeTags = attendeeTags;
    }

    public void setAttendeeTagsList(ArrayList<String> attendeeTagsList) {
        this.attendeeTagsList = attendeeTagsList != null ? attendeeTagsList : new ArrayList<String>();
    }

    @Override
    public int getCount() {
        return attendeeTagsList.isEmpty() ? 0 : 1;
    }

    @Override
    public Object getItem(int position) {
        return attendeeTags;
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        // The chips are rebuilt on a freshly inflated view on every call.
        TagsManager.addTagsToView(context, view.findViewById(R.id.tagsView), attendeeTagsList, 14);
        return view;
    }
}
