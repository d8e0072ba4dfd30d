package com.meldavo.utils;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

/**
 * Looks of one time slot in the meeting date/time grid: the chosen slot in the event colour, a
 * slot with a pending or accepted meeting in its status colour, free slots plain and blocked
 * slots greyed and struck through. setNotSelected first resets a recycled cell.
 */
public class GridFragmentUtils {

    public static void setSelected(TextView textView) {
        textView.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setPaintFlags(textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    public static void setNotSelected(TextView textView) {
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.input_field_text));
        textView.setTypeface(null, Typeface.NORMAL);
        textView.setPaintFlags(textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    public static void setMeetingStatusPending(TextView textView) {
        textView.setBackgroundColor(ContextCompat.getColor(textView.getContext(), R.color.meeting_slot_pending));
        textView.setTextColor(Color.WHITE);
    }

    public static void setMeetingStatusAccepted(TextView textView) {
        textView.setBackgroundColor(ContextCompat.getColor(textView.getContext(), R.color.accept_color));
        textView.setTextColor(Color.WHITE);
    }

    public static void setFreeTime(TextView textView) {
        textView.setBackgroundColor(ContextCompat.getColor(textView.getContext(), R.color.white));
        textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.input_field_text));
    }

    public static void setBlockedTime(TextView textView) {
        textView.setBackgroundColor(ContextCompat.getColor(textView.getContext(), R.color.light_gray));
        textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.gray));
        textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }
}
