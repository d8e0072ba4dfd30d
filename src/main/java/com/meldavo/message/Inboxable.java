package com.meldavo.message;

import android.content.ContentValues;
import android.content.Context;

/**
 * An entry of the message centre (a MESSAGES row): conversations, meetings, pushes, beacons and
 * reminders. GenericMessage implements it; the inbox and notification lists show it.
 */
public interface Inboxable {

	/** One of the GenericMessage.TYPE_* values. */
	int getType();

	String getUuid();

	boolean isRead();

	/** Milliseconds since the epoch. */
	long getDate();

	String getFormattedDate(Context ctx);

	/** The layout of the list cell that shows this entry. */
	int getCellLayoutId();

	/** The MESSAGES row of this entry. */
	ContentValues toContentValues();
}
