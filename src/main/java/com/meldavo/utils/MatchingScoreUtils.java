package com.meldavo.utils;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

/**
 * The matching score of an attendee (5 to 100, stored by the matching-score sync) as a percentage
 * text and, where a caller passes one, a small progress bar. An attendee without a score (null or
 * 0) shows neither.
 */
public class MatchingScoreUtils {

    /** Colours the text and the bar (when given) in the event colour; the bar runs to 100. */
    public static void setSmallProgressStyle(ProgressBar progressBar, TextView progressText) {
        int color = CurrentEventConfigurationProvider.getEventPrimaryColor();
        if (progressBar != null) {
            progressBar.setMax(100);
            progressBar.setProgressTintList(ColorStateList.valueOf(color));
        }
        if (progressText != null) {
            progressText.setTextColor(color);
        }
    }

    /**
     * Shows score as "85%" in textSizeSp (bold when asked), held to 100, and sets the bar (when
     * given) to it. Without a score both are hidden.
     */
    public static void setSmallProgress(ProgressBar progressBar, TextView progressText, Integer score, int textSizeSp, boolean bold) {
        boolean hasScore = score != null && score > 0;
        int value = hasScore ? Math.min(score, 100) : 0;
        if (progressBar != null) {
            progressBar.setProgress(value);
            progressBar.setVisibility(hasScore ? View.VISIBLE : View.GONE);
        }
        if (progressText != null) {
            progressText.setText(getMatchingScoreText(score));
            progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
            progressText.setTypeface(Typeface.create(progressText.getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL), bold ? Typeface.BOLD : Typeface.NORMAL);
            progressText.setVisibility(hasScore ? View.VISIBLE : View.GONE);
        }
    }

    /** "85%" for 85, "100%" for anything above, and "" without a score. */
    public static String getMatchingScoreText(Integer score) {
        if (score == null || score <= 0) {
            return "";
        }
        return Math.min(score, 100) + "%";
    }
}
