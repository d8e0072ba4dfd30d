/*
 * Base class for inbox messages. It holds the fields every message shares: id, title, body,
 * timestamp, type code, read flag, link and the uuid of the event it belongs to. It also maps them
 * to and from a database row. toContentValues writes each field under the column-name constants
 * below, and initFromCursor reads them back by the same names, so the two methods and the table
 * must stay in step. The type codes decide how the inbox draws and handles a row, and
 * getFormattedDate turns the stored millisecond timestamp into the short label shown in the list.
 */
package com.meldavo.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.meldavo.LocalizationManager;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.utils.DateTimeUtils;

import java.util.Calendar;

public abstract class GenericMessage implements Inboxable {


	/**
	 * Type codes stored in the TYPE column; the inbox adapter and fragment branch on them to pick
	 * the row binder and the click action.
	 */
	public static final int TYPE_CONVERSATION = 1;
	public static final int TYPE_MEETING = 2;
	public static final int TYPE_PUSH = 3;
	public static final int TYPE_BEACON = 4;
	public static final int TYPE_SESSION_REMINDER = 5;
	public static final int TYPE_MEETING_REMINDER = 6;

	/**
	 * Column names shared by toContentValues and initFromCursor.
	 */
	public static final String UUID = "UUID";
	public static final String TITLE = "TITLE";
	public static final String TEXT = "TEXT";
	public static final String DATE = "DATE";
	public static final String READ = "READ";
	public static final String TYPE = "TYPE";
	public static final String EVENT_UUID = "EVENT_UUID";
	public static final String URL = "URL";

  protected String uuid;
  protected String title;
  protected String text;
  protected long date;
  protected int type;
  protected boolean isRead;
  protected String url;
  protected String eventUuid;


  /**
   * Creates a random UUID the first time the id is null or empty and keeps it, so later calls and
   * the saved row all carry the same id.
   */
  public String getUuid() {
	if (TextUtils.isEmpty(uuid)) {
		uuid = java.util.UUID.randomUUID().toString();
	}
    return uuid;
  }

  public String getTitle() {
    return title;
  }

  public String getText() {
    return text;
  }

	public void setText(String text) {
    this.text = text;
  }

  public boolean isRead() {
    return isRead;
  }

	public String getUrl() {
		return url;
	}

	public void setRead(boolean isRead) {
    this.isRead = isRead;
  }

  public long getDate() {
    return date;
  }

	/**
	 * Compares calendar days as yyyyMMdd integers. A timestamp on today's day shows the time
	 * without seconds, one on the previous day shows the localized yesterday string, and anything
	 * else shows a medium date. Yesterday is found by subtracting a day through Calendar, so month
	 * and year boundaries roll over correctly.
	 */
	@Override
	public String getFormattedDate(Context ctx) {
		int now = Integer.parseInt(DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString());
		int otherDay = Integer.parseInt(DateFormat.format("yyyyMMdd", date).toString());

		Calendar moCal = Calendar.getInstance();
		moCal.add(Calendar.DAY_OF_MONTH, -1);

		int yesterday = Integer.parseInt(DateFormat.format("yyyyMMdd", moCal).toString());

		if (now == otherDay) {
			return (DateTimeUtils.getDefaultTimezoneFormattedTimeWithoutSeconds(ctx, getDate()));
		} else if (otherDay == yesterday) {
			return (LocalizationManager.getString("yesterday"));
		} else {
			return (DateTimeUtils.getMediumFormattedDate(ctx, getDate()));
		}
	}

  public void setDate(long date) {
    this.date = date;
  }

  public int getType() {
    return type;
  }

	public void setType(int type) {
    this.type = type;
  }

	public String getEventUuid() {
		return eventUuid;
	}

	public void setEventUuid(String eventUuid) {
		this.eventUuid = eventUuid;
	}

	public Event getEvent() {
		return EventsManager.getInstance().getEventWithUuid(eventUuid);
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(UUID, getUuid());
		values.put(TEXT, text);
		// The timestamp is put as a string; initFromCursor reads the same column back with
		// getLong.
		values.put(DATE, String.valueOf(date));
		// Read is stored as 1 and unread as 2; initFromCursor treats any value other than 1 as
		// unread.
		values.put(READ, isRead ? 1 : 2);
		values.put(TYPE, type);
		values.put(TITLE, title);
		values.put(URL, url);
		values.put(EVENT_UUID, eventUuid);
		return values;
	}


	public void initFromCursor(Cursor cursor) {
		// Each column is found by name, so the column order of the query doesn't matter; the
		// cursor must already be positioned on a row.
		uuid = cursor.getString(cursor.getColumnIndex(UUID));
		title = cursor.getString(cursor.getColumnIndex(TITLE));
		text = cursor.getString(cursor.getColumnIndex(TEXT));
		isRead = cursor.getShort(cursor.getColumnIndex(READ)) == 1;
		date = cursor.getLong(cursor.getColumnIndex(DATE));
		eventUuid = cursor.getString(cursor.getColumnIndex(EVENT_UUID));
		type = cursor.getShort(cursor.getColumnIndex(TYPE));
		url = cursor.getString(cursor.getColumnIndex(URL));
	}
}
