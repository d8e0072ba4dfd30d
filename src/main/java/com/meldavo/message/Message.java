/*
 * Message models one inbox notification, built either from explicit field values or from a
 * database cursor through the inherited initFromCursor. Its type picks the list icon, a localized
 * fallback title and the meglink that a tap opens. Session reminders link to their own stored URL,
 * while other types link to an in-app detail view built from the message uuid.
 */
package com.meldavo.message;

import android.database.Cursor;
import android.text.TextUtils;

import com.meldavo.LocalizationManager;
import com.meldavo.R;

public class Message extends GenericMessage {

    /**
     * Fills the inherited GenericMessage fields: time is stored as date and body as text.
     */
    public Message(String uuid, int message_type, long time, String title, String body, String url, boolean is_read, String event_uuid) {
        this.uuid = uuid;
        this.type = message_type;
        this.date = time;
        this.title = title;
        this.text = body;
        this.url = url;
        this.isRead = is_read;
        this.eventUuid = event_uuid;
    }

    public Message(Cursor cursor) {
        initFromCursor(cursor);
    }

    @Override
    public int getCellLayoutId() {
        return R.layout.inbox_generic_list_item;
    }

    /**
     * Any type other than push, beacon or session reminder returns 0, meaning no drawable.
     */
    public int getIconLayoutId() {
        switch (type) {
            case TYPE_PUSH:
                return R.drawable.list_push_notification;
            case TYPE_BEACON:
                return R.drawable.list_beacon_notification;
            case TYPE_SESSION_REMINDER:
                return R.drawable.list_session_reminder;
            default:
                return 0;
        }
    }

    /**
     * A non-empty stored title wins. Otherwise a localized fallback is chosen by type, and other
     * types get an empty string.
     */
    public String getCellTitle() {
        if (!TextUtils.isEmpty(getTitle())) {
            return getTitle();
        } else {
            switch (type) {
                case TYPE_PUSH:
                    return LocalizationManager.getString("detail_view_title_push_message");
                case TYPE_BEACON:
                    return LocalizationManager.getString("detail_view_title_beacon_message");
                case TYPE_SESSION_REMINDER:
                    return LocalizationManager.getString("message_cell_title_session_reminder");
                default:
                    return "";
            }
        }
    }

    /**
     * getUrl can return null, so a session reminder with no stored URL yields a null link.
     */
    public String getCellMeglink() {
        return getType() == TYPE_SESSION_REMINDER ?
                getUrl() :
                getDetailViewMeglink();
    }

    public String getDetailViewTitle() {
        // Only type 3 gets the push title; every other type, beacon included, gets the beacon
        // title.
        if (type == 3) {
            return LocalizationManager.getString("detail_view_title_push_message");
        }

        return LocalizationManager.getString("detail_view_title_beacon_message");
    }

    public String getDetailViewMeglink() {
        return "meglink://message/" + getUuid();
    }

    @Override
    public String getUrl() {
        // An empty string becomes null, so callers need only a null check.
        return TextUtils.isEmpty(url) ? null : url;
    }
}
