package com.meldavo.interfaces;

/**
 * Implemented by the activity that owns the title-bar ads; lists report their scroll direction so
 * the bar slides out while scrolling down and back in while scrolling up.
 */
public interface OnAdsTitleBarListener {
    void onUpScrolling();

    void onDownScrolling();

    void hideAdsTitleBar();

    void showAdsTitleBar();
}
