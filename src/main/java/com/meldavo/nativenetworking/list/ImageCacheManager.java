package com.meldavo.nativenetworking.list;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class ImageCacheManager extends LruCache<String, Bitmap>
        implements ImageLoader.ImageCache {

    /**
     * 20 MiB, i.e. 20,971,520 bytes, since entries are sized by their byte count.
     */
    private final static int DEFAULT_CACHE_SIZE = 1024 * 1024 * 20;


    public ImageCacheManager() {
        this(DEFAULT_CACHE_SIZE);
    }

    public ImageCacheManager(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return sizeOf(value);
    }

    public boolean contains(String key)
    {
        // Uses get, so a check counts as an access and moves the entry to most recently used.
        return get(key) != null;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        // Runs on eviction, on removal and when a key is replaced. The bitmap is not recycled: views
        // that were handed it earlier may still draw it.
        super.entryRemoved(evicted, key, oldValue, newValue);
    }

    protected int sizeOf(Bitmap bitmap) {
        return bitmap.getByteCount();
    }

}
