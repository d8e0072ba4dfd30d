package com.meldavo.nativenetworking.meeting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

/**
 * This is not an object, it just provides some functions to help the app quickly get status colours
 */
public class MeetingsManager {

    //Used when you don't have a Meeting, but you do have the status int and know if it's an inbox meeting
    public static int getMeetingStatusColor(int status, boolean isInbox) {

        // Statuses outside 1–5, such as 0 or an unknown value, keep the event's primary color.
        int color = CurrentEventConfigurationProvider.getEventPrimaryColor();

        switch(status) {
            // Only a pending status depends on direction: an inbox (incoming) request is blue, an
            // outgoing one is orange.
            case 1:
                if(!isInbox) {
                    color = Color.parseColor("#dc910a");// pending out
                }else{
                    color = Color.parseColor("#3993db");// pending in
                }
                break;
            case 2:
                color = Color.parseColor("#97cb26");
                break;
            case 3:
                color = Color.parseColor("#e73b1d");
                break;
            // Statuses 4 and 5 both count as cancelled and share the declined red.
            case 4:
            case 5:
                color = Color.parseColor("#e73b1d");
                break;
            default:
                break;
        }

        return color;
    }


    //Used when you pass in a Meeting to get the colour
    public static int getMeetingStatusColor(Meeting oMeeting) {
        // A meeting started by the remote attendee is treated as an inbox meeting for coloring.
        return getMeetingStatusColor(Meeting.statusToInt(oMeeting.getStatusString()), oMeeting.isInitiatedByRemoteAttendee());
    }


    //Returns the localized status text of a meeting
    public static String getMeetingStatusText(Meeting oMeeting, boolean forInbox) {

        // Unknown statuses fall through to the default and return an empty string.
        int status = Meeting.statusToInt(oMeeting.getStatusString());

        String statusText = "";

        switch(status) {
            case 1:
                if(forInbox) {
                    statusText = LocalizationManager.getString("meeting_inbox_status_pending");
                }else{
                    // Outside the inbox, a pending meeting started by the other side needs an
                    // RSVP, while one we started is just pending.
                    if(!oMeeting.isInitiatedByRemoteAttendee()) {
                        statusText = LocalizationManager.getString("meeting_status_pending");
                    }else{
                        statusText = LocalizationManager.getString("meeting_status_rsvp");
                    }
                }
                break;
            case 2:
                if(forInbox) {
                    statusText = LocalizationManager.getString("meeting_inbox_status_accepted");
                }else{
                    statusText = LocalizationManager.getString("meeting_status_accepted");
                }
                break;
            case 3:
                if(forInbox) {
                    statusText = LocalizationManager.getString("meeting_inbox_status_declined");
                }else{
                    statusText = LocalizationManager.getString("meeting_status_declined");
                }
                break;
            case 4:
            case 5:
                if(forInbox) {
                    statusText = LocalizationManager.getString("meeting_inbox_status_cancelled");
                }else{
                    statusText = LocalizationManager.getString("meeting_status_cancelled");
                }
                break;
            default:
                break;
        }

        return statusText;
    }


    //Used when you don't have a Meeting, but you do have the status int and know if it's an inbox meeting
    public static int getMeetingStatusDrawableResId(int status, boolean isInbox) {


        // The default is we_close, so an unknown status shows the declined icon tinted with the
        // primary color.
        int drawableId = R.drawable.we_close;

        switch(status) {
            case 1:
                if(!isInbox){
                    drawableId = R.drawable.we_pending_out;
                }else{
                    drawableId = R.drawable.we_pending_in;
                }
                break;
            case 2:
                drawableId = R.drawable.we_check;
                break;
            case 3:
                drawableId = R.drawable.we_close;
                break;
            case 4:
            case 5:
                drawableId = R.drawable.we_close;
                break;
            default:
                break;
        }

        return drawableId;
    }


    //Used when you pass in a Meeting to get the drawable
    public static int getMeetingStatusDrawableResId(Meeting oMeeting) {
        return getMeetingStatusDrawableResId(Meeting.statusToInt(oMeeting.getStatusString()), oMeeting.isInitiatedByRemoteAttendee());
    }


    //Used when you have a Meeting and want to get the actual drawable
    public static Drawable getMeetingStatusImage(Context oContext, Meeting oMeeting){
        // A null context gives a null drawable, and callers must handle that.
        if(oContext == null) {
            return null;
        }

        Drawable oDrawable = ContextCompat.getDrawable(oContext, getMeetingStatusDrawableResId(oMeeting));

        if(oDrawable != null){
            // SRC_IN replaces the icon's visible pixels with the status color but keeps its
            // transparent shape.
            oDrawable.setColorFilter(getMeetingStatusColor(oMeeting), PorterDuff.Mode.SRC_IN);
        }

        return oDrawable;
    }


    //Used when you don't have a Meeting, but you do have an int indicating the status and know if it's an inbox meeting
    public static Drawable getMeetingStatusImage(Context oContext, int status, boolean isInbox) {
        if(oContext == null) {
            return null;
        }
        Drawable oDrawable = ContextCompat.getDrawable(oContext, getMeetingStatusDrawableResId(status, isInbox));

        if(oDrawable != null){
            oDrawable.setColorFilter(getMeetingStatusColor(status, isInbox), PorterDuff.Mode.SRC_IN);
        }

        return oDrawable;
    }

}
