package com.meldavo.notifications;

/**
 * Told when a Crouton appears on screen and when it has been taken off again.
 */
public interface LifecycleCallback {
    void onDisplayed();

    void onRemoved();
}
