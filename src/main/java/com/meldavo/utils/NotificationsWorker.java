/*
 * Builds in-app notifications for networking meetings and favorite sessions, and re-runs itself
 * about once a minute as a background AsyncTask. Each run loads the current event's notification
 * messages into a map keyed by uuid. It then creates a reminder for each accepted meeting and
 * favorite session that starts within the next 15 minutes or is under way, unless a message of the
 * checked type is already stored under that uuid. Every generated message follows the same path:
 * it is stored by MessageManager, pushed to the backend through MessagingManagerZulip, then
 * announced by a broadcast. After the loops the run triggers an update check for the event, and
 * onPostExecute schedules a fresh worker on the handler.
 */
package com.meldavo.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;

import com.meldavo.LocalizationManager;
import com.meldavo.database.Session;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.MainActivity;
import com.meldavo.message.GenericMessage;
import com.meldavo.message.Inboxable;
import com.meldavo.message.Message;
import com.meldavo.message.MessageManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.nativenetworking.database.SessionQueries;
import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.nativenetworking.messaging.zulip.MessagingManagerZulip;
import com.meldavo.user_database.UserDatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Raw AsyncTask type, so doInBackground takes and returns plain Objects. Its parameters are
 * ignored and it always returns null.
 */
public class NotificationsWorker extends AsyncTask
{
    /**
     * Held weakly so a queued or running worker does not keep an Activity alive. Each use calls
     * get() again, and doInBackground and onPostExecute check it before doing work.
     */
    private WeakReference<Context> context;
    /**
     * Schedules the next run. When it is null the worker runs once and does not repeat.
     */
    private Handler handler;
    public NotificationsWorker(Context context, Handler handler)
    {
        super();

        this.context = new WeakReference<>(context);
        this.handler = handler;
    }

    /**
     * Reminder lead time in milliseconds: 15 × 60 × 1000 = 900000. It is public, static and
     * mutable, so a change affects all later checks.
     */
    public static long beforeTimeMillis = 15 * 60 * 1000; //15 mins

    /**
     * Picks a localized template and fills it with String.format. With reminder true it uses the
     * meeting reminder templates. Otherwise it switches on the status text: accepted, pending, and
     * any other status falls to the cancelled templates. The with-company variant is used only
     * when the remote attendee is found and has a non-null company; otherwise the without-company
     * template receives an empty string in place of the name.
     */
    private static String getMeetingReminderMessage(Context context, Meeting meeting, boolean reminder) {
        String time = meeting.getStartTimeString(context);
        String location = meeting.getLocation();
        // Looks up the other participant by the meeting's remote attendee uuid. The result may be
        // null, which each branch below checks.
        Attendee attendee = AttendeeQueries.getInstance(context).getAttendee(meeting.getRemoteAttendeeUuid());
        String status = Meeting.statusToString(meeting.getStatus());

        String message;
        if (reminder) {
            if (attendee != null && attendee.getCompany() != null) {
                String name = attendee.getFullName();
                String company = attendee.getCompany();

                message = String.format( LocalizationManager.getString("meeting_reminder_with_company_android"),
                        time, name, company, location);
            } else {
                message = String.format( LocalizationManager.getString("meeting_reminder_without_company_android"),
                        time, "", location);
            }
        } else {
            // A String switch throws NullPointerException on null, so status must be non-null
            // here.
            switch (status) {
                case "accepted":
                    if (attendee != null && attendee.getCompany() != null) {
                        String name = attendee.getFullName();
                        String company = attendee.getCompany();

                        message = String.format( LocalizationManager.getString("meeting_request_accepted_with_company_android"),
                                name, company);
                    } else {
                        message = String.format( LocalizationManager.getString("meeting_request_accepted_without_company_android"),
                               "");
                    }
                    break;
                case "pending":
                    if (attendee != null && attendee.getCompany() != null) {
                        String name = attendee.getFullName();
                        String company = attendee.getCompany();

                        message = String.format( LocalizationManager.getString("meeting_request_new_with_company_android"),
                                name, company);
                    } else {
                        message = String.format( LocalizationManager.getString("meeting_request_new_without_company_android"),
                               "");
                    }
                    break;
                default:
                    if (attendee != null && attendee.getCompany() != null) {
                        String name = attendee.getFullName();
                        String company = attendee.getCompany();

                        message = String.format(LocalizationManager.getString("meeting_request_cancelled_with_company_android"),
                                name, company);
                    } else {
                        message = String.format(LocalizationManager.getString("meeting_request_cancelled_without_company_android"),
                                "");
                    }
            }
        }

        return message;
    }

    /**
     * Stores a message built elsewhere, pushes it to the backend and sends it out as a meeting
     * notification broadcast, whatever the message's type.
     */
    public static void generateNotificationMessage(Context c, Message message) {
        MessageManager.getInstance(c).storeMessage(message);
        MessagingManagerZulip.getInstance(c).pushNotificationToBackend(message);

        //Update my meetings
        sendMeetingNotificationBroadcast(c, message);
    }

    /**
     * Turns a meeting into an incoming TYPE_MEETING message keyed by the meeting uuid. It records
     * the meeting row, stores the message with storeMessageWithReplace and refreshes observers of
     * allMeetings. The backend push happens in all cases, but the broadcast is sent only when
     * storing returns a positive id.
     */
    public static void generateMeetingMessage(Context c, Meeting meeting) {
        String messageText = getMeetingReminderMessage(c, meeting,false);

        NetworkingMessage message = new NetworkingMessage(meeting.getUuid());
        message.setDateTime(new Date(System.currentTimeMillis()));
        message.setEventUuid(EventsManager.getInstance().getCurrentEvent().getUuid());
        message.setIncoming(true);
        message.setRemoteParticipantUuid(meeting.getRemoteAttendeeUuid());
        message.setType(GenericMessage.TYPE_MEETING);
        message.setMeetingUuid(meeting.getUuid());
        message.setMeetingStatus(meeting.getStatus());
        message.setText(messageText);

        UserDatabaseHelper dbHelper = UserDatabaseHelper.getInstance(c);

        //Update meeting
        MeetingQueries.getInstance(c).insertMeetingRequest(meeting.toContentValues());
        //Save message
        long id = MessageManager.getInstance(c).storeMessageWithReplace(message);

        //Notify meetings screen
        dbHelper.notifyObserversOnUIThread("allMeetings");

        //push notification to zulip
        MessagingManagerZulip.getInstance(c).pushNotificationToBackend(message);

        //Update my meetings
        if(id > 0) {
            // Skipped when storeMessageWithReplace returned an id of 0 or less.
            sendMeetingNotificationBroadcast(c, message);
        }
    }

    /**
     * Builds the meeting reminder with the same fields as generateMeetingMessage, but with type
     * TYPE_MEETING_REMINDER and the reminder text. Unlike that method it does not touch the
     * meeting row or notify allMeetings, and it broadcasts whatever the store returned.
     */
    private void generateMeetingReminder(Meeting meeting) {
        String messageText = getMeetingReminderMessage(context.get(), meeting, true);

        NetworkingMessage message = new NetworkingMessage(meeting.getUuid());
        message.setDateTime(new Date(System.currentTimeMillis()));
        message.setEventUuid(EventsManager.getInstance().getCurrentEvent().getUuid());
        message.setIncoming(true);
        message.setRemoteParticipantUuid(meeting.getRemoteAttendeeUuid());
        message.setType(GenericMessage.TYPE_MEETING_REMINDER);
        message.setMeetingUuid(meeting.getUuid());
        message.setMeetingStatus(meeting.getStatus());
        message.setText(messageText);

        //save to database
        MessageManager.getInstance(context.get()).storeMessageWithReplace(message);
        //push notification to zulip
        MessagingManagerZulip.getInstance(context.get()).pushNotificationToBackend(message);

        //Update my meetings
        sendMeetingNotificationBroadcast(context.get(), message);
    }

    /**
     * Fills the session_reminder_android template with the title, start time and location, in that
     * order.
     */
    private String getSessionReminderMessage(Session session) {
        String title = session.title;
        String time = session.getStartTimeString(context.get());
        String location = session.location;

        String message = String.format( LocalizationManager.getString("session_reminder_android"),
                title, time, location);

        return message;
    }

    /**
     * Session reminders carry no remote participant or meeting fields. They refresh observers of
     * allFavorites rather than allMeetings before the push and the session broadcast.
     */
    private void generateSessionReminder(Session session) {
        String messageText = getSessionReminderMessage(session);
        NetworkingMessage message = new NetworkingMessage(session.uuid);
        message.setDateTime(new Date(System.currentTimeMillis()));
        message.setEventUuid(EventsManager.getInstance().getCurrentEvent().getUuid());
        message.setIncoming(true);
        message.setType(GenericMessage.TYPE_SESSION_REMINDER);
        message.setText(messageText);

        UserDatabaseHelper dbHelper = UserDatabaseHelper.getInstance(context.get());
        //save to database
        MessageManager.getInstance(context.get()).storeMessageWithReplace(message);
        dbHelper.notifyObserversOnUIThread("allFavorites");
        //push notification to zulip
        MessagingManagerZulip.getInstance(context.get()).pushNotificationToBackend(message);

        sendSessionNotificationBroadcast(context.get(), message);
    }

    /**
     * Receivers identify the notification by the action string. They read the text, the logged-in
     * attendee uuid and the message's event uuid from the three extras.
     */
    private static void sendMeetingNotificationBroadcast(Context context, GenericMessage message) {
        Intent broadcastIntent = new Intent("BROADCAST_NETWORKING_MEETING_REMINDER_RECEIVED");
        broadcastIntent.putExtra("BROADCAST_PARAM_RESULT", message.getText());
        broadcastIntent.putExtra("BROADCAST_SECOND_PARAM_RESULT", EventsManager.getInstance().getLoggedAttendeeUuid());
        broadcastIntent.putExtra("BROADCAST_THIRD_PARAM_RESULT", message.getEventUuid());
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the same extras as the meeting broadcast under a session-specific action, so
     * receivers can tell the two apart.
     */
    private static void sendSessionNotificationBroadcast(Context context, GenericMessage message) {
        Intent broadcastIntent = new Intent("BROADCAST_NETWORKING_SESSION_REMINDER_RECEIVED");
        broadcastIntent.putExtra("BROADCAST_PARAM_RESULT", message.getText());
        broadcastIntent.putExtra("BROADCAST_SECOND_PARAM_RESULT", EventsManager.getInstance().getLoggedAttendeeUuid());
        broadcastIntent.putExtra("BROADCAST_THIRD_PARAM_RESULT", message.getEventUuid());
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * True when the item starts before now plus the lead time and has not yet ended. Example with
     * the 15-minute lead, for an item from 10:10 to 11:00: at 10:00, 10:15 > 10:10 and 10:00 <
     * 11:00, so true; at 09:50, 10:05 is not after 10:10, so false; at 11:00 it has ended, so
     * false.
     */
    private boolean shouldGenerateReminder(long startTime, long endTime) {
        long now = System.currentTimeMillis();
        long reminderTime = now + beforeTimeMillis;

        if (reminderTime > startTime && now < endTime) {
            return  true;
        }

        return false;
    }

    @Override
    protected Object doInBackground(Object[] objects)
    {
        Event event = EventsManager.getInstance().getCurrentEvent();
        // Without a current event or a live context there is nothing to check, and returning here
        // also skips the update check. onPostExecute still runs afterwards and reschedules if the
        // context is alive.
        if (event == null || context.get() == null)
        {
            return null;
        }

        // Names the executor thread, which helps identify it in debugging. The name persists on
        // that thread after the task ends.
        Thread.currentThread().setName("NotificationsWorker");

        // Loads the stored notification messages for the current event into a map keyed by uuid,
        // so the loops below can detect reminders that were already created.
        Cursor cursor = MessageQueries.getInstance(context.get()).getNotificationsMessagesCursor(EventsManager.getInstance().getCurrentEvent().getUuid());
        HashMap<String, Inboxable> messagesHashMap = MessageManager.getInstance(context.get()).messageCursorToItemsHashMap(cursor);

        // The map is fully built at this point, so the cursor is no longer needed.
        if(cursor != null && !cursor.isClosed())
            cursor.close();

        //check for meeting reminders
        List<Meeting> meetings = MeetingQueries.getInstance(context.get()).getAllAcceptedMeetings(context.get());
        // A meeting gets a reminder unless a message with type 6 is already stored under its uuid.
        // This stops later runs from repeating it, while a stored message of any other type under
        // that uuid does not block it.
        for (Meeting meeting : meetings) {
            long startTime = meeting.getStartDate();
            long endTime = meeting.getEndDate();

            if (shouldGenerateReminder(startTime, endTime)) {
                // The repeated containsKey is redundant; the condition reduces to "no entry, or an
                // entry whose type is not 6".
                if (!messagesHashMap.containsKey(meeting.getUuid()) || (messagesHashMap.containsKey(meeting.getUuid()) && messagesHashMap.get(meeting.getUuid()).getType() != 6)) {
                    generateMeetingReminder(meeting);
                }
            }
        }

        // Favorite sessions go through the same window test and duplicate check, against type 5.
        List<Session> favoriteSessions = SessionQueries.getInstance(context.get()).getAllFavoriteSessionsFromDB();
        for (Session session : favoriteSessions) {
            long startTime = session.startTime;
            long endTime = session.endTime;

            if (shouldGenerateReminder(startTime, endTime)) {
                // As for meetings, keyed by the session uuid, with the session reminder's type 5.
                if (!messagesHashMap.containsKey(session.uuid) || (messagesHashMap.containsKey(session.uuid) && messagesHashMap.get(session.uuid).getType() != 5)) {
                    generateSessionReminder(session);
                }
            }
        }

        // Re-reads the current event, which may have changed during the loops, before asking it to
        // check for and download updates using the application context.
        Event e = EventsManager.getInstance().getCurrentEvent();
        if (e != null && context.get() != null)
        {
            e.checkForAndDownloadUpdates(context.get().getApplicationContext(), true, false);
        }

        return null;
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Object o)
    {
        super.onPostExecute(o);

        // Rescheduling stops once the context has been collected, which ends the one-minute cycle.
        if (context.get() != null)
        {
            if(handler != null)
            {
                // Posts after 1 × 60 × 1000 = 60000 ms. A new worker is created each time because
                // an AsyncTask can be executed only once.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // context.get() is read again when the delay ends and may be null by then.
                        // In that case the new worker's doInBackground returns early and its
                        // onPostExecute does not reschedule.
                        NotificationsWorker notificationsWorker = new NotificationsWorker(context.get(), handler);

                        //no matter of the event is changed the executor service could have been shutdown
                        if (MainActivity.notificationsWorkerExecutorService != null && !MainActivity.notificationsWorkerExecutorService.isShutdown())
                        {
                            // Runs on the executor held by MainActivity. When that executor is
                            // null or shut down, the worker is dropped and the cycle stops.
                            notificationsWorker.executeOnExecutor(MainActivity.notificationsWorkerExecutorService);
                        }
                    }
                }, 1 * 60 * 1000);
            }
        }
    }
}
