/*
 * Shows one session-info row with the start and end clock times and the length in minutes, taken
 * from the first row of the cursor. getView copies that row into the shared contentValues field,
 * and configureSessionDetails reads both epoch strings from it. The time and duration views are
 * made visible only when both strings are non-empty.
 */
package com.meldavo.detailview.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SessionInfoSectionAdapter extends MegCursorAdapter {
    Context context;
    int layout;
    String meglink;
    private String recurringSessionId;
    private String startTimeEpoch;
    private ContentValues contentValues = new ContentValues();

    public SessionInfoSectionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.layout = layout;
    }

    @Override
    public int getCount() {
        Cursor cursor = getCursor();
        if (cursor != null && cursor.getCount() > 0) {
            return 1;
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layout, null);
        }
        Cursor cursor = getCursor();
        // moveToFirst is part of the check, so if the cursor cannot reach a row, the inflated
        // layout is returned unfilled.
        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0 && cursor.moveToFirst()) {
            DatabaseUtils.copyCursorToContentValues(cursor, contentValues);
            configureSessionDetails(convertView);
        }

        return convertView;
    }


    private void configureSessionDetails(View convertView) {
        String startTimeEpochString = contentValues.getAsString(EntityColumns.SESSION.START_TIME_EPOCH);
        String endTimeEpochString = contentValues.getAsString(EntityColumns.SESSION.END_TIME_EPOCH);
        TextView timeTextView = (TextView) convertView.findViewById(R.id.time);
        // Views are looked up by id and checked for null, so a layout without R.id.time or
        // R.id.duration simply skips that line.
        if (timeTextView != null) {
            if (!TextUtils.isEmpty(startTimeEpochString) && !TextUtils.isEmpty(endTimeEpochString)) {
                timeTextView.setVisibility(View.VISIBLE);
                timeTextView.setText(LocalizationManager.getString("meg_time") + ": " + getClockString(startTimeEpochString, endTimeEpochString));
            }
        }

        TextView durationTextView = (TextView) convertView.findViewById(R.id.duration);
        if (durationTextView != null) {
            if (!TextUtils.isEmpty(startTimeEpochString) && !TextUtils.isEmpty(endTimeEpochString)) {
                durationTextView.setVisibility(View.VISIBLE);
                // The difference is divided by 60,000, so the epochs are treated as milliseconds,
                // and integer division drops partial minutes: start 0 and end 5,430,000 give 90. A
                // non-numeric string makes parseLong throw.
                String duration = String.valueOf((Long.parseLong(endTimeEpochString) - Long.parseLong(startTimeEpochString)) / (1000 * 60));
                durationTextView.setText(LocalizationManager.getString("duration") + ": " + duration + " " + LocalizationManager.getString("mins"));
            }
        }
    }

    private String getClockString(String start, String end) {
        Calendar startCalendar = DateTimeUtils.parseDatabaseTimeToCalendar(start);
        Calendar endCalendar = DateTimeUtils.parseDatabaseTimeToCalendar(end);
        boolean is12HoursFormat = DateTimeUtils.is12HoursFormat(context);
        // The device's 12- or 24-hour setting picks the pattern, and the 12-hour pattern adds an
        // AM/PM marker. Both ends use the same pattern and are joined by " - ".
        String pattern = (is12HoursFormat) ? "hh:mm a" : "kk:mm";
        CharSequence startTime = DateFormat.format(pattern, startCalendar);
        CharSequence endTime = DateFormat.format(pattern, endCalendar);
        return startTime + " - " + endTime;
    }

    private List<ContentValues> cursorToList(Cursor cursor) {
        // Copies each row into its own ContentValues, starting from the first. The do/while loop
        // assumes the cursor has at least one row.
        List<ContentValues> list = new ArrayList<ContentValues>();
        cursor.moveToFirst();
        do {
            ContentValues contentValues = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(cursor, contentValues);
            list.add(contentValues);
        } while (cursor.moveToNext());

        return list;
    }
}
