/*
 * Holds the text, timestamp, image and link for one home screen card slice, built from a
 * networking message, a meeting or a session cursor row. Each factory starts from defaults, fills
 * fields inside a try block and swallows any exception. A failure therefore keeps whatever was
 * assigned before it and the defaults for the rest. Start, end and content text may carry HTML
 * tags, which CardSliceFragment renders with Html.fromHtml. Slices order by their time, and
 * cardSliceDataModelComparator reverses that order.
 */
package com.meldavo.homescreen;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.meldavo.LocalizationManager;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.message.GenericMessage;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.nativenetworking.meeting.MeetingsManager;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.utils.DateTimeUtils;

import java.util.Comparator;
import java.util.Date;

public class CardSliceDataModel implements Comparable {
    /**
     * Changed only through setRateMe after construction; when true, CardSliceFragment shows the
     * rate label.
     */
    private boolean rateMe;
    private String startText;
    private String endText;
    /**
     * Epoch milliseconds used for ordering. The factories leave 0 for messages and meetings, or -1
     * for sessions, when no time could be read.
     */
    private Long time;
    private Drawable imageDrawable;
    private String content;
    /**
     * Link passed to FragmentLauncher.handleMeglink when the card is tapped; null means
     * CardSliceFragment attaches no click listener.
     */
    private String meglink;
    private String attendeeInitial;
    private String imageUrl;

    /**
     * Calls compareTo with the arguments swapped, which gives descending order: slices at 200 and
     * 100 sort as 200, then 100.
     */
    public static Comparator<CardSliceDataModel> cardSliceDataModelComparator = new Comparator<CardSliceDataModel>() {
        @Override
        public int compare(CardSliceDataModel cardSliceDataModel, CardSliceDataModel t1) {
            return t1.compareTo(cardSliceDataModel);
        }
    };

    public CardSliceDataModel(String startText, String endText, String content, Long time, Drawable imageDrawable,
        String meglink, String attendeeInitial, String imageUrl) {
        this.startText = startText;
        this.endText = endText;
        this.content = content;
        this.time = time;
        this.imageDrawable = imageDrawable;
        this.meglink = meglink;
        this.attendeeInitial = attendeeInitial;
        this.imageUrl = imageUrl;
    }

    public static CardSliceDataModel initFromGenericMessage(GenericMessage message, Attendee attendee) {
        String startText = "";
        String endText = "";
        String content = "";
        long time = 0;
        Drawable imageDrawable = null;
        String meglink = null;
        String attendeeInitial = "";
        String imageUrl = null;

        try {
            // networking message types
            if (message.getType() == GenericMessage.TYPE_MEETING || message.getType() == GenericMessage.TYPE_CONVERSATION) {
                // Only these two message types are cast; other messages keep an empty start text
                // and a null link.
                final NetworkingMessage networkingMessage = (NetworkingMessage) message;
                // Opens the conversation with the remote participant. It is set before the name
                // lookup, so it survives if that lookup throws.
                meglink = "meglink://networking/conversation?attendee_uuid=" + networkingMessage.getRemoteParticipantUuid();
                startText = "<b>" + networkingMessage.getRemoteAttendee().getFullName() + "</b>";
            }

            content = message.getText();
            time = message.getDate();
            endText = DateTimeUtils.getConversationTimeDateString(new Date(message.getDate()));
            // With no attendee or no image path, the URL becomes empty rather than null. That
            // still sends CardSliceFragment down the image-loading branch, with the initials as
            // placeholder.
            imageUrl = attendee != null && attendee.getBestQualityImagePath() != null ? attendee.getBestQualityImagePath() : "";
            attendeeInitial = attendee != null && attendee.getInitials() != null ? attendee.getInitials() : "";
        } catch (Exception e) {
            // ignore
        }

        return new CardSliceDataModel(startText, endText, content, time, imageDrawable, meglink, attendeeInitial, imageUrl);
    }

    /**
     * startText is the caller's label, wrapped in bold. The image is the meeting's status
     * drawable, which CardSliceFragment prefers over any URL.
     */
    public static CardSliceDataModel initFromMeeting(Context context, Meeting meeting, String startText) {
        String formattedStartText = "";
        String endText = "";
        // Starts as an empty string rather than null, so CardSliceFragment attaches a click
        // listener to a meeting slice even when the try block fails.
        String meglink = "";
        String content = "";
        long time = 0;
        Drawable imageDrawable = null;

        try {
            imageDrawable = MeetingsManager.getMeetingStatusImage(context, meeting);

            final long start = meeting.getStartDate();
            final long end = meeting.getEndDate();

            // The end text shows only the start date in conversation style; the end time appears
            // only inside content.
            endText = DateTimeUtils.getConversationTimeDateString(new Date(start));
            meglink = "meglink://networking/meetings?meeting_uuid=" + meeting.getUuid();
            // With a session pattern such as "HH:mm", content becomes "09:00 - 10:30" followed by
            // a line break tag and the location.
            String timeString = DateFormat.format(DateTimeUtils.getSessionTimePattern(context), start) + " - " +
                    DateFormat.format(DateTimeUtils.getSessionTimePattern(context), end);

            content = timeString + "<br>" + meeting.getLocation();
            formattedStartText = "<b>" + startText + "</b>";
            time = meeting.getStartDate();
        } catch (Exception e) {
            // ignore
        }

        return new CardSliceDataModel(formattedStartText, endText, content, time, imageDrawable, meglink, null, null);
    }

    /**
     * Reads the cursor's current row, so the caller must have positioned the cursor before
     * calling.
     */
    public static CardSliceDataModel initFromSessionsCursor(Cursor eventsCursor) {
        String startText = "";
        String endText = "";
        String content = "";
        String meglink = null;
        // -1 marks a start time that was not parsed and keeps the end text below empty.
        long time = -1;

        try {
            final String startTimeEpochValue = eventsCursor.getString(eventsCursor.getColumnIndex(EntityColumns.SESSION.START_TIME_EPOCH));
            final String title = eventsCursor.getString(eventsCursor.getColumnIndex(EntityColumns.SESSION.TITLE));
            content = title;
            final String location = eventsCursor.getString(eventsCursor.getColumnIndex(EntityColumns.SESSION.LOCATION_TITLE));
            final String sessionId = eventsCursor.getString(eventsCursor.getColumnIndex(EntityColumns.SESSION.UUID));

            if (!TextUtils.isEmpty(startTimeEpochValue)) {
                time = DateTimeUtils.parseDatabaseTimeToCalendarWithoutTimezone(startTimeEpochValue).getTimeInMillis();
            }

            if (location != null) {
                // Produces the localized location_at label followed by the bold location; a null
                // location leaves the start text empty.
                startText = LocalizationManager.getString("location_at") + " <b>" + location + "</b> ";
            }

            final Event currentEvent = EventsManager.getInstance().getCurrentEvent();
            // Needs both a current event, for its time zone, and a parsed time; otherwise the end
            // text stays empty.
            if (currentEvent != null && time != -1) {
                endText = DateTimeUtils.getConversationTimeDateStringWithTimezone(new Date(time), currentEvent.getTimeZone());
            }
            // Assigned last, so any earlier exception leaves the link null and the card not
            // clickable.
            meglink = "meglink://SESSION/" + sessionId;
        } catch (Exception e) {
            // ignore
        }

        return new CardSliceDataModel(startText, endText, content, time, null, meglink, null, null);
    }

    public String getStartText() {
        return startText;
    }

    public Long getStartLong() {
        return time;
    }

    public Drawable getImageDrawable() {
        return imageDrawable;
    }

    public String getMeglink() {
        return meglink;
    }

    public String getEndText() {
        return endText;
    }

    public String getContent() {
        // Null content becomes an empty string, so Html.fromHtml in CardSliceFragment always
        // receives a string.
        return content == null ? "" : content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAttendeeInitial() {
        return attendeeInitial;
    }

    /**
     * Passing true replaces the end text with the localized prompt. Passing false afterwards
     * leaves that prompt in place.
     */
    public void setRateMe(boolean rateMe) {
        this.rateMe = rateMe;
        if (rateMe) {
            endText = LocalizationManager.getString("your_opinion_matters");
        }
    }

    public boolean isRateMe() {
        return rateMe;
    }

    @Override
    public int compareTo(Object o) {
        // A null time returns -1 whatever the other slice holds.
        if (time == null) {
            return -1;
        }
        return time.compareTo(((CardSliceDataModel) o).getStartLong());
    }
}
