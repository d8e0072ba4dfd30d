// Stand-in for the hotspot listener of the app's MuPDF fork (com.artifex.mupdf.OnClickHotspots):
// told which of the map's hotspots a tap or a long press on the page hit.
package com.artifex.mupdf;

import com.meldavo.map.HotSpot;

import java.util.Vector;

public interface OnClickHotspots {
    void onClickHotSpots(Vector<HotSpot> hotSpots);

    void onLongPressHotSpots(Vector<HotSpot> hotSpots);
}
