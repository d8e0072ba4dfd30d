// Stand-in for the page adapter of the app's MuPDF fork, the object MuPDFActivity.getAdapter()
// returns: it stacks the map's layer views on the page, in the order they are added.
package com.artifex.mupdf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MuPDFPageAdapter {
    private final FrameLayout page;
    private View navigationView;

    MuPDFPageAdapter(FrameLayout page) {
        this.page = page;
    }

    public void setNavigationView(View view) {
        if (navigationView != null) {
            page.removeView(navigationView);
        }
        navigationView = view;
        addLayer(view);
    }

    public void addBoothLogosToGroupView(View layer) {
        addLayer(layer);
    }

    public void addBoothTitlesToGroupView(View layer) {
        addLayer(layer);
    }

    public void addFavoriteBoothsToGroupView(View layer) {
        addLayer(layer);
    }

    public void addVenueBoothsToGroupView(View layer) {
        addLayer(layer);
    }

    public void addMarkerLayerToGroupView(View layer) {
        addLayer(layer);
    }

    private void addLayer(View layer) {
        if (layer.getParent() instanceof ViewGroup) {
            ((ViewGroup) layer.getParent()).removeView(layer);
        }
        page.addView(layer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }
}
