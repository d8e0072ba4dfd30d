/*
 * Renders the title block of a detail view as a single list row, taken from the first row of its
 * cursor. Each view id in to is filled from the column at the same index in from, unless a title
 * given through setTitle replaces all of them. The same row also drives three more parts. A track
 * badge is looked up from the track table by the row's track UUID. A save-your-seat button is
 * keyed by the UUID parsed from the detail-view meglink. For sessions, a start date is shown.
 * Pressing the button toggles the saved seat for the logged-in attendee, notifies the adapter and
 * sends a broadcast.
 */
package com.meldavo.detailview.sections;

import static com.meldavo.utils.DateTimeUtils.getFormattedDate;
import static com.meldavo.utils.DateTimeUtils.parseDatabaseTimeToCalendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.database.generated.EntityColumns.SESSION;
import com.meldavo.database.generated.EntityColumns.TRACK;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.SeatManager;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.widget.TextRotated;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TitleSectionAdapter extends MegCursorAdapter {

    Context context;
    int layout;
    /**
     * from and to are read in parallel by index, so from needs at least as many entries as to.
     */
    private String[] from;
    private int[] to;
    private String title;
    /**
     * Key for the saved-seat lookup, parsed once from the meglink rather than read from the
     * cursor.
     */
    private String uuid;

    public TitleSectionAdapter(final Context context, final int layout, final Cursor c, final String[] from, final int[] to, final int flags, final String detailViewMeglink) {
        super(context, layout, c, from, to, flags);

        this.context = context;
        this.layout = layout;
        this.from = from;
        this.to = to;
        uuid = MeglinkUtils.getUuidFromDetailViewMeglink(detailViewMeglink);
    }

    @Override
    public int getCount() {
        Cursor cursor = getCursor();
        // Only the first cursor row is ever shown, so any non-empty cursor gives exactly one row.
        return cursor != null && cursor.getCount() > 0 ? 1 : 0;
    }

    @Override
    public Object getItem(final int position) {
        // The single row has no backing item and always reports id 0.
        return null;
    }

    @Override
    public long getItemId(final int position) {
        return 0L;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        ViewHolderItem viewHolderItem;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layout, null);
            viewHolderItem = new ViewHolderItem();
            // One entry per id in to, in the same order, so list index i later reads column
            // from[i].
            for (int i = 0; i < to.length; i++) {
                TextView textView = view.findViewById(to[i]);
                // A missing view is kept as null so later indices still line up with from.
                viewHolderItem.textViewList.add(textView);
            }
            viewHolderItem.trackView = view.findViewById(R.id.track);
            viewHolderItem.date = view.findViewById(R.id.date);
            viewHolderItem.saveYourSeat = view.findViewById(R.id.saveYourSeat);
            view.setTag(viewHolderItem);
        } else {
            // A recycled view reuses the holder stored in its tag, which holds only for views this
            // adapter inflated.
            viewHolderItem = (ViewHolderItem) view.getTag();
        }

        Cursor cur = getCursor();

        // The cursor is moved to its first row on each bind, whatever the position, since that row
        // is the only one displayed.
        if (cur != null && !cur.isClosed() && cur.getCount() > 0 && cur.moveToFirst()) {
            ContentValues contentValues = new ContentValues();
            // Copying the row into ContentValues lets the helpers read columns by name without
            // depending on the cursor's position.
            DatabaseUtils.copyCursorToContentValues(cur, contentValues);
            configureTrack(viewHolderItem.trackView, contentValues);
            configureTitle(viewHolderItem.textViewList, contentValues, title);
            configureSaveYourSeat(viewHolderItem.saveYourSeat, contentValues);
            // The date is filled only when this adapter's entity is a session.
            if (entity.name().equalsIgnoreCase(DatabaseEntityAliases.SESSION.name())) {
                configureSessionDetails(viewHolderItem.date, contentValues);
            }
        }

        return view;
    }

    private void configureTitle(final List<TextView> list, final ContentValues contentValues, final String title) {
        for (int i = 0; i < list.size(); i++) {
            TextView textView = list.get(i);
            if (textView != null) {
                // With title "Keynote" set, every non-null text view shows "Keynote"; with an
                // empty title, view i shows the value of column from[i].
                String text = TextUtils.isEmpty(title) ? contentValues.getAsString(from[i]) : title;
                // Empty text leaves the view untouched, so it keeps whatever visibility the layout
                // gave it.
                if (!TextUtils.isEmpty(text)) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(text);
                }
            }
        }
    }

    private void configureSaveYourSeat(final TextView button, final ContentValues contentValues) {
        if (button != null && contentValues != null) {
            // The saved state is read from SeatManager for whoever is logged in at bind time.
            configureButton(button, SeatManager.getInstance(context, EventsManager.getInstance().getLoggedAttendeeUuid()).hasSavedSeat(uuid));
            button.setOnClickListener((view) -> {
                // Order matters here: the seat is toggled first, then the adapter is notified and
                // the broadcast sent. Finally the state is read back, so the button shows what was
                // stored rather than assuming the toggle worked.
                SeatManager.getInstance(context, EventsManager.getInstance().getLoggedAttendeeUuid()).toggleSavedSeat(uuid);
                notifyDataSetChanged();
                FragmentUtils.sendSavedSeatBroadcast(context);
                configureButton((TextView) view, SeatManager.getInstance(context, EventsManager.getInstance().getLoggedAttendeeUuid()).hasSavedSeat(uuid));
            });
        }
    }

    private void configureButton(final TextView button, final boolean hasSavedSeat) {
        if (hasSavedSeat) {
            // Saved seats get a gray background and a check icon; unsaved ones get the event's
            // primary color and a ticket icon.
            button.setBackgroundColor(Color.LTGRAY);
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.we_check), null, null, null);
            button.setText(LocalizationManager.getString("seat_saved"));
        } else {
            button.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.we_ticket), null, null, null);
            button.setText(LocalizationManager.getString("save_your_seat"));
        }
    }

    private void configureTrack(final View trackView, final ContentValues contentValues) {
        // findViewById returns the view itself when its own id is track, so the holder's track
        // view works here as well as a parent that contains it.
        View track = trackView.findViewById(R.id.track);
        if (track != null) {
            String trackUUID = contentValues.getAsString(EntityColumns.TRACK_UUID);

            // Looks up the first track row whose UUID equals this row's track UUID.
            Cursor cursor = DBQueriesProvider.getFirstRowQueryForEntity(mContext, DatabaseEntityAliases.TRACK, EntityColumns.UUID, trackUUID, true).toCursor(mContext);

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                ContentValues trackContentValues = new ContentValues();
                DatabaseUtils.copyCursorToContentValues(cursor, trackContentValues);
                String backgroundColor = trackContentValues.getAsString(TRACK.COLOR);
                String trackShortTitle = trackContentValues.getAsString(TRACK.SHORT_TITLE);
                if (!TextUtils.isEmpty(backgroundColor)) {
                    track.setVisibility(View.VISIBLE);
                    // The color is parsed as a decimal integer, so an ARGB value is stored signed:
                    // "-16776961" is 0xFF0000FF, opaque blue.
                    track.setBackgroundColor(Integer.parseInt(backgroundColor));

                    if (TextUtils.isEmpty(trackShortTitle)) {
                        // A track that has a color but no short title still shows its colored
                        // badge, with empty text.
                        trackShortTitle = "";
                    }
                    // A foreground color matched to the background is chosen so the badge text
                    // stays readable.
                    int foregroundColor = ColorUtils.getMatchingForegroundColorForBackgroundColor(backgroundColor);
                    ((TextRotated) track).setText(trackShortTitle, foregroundColor);
                }
            }
            // The track cursor is closed whether or not a matching row was found.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void configureSessionDetails(final TextView date, final ContentValues contentValues) {
        String startEpochDate = contentValues.getAsString(SESSION.START_TIME_EPOCH);
        if (date != null && !TextUtils.isEmpty(startEpochDate)) {
            // The date view is made visible only when a start time is present; otherwise it keeps
            // its layout visibility.
            Calendar calendar = parseDatabaseTimeToCalendar(startEpochDate);
            date.setVisibility(View.VISIBLE);
            date.setText(getFormattedDate(context, calendar.getTimeInMillis()));
        }
    }

    /**
     * Applied on the next getView; a non-empty title replaces the text of every mapped column.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    private static class ViewHolderItem {
        List<TextView> textViewList = new ArrayList<>();
        View trackView;
        TextView date;
        TextView saveYourSeat;
    }
}
