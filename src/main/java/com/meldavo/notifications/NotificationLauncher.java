/*
 * Turns pending notification data, held as public fields or setters on the application singleton,
 * into navigation: session reminders first, then push messages, then beacon alerts. Each handler
 * does nothing when its key string is null or empty. Otherwise it marks the related message as
 * read, redirects through the dialog manager to a meglink, and clears its fields so a later launch
 * does not act on the same data again.
 */
package com.meldavo.notifications;

import android.content.Context;
import android.text.TextUtils;

import com.meldavo.MultiEventsApplication;
import com.meldavo.dialogs.MegDialogManager;
import com.meldavo.favorites.SessionReminderManager;
import com.meldavo.message.MessageManager;
import com.meldavo.utils.MeglinkUtils;

public class NotificationLauncher {

    private final MegDialogManager megDialogManager;
    private final MessageManager messageManager;

    public NotificationLauncher(Context context){
        megDialogManager = new MegDialogManager(context);
        messageManager = MessageManager.getInstance(context);
    }

    /**
     * The handlers are independent, so one call can trigger up to three redirects.
     */
    public void launch() {
        launchSessionReminder();
        launchPush();
        launchBeacon();
    }

    private void launchPush() {
        final String pushNotificationMessage = MultiEventsApplication.getInstance().pushNotificationMessage;
        final String pushNotificationMeglink = MultiEventsApplication.getInstance().pushNotificationMeglink;
        // Only the message text decides the branch; the stored meglink is passed on as read.
        if(!TextUtils.isEmpty(pushNotificationMessage)) {
            messageManager.markMessageAsReadByMeglink(pushNotificationMeglink, 3);
            megDialogManager.redirectToMeglink(pushNotificationMeglink);
            MultiEventsApplication.getInstance().pushNotificationMessage = null;
            MultiEventsApplication.getInstance().pushNotificationMeglink = null;
        }
    }

    private void launchSessionReminder() {
        final String sessionReminder = MultiEventsApplication.getInstance().sessionReminder;
        final String uuid = MultiEventsApplication.getInstance().sessionReminderUuid;
        final String sessionEventIdentifier = MultiEventsApplication.getInstance().sessionReminderEventIdentifier;
        if(!TextUtils.isEmpty(sessionReminder)) {
            // The meglink is built from the stored event identifier and uuid before those fields
            // are cleared below.
            final String meglink = SessionReminderManager.getMeglinkFromUuid(sessionEventIdentifier, uuid);
            messageManager.markAsRead(uuid, 5);
            megDialogManager.redirectToMeglink(meglink);
            // Event name and icon are cleared too, although this method never reads them.
            MultiEventsApplication.getInstance().sessionReminder = null;
            MultiEventsApplication.getInstance().sessionReminderUuid = null;
            MultiEventsApplication.getInstance().sessionReminderEventName = null;
            MultiEventsApplication.getInstance().sessionReminderEventIcon = null;
            MultiEventsApplication.getInstance().sessionReminderEventIdentifier = null;
        }
    }

    private void launchBeacon() {
        // The value tested here is the beacon notification URI.
        final String beaconTitle = MultiEventsApplication.getInstance().getBeaconNotificationUri();
        if(!TextUtils.isEmpty(beaconTitle)){
            final String meglink = MeglinkUtils.constructMeglinkWithEventIdentifier(beaconTitle);
            messageManager.markMessageAsReadByMeglink(meglink, 4);
            megDialogManager.redirectToMeglink(meglink);
            // Resets all four beacon fields, not just the URI used above.
            MultiEventsApplication.getInstance().setBeaconNotificationContent(null);
            MultiEventsApplication.getInstance().setBeaconNotificationTitle(null);
            MultiEventsApplication.getInstance().setBeaconNotificationUri(null);
            MultiEventsApplication.getInstance().setBeaconNotificationUUID(null);
        }
    }

}
