/*
 * Lays out an ImageViewTouchBase at 200 by 100 with a 400 by 200 bitmap. It checks that zoomTo
 * keeps the scale between 1 and 3 and returns the scale applied, then pans past the edge and
 * checks that center pulls the image back.
 */
package com.meldavo.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageViewTouchBaseTest {

    @Test
    public void zoomStaysWithinOneToThreeAndPanningStopsAtTheImageEdge() {
        ImageViewTouchBase view = new ImageViewTouchBase(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 200, 100);
        view.setImageBitmapResetBase(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), true, false, false);

        assertEquals(3f, view.zoomTo(5f), 0.001f);
        assertEquals(1f, view.zoomTo(0.5f), 0.001f);

        view.zoomTo(2f);
        // Panned 300 px right while only 100 px of image lie left of the view: 200 px come back.
        view.postTranslate(300, 0);
        // center returns the correction it applied: −200 px in x and none in y.
        assertArrayEquals(new float[]{-200f, 0f}, view.center(true, true, false), 0.001f);
        RectF shown = new RectF(0, 0, 400, 200);
        view.getImageMatrix().mapRect(shown);
        // After centring, the image's left edge is at the view's left edge.
        assertEquals(0f, shown.left, 0.001f);
    }
}
