/*
 * Runs a self-rescheduling poll that asks MessagingManagerZulip for old messages of the current
 * event. It repeats every 30 seconds, or every 5 seconds while a conversation is open. The single
 * shared instance keeps a weak reference to the first context it was given, and context arguments
 * to later getInstance calls are ignored. start and stop work on one Handler, which is created on
 * the thread that builds the instance.
 */
package com.meldavo.nativenetworking.list;

import android.content.Context;
import android.os.Handler;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.messaging.zulip.MessagingManagerZulip;

import java.lang.ref.WeakReference;

public class PeriodicTaskRunner {
    private static PeriodicTaskRunner _instance;
    private boolean started = false;
    private static final long intervalMs = 30000;
    private static final long smallIntervalMs = 5000;
    private boolean isConversationOpen = false;

    private WeakReference<Context> context;

    public PeriodicTaskRunner(Context context) {
        this.context = new WeakReference<>(context);
    }

    public static PeriodicTaskRunner getInstance(Context context) {
        if (_instance == null) {
            _instance = new PeriodicTaskRunner(context);
        }
        return _instance;
    }

    public void start(boolean forceRestart) {
        // A normal start runs the poll at once, and only if it is not already running. A forced
        // restart clears any pending run and waits 5 seconds.
        if (!started || forceRestart) {
            handler.removeCallbacksAndMessages(null);
            started = true;
            if (forceRestart) {
                handler.postDelayed(runnableCode, smallIntervalMs);
            } else {
                handler.post(runnableCode);
            }
        }
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        started = false;
    }

    public void setConversationOpen(boolean isOpen) {
        // start(true) is called before the flag changes, but the run it schedules fires later, so
        // that run already sees the new value when choosing 5 or 30 seconds.
        if (isConversationOpen != isOpen) {
            start(true);
            isConversationOpen = isOpen;
        }
    }

    Handler handler = new Handler();
    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            // The poll is skipped when the context is gone, no chat API key is set or no event is
            // current, yet the runnable still reschedules itself.
            if (context.get() != null && NativeNetworkingManager.getInstance(context.get()).getChatApiKey() != null && EventsManager.getInstance().getCurrentEvent() != null) {
                MessagingManagerZulip.getInstance(context.get()).getOldMessages(EventsManager.getInstance().getCurrentEvent().getUuid());
            }
            if (handler != null) {
                handler.postDelayed(this, isConversationOpen ? smallIntervalMs : intervalMs);
            }
        }
    };
}
