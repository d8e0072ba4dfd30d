/*
 * Builds a scrolling page in code from a row handed in by setValues before the view is created.
 * onCreateView stacks the title, an optional HTML description and up to three link rows in one
 * vertical layout. addLink adds a row only for a non-empty value, so absent fields leave no gap.
 */
package com.meldavo.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldavo.database.generated.EntityColumns;
import com.meldavo.main.BaseFragment;
import com.meldavo.utils.Utils;

/**
 * A row of the "more" tab shown as a page: its title, description and its phone, website and
 * email, which open the dialer, the page and the mail app.
 */
public class MoreTabFragment extends BaseFragment {

    /**
     * Held only in fields, not in the fragment's arguments, so an instance that never got
     * setValues shows the empty page of onCreateView.
     */
    private String localizedTitle;
    private ContentValues values;

    public void setValues(String localizedTitle, ContentValues values) {
        this.localizedTitle = localizedTitle;
        this.values = values;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels; at a density of 2.0 this gives 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        scrollView.addView(layout);
        // Without a row the padded, empty scroll view is returned, so none of the column reads
        // below run on null.
        if (values == null) {
            return scrollView;
        }

        TextView title = new TextView(getActivity());
        title.setTextSize(20);
        // The row's own title wins; a missing or empty one falls back to the localized title
        // passed to setValues.
        title.setText(TextUtils.isEmpty(values.getAsString(EntityColumns.TITLE)) ? localizedTitle : values.getAsString(EntityColumns.TITLE));
        layout.addView(title);

        String description = values.getAsString(EntityColumns.MORE_TAB.DESCRIPTION);
        if (!TextUtils.isEmpty(description)) {
            TextView text = new TextView(getActivity());
            // The description is rendered as HTML by the shared helper rather than as plain text.
            Utils.bindHtmlToTextView(getActivity(), description, text);
            layout.addView(text);
        }
        // The rows appear in this fixed order (phone, website, email), each only when its column
        // holds text.
        addLink(layout, values.getAsString(EntityColumns.MORE_TAB.PHONE), Linkify.PHONE_NUMBERS);
        addLink(layout, values.getAsString(EntityColumns.MORE_TAB.WEBSITE), Linkify.WEB_URLS);
        addLink(layout, values.getAsString(EntityColumns.MORE_TAB.EMAIL), Linkify.EMAIL_ADDRESSES);
        return scrollView;
    }

    private void addLink(LinearLayout layout, String value, int linkMask) {
        if (!TextUtils.isEmpty(value)) {
            TextView link = new TextView(getActivity());
            link.setText(value);
            // Adds 12 px below and 12 px on top of any existing top padding, with no horizontal
            // padding beyond the layout's own.
            link.setPadding(0, link.getPaddingTop() + 12, 0, 12);
            // The mask turns only matches of that one kind into tappable links.
            link.setAutoLinkMask(linkMask);
            link.setText(value);
            layout.addView(link);
        }
    }
}
