package com.meldavo.imagesmanager;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The image service of one activity: list adapters that get one load their row images through the
 * shared image loaders (Utils.setupItemImage*) instead of their own cache.
 */
public class ImageServiceActivityComponent {

    private final WeakReference<Activity> activity;

    public ImageServiceActivityComponent(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public Activity getActivity() {
        return activity.get();
    }
}
