// Stand-in for the modified Volley's com.android.volley.toolbox.ImageLoader: loads images through a
// RequestQueue into an ImageCache. An ImageUrl names the image, its decode bounds, whether the
// bitmap may be kept in the cache, and the images to try in turn when it is empty or fails.
package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageLoader {

    public interface ImageCache {
        Bitmap getBitmap(String url);

        void putBitmap(String url, Bitmap bitmap);
    }

    public static class ImageUrl {
        final String url;
        final List<ImageUrl> defaultImages;
        final int maxWidth;
        final int maxHeight;
        final boolean cacheable;

        /**
         * @param defaultImages images tried in order when url is empty or fails to load
         * @param maxWidth      decode bound in pixels, 0 for none
         * @param maxHeight     decode bound in pixels, 0 for none
         * @param cacheable     whether the bitmap may be kept in the loader's cache
         */
        public ImageUrl(String url, List<ImageUrl> defaultImages, int maxWidth, int maxHeight, boolean cacheable) {
            this.url = url;
            this.defaultImages = defaultImages != null ? defaultImages : Collections.<ImageUrl>emptyList();
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.cacheable = cacheable;
        }

        public ImageUrl(String url, boolean cacheable) {
            this(url, null, 0, 0, cacheable);
        }

        /** The images to try, this one first. */
        List<ImageUrl> chain() {
            List<ImageUrl> chain = new ArrayList<>();
            if (!TextUtils.isEmpty(url)) {
                chain.add(this);
            }
            for (ImageUrl image : defaultImages) {
                chain.addAll(image.chain());
            }
            return chain;
        }

        String cacheKey() {
            return "#W" + maxWidth + "#H" + maxHeight + url;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(String.valueOf(url));
            text.append('@').append(maxWidth).append('x').append(maxHeight);
            for (ImageUrl image : defaultImages) {
                text.append('|').append(image);
            }
            return text.toString();
        }
    }

    /** Told of the outcome of one get, on the main thread. */
    interface ImageListener {
        void onImage(Bitmap bitmap);

        void onError(VolleyError error);
    }

    /** One get in flight; cancel it when the view moves on to another image. */
    static class ImageContainer {
        private final ImageListener listener;
        private boolean canceled;

        ImageContainer(ImageListener listener) {
            this.listener = listener;
        }

        /** The listener hears nothing more; the download, which others may share, goes on. */
        void cancel() {
            canceled = true;
        }
    }

    private final RequestQueue requestQueue;
    private final ImageCache cache;
    /** Loads in flight by cache key, so that one download serves every view asking for it. */
    private final Map<String, List<ImageContainer>> inFlight = new HashMap<>();

    public ImageLoader(RequestQueue queue, ImageCache imageCache) {
        this.requestQueue = queue;
        this.cache = imageCache;
    }

    /** The first image of the chain already in the cache, or null. */
    Bitmap getCached(ImageUrl imageUrl) {
        List<ImageUrl> chain = imageUrl.chain();
        if (chain.isEmpty() || !chain.get(0).cacheable) {
            return null;
        }
        return cache.getBitmap(chain.get(0).cacheKey());
    }

    /** Loads the first image of the chain that loads; the listener hears of it on the main thread. */
    ImageContainer get(ImageUrl imageUrl, ImageListener listener) {
        ImageContainer container = new ImageContainer(listener);
        load(imageUrl.chain(), 0, container);
        return container;
    }

    private void load(final List<ImageUrl> chain, final int index, final ImageContainer container) {
        if (container.canceled) {
            return;
        }
        if (index >= chain.size()) {
            container.listener.onError(new VolleyError("No image could be loaded"));
            return;
        }
        final ImageUrl image = chain.get(index);
        final String key = image.cacheKey();
        Bitmap cached = image.cacheable ? cache.getBitmap(key) : null;
        if (cached != null) {
            container.listener.onImage(cached);
            return;
        }
        ImageContainer step = new ImageContainer(new ImageListener() {
            @Override
            public void onImage(Bitmap bitmap) {
                if (!container.canceled) {
                    container.listener.onImage(bitmap);
                }
            }

            @Override
            public void onError(VolleyError error) {
                load(chain, index + 1, container);
            }
        });
        List<ImageContainer> waiting = image.cacheable ? inFlight.get(key) : null;
        if (waiting != null) {
            waiting.add(step);
            return;
        }
        final List<ImageContainer> listeners = new ArrayList<>();
        listeners.add(step);
        if (image.cacheable) {
            inFlight.put(key, listeners);
        }
        Request<Bitmap> request = new ImageRequest(image, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Request<Bitmap> request, Bitmap bitmap, Response<Bitmap> response) {
                inFlight.remove(key);
                Bitmap shown = bitmap;
                if (image.cacheable) {
                    // A copy another load put under the same key stays; replacing it would recycle it.
                    Bitmap existing = cache.getBitmap(key);
                    if (existing != null) {
                        shown = existing;
                    } else {
                        cache.putBitmap(key, bitmap);
                    }
                }
                for (ImageContainer waiter : listeners) {
                    waiter.listener.onImage(shown);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(Request request, VolleyError error) {
                inFlight.remove(key);
                for (ImageContainer waiter : listeners) {
                    waiter.listener.onError(error);
                }
            }
        });
        requestQueue.add(request);
    }

    /** Downloads and decodes one image within its bounds. */
    private static class ImageRequest extends Request<Bitmap> {
        private final ImageUrl image;
        private final Response.Listener<Bitmap> listener;

        ImageRequest(ImageUrl image, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
            super(Method.GET, image.url, errorListener);
            this.image = image;
            this.listener = listener;
        }

        @Override
        protected Response<Bitmap> parseNetworkResponseUnpacked(NetworkResponse response) {
            byte[] data = response.processedData;
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (image.maxWidth > 0 || image.maxHeight > 0) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                int sample = 1;
                while ((image.maxWidth > 0 && options.outWidth / (sample * 2) >= image.maxWidth)
                        || (image.maxHeight > 0 && options.outHeight / (sample * 2) >= image.maxHeight)) {
                    sample *= 2;
                }
                options = new BitmapFactory.Options();
                options.inSampleSize = sample;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap == null) {
                return Response.error(new VolleyError("Not an image: " + image.url));
            }
            if ((image.maxWidth > 0 && bitmap.getWidth() > image.maxWidth)
                    || (image.maxHeight > 0 && bitmap.getHeight() > image.maxHeight)) {
                float scale = Math.min(
                        image.maxWidth > 0 ? (float) image.maxWidth / bitmap.getWidth() : 1f,
                        image.maxHeight > 0 ? (float) image.maxHeight / bitmap.getHeight() : 1f);
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
            return Response.success(bitmap, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(Response<Bitmap> response) {
            listener.onResponse(this, response.result, response);
        }
    }
}
