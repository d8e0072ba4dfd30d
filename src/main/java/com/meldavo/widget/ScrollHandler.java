package com.meldavo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

/**
 * The layer of InteractiveMapView that holds the annotation buttons over the zoomable image. Each
 * button sits at the absolute image-matrix position given by its AbsoluteLayout.LayoutParams, and
 * the layer is scrolled (scrollBy/scrollTo) so the buttons follow the image while it is panned.
 */
@SuppressWarnings("deprecation")
public class ScrollHandler extends AbsoluteLayout {

    public ScrollHandler(Context context) {
        super(context);
    }

    public ScrollHandler(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollHandler(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
