package com.meldavo.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meldavo.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shows the topics of an item as chips in a wrapping layout.
 */
public class TopicsUtils {

    /**
     * Replaces the chips in topicsView with one per topic of topicsJson. The JSON is an array of
     * names, or of objects with a "name" (or "title"), or an object whose keys are the names.
     * Text that is not JSON, or null, gives no chips.
     */
    public static void addTopicToView(Context context, ViewGroup topicsView, String topicsJson) {
        if (topicsView == null) {
            return;
        }
        topicsView.removeAllViews();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, context.getResources().getDisplayMetrics());
        for (String topic : getTopicNames(topicsJson)) {
            TextView chip = new TextView(context);
            chip.setText(topic);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            chip.setTextColor(ContextCompat.getColor(context, R.color.input_field_text));
            chip.setBackgroundResource(R.drawable.border_for_topic);
            chip.setPadding(padding * 2, padding, padding * 2, padding);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, padding, padding);
            topicsView.addView(chip, params);
        }
    }

    public static List<String> getTopicNames(String topicsJson) {
        List<String> names = new ArrayList<>();
        if (TextUtils.isEmpty(topicsJson)) {
            return names;
        }
        try {
            Object json = new org.json.JSONTokener(topicsJson.trim()).nextValue();
            if (json instanceof JSONArray) {
                JSONArray array = (JSONArray) json;
                for (int i = 0; i < array.length(); i++) {
                    Object item = array.get(i);
                    String name = item instanceof JSONObject
                            ? ((JSONObject) item).optString("name", ((JSONObject) item).optString("title"))
                            : String.valueOf(item);
                    addName(names, name);
                }
            } else if (json instanceof JSONObject) {
                Iterator<String> keys = ((JSONObject) json).keys();
                while (keys.hasNext()) {
                    addName(names, keys.next());
                }
            }
        } catch (JSONException e) {
            // Not JSON: no topics to show.
        }
        return names;
    }

    private static void addName(List<String> names, String name) {
        if (!TextUtils.isEmpty(name) && !"null".equals(name)) {
            names.add(name.trim());
        }
    }
}
