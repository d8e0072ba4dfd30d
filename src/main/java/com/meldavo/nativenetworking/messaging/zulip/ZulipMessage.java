/*
 * Gson-mapped Zulip message; getZulipMessage builds the outgoing form that sendMessage reads, and
 * getRecipientId picks the other participant's id from a received message's display recipients.
 */
package com.meldavo.nativenetworking.messaging.zulip;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.UsersQueries;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.utils.ZulipUtils;

public class ZulipMessage {

    @Expose
    public long id;
    @Expose
    public String avatar_url;
    @Expose
    public String client;
    @Expose
    public String timestamp;
    @Expose
    public DisplayRecipient[] display_recipient;
    @Expose
    public String is_me_message;
    @Expose
    public String sender_full_name;
    @Expose
    public String recipient_id;
    @Expose
    public String subject;
    @Expose
    public String content;
    @Expose
    public String content_type;
    @Expose
    public String sender_email;
    @Expose
    public String sender_realm_str;
    @Expose
    public String sender_id;
    @Expose
    public String type;
    @Expose
    public String local_id;

    /**
     * Resolves the remote participant to an attendee, then to a chat user by the attendee's chat
     * email; recipient_id is null when no user matches, and only type, recipient_id and content
     * are set.
     */
    public static ZulipMessage getZulipMessage(NetworkingMessage glympseMessage, Context context) {
        ZulipMessage message = new ZulipMessage();
        Attendee attendee = AttendeeQueries.getInstance(context).getAttendee(glympseMessage.getRemoteParticipantUuid());
        message.type = "private";
        ZulipUser user=UsersQueries.getInstance(context).getUserByEmail(attendee.getChatUser());
        message.recipient_id = user!=null? user.user_id: null;
        message.content = glympseMessage.getText();
        return message;
    }

    public String getSenderId() {
        return ZulipMessage.this.sender_id;
    }

    public String getRecipientId(Context context) {
        // Starts from recipient_id, which Long.parseLong rejects with NumberFormatException if
        // null or non-numeric.
        long recipientId = Long.parseLong(ZulipMessage.this.recipient_id);
        // Every recipient whose email is not the logged user's overwrites the id, so the last one
        // wins; e.g. entries a (5, logged user) and b (9) give 9, and if all are the logged user
        // recipient_id is kept.
        for (DisplayRecipient displayRecipient : display_recipient) {
            if (displayRecipient.email != null && !ZulipUtils.getUser(context).equalsIgnoreCase(displayRecipient.email)) {
                recipientId = displayRecipient.id;
            }
        }
        return recipientId + "";
    }

    /**
     * Private: instances come from getZulipMessage or from Gson.
     */
    private ZulipMessage() {
    }

    public String getLocal_id() {
        return local_id;
    }
}
