// Stand-in for the modified Volley's com.android.volley.toolbox.Volley: makes a named, started
// RequestQueue.
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

public class Volley {

    /**
     * A started queue running requests on threadPoolSize worker threads named after the queue.
     * Every caller passes false for both flags; this stand-in keeps no disk cache for them to set.
     */
    public static RequestQueue newRequestQueue(Context context, String name, int threadPoolSize,
                                               boolean diskCache, boolean persistent) {
        RequestQueue queue = new RequestQueue(name, threadPoolSize);
        queue.start();
        return queue;
    }
}
