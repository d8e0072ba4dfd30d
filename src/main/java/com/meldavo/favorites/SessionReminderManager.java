package com.meldavo.favorites;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.NotificationManagerCompat;

import com.meldavo.database.Session;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.database.SessionQueries;
import com.meldavo.receiver.SessionReminderReceiver;
import com.meldavo.utils.NotificationsWorker;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reminders of favourite sessions at the OS level: an alarm per session, set the reminder lead
 * time (NotificationsWorker.beforeTimeMillis) before it starts, which SessionReminderReceiver
 * turns into a notification, an inbox row and the in-app reminder. The alarms set are kept in
 * preferences so that they can all be cancelled (on logout or when the favourites are deleted).
 */
public class SessionReminderManager {

	private static final String PREFERENCES = "SESSION_REMINDERS";
	private static final String KEY_MEGLINKS = "meglinks";

	private static SessionReminderManager instance;
	private final Context context;

	private SessionReminderManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized SessionReminderManager getInstance(Context context) {
		if (instance == null) {
			instance = new SessionReminderManager(context);
		}
		return instance;
	}

	/** The link a reminder of the session opens, e.g. meglink://events/expo/SESSION/uuid. */
	public static String getMeglinkFromUuid(String eventIdentifier, String sessionUuid) {
		return "meglink://events/" + eventIdentifier + "/SESSION/" + sessionUuid;
	}

	/** Reminders are notifications, so they are made only while the app may show notifications. */
	public boolean isSessionRemindersEnabled() {
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	/** Sets the alarm for the current event's session; a session that has started gets none. */
	public void createSessionReminders(String sessionUuid) {
		Event event = EventsManager.getInstance().getCurrentEvent();
		List<Session> sessions = SessionQueries.getInstance(context).getAllFavoriteSessions(Collections.singletonList(sessionUuid));
		if (event == null || sessions == null || sessions.isEmpty() || sessions.get(0).startTime <= System.currentTimeMillis()) {
			return;
		}
		Session session = sessions.get(0);
		String meglink = getMeglinkFromUuid(event.getIdentifier(), sessionUuid);
		Intent intent = getReminderIntent(meglink)
				.putExtra(SessionReminderReceiver.EXTRA_SESSION_UUID, sessionUuid)
				.putExtra(SessionReminderReceiver.EXTRA_EVENT_IDENTIFIER, event.getIdentifier())
				.putExtra(SessionReminderReceiver.EXTRA_EVENT_UUID, event.getUuid())
				.putExtra(SessionReminderReceiver.EXTRA_TITLE, session.title)
				.putExtra(SessionReminderReceiver.EXTRA_START, session.startTime)
				.putExtra(SessionReminderReceiver.EXTRA_LOCATION, session.location);
		long at = Math.max(System.currentTimeMillis(), session.startTime - NotificationsWorker.beforeTimeMillis);
		getAlarmManager().set(AlarmManager.RTC_WAKEUP, at, getPendingIntent(intent));
		Set<String> meglinks = getScheduledMeglinks();
		meglinks.add(meglink);
		storeScheduledMeglinks(meglinks);
	}

	/** Cancels the alarm of the current event's session. */
	public void deleteSessionReminder(String sessionUuid) {
		Event event = EventsManager.getInstance().getCurrentEvent();
		if (event != null) {
			cancel(getMeglinkFromUuid(event.getIdentifier(), sessionUuid));
		}
	}

	/** Cancels every alarm set. */
	public void deleteSesssionReminders() {
		for (String meglink : getScheduledMeglinks()) {
			cancel(meglink);
		}
	}

	/** Forgets a reminder that has fired. */
	public void onReminderFired(String meglink) {
		Set<String> meglinks = getScheduledMeglinks();
		meglinks.remove(meglink);
		storeScheduledMeglinks(meglinks);
	}

	private void cancel(String meglink) {
		getAlarmManager().cancel(getPendingIntent(getReminderIntent(meglink)));
		onReminderFired(meglink);
	}

	/** Alarms are told apart by their data, the session's meglink. */
	private Intent getReminderIntent(String meglink) {
		return new Intent(context, SessionReminderReceiver.class).setData(Uri.parse(meglink));
	}

	private PendingIntent getPendingIntent(Intent intent) {
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private AlarmManager getAlarmManager() {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private Set<String> getScheduledMeglinks() {
		return new HashSet<>(getPreferences().getStringSet(KEY_MEGLINKS, new HashSet<String>()));
	}

	private void storeScheduledMeglinks(Set<String> meglinks) {
		getPreferences().edit().putStringSet(KEY_MEGLINKS, meglinks).apply();
	}
}
