/*
 * Holds one inbox entry, either a plain conversation message or a meeting request, on top of
 * GenericMessage. initFromCursor reads the base fields, then this class's own columns. It then
 * copies the whole row into ContentValues, builds the embedded Meeting for meeting-type entries
 * only, and builds the remote Attendee. toContentValues goes the other way for the stored columns
 * only and does not write back the Meeting or Attendee objects. getCellLayoutId picks the list row
 * layout from the message type.
 */
package com.meldavo.nativenetworking.messaging;

import android.content.ContentValues;
import android.database.Cursor;

import com.meldavo.R;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.message.GenericMessage;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.meeting.Meeting;

import java.util.Date;

public class NetworkingMessage extends GenericMessage {
    public static final String RELATED_ENTITY_UUID = "RELATED_ENTITY_UUID";
    public static final String REMOTE_PARTICIPANT_UUID = "REMOTE_PARTICIPANT_UUID";

    public static final String DELIVERY_STATUS = "DELIVERY_STATUS";
    public static final String IS_INCOMING = "IS_INCOMING";

    public static final String MEETING_UUID = "MEETING_UUID";
    public static final String MEETING_STATUS = "MEETING_STATUS";


    private String remoteParticipantUuid;
    private boolean incoming;
    private boolean sent;

    private String relatedEntityUuid;

    private int meetingStatus;
    private String meetingUuid;

    private Meeting meeting;
    private Attendee remoteAttendee;

    public NetworkingMessage() {

    }

    public NetworkingMessage(String uuid){
        this.uuid = uuid;
    }

    /**
     * The cursor must hold every column read in initFromCursor, because getColumnIndex returns -1
     * for a missing name and reading that index fails.
     */
    public NetworkingMessage(Cursor cursor) {
        super();
        initFromCursor(cursor);
    }

    @Override
    public void initFromCursor(Cursor cursor) {
        super.initFromCursor(cursor);
        remoteParticipantUuid = cursor.getString(cursor.getColumnIndex(REMOTE_PARTICIPANT_UUID));
        // The flags are stored as integers and only exactly 1 counts as true. toContentValues
        // writes the booleans back as 1 or 0.
        incoming = cursor.getShort(cursor.getColumnIndex(IS_INCOMING)) == 1;
        sent = cursor.getShort(cursor.getColumnIndex(DELIVERY_STATUS)) == 1;
        relatedEntityUuid = cursor.getString(cursor.getColumnIndex(RELATED_ENTITY_UUID));
        meetingUuid = cursor.getString(cursor.getColumnIndex(MEETING_UUID));
        meetingStatus = cursor.getInt(cursor.getColumnIndex(MEETING_STATUS));
        ContentValues cv = new ContentValues();
        // Copies every column, including the joined ones, so Meeting and Attendee can read their
        // own prefixed keys from the same row.
        DatabaseUtils.copyCursorToContentValues(cursor,cv);
        initMeeting(cv);
        initAttendee(cv);
    }

    /**
     * For other types the meeting field is left as it was, so a conversation message read from a
     * cursor keeps getMeeting returning null.
     */
    public void initMeeting(ContentValues cursor) {
        // type 2 is a meeting request
        if(getType() == TYPE_MEETING) {
            // note that the namespace has been set with a dot character .
            meeting = new Meeting();
            meeting.initFromContentValues("MEETING.", cursor);
        }
    }

    public void initAttendee(ContentValues cursor){
        // Runs for every message type, unlike initMeeting.
        remoteAttendee = Attendee.initForInbox(cursor);
    }

    public String getRemoteParticipantUuid() {
        return remoteParticipantUuid;
    }

    public void setRemoteParticipantUuid(String remoteParticipantUuid) {
        this.remoteParticipantUuid = remoteParticipantUuid;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }


    public Date getDateTime() {
        // The date field holds milliseconds since the epoch, which is what java.util.Date expects.
        return new Date(date);
    }

    /**
     * A null dateTime throws NullPointerException.
     */
    public void setDateTime(Date dateTime) {
        this.date = dateTime.getTime();
    }

    @Override
    public String getEventUuid() {
        return eventUuid;
    }

    @Override
    public void setEventUuid(String relatedEventUuid) {
        this.eventUuid = relatedEventUuid;
    }

    public void setMeetingStatus(int meetingStatus) {
        this.meetingStatus = meetingStatus;
    }

    public int getMeetingStatus() {
        return meetingStatus;
    }

    public void setMeetingUuid(String meetingUuid) {
        this.meetingUuid = meetingUuid;
    }

    public String getMeetingUuid() {
        return meetingUuid;
    }

    /**
     * Every type other than TYPE_CONVERSATION gets the meeting row layout, not only meeting
     * requests.
     */
    @Override
    public int getCellLayoutId() {
        // type 1 is a plain message
        return getType() == TYPE_CONVERSATION ? R.layout.inbox_message_list_item : R.layout.inbox_meeting_list_item;
    }

    public Meeting getMeeting() {
        return meeting;
    }

    public Attendee getRemoteAttendee() {
        return remoteAttendee;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // The base values go in first, so the keys put below replace any base values with the same
        // name.
        cv.putAll(super.toContentValues());
        cv.put(REMOTE_PARTICIPANT_UUID, remoteParticipantUuid);
        cv.put(DELIVERY_STATUS, sent);
        cv.put(IS_INCOMING, incoming);
        cv.put(RELATED_ENTITY_UUID, relatedEntityUuid);
        cv.put(MEETING_STATUS, meetingStatus);
        cv.put(MEETING_UUID, meetingUuid);
        return cv;
    }
}
