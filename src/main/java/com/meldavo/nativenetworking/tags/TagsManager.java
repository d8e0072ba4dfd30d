package com.meldavo.nativenetworking.tags;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meldavo.R;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Attendee tags. The server sends an attendee's tags per event, {"<event uuid>": ["Tag A", "Tag
 * B"]}; the database keeps those of the current event as one text, "Tag A, Tag B", which the
 * lists filter with LIKE and show as chips. The tags an event offers come as a JSON array of
 * titles (FetchTagsFromServerTask).
 */
public class TagsManager {

    private static final String SEPARATOR = ", ";

    /**
     * The text kept in the TAGS column for the tags JSON of an attendee: the current event's
     * tags (every event's when no event is open), or a plain text unchanged.
     */
    public static String getSeparatedTags(String tags) {
        if (TextUtils.isEmpty(tags)) {
            return tags;
        }
        Object json;
        try {
            json = new JSONTokener(tags.trim()).nextValue();
        } catch (JSONException e) {
            return tags;
        }
        ArrayList<String> titles = new ArrayList<>();
        if (json instanceof JSONObject) {
            JSONObject perEvent = (JSONObject) json;
            Event event = EventsManager.getInstance().getCurrentEvent();
            if (event != null) {
                addTitles(titles, perEvent.optJSONArray(event.getUuid()));
            } else {
                Iterator<String> keys = perEvent.keys();
                while (keys.hasNext()) {
                    addTitles(titles, perEvent.optJSONArray(keys.next()));
                }
            }
        } else if (json instanceof JSONArray) {
            addTitles(titles, (JSONArray) json);
        } else {
            return tags;
        }
        return TextUtils.join(SEPARATOR, titles);
    }

    /**
     * The tags of a TAGS column text, trimmed, empty ones left out.
     */
    public static ArrayList<String> getAttendeeTagsList(String tags) {
        ArrayList<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(tags)) {
            for (String tag : tags.split(",")) {
                if (!tag.trim().isEmpty()) {
                    list.add(tag.trim());
                }
            }
        }
        return list;
    }

    /**
     * The tags of the JSON array of titles the tags request answers with; none for text that is
     * no such array.
     */
    public static ArrayList<Tag> retrieveAvailableTagsListFromJsonString(String tagsJson) {
        ArrayList<Tag> tags = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        try {
            addTitles(titles, new JSONArray(tagsJson));
        } catch (JSONException | NullPointerException e) {
            return tags;
        }
        for (String title : titles) {
            tags.add(new Tag(title));
        }
        return tags;
    }

    /**
     * Shows the tags as chips in a TagViewWrapLayout: the view itself, or the one with id
     * tagsView inside a row. Its old chips are removed; without tags it is hidden.
     */
    public static void addTagsToView(Context context, View view, ArrayList<String> tags, int textSize) {
        if (view == null) {
            return;
        }
        View found = view instanceof TagViewWrapLayout ? view : view.findViewById(R.id.tagsView);
        if (!(found instanceof ViewGroup)) {
            return;
        }
        ViewGroup tagsView = (ViewGroup) found;
        tagsView.removeAllViews();
        tagsView.setVisibility(tags == null || tags.isEmpty() ? View.GONE : View.VISIBLE);
        if (tags == null) {
            return;
        }
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
        for (String tag : tags) {
            TextView chip = new TextView(context);
            chip.setText(tag);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            chip.setTextColor(ContextCompat.getColor(context, R.color.input_field_text));
            chip.setBackgroundResource(R.drawable.border_for_topic);
            chip.setPadding(padding * 2, padding, padding * 2, padding);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, padding, padding);
            tagsView.addView(chip, params);
        }
    }

    private static void addTitles(ArrayList<String> titles, JSONArray array) {
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            String title = array.optString(i, "").trim();
            if (!title.isEmpty() && !titles.contains(title)) {
                titles.add(title);
            }
        }
    }
}
