package com.meldavo.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

/**
 * Colours derived from the current event's configuration.
 */
public class ColorUtils {

    private static final int GROUP_ALPHA_STEP = 30;
    private static final int GROUP_ALPHA_MIN = 60;

    /**
     * Black or white, whichever reads better on the background. The colour is "#RRGGBB",
     * "#AARRGGBB" or a decimal ARGB int ("-65536"); white when it is empty or unreadable.
     */
    public static int getMatchingForegroundColorForBackgroundColor(String backgroundColor) {
        if (TextUtils.isEmpty(backgroundColor)) {
            return Color.WHITE;
        }
        int color;
        try {
            color = backgroundColor.trim().startsWith("#")
                    ? Color.parseColor(backgroundColor.trim())
                    : (int) Long.parseLong(backgroundColor.trim());
        } catch (IllegalArgumentException e) {
            return Color.WHITE;
        }
        // perceived brightness, 0..255
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return brightness > 160 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The text in the event's font colour.
     */
    public static CharSequence getEventFontColoredText(String text) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        spannable.setSpan(new ForegroundColorSpan(CurrentEventConfigurationProvider.getEventFontColor()),
                0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * A section background in the event's primary colour with the given alpha (0..255).
     */
    public static Drawable getGroupBackground(int alpha) {
        int primaryColor = CurrentEventConfigurationProvider.getEventPrimaryColor();
        return new ColorDrawable(Color.argb(Math.max(0, Math.min(255, alpha)),
                Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor)));
    }

    /**
     * Shading of stacked sections: the first is opaque and each further one lighter, down to a
     * minimum.
     */
    public static int getGroupBackgroundAlpha(int position, int offset) {
        return Math.max(GROUP_ALPHA_MIN, 255 - (position + offset) * GROUP_ALPHA_STEP);
    }

    /**
     * The drawable filled in the event's font colour, which reads on the primary colour.
     */
    public static Drawable combinationColorImage(Context context, int drawableRes) {
        return StylesAndThemesUtils.getDrawableWithColorFilling(context, drawableRes,
                CurrentEventConfigurationProvider.getEventFontColor());
    }
}
