/*
 * Runs message-centre flows under Robolectric, using the app's singletons and a stub HTTP server
 * that is stopped once after all tests. The first test stores an incoming conversation and a push
 * for the open event, then reads each back through its own loader's cursor, turned into items by
 * MessageManager. This shows that the inbox and the notifications list each keep only their own
 * type. The second test starts the launcher list with no event open and hands a push intent to the
 * receiver. It then waits for the push's crouton, and pauses and resumes the list so the stored
 * push opens MainActivity with a message meglink.
 */
package com.meldavo.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldavo.ApplicationManager;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesJobsTest;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.MainActivity;
import com.meldavo.message.GenericMessage;
import com.meldavo.message.InboxLoader;
import com.meldavo.message.Inboxable;
import com.meldavo.message.Message;
import com.meldavo.message.MessageManager;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.push.PushNotificationReceiver;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The message centre's lists, and a push arriving and waiting for the next start. */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreJobsTest {

    @AfterClass
    public static void stopServer() {
        // Stops the stub server once for the whole class, after every test has run, rather than
        // after each test.
        StubServer.stop();
    }

    @Test
    public void theInboxAndTheNotificationsListShowStoredMessages() throws Exception {
        // The returned Application is the context that MessageManager and both loaders below are
        // built on.
        Application context = FavoritesJobsTest.openSampleEventLoggedIn("fa7e0001-0000-4000-8000-0000000000cc", "inbox-session");
        Event event = EventsManager.getInstance().getCurrentEvent();
        NetworkingMessage chat = new NetworkingMessage("chat-1");
        chat.setType(GenericMessage.TYPE_CONVERSATION);
        chat.setIncoming(true);
        chat.setRemoteParticipantUuid("fa7e0001-0000-4000-8000-0000000000dd");
        chat.setText("See you at the keynote");
        chat.setDateTime(new Date());
        chat.setEventUuid(event.getUuid());
        // Both messages are stored through MessageManager, so the two loaders below read the same
        // stored rows.
        MessageManager.getInstance(context).storeMessage(chat);
        MessageManager.getInstance(context).storeMessage(new Message("push-1", GenericMessage.TYPE_PUSH, System.currentTimeMillis(),
                null, "Doors open at nine", null, false, event.getUuid()));

        // The inbox loader is given the event identifier, while the notifications loader is given
        // the event uuid.
        assertEquals(List.of("chat-1"), uuids(context, new InboxLoader(context, event.getIdentifier()).loadCursor()));
        assertEquals(List.of("push-1"), uuids(context, new NotificationsLoader(context, event.getUuid()).loadCursor()));
    }

    @Test
    public void anArrivingPushIsShownAndOpensAtTheNextStart() throws Exception {
        // Singletons are reset and no event is current, so the launcher starts fresh and does not
        // reuse the previous test's event.
        FavoritesJobsTest.resetSingletons();
        EventsManager.getInstance().setCurrentEvent(null);
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<EventsListActivity> list = Robolectric.buildActivity(EventsListActivity.class, launcher).setup();
        // Waits until the first-launch flag in the app preferences reads false. The default of
        // true keeps the wait going while the key is still absent.
        FavoritesJobsTest.await(() -> !ApplicationManager.getAppSharedPreferences(app).getBoolean("APPLICATION_LAUNCHED_FIRST_TIME", true));
        String event = EventsManager.getInstance().getDefaultEvent().getIdentifier();
        // A session detail meglink of the shape events/identifier/SESSION/uuid, sent as the push's
        // target.
        String session = "meglink://events/" + event + "/SESSION/5e550001-0000-4000-8000-000000000001";

        // Delivered straight to the receiver as a push intent, with the message text and the
        // meglink as extras.
        new PushNotificationReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "Doors open at nine").putExtra("meglink", session));
        // its crouton comes after the 2 s that gather notifications, behind any crouton still showing
        FavoritesJobsTest.await(() -> {
            // Each poll advances the main looper by 100 ms, so the delayed crouton post can run.
            // The await keeps polling until the text appears in the view tree.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return shows(list.get().getWindow().getDecorView(), "Doors open at nine");
        });

        // Takes every intent the first launch started, so the next one read is the one caused by
        // resuming.
        while (shadowOf(list.get()).getNextStartedActivity() != null) {
            // what the first launch started
        }
        // Pausing and resuming act as the next start of the list, the point at which the waiting
        // push is opened.
        list.pause().resume();
        Intent opened = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        String meglink = opened.getStringExtra("MAIN_ACTIVITY_OPEN_DIFFERENT_EVENT_MEGLINK");
        // The opened link points at a message inside the default event, not directly at the
        // session link.
        assertTrue(meglink.startsWith("meglink://events/" + event + "/message/"));
        // The message uuid is the last path segment of that meglink.
        String uuid = meglink.substring(meglink.lastIndexOf('/') + 1);
        // Opening the push leaves the default event with no unread notifications.
        assertEquals(0, MessageQueries.getInstance(app).countUnreadNotifications(EventsManager.getInstance().getDefaultEvent()));
        // The stored message keeps the push's session meglink as its URL.
        assertEquals(session, new Message(MessageQueries.getInstance(app).getMessageCursor(uuid)).getUrl());
    }

    /**
     * Turns a loader cursor into items through MessageManager and collects their uuids in the
     * order the cursor gives them.
     */
    private static List<String> uuids(Application context, android.database.Cursor cursor) {
        List<String> uuids = new ArrayList<>();
        for (Inboxable item : MessageManager.getInstance(context).messageCursorToItems(cursor)) {
            uuids.add(item.getUuid());
        }
        return uuids;
    }

    /**
     * Searches the view tree depth first for any TextView whose text contains the string. Leaf
     * views that are not TextViews give false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
