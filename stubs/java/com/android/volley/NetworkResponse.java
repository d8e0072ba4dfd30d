// Stand-in for the modified Volley's com.android.volley.NetworkResponse: the raw HTTP answer, plus
// processedData, the body as Request.unpackData leaves it.
package com.android.volley;

import java.util.Map;
import java.util.TreeMap;

public class NetworkResponse {
    public final int statusCode;
    public final byte[] data;
    /** Response headers; names are matched case-insensitively. */
    public final Map<String, String> headers;
    public final boolean notModified;
    /** Time the network round trip took; at least 1 for an answer from the network. */
    public final long networkTimeMs;
    public byte[] processedData;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers,
                           boolean notModified, long networkTimeMs) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (headers != null) {
            this.headers.putAll(headers);
        }
        this.notModified = notModified;
        this.networkTimeMs = networkTimeMs;
    }
}
