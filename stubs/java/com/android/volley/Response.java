// Stand-in for the modified Volley's com.android.volley.Response, written from the app's calls:
// listeners receive the request and the whole Response besides the parsed result.
package com.android.volley;

public class Response<T> {

    public interface Listener<T> {
        void onResponse(Request<T> request, T response, Response<T> handledResponse);
    }

    public interface ErrorListener {
        void onErrorResponse(Request request, VolleyError error);
    }

    public static <T> Response<T> success(T result, Cache.Entry cacheEntry) {
        return new Response<>(result, cacheEntry, null);
    }

    public static <T> Response<T> error(VolleyError error) {
        return new Response<>(null, null, error);
    }

    public final T result;
    public final Cache.Entry cacheEntry;
    public final VolleyError error;
    /**
     * True for a cached copy delivered before the network answer. This queue keeps no cache, so
     * every delivery is the final network one and this stays false.
     */
    public boolean intermediate = false;

    private Response(T result, Cache.Entry cacheEntry, VolleyError error) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    /** Whether the result came from the response cache; a cached result is always intermediate. */
    public boolean isCachedResponse() {
        return intermediate;
    }
}
