// Stand-in for Volley's com.android.volley.VolleyError: a failed request, with the server's
// answer when there was one.
package com.android.volley;

public class VolleyError extends Exception {
    public final NetworkResponse networkResponse;

    public VolleyError(NetworkResponse response) {
        super("HTTP " + response.statusCode);
        this.networkResponse = response;
    }

    public VolleyError(String message) {
        super(message);
        this.networkResponse = null;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        this.networkResponse = null;
    }
}
