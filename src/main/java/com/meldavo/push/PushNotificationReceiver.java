package com.meldavo.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.message.GenericMessage;
import com.meldavo.message.Message;
import com.meldavo.message.MessageManager;

import java.util.UUID;

/**
 * Receives a push message (GCM delivers the "data" of the SNS message as extras: "message", the
 * text, and optionally "meglink", where it leads) and hands it to the app: an inbox row of type
 * push, the pending push that NotificationLauncher opens at the next start, the in-app broadcast
 * that BaseActivity shows as a crouton, and a notification in the status bar that starts the app.
 */
public class PushNotificationReceiver extends BroadcastReceiver {

	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_MEGLINK = "meglink";
	private static final String CHANNEL = "notifications";

	@Override
	public void onReceive(Context context, Intent intent) {
		String text = intent.getStringExtra(EXTRA_MESSAGE);
		if (TextUtils.isEmpty(text)) {
			return;
		}
		String url = intent.getStringExtra(EXTRA_MEGLINK);
		Event event = url != null ? EventsManager.getInstance().getEventFromMeglink(url) : null;
		if (event == null) {
			event = EventsManager.getInstance().getCurrentEvent();
		}
		Message message = new Message(UUID.randomUUID().toString(), GenericMessage.TYPE_PUSH, System.currentTimeMillis(),
				null, text, url, false, event != null ? event.getUuid() : null);
		MessageManager.getInstance(context).storeMessage(message);

		// the message's detail view, in its event
		String meglink = event != null ? "meglink://events/" + event.getIdentifier() + "/message/" + message.getUuid()
				: message.getDetailViewMeglink();
		MultiEventsApplication.getInstance().pushNotificationMessage = text;
		MultiEventsApplication.getInstance().pushNotificationMeglink = meglink;

		Intent broadcast = new Intent(EventsManager.getInstance().isEventsListEnabled()
				? "MULTI_EVENT_PUSH_NOTIFICATION_INTENT_ACTION" : "SINGLE_EVENT_PUSH_NOTIFICATION_INTENT_ACTION");
		broadcast.setPackage(context.getPackageName());
		broadcast.putExtra("PUSH_NOTIFICATION_MESSAGE_EXTRA", text);
		broadcast.putExtra("PUSH_NOTIFICATION_MEGLINK_EXTRA", meglink);
		context.sendBroadcast(broadcast);

		showNotification(context, message.getUuid().hashCode(), R.drawable.list_push_notification, text);
	}

	/**
	 * A status-bar notification with the text; a tap starts the app, which then opens the pending
	 * notification (NotificationLauncher).
	 */
	public static void showNotification(Context context, int id, int icon, String text) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
					context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_HIGH));
		}
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
				.setSmallIcon(icon)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setAutoCancel(true);
		if (launch != null) {
			builder.setContentIntent(PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		manager.notify(id, builder.build());
	}
}
