// Stand-in for the modified Volley the app was built with (com.android.volley.Request), written
// from the app's calls: three-argument listeners, setHeaders, unpackData/processedData and
// parseNetworkResponseUnpacked. RequestQueue runs it over HttpURLConnection.
package com.android.volley;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public abstract class Request<T> {

    /** HTTP methods the app uses. */
    public interface Method {
        int GET = 0;
        int POST = 1;
    }

    private final int method;
    private final String url;
    private final Response.ErrorListener errorListener;
    private Map<String, String> headers = Collections.emptyMap();
    private Object tag;
    private boolean shouldCache = true;
    private DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy();
    private volatile boolean canceled;

    public Request(int method, String url, Response.ErrorListener errorListener) {
        this.method = method;
        this.url = url;
        this.errorListener = errorListener;
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Request<?> setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public Object getTag() {
        return tag;
    }

    /** Request headers sent with the call; entries with a null value are left out. */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers != null ? new HashMap<>(headers) : Collections.<String, String>emptyMap();
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /** This queue keeps no response cache, so the flag is only kept for the callers that set it. */
    public final Request<?> setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
        return this;
    }

    public final boolean shouldCache() {
        return shouldCache;
    }

    public Request<?> setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public DefaultRetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** The request body, or null for none. */
    public byte[] getBody() {
        return null;
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    /**
     * Fills response.processedData with the body as the app reads it: gunzipped when the server
     * sent Content-Encoding gzip, else the raw bytes. Returns the same response.
     */
    public static NetworkResponse unpackData(NetworkResponse response) {
        if (response == null || response.processedData != null) {
            return response;
        }
        byte[] data = response.data != null ? response.data : new byte[0];
        String encoding = response.headers.get("Content-Encoding");
        if (encoding != null && encoding.toLowerCase().contains("gzip") && data.length > 0) {
            try (InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(data))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                data = out.toByteArray();
            } catch (IOException e) {
                // Not gzip after all: the raw bytes stand.
            }
        }
        response.processedData = data;
        return response;
    }

    /** Runs on the queue's worker thread: unpacks the body, then lets the request parse it. */
    Response<T> parseNetworkResponse(NetworkResponse response) {
        return parseNetworkResponseUnpacked(unpackData(response));
    }

    /** Parses response.processedData; runs on the queue's worker thread. */
    protected abstract Response<T> parseNetworkResponseUnpacked(NetworkResponse response);

    /** Hands a parsed response to the listener; runs on the main thread. */
    protected abstract void deliverResponse(Response<T> response);

    /** Hands an error to the error listener; runs on the main thread. */
    public void deliverError(VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(this, error);
        }
    }
}
