package com.meldavo.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

/**
 * The "read more" toggle under a shortened text: collapsed it offers to show the whole text,
 * expanded it offers to show less. Texts come from the event's localisation (keys read_more and
 * read_less), with the app's own strings when the event has none.
 */
public class ReadMoreButton extends MegTextView {

    public ReadMoreButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ReadMoreButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setClickable(true);
        if (!isInEditMode()) {
            setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        }
    }

    public void setContentExpanded() {
        setText(localized("read_less", R.string.read_less));
        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.navigation_collapse, 0);
    }

    public void setContentCollapsed() {
        setText(localized("read_more", R.string.read_more));
        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.navigation_expand, 0);
    }

    private String localized(String key, int fallback) {
        String text = LocalizationManager.getString(key);
        // The lookup gives the key itself back when the event has no translation.
        return (text == null || text.equals(key)) ? getContext().getString(fallback) : text;
    }
}
