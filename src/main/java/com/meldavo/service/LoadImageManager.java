package com.meldavo.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.LruCache;

import com.meldavo.logging.LoggingUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL (http(s), file:// or a plain path) with a memory cache and, on request, a
 * disk cache in the app's cache folder.
 */
public class LoadImageManager {

    /**
     * Message what of a loaded image; obj is the Bitmap.
     */
    public static final int IMAGE_LOADED = 102;
    /**
     * Message what of an image that could not be loaded.
     */
    public static final int IMAGE_LOAD_FAILED = 101;

    private static final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32L * 1024 * 1024)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Returns the image at once when it is in memory. Otherwise it returns null, loads the image in
     * the background and sends the handler IMAGE_LOADED with the bitmap, or IMAGE_LOAD_FAILED.
     *
     * @param maxSize     largest width or height wanted, the image is scaled down by powers of
     *                    two to come near it; 0 keeps the full size
     * @param cacheOnDisk keep downloaded files in the disk cache
     */
    public static Bitmap loadImage(Context context, final String url, final Handler handler, final int maxSize, final boolean cacheOnDisk) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        final String key = maxSize + "|" + url;
        Bitmap cached = memoryCache.get(key);
        if (cached != null && !cached.isRecycled()) {
            return cached;
        }
        final Context appContext = context.getApplicationContext();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = fetch(appContext, url, maxSize, cacheOnDisk);
                } catch (Exception e) {
                    LoggingUtils.logMessage("Image not loaded: " + url, e);
                }
                if (bitmap != null) {
                    memoryCache.put(key, bitmap);
                }
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(bitmap != null ? IMAGE_LOADED : IMAGE_LOAD_FAILED, bitmap));
                }
            }
        });
        return null;
    }

    private static Bitmap fetch(Context context, String url, int maxSize, boolean cacheOnDisk) throws IOException {
        if (url.startsWith("/") || url.startsWith("file:")) {
            return decode(url.startsWith("file:") ? Uri.parse(url).getPath() : url, maxSize);
        }
        File cacheFolder = new File(context.getCacheDir(), "images");
        cacheFolder.mkdirs();
        File cacheFile = new File(cacheFolder, Integer.toHexString(url.hashCode()) + "_" + url.length());
        if (cacheOnDisk && cacheFile.exists()) {
            Bitmap bitmap = decode(cacheFile.getPath(), maxSize);
            if (bitmap != null) {
                return bitmap;
            }
        }
        File download = File.createTempFile("image", ".tmp", cacheFolder);
        try {
            HttpsNetworkManager.copyUrlToFile(context, url, download);
            if (cacheOnDisk && download.renameTo(cacheFile)) {
                return decode(cacheFile.getPath(), maxSize);
            }
            return decode(download.getPath(), maxSize);
        } finally {
            download.delete();
        }
    }

    private static Bitmap decode(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (maxSize > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSize) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
        }
        return BitmapFactory.decodeFile(path, options);
    }
}
