package com.meldavo.imagesmanager;

import android.widget.AdapterView;

/**
 * Binds an adapter view to the activity's image service: the rows' image views (imageViewId) and
 * the position of the first row shown (the top views).
 */
public class ImageServiceAdapterComponent {

    private final ImageServiceActivityComponent activityComponent;
    private final int imageViewId;
    private AdapterView<?> adapterView;
    private int topPosition;

    public ImageServiceAdapterComponent(ImageServiceActivityComponent activityComponent, AdapterView<?> adapterView, int imageViewId, int topPosition) {
        this.activityComponent = activityComponent;
        this.imageViewId = imageViewId;
        setTopViews(topPosition, adapterView);
    }

    /**
     * Moves the component to another adapter view or first shown row.
     */
    public void setTopViews(int topPosition, AdapterView<?> adapterView) {
        this.topPosition = topPosition;
        this.adapterView = adapterView;
    }
}
