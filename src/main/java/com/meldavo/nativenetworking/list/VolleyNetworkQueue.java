/*
 * Keeps one process-wide pair of Volley request queues built from the application context. One
 * handles general requests under "responses", and the other, under "images", feeds an ImageLoader
 * backed by ImageCacheManager. getInstance creates the pair lazily using double-checked locking.
 * clearInstance cancels every pending general request, stops the image queue and drops the
 * instance, so the next getInstance builds new queues.
 */
package com.meldavo.nativenetworking.list;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleyNetworkQueue {
    private RequestQueue requestQueue;
    private static VolleyNetworkQueue instance;
    private ImageLoader imageLoader;
    private RequestQueue imageRequestQueue;
    
    public static VolleyNetworkQueue getInstance(Context context) {
        if (instance == null) {
            synchronized (VolleyNetworkQueue.class) {
                if (instance == null) {
                    instance = new VolleyNetworkQueue(context.getApplicationContext());
                }    
            }
        }
        return instance;
    }

    public static void clearInstance() {
        if (instance != null) {
            if (instance.requestQueue != null) {
                instance.requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        // Matching every request cancels everything in the general queue.
                        return true;
                    }
                });
            }
            instance.imageRequestQueue.stop();
        }
        instance = null;
    }

    private VolleyNetworkQueue(Context context) {
        int max_cache_size = 10;
        requestQueue = Volley.newRequestQueue(context.getApplicationContext(), "responses", max_cache_size, false, false);
        requestQueue.start();
        imageRequestQueue = Volley.newRequestQueue(context.getApplicationContext(), "images", max_cache_size, false, false);
        imageRequestQueue.start();
        final ImageCacheManager cache = new ImageCacheManager();
        imageLoader = new ImageLoader(imageRequestQueue, cache);
    }
    
    public ImageLoader getImageLoader() {
        return imageLoader;
    }
    
    /**
     * A null request, or a missing queue, is ignored without any error.
     */
    public void sendJSONRequest(Request<?> jsonRequest) {
        if(requestQueue != null && jsonRequest != null) {
            requestQueue.add(jsonRequest);
        }
    }

    public void cancelAllWithTag(Object tag){
        requestQueue.cancelAll(tag);
    }
}
