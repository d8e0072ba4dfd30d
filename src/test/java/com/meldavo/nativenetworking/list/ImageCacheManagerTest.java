/*
 * Checks that ImageCacheManager never recycles a bitmap it evicts or replaces, because a view may
 * still be drawing it.
 */
package com.meldavo.nativenetworking.list;

import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The image cache of the attendee and wall pictures. */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheManagerTest {

    @Test
    public void aPictureThatLeavesTheCacheCanStillBeDrawnByItsView() {
        Bitmap shown = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // The cache is sized to exactly one 10 by 10 ARGB_8888 bitmap (10 × 10 × 4 = 400 bytes),
        // so adding a second one evicts the first.
        ImageCacheManager cache = new ImageCacheManager(shown.getByteCount());
        cache.putBitmap("https://example.org/a.png", shown);
        cache.putBitmap("https://example.org/b.png", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // Putting the same bitmap back under its own key must not recycle it either.
        cache.putBitmap("https://example.org/b.png", cache.getBitmap("https://example.org/b.png"));

        assertFalse(shown.isRecycled());
        assertFalse(cache.getBitmap("https://example.org/b.png").isRecycled());
    }
}
