/*
 * Turns one alarm intent into its outputs in a fixed order: it formats the reminder text from the
 * intent's extras, tells SessionReminderManager that the reminder with that meglink fired, stores
 * the inbox row, records the reminder on the application object, broadcasts it inside the package
 * and posts the status-bar notification. Only the session uuid and event identifier are required;
 * the other extras may be missing.
 */
package com.meldavo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.database.Session;
import com.meldavo.favorites.SessionReminderManager;
import com.meldavo.message.GenericMessage;
import com.meldavo.message.MessageManager;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.push.PushNotificationReceiver;

import java.util.Date;

/**
 * The alarm of a session reminder (SessionReminderManager) going off: the reminder becomes an
 * inbox row of type session reminder, the pending reminder that NotificationLauncher opens at the
 * next start, the in-app "sessionReminderMessageReceived" broadcast that BaseActivity shows, and a
 * notification in the status bar.
 */
public class SessionReminderReceiver extends BroadcastReceiver {

	/**
	 * These are the keys the alarm intent carries; the session uuid and event identifier keys are
	 * reused on the outgoing broadcast.
	 */
	public static final String EXTRA_SESSION_UUID = "NOTIFICATION_SESSION_UUID";
	public static final String EXTRA_EVENT_IDENTIFIER = "NOTIFICATION_SESSION_EVENT_IDENTIFIER";
	public static final String EXTRA_EVENT_UUID = "NOTIFICATION_SESSION_EVENT_UUID";
	public static final String EXTRA_TITLE = "NOTIFICATION_SESSION_TITLE";
	public static final String EXTRA_START = "NOTIFICATION_SESSION_START";
	public static final String EXTRA_LOCATION = "NOTIFICATION_SESSION_LOCATION";

	@Override
	public void onReceive(Context context, Intent intent) {
		String sessionUuid = intent.getStringExtra(EXTRA_SESSION_UUID);
		String eventIdentifier = intent.getStringExtra(EXTRA_EVENT_IDENTIFIER);
		// Without both ids neither the meglink nor the row can be built, so the alarm is dropped
		// with no output at all.
		if (sessionUuid == null || eventIdentifier == null) {
			return;
		}
		// A Session made from the uuid alone, only to format the start time; a missing start extra
		// leaves it at 0.
		Session session = new Session(sessionUuid);
		session.startTime = intent.getLongExtra(EXTRA_START, 0);
		String text = String.format(LocalizationManager.getString("session_reminder_android"),
				intent.getStringExtra(EXTRA_TITLE), session.getStartTimeString(context), intent.getStringExtra(EXTRA_LOCATION));
		String meglink = SessionReminderManager.getMeglinkFromUuid(eventIdentifier, sessionUuid);
		SessionReminderManager.getInstance(context).onReminderFired(meglink);

		// an incoming reminder row, as NotificationsWorker makes them, so the notifications list shows it
		NetworkingMessage message = new NetworkingMessage(sessionUuid);
		message.setDateTime(new Date(System.currentTimeMillis()));
		message.setEventUuid(intent.getStringExtra(EXTRA_EVENT_UUID));
		message.setIncoming(true);
		message.setType(GenericMessage.TYPE_SESSION_REMINDER);
		message.setText(text);
		MessageManager.getInstance(context).storeMessageWithReplace(message);

		// These three fields hold the pending reminder; each firing overwrites them, so only the
		// latest reminder is kept.
		MultiEventsApplication application = MultiEventsApplication.getInstance();
		application.sessionReminder = text;
		application.sessionReminderUuid = sessionUuid;
		application.sessionReminderEventIdentifier = eventIdentifier;

		Intent broadcast = new Intent("sessionReminderMessageReceived");
		broadcast.setPackage(context.getPackageName());
		broadcast.putExtra(Intent.EXTRA_TEXT, text);
		broadcast.putExtra(EXTRA_SESSION_UUID, sessionUuid);
		broadcast.putExtra(EXTRA_EVENT_IDENTIFIER, eventIdentifier);
		context.sendBroadcast(broadcast);

		// The notification id is the meglink's hash, so a second alarm for the same session
		// replaces its notification instead of adding another.
		PushNotificationReceiver.showNotification(context, meglink.hashCode(), R.drawable.list_session_reminder, text);
	}
}
