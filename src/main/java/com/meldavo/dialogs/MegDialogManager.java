/*
 * Shows the app's in-app alerts: brief banner notifications (Crouton) for push, session,
 * networking message and meeting events, plus several confirmation and password dialogs. Incoming
 * notifications are not shown at once. The add methods wrap them in MegNotification objects, push
 * them onto a shared stack and restart a two-second timer. When the timer runs out, the stack is
 * drained. A lone entry is routed to its matching show method, while several become one summary
 * banner. The other show and dialog methods run directly on the context passed in, which they cast
 * to Activity or FragmentActivity.
 */
package com.meldavo.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.SessionReminderManager;
import com.meldavo.listview.ListQueryProvider;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.message.MessageManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.notifications.Configuration;
import com.meldavo.notifications.Crouton;
import com.meldavo.notifications.LifecycleCallback;
import com.meldavo.notifications.Style;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.receiver.MegNotification;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.Utils;

import java.util.Iterator;
import java.util.Stack;

public class MegDialogManager {

    /**
     * Pending notifications gathered during the current two-second window. It is also the lock
     * object, so pushes and the drain in showAllMegNotification never interleave, and it is
     * emptied after every drain.
     */
    private final Stack<MegNotification> megNotifications;

    private final Context context;
    private final MessageManager messageManager;
    /**
     * Single-shot two-second delay, since onTick does nothing and the interval equals the total.
     * Restarting it on every push means a burst is shown only once two seconds pass with no new
     * arrival. For example, pushes at 0 s, 1 s and 1.5 s are all shown together at 3.5 s.
     */
    private CountDownTimer mCountDownTimer = new CountDownTimer(2000, 2000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            isCounterRunning = false;
            showAllMegNotification();
        }
    };
    /**
     * Tells startCountdownTimer whether a countdown is pending. It is cleared in onFinish before
     * the drain, so a push made during the drain starts a fresh window.
     */
    private volatile boolean isCounterRunning = false;

    private ToneGenerator toneG;

    public MegDialogManager(Context context) {
        this.context = context;
        messageManager = MessageManager.getInstance(context);
        megNotifications = new Stack<>();
    }

    /**
     * Every banner uses the same dark grey background, with a text colour derived from that grey,
     * centred content, a 48 dp height and the given icon.
     */
    private Style getStyle(int drawableResourceId) {
        int defColor = Color.parseColor("#444444");
        return new Style.Builder()
                .setBackgroundColorValue(defColor)
                .setGravity(Gravity.CENTER)
                .setImageResource(drawableResourceId)
                .setTextColorValue(ColorUtils.getMatchingForegroundColorForBackgroundColor("#444444"))
                .setHeight(Utils.dpToPx(48, context))
                .build();
    }

    /**
     * Banners stay on screen for 5000 ms.
     */
    private Configuration getConfiguration() {
        return new Configuration.Builder()
                .setDuration(5000)
                .build();
    }

    /**
     * Builds a banner with the message parsed as HTML and switches the window to full screen while
     * it shows. The removal callback turns system UI visibility back on, so the status bar returns
     * however the banner goes away: timeout, tap or hide().
     */
    private Crouton createCrouton(String message, int iconDrawable){
        Crouton c = Crouton.makeText((Activity)context, Html.fromHtml(message), getStyle(iconDrawable));
        if(context != null){
            ((Activity)context).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        c.setConfiguration(getConfiguration());
        c.setLifecycleCallback(new LifecycleCallback() {
            @Override
            public void onDisplayed() {

            }

            @Override
            public void onRemoved() {
                if (context != null) {
                    ((Activity)context).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        });
        return c;
    }

    /**
     * Shows a push banner. Tapping it marks the message read, opens its meglink through
     * FragmentLauncher and hides the banner.
     */
    public void showPushNotificationDialog(String message, final String meglink) {
        final Crouton crouton = createCrouton(message, R.drawable.list_push_notification);
        // In edit mode no click listener is attached, so the banner is shown but leads nowhere.
        // The same check appears in every banner below.
        if (!FragmentUtils.isEditModeEnabled((FragmentActivity) context)) {
            crouton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) context).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    // a push row has type 3 (as NotificationLauncher marks it)
                    messageManager.markMessageAsReadByMeglink(meglink, 3);
                    launchMeglink(meglink, crouton);
                }
            });
        }
        crouton.show();
    }

    /**
     * Queues a push notification for the batching path instead of showing it now. withSound
     * decides whether the beep and vibration fire when it is displayed alone.
     */
    public void addPushNotificationDialog(String message, String meglink, boolean withSound) {
        MegNotification notification = new MegNotification();
        notification.type = MegNotification.NotificationTYPE.PUSH;
        notification.message = message;
        notification.meglink = meglink;
        notification.shouldVibrateAndBeep = withSound;
        pushMegNotification(notification);
    }

    /**
     * Queues a session reminder. The session UUID and event identifier are kept so the reminder
     * link can be rebuilt when it is shown.
     */
    public void addSessionNotificationDialog(String message, String sessionUuid, String eventIdentifier, boolean withSound) {
        MegNotification notification = new MegNotification();
        notification.type = MegNotification.NotificationTYPE.SESSION;
        notification.sessionUuid = sessionUuid;
        notification.eventIdentifier = eventIdentifier;
        notification.message = message;
        notification.shouldVibrateAndBeep = withSound;
        pushMegNotification(notification);
    }

    /**
     * The meglink is resolved from the event and session identifiers before the banner is built. A
     * tap marks the session row read, then redirects and hides the banner.
     */
    public void showSessionReminderNotificationDialog(String message, final String sessionId, String eventIdentifier) {
        final String meglink = SessionReminderManager.getMeglinkFromUuid(eventIdentifier, sessionId);
        final Crouton crouton = createCrouton(message, R.drawable.we_audit_debate);
        if (!FragmentUtils.isEditModeEnabled((FragmentActivity) context)) {
            crouton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageManager.getInstance(context).markAsRead(sessionId, 5);
                    redirectToMeglink(meglink);
                    crouton.hide();
                }
            });
        }
        crouton.show();
    }

    /**
     * Routes a meglink according to which activity owns this manager. Nothing happens if the event
     * named in the link is unknown, or if the context is neither activity type.
     */
    public void redirectToMeglink(String meglink) {
        String eventIdentifier = MeglinkUtils.getEventIdentifierFromMeglink(meglink);
        Event event = EventsManager.getInstance().getEventWithIdentifier(eventIdentifier);
        if (event != null) {
            // From the events list, the list activity closes first when the events list feature is
            // off. The event is then launched only if permissions allow access to it.
            if (context instanceof EventsListActivity) {
                if (!EventsManager.getInstance().isEventsListEnabled()) {
                    ((EventsListActivity) context).finish();
                }
                if (PermissionsManager.getInstance(context).isEventAccessible(event)) {
                    FragmentUtils.launchEvent(event, context, meglink);
                }
            } else if (context instanceof MainActivity) {
                // Inside an event, a link for the current event opens in place. A link for another
                // event goes out as a broadcast that brings up the events list with that link.
                if (FragmentUtils.isMeglinkFromCurrentEvent(meglink)) {
                    FragmentLauncher.handleMeglink((FragmentActivity) context, "", meglink, 0, null);
                } else {
                    FragmentUtils.sendBroadcastToLaunchEventsList(context, meglink);
                }
            }
        }
    }

    /**
     * Holo dialog with localized title and message. The caller's listener is attached to the OK
     * button only.
     */
    public void showExtractionCrashDialogue(DialogInterface.OnClickListener listener) {
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog_NoActionBar);
        String title = LocalizationManager
                .getString("extraction_error_title");

        String message = LocalizationManager
                .getString("extraction_error_message");
        new AlertDialog.Builder(contextThemeWrapper).setMessage(message)
                .setTitle(title).setPositiveButton(LocalizationManager.getString("ok"), listener).create().show();
    }

    /**
     * Opens the link first and then hides the banner. The banner's removal callback restores
     * system UI visibility.
     */
    private void launchMeglink(String meglink, Crouton crouton) {
        FragmentLauncher.handleMeglink((FragmentActivity) context, "", meglink, 0, null);
        crouton.hide();
    }

    /*
    Networking Messages Notifications
     */
    public void addNetworkingMessageNotificationDialog(String attendeeUuid, String eventIdentifier, String message, boolean withSound) {
        MegNotification notification = new MegNotification();
        notification.type = MegNotification.NotificationTYPE.MESSAGE;
        notification.attendeeUuid = attendeeUuid;
        notification.eventIdentifier = eventIdentifier;
        notification.message = message;
        notification.shouldVibrateAndBeep = withSound;
        pushMegNotification(notification);
    }

    /**
     * Prefixes the text with the sender's full name when the attendee is found locally. The
     * banner's tag then holds a link to that conversation, or to the networking inbox when no
     * attendee is found. The click handler reads the link back from the clicked view's tag rather
     * than rebuilding it.
     */
    public void showNetworkingMessageNotification(String attendeeUuid, String eventIdentifier, String message){
        Attendee a = AttendeeQueries.getInstance(context).retrieveAttendeeWithDetails(attendeeUuid);
        message = (a != null)? a.getFullName() + ": " + message : message;
        final Crouton crouton = createCrouton(message, R.drawable.we_message);
        crouton.setTag((a != null)? "meglink://networking/conversation?attendee_uuid="+a.getUuid(): "meglink://networking/inbox");

        if (!FragmentUtils.isEditModeEnabled((FragmentActivity) context)) {
            crouton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = (String) v.getTag();
                    FragmentLauncher.handleMeglink((FragmentActivity) context, "", tag, 0, null);
                    crouton.hide();
                }
            });
        }
        crouton.show();
    }

    //Toast From Scanning Attendee Almost Same As Networking Messages
    public void showScanSuccessfulMessage(String uuid) {
        Attendee a = AttendeeQueries.getInstance(context).getAttendee(uuid);
        Toast.makeText(context.getApplicationContext(), a.getFullName()
                + " " + LocalizationManager.getString("was_added"),
                Toast.LENGTH_SHORT).show();
        vibrateAndBeep();
    }

    /**
     * Scan failure always gets a toast plus beep and vibration, with no banner.
     */
    public void showScanFailedMessage() {
        Toast.makeText(context.getApplicationContext(), LocalizationManager.getString("scan_failed_message"), Toast.LENGTH_SHORT).show();
        vibrateAndBeep();
    }

    /*
    Meeting Reminder Notifications
     */
    public void showReminderNotification(String message, String eventUuid) {
        Crouton crouton = createCrouton(message, R.drawable.we_message);
        crouton.setTag("meglink://events/" + EventsManager.getInstance().getCurrentEvent().getIdentifier() + "/general/inbox");

        if (!FragmentUtils.isEditModeEnabled((FragmentActivity) context)) {
            final Crouton finalCrouton = crouton;
            crouton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = (String) v.getTag();
                    FragmentLauncher.handleMeglink((FragmentActivity) context, "", tag, 0, null);
                    finalCrouton.hide();
                }
            });
        }

        crouton.show();
        vibrateAndBeep();
    }

    /**
     * Queues a meeting reminder as a MEETING entry. Sound is forced on, and eventIdentifier stays
     * empty when eventUuid matches no event.
     */
    public void addReminderNotification(String message, String eventUuid) {
        String eventIdentifier = "";
        Event e = EventsManager.getInstance().getEventWithUuid(eventUuid);
        if (e != null) {
            eventIdentifier = e.getIdentifier();
        }
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();

        MegNotification notification = new MegNotification();
        notification.type = MegNotification.NotificationTYPE.MEETING;
        notification.eventUuid = eventUuid;
        notification.eventIdentifier = eventIdentifier;
        notification.message = message;
        notification.shouldVibrateAndBeep = true;
        // A non-null meglink is what showOneNotificationDialog uses to tell a reminder apart from
        // a networking meeting update, because both share the MEETING type.
        notification.meglink = "meglink://events/" + currentEvent.getIdentifier() + "/general/inbox";
        pushMegNotification(notification);
    }

    /*
    Networking Meeting Notifications
     */
    public void addNetworkingMeetingMessageDialog(String meetingUuid, int meetingStatus, String eventIdentifier, boolean withSound) {
        MegNotification notification = new MegNotification();
        notification.type = MegNotification.NotificationTYPE.MEETING;
        notification.meetingUuid = meetingUuid;
        notification.eventIdentifier = eventIdentifier;
        notification.meetingStatus = meetingStatus;
        notification.shouldVibrateAndBeep = withSound;
        pushMegNotification(notification);
    }

    /**
     * Statuses 1 to 5 replace the message with a localized string, and 4 and 5 both use the
     * cancelled text. Any other status keeps the message as passed. The event identifier is
     * appended in parentheses, and the parentheses are left empty when it is null.
     */
    public void showNetworkingMeetingMessageNotification(String message, String meetingUuid, int meetingStatus, String eventIdentifier) {
        String eventLabel = (eventIdentifier != null)? eventIdentifier : "";
        switch (meetingStatus) {
            case 1:
                message = LocalizationManager.getString("new_meeting_notification");
                break;
            case 2:
                message = LocalizationManager.getString("meeting_accepted_notification");
                break;
            case 3:
                message = LocalizationManager.getString("meeting_declined_notification");
                break;
            case 4:
                message = LocalizationManager.getString("meeting_cancelled_notification");
                break;
            case 5:
                message = LocalizationManager.getString("meeting_cancelled_notification");
                break;
        }

        final Crouton crouton = createCrouton(message + " ("+eventLabel+")", R.drawable.we_meeting);
        String url = "meglink://networking/inbox";
        if (meetingUuid != null) {
            url = "meglink://networking/meetings?meeting_uuid=" + meetingUuid;
            if (eventIdentifier != null) {
                url = "meglink://events/" + eventIdentifier + "/networking/meetings?meeting_uuid=" + meetingUuid;
            }
        }
        crouton.setTag(url);
        if (!FragmentUtils.isEditModeEnabled((FragmentActivity) context)) {
            crouton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = (String) v.getTag();
                    FragmentLauncher.handleMeglink((FragmentActivity) context, "", tag, 0, null);
                    crouton.hide();
                }
            });
        }
        crouton.show();
    }


    /**
     * Static, so it can be used without a manager instance. It asks for the documents password
     * and, on success, opens the meglink with the filter carried in a ListQueryProvider.
     */
    public static void showDocumentsAuthenticationDialog(final FragmentActivity activity, final DatabaseEntityHelper.DatabaseEntityAliases listType, final String filterApplied, final String meglink) {
        new AuthenticationDialog(activity) {
            public void onClick(View v) {
                if (v.getId() == R.id.btnAuthenticationDialogVerify) {
                    String password = getPassword();
                    String correctPassword = CurrentEventConfigurationProvider.getDocumentsPasswordValue();
                    boolean isValidCredentials;
                    // The event configuration decides whether the comparison is exact or ignores
                    // letter case.
                    if (CurrentEventConfigurationProvider.isDocumentsPasswordCaseSensitiveEnabled()) {
                        isValidCredentials = password.equals(correctPassword);
                    } else {
                        isValidCredentials = password.equalsIgnoreCase(correctPassword);
                    }

                    if (isValidCredentials) {
                        dismiss();
                        // The flag key is the list type's string form plus "_authenticated", saved
                        // in the event's shared preferences. apply() writes it asynchronously, and
                        // the fragment launch that follows does not wait for the write.
                        SharedPreferences prefs = EventsManager.getEventSharedPreferences(getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        String authenticatedFlag = String.valueOf(listType) + "_authenticated";
                        editor.putBoolean(authenticatedFlag, true).apply();

                        ListQueryProvider provider = new ListQueryProvider();
                        provider.query = filterApplied;
                        FragmentLauncher.handleMeglink(activity, "", meglink, 0, provider);

                    } else {
                        // On a wrong password the field is cleared and an error dialog appears.
                        // The password dialog stays open for another try.
                        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Dialog_NoActionBar);
                        AlertDialog errorDialog = new AlertDialog.Builder(contextThemeWrapper)
                                .setMessage(LocalizationManager.getString("invalid_password_message"))
                                .setPositiveButton(LocalizationManager.getString("ok"), null).create();
                        setPassword("");
                        errorDialog.show();
                    }
                } else if (v.getId() == R.id.btnAuthenticationDialogCancel) {
                    dismiss();
                }
            }
        }.show();
    }

    /**
     * Show logout dialog
     */
    public void showLogoutDialog(final FragmentActivity fragmentActivity) {
        // Asks for confirmation before logging out. Only the positive button calls handleLogout,
        // while cancel just closes the dialog.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(fragmentActivity, android.R.style.Theme_Holo_Dialog_NoActionBar);
        new AlertDialog.Builder(contextThemeWrapper).setTitle(LocalizationManager.getString("logout_alert_title"))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(LocalizationManager.getString("logout_alert_message"))
                .setPositiveButton(LocalizationManager.getString("yes"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FragmentUtils.handleLogout(fragmentActivity);
                            }
                        })
                .setNegativeButton(LocalizationManager.getString("cancel"), null)
                .create().show();
    }


    /*
    Confirmation dialog for importing favorites from XML
    @sessionsCount and @speakersCount are shown in the dialog message
     */
    public void showXmlImportDialog(final DialogInterface.OnClickListener dialogClickListener,  final int sessionsCount, final int speakersCount) {
        // The localized template receives sessionsCount and then speakersCount as its two format
        // arguments, in that order. The confirm action belongs entirely to the caller's listener.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog_NoActionBar);
        AlertDialog alertDialog = new AlertDialog.Builder(contextThemeWrapper)
                .setTitle(LocalizationManager.getString("import_favorites_xml"))
                .setMessage(String.format(LocalizationManager.getString("import_favorites_xml_message_confirm"), sessionsCount, speakersCount))
                .setPositiveButton(LocalizationManager.getString("yes"), dialogClickListener)
                .setNegativeButton(LocalizationManager.getString("cancel"), null)
                .create();
        alertDialog.show();
    }

    /**
     * Dialog to notify the user that a meglink for an event different than the current one was opened
     */
    public void showChangeEventDialog(final String meglink) {
        // Nothing is shown when the meglink resolves to no known event.
        Event e = EventsManager.getInstance().getEventFromMeglink(meglink);
        if (e != null) {
            // Copies the field into a final local for the anonymous listener. The listener opens
            // the events list with the original meglink so the other event can be entered there.
            final Context context = this.context;
            final String eventIdentifier = e.getIdentifier();

            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog_NoActionBar);
            AlertDialog dialog = new AlertDialog.Builder(contextThemeWrapper)
                    .setMessage(String.format(LocalizationManager.getString("open_event_prompt_message"), eventIdentifier))

                    .setPositiveButton(LocalizationManager.getString("yes"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    FragmentUtils.launchEventsList(context, meglink);
                                }
                            })
                    .setNegativeButton(LocalizationManager.getString("no"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();

            // The title is set on the built dialog, after create(), rather than through the
            // builder.
            dialog.setTitle(LocalizationManager.getString("open_event_prompt_title"));
            dialog.show();

        }
    }

    /**
     * Must be called for every queued notification. Each push restarts the countdown, which
     * extends the current batching window.
     */
    private void pushMegNotification(MegNotification notification) {
        synchronized (megNotifications) {
            megNotifications.push(notification);
            startCountdownTimer();
        }
    }

    /**
     * The stack is emptied in both branches. In the single case pop() removes the entry, and
     * clear() then covers the multi case, where the entries were only iterated.
     */
    private void showAllMegNotification() {
        synchronized (megNotifications) {
            if (megNotifications.size() > 1) {
                showMultiNotificationDialog();
            } else {
                MegNotification notification = megNotifications.pop();
                showOneNotificationDialog(notification);
            }
            megNotifications.clear();
        }
    }

    /**
     * Counts queued entries by type and ORs their sound flags. One summary banner is shown,
     * followed by at most one beep and vibration for the whole batch.
     */
    private void showMultiNotificationDialog() {
        int meeting = 0;
        int message = 0;
        int push = 0;
        int session = 0;
        MegNotification megNotification;
        boolean anyWithSound = false;
        Iterator<MegNotification> i = megNotifications.iterator();
        while (i.hasNext()) {
            megNotification = i.next();
            anyWithSound |= megNotification.shouldVibrateAndBeep;
            switch (megNotification.type) {
                case MESSAGE:
                    message++;
                    break;
                case MEETING:
                    meeting++;
                    break;
                case SESSION:
                    session++;
                    break;
                case PUSH:
                    push++;
                    break;
                default:
                    break;
            }
        }
        showMultipleTypeNotifications(meeting, message, push, session);
        if (anyWithSound) {
            vibrateAndBeep();
        }
    }

    /**
     * Joins the non-zero counts with " & " and then trims the trailing three characters. For
     * example, meeting=2 and message=1 give "2 <meetings text> & 1 <messages text> & ", which
     * becomes "2 <meetings text> & 1 <messages text>". If all counts are zero, the string stays
     * empty and is not trimmed.
     */
    private void showMultipleTypeNotifications(int meeting, int message, int push, int session) {
        String data = "";

        if (meeting > 0) {
            data += meeting + " " + LocalizationManager.getString("new_meeting_notifications") + " & ";
        }
        if (message > 0) {
            data += message + " " + LocalizationManager.getString("new_messages") + " & ";
        }
        if (push > 0) {
            data += push + " " + LocalizationManager.getString("push messages") + " & ";
        }
        if (session > 0) {
            data += session + " " + LocalizationManager.getString("sessions") + " & ";
        }
        if (data.length() > 3) {
            data = data.substring(0, data.length() - 3);
        }
        final Crouton crouton = createCrouton(data, R.drawable.we_message);
        if (!FragmentUtils.isEditModeEnabled((FragmentActivity) context)) {
            final int meetingCount = meeting;
            final int messageCount = message;
            crouton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Meetings take priority over messages when choosing where a tap goes. A batch
                    // of only push or session entries gets a tap that just hides the banner.
                    if (meetingCount > 0) {
                        FragmentUtils.openMeetingListView((FragmentActivity) context);
                    } else if (messageCount > 0) {
                        FragmentUtils.openInboxScreen((FragmentActivity) context);
                    }
                    crouton.hide();
                }
            });
        }
        crouton.show();
    }

    /**
     * The stored eventIdentifier is passed along for every type except PUSH and a meeting
     * reminder (a MEETING with a meglink), which shows with its stored event inbox link.
     */
    private void showOneNotificationDialog(MegNotification megNotification) {
        switch (megNotification.type) {
            case MESSAGE:
                showNetworkingMessageNotification(megNotification.attendeeUuid,megNotification.eventIdentifier, megNotification.message);
                break;
            case MEETING:
                // A meeting reminder returns early, so the sound check below is skipped for it.
                // showReminderNotification beeps and vibrates on its own.
                if (megNotification.meglink != null) {
                    showReminderNotification(megNotification.message, megNotification.eventUuid);
                    return;
                }
                showNetworkingMeetingMessageNotification(megNotification.message,megNotification.meetingUuid,megNotification.meetingStatus,megNotification.eventIdentifier);
                break;
            case PUSH:
                showPushNotificationDialog(megNotification.message, megNotification.meglink);
                break;
            case SESSION:
                showSessionReminderNotificationDialog(megNotification.message, megNotification.sessionUuid, megNotification.eventIdentifier);
                break;
        }
        // Runs only when shouldVibrateAndBeep was set.
        if (megNotification.shouldVibrateAndBeep) {
            vibrateAndBeep();
        }
    }

    private void vibrateAndBeep() {
        // One generator, created on first use and reused, on the notification stream at volume 100
        // (the top of its 0–100 scale), followed by a 500 ms vibration. The app needs the VIBRATE
        // permission.
        if (toneG == null) {
            toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        }
        toneG.startTone(ToneGenerator.TONE_PROP_BEEP);
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500);
    }

    /**
     * Starts the countdown, or cancels and restarts it if one is already pending. Either way it
     * finishes two seconds after the most recent push.
     */
    private void startCountdownTimer() {
        if (!isCounterRunning) {
            isCounterRunning = true;
            mCountDownTimer.start();
        } else {
            mCountDownTimer.cancel();
            mCountDownTimer.start();
        }
    }
}
