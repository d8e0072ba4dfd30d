/*
 * Shows meetings from a cursor as list rows, each with the remote attendee's name, image and match
 * score plus the meeting's time, location, priority and status. For cursor-backed lists, newView
 * inflates a row and caches its child views in a MeetingViewHolder tag. bindView then turns the
 * current row into an Attendee and a Meeting, sets a day header when the row starts a new day, and
 * hands both to the shared static bindView. The static overloads can also fill a given holder or
 * any view carrying the same ids, so the row binding can be reused outside the adapter. Meetings
 * whose end time has passed are drawn at half opacity.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.map.navigation.favorites.FavoritesNavigationUtils;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.MatchingScoreUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegTextView;

import java.lang.ref.WeakReference;

public class MeetingsAdapter extends CursorAdapter {

    /**
     * Held weakly so the adapter does not keep the context alive; get() returns null once the
     * context has been collected, and that null is then passed to the date formatting and to the
     * calendar export.
     */
    WeakReference<Context> context;
    /**
     * Set through setImageLoader; until then null is passed on for every attendee image.
     */
    private ImageLoader imageLoader;
    private LayoutInflater inflater;

    public MeetingsAdapter(Context context, final Cursor cursor) {
        // Passing false turns off auto-requery, so new data reaches the list only when a new
        // cursor is supplied.
        super(context, cursor, false);
        this.context = new WeakReference<>(context);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        MeetingViewHolder holder = (MeetingViewHolder) view.getTag();
        ContentValues remoteAttendeeContentValues = new ContentValues();
        // The row from MeetingLoader holds both the meeting columns and the aliased attendee
        // columns, so the whole row is copied and Attendee picks its fields from the copy, while
        // Meeting.fromCursor reads the same row.
        DatabaseUtils.copyCursorToContentValues(cursor, remoteAttendeeContentValues);
        final Attendee remoteAttendee = Attendee.attendeeFromContentValues(remoteAttendeeContentValues);
        Meeting meeting = Meeting.fromCursor(cursor);

        // Must run while the cursor is on this row; it moves the cursor and restores it before
        // returning.
        setSectionNameIfNeeded(holder.txtSectionText, meeting, cursor);
        bindView(holder, remoteAttendee, meeting, imageLoader, false);
    }

    /**
     * Binds every row field except the section header and the short message, which the holder has
     * no field for; the per-field setters skip views that are null.
     */
    public static void bindView(MeetingViewHolder holder, Attendee remoteAttendee, Meeting meeting, ImageLoader imageLoader, boolean onlyVourceText) {
        setAttendeeName(holder.txtRemoteAttendeeFullName, remoteAttendee);
        setMeetingTime(holder.txtMeetingTime, meeting);

        setMeetingLocation(holder.txtMeetingLocation, meeting);
        setMeetingPriority(holder.txtMeetingPriority, meeting);
        setMeetingStatus(holder.statusImage, meeting, onlyVourceText);
        setAttendeeImage(imageLoader, holder.image, remoteAttendee);
        setProgressBar(holder.matchingProgressBarSmall, holder.matchScoreText, remoteAttendee);

        configurePastItemIfNeeded(holder, meeting);
        // The favorites indicator is keyed by the remote attendee's UUID, not by the meeting's.
        FavoritesNavigationUtils.configureMyPlanForItem(holder.myPlanIndicator, meeting.getRemoteAttendeeUuid(), FavoritesNavigationUtils.getFavoritesOnClickListener());
    }

    /**
     * Looks up each child view by id on every call, so it works on any inflated layout carrying
     * these ids, including a short message view. Views absent from the layout come back null and
     * the null-checking setters skip them. Dimming for past meetings is applied only when the
     * view's tag holds a MeetingViewHolder; a null tag skips it.
     */
    public static void bindView(View view, Attendee remoteAttendee, Meeting meeting, ImageLoader imageLoader, boolean onlyVsourceText, String shortMessage) {
        MegTextView txtRemoteAttendeeFullName = (MegTextView) view.findViewById(R.id.txtRemoteAttendeeFullName);
        MegTextView txtMeetingTime = (MegTextView) view.findViewById(R.id.txtMeetingTime);
        MegTextView txtMeetingLocation = (MegTextView) view.findViewById(R.id.txtMeetingLocation);
        MegTextView txtMeetingPriority = (MegTextView) view.findViewById(R.id.txtMeetingPriority);
        MegTextView txtMeetingShortMessage = (MegTextView) view.findViewById(R.id.txtMeetingShortMessage);
        ImageView statusImage = (ImageView) view.findViewById(R.id.status_image);
        ImageView myPlanIndicator = (ImageView) view.findViewById(R.id.my_favorit_indicator);
        NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.image);
        ProgressBar matchingProgressBarSmall = (ProgressBar) view.findViewById(R.id.matching_progress_bar_small);
        TextView matchScoreText = (TextView) view.findViewById(R.id.match_score_text);

        setAttendeeName(txtRemoteAttendeeFullName, remoteAttendee);
        setMeetingTime(txtMeetingTime, meeting);
        setMeetingShortMessage(txtMeetingShortMessage, shortMessage);
        setMeetingLocation(txtMeetingLocation, meeting);
        setMeetingPriority(txtMeetingPriority, meeting);
        setMeetingStatus(statusImage, meeting, onlyVsourceText);
        setAttendeeImage(imageLoader, imageView, remoteAttendee);
        setProgressBar(matchingProgressBarSmall, matchScoreText, remoteAttendee);
        FavoritesNavigationUtils.configureMyPlanForItem(myPlanIndicator, meeting.getRemoteAttendeeUuid(), FavoritesNavigationUtils.getFavoritesOnClickListener());

        MeetingViewHolder holder = (MeetingViewHolder) view.getTag();
        configurePastItemIfNeeded(holder, meeting);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list attaches the row itself.
        View view = inflater.inflate(R.layout.list_item_meeting, parent, false);

        MeetingViewHolder holder = new MeetingViewHolder();
        holder.txtRemoteAttendeeFullName = (MegTextView) view.findViewById(R.id.txtRemoteAttendeeFullName);
        holder.txtMeetingTime = (MegTextView) view.findViewById(R.id.txtMeetingTime);
        holder.txtSectionText = (MegTextView) view.findViewById(R.id.txtSectionText);
        holder.image = (NetworkImageView) view.findViewById(R.id.image);
        holder.myPlanIndicator = (ImageView) view.findViewById(R.id.my_favorit_indicator);
        holder.txtMeetingLocation = (MegTextView) view.findViewById(R.id.txtMeetingLocation);
        holder.txtMeetingPriority = (MegTextView) view.findViewById(R.id.txtMeetingPriority);
        holder.statusImage = (ImageView) view.findViewById(R.id.status_image);
        holder.matchingProgressBarSmall = (ProgressBar) view.findViewById(R.id.matching_progress_bar_small);
        holder.matchScoreText = (TextView) view.findViewById(R.id.match_score_text);

        // bindView reads this tag back, so each row looks up its child views only once.
        view.setTag(holder);

        return view;
    }

    /**
     * Rows bound before this call were given a null loader for their images.
     */
    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * For example, rows starting Mon 9:00, Mon 11:00 and Tue 10:00 show a header on the first and
     * third rows only. This relies on the loader's start-date ordering; a day that appeared again
     * later in the cursor would get a second header.
     */
    private void setSectionNameIfNeeded(MegTextView sectionTextView, Meeting meeting, Cursor cursor) {
        String formattedDate = DateTimeUtils.getMeetingFormattedDate(context.get(), meeting.getStartDate());
        // A day's first row is the cursor's first row or one whose previous row falls on another day.
        int position = cursor.getPosition();
        // moveToPrevious fails on the first row, and short-circuit evaluation then skips reading a
        // previous row.
        boolean isFirstOfDay = !cursor.moveToPrevious()
                || !formattedDate.equals(DateTimeUtils.getMeetingFormattedDate(context.get(), Meeting.fromCursor(cursor).getStartDate()));
        // Moves the cursor back to the row it started on, since the caller and the adapter still
        // expect the cursor on this row.
        cursor.moveToPosition(position);

        if (sectionTextView != null) {
            if (isFirstOfDay) {
                sectionTextView.setText(formattedDate);
                sectionTextView.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so rows after the first of their day leave no space
                // for the header.
                sectionTextView.setVisibility(View.GONE);
            }
        }
    }

    private static void setAttendeeName(MegTextView txtRemoteAttendeeFullName, Attendee attendee) {
        if (txtRemoteAttendeeFullName != null) {
            txtRemoteAttendeeFullName.setText(attendee.getFullName());
        }
    }

    private static void setAttendeeImage(ImageLoader imageLoader, NetworkImageView networkImageView, Attendee attendee) {
        String url = attendee.getTableImageUrl();
        if (networkImageView != null) {
            // The attendee's initials are passed to Utils along with the image URL.
            Utils.setupItemImageUrlWithPlaceHolder(imageLoader, networkImageView, attendee.getInitials(), url, 19);
        }
    }

    private static void setMeetingTime(MegTextView txtMeetingTime, Meeting meeting) {
        if (txtMeetingTime != null) {
            long startDate = meeting.getStartDate();
            long endDate = meeting.getEndDate();
            String formattedDate = DateTimeUtils.getFormattedDate(txtMeetingTime.getContext(), startDate);
            // Start and end times are joined as "start - end" and passed, with the date, as the
            // two arguments of the localized "meeting_date_and_time" pattern.
            String formattedTime = DateTimeUtils.getFormattedTimeWithoutSeconds(txtMeetingTime.getContext(), startDate).concat(" - ").concat(DateTimeUtils.getFormattedTimeWithoutSeconds(txtMeetingTime.getContext(), endDate));
            txtMeetingTime.setText(String.format(LocalizationManager.getString("meeting_date_and_time"), formattedDate, formattedTime));
        }
    }

    private static void setMeetingShortMessage(MegTextView txtMeetingShortMessage, String shortMessage) {
        if (txtMeetingShortMessage != null) {
            // Empty or null hides the view, so a reused view does not keep an earlier message.
            if (TextUtils.isEmpty(shortMessage)) {
                txtMeetingShortMessage.setVisibility(View.GONE);
            } else {
                txtMeetingShortMessage.setText(shortMessage);
                txtMeetingShortMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    private static void setMeetingLocation(MegTextView txtMeetingLocation, Meeting meeting) {
        if (txtMeetingLocation != null) {
            txtMeetingLocation.setText(meeting.getLocation());
            Drawable pin = ContextCompat.getDrawable(txtMeetingLocation.getContext(), R.drawable.we_location);
            // The pin is scaled to a square one text line high so it lines up with the text;
            // setCompoundDrawables draws it with exactly these bounds.
            int desiredTextHeight = Math.round(txtMeetingLocation.getLineHeight());
            pin.setBounds(0, 0, desiredTextHeight, desiredTextHeight);
            txtMeetingLocation.setCompoundDrawables(pin, null, null, null);
            txtMeetingLocation.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        }
    }

    private static void setMeetingPriority(MegTextView txtMeetingPriority, Meeting meeting) {
        if (txtMeetingPriority != null) {
            // The text reads as the translated priority followed by the localized
            // "meeting_priority" word, joined by a space.
            txtMeetingPriority.setText(Meeting.priorityTranslatedString(meeting.getPriority()) + " " + LocalizationManager.getString("meeting_priority"));
            Drawable drawable = ContextCompat.getDrawable(txtMeetingPriority.getContext(), Meeting.iconForPriority(meeting.getPriority()));
            if (drawable != null) {
                // SRC_IN tints the icon's opaque pixels with the priority's color, which matches
                // the text color set below.
                drawable.setColorFilter(ContextCompat.getColor(txtMeetingPriority.getContext(), Meeting.textColorForPriority(meeting.getPriority())), PorterDuff.Mode.SRC_IN);
                int desiredTextHeight = Math.round(txtMeetingPriority.getLineHeight());
                drawable.setBounds(0, 0, desiredTextHeight, desiredTextHeight);
                txtMeetingPriority.setCompoundDrawables(drawable, null, null, null);
            }
            txtMeetingPriority.setTextColor(ContextCompat.getColor(txtMeetingPriority.getContext(), Meeting.textColorForPriority(meeting.getPriority())));
        }
    }

    private static void setMeetingStatus(ImageView statusImage, final Meeting meeting, boolean onlyVsourceText) {
        if (statusImage != null) {
            // The background is replaced with the found drawable, or cleared when none is found so
            // a recycled view does not keep its earlier status image.
            statusImage.setVisibility(View.VISIBLE);
            Drawable drawable = MeetingsManager.getMeetingStatusImage(statusImage.getContext(), meeting);
            if (drawable != null) {
                statusImage.setBackground(drawable);
            } else {
                statusImage.setBackground(null);
            }
        }
    }

    private static void configurePastItemIfNeeded(MeetingViewHolder holder, Meeting meeting) {
        final long currentTime = System.currentTimeMillis();
        // End dates are compared with the current time in milliseconds; the alpha is set in both
        // branches because a recycled row may still carry the other state.
        if (meeting.getEndDate() < currentTime) {
            //past meeting
            setHolderAlpha(holder, 0.5f);
        } else {
            setHolderAlpha(holder, 1.0f);
        }
    }

    private static void setHolderAlpha(MeetingViewHolder holder, float alpha) {
        // The holder is null when bindView(View, ...) gets a view without a holder tag; the
        // section header is never dimmed here.
        if (holder == null) {
            return;
        }
        holder.txtRemoteAttendeeFullName.setAlpha(alpha);
        holder.txtMeetingTime.setAlpha(alpha);
        holder.txtMeetingLocation.setAlpha(alpha);
        holder.txtMeetingPriority.setAlpha(alpha);
        holder.image.setAlpha(alpha);
        holder.statusImage.setAlpha(alpha);
        holder.myPlanIndicator.setAlpha(alpha);
        holder.matchingProgressBarSmall.setAlpha(alpha);
        holder.matchScoreText.setAlpha(alpha);
    }

    private static void setProgressBar(ProgressBar matchingProgressBarSmall, TextView matchScoreText, Attendee attendee) {
        // With no attendee, the progress bar and score text keep whatever they showed before.
        if (attendee == null) {
            return;
        }
        MatchingScoreUtils.setSmallProgressStyle(matchingProgressBarSmall, matchScoreText);
        MatchingScoreUtils.setSmallProgress(matchingProgressBarSmall, matchScoreText, attendee.getMatchingScore(), 11, false);
    }

    public void sendAllMeetingToCalendar() {
        // Passes the whole current cursor to DateTimeUtils, so every meeting in the list is
        // exported; the context passed may be null if it has been collected.
        DateTimeUtils.addBulkMeetingsToCalendar(context.get(), getCursor());
    }

    /**
     * Caches a row's child views so binding skips findViewById; it has no field for the short
     * message view.
     */
    private static class MeetingViewHolder {
        public NetworkImageView image;
        public MegTextView txtRemoteAttendeeFullName;
        public MegTextView txtMeetingTime;
        public MegTextView txtSectionText;
        public ImageView myPlanIndicator;
        public MegTextView txtMeetingLocation;
        public ImageView statusImage;
        public MegTextView txtMeetingPriority;
        public ProgressBar matchingProgressBarSmall;
        public TextView matchScoreText;
    }
}
