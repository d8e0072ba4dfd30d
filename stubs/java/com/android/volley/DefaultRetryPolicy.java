// Stand-in for Volley's com.android.volley.DefaultRetryPolicy: per-request timeout, number of
// retries after a timeout, and how much the timeout grows on each retry.
package com.android.volley;

public class DefaultRetryPolicy {
    private int currentTimeoutMs;
    private int retriesLeft;
    private final float backoffMultiplier;

    /** 10 s timeout and one retry. */
    public DefaultRetryPolicy() {
        this(10000, 1, 1f);
    }

    public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        this.currentTimeoutMs = initialTimeoutMs;
        this.retriesLeft = maxNumRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    public int getCurrentTimeout() {
        return currentTimeoutMs;
    }

    /** Consumes one retry and grows the timeout; false when none is left. */
    boolean retry() {
        if (retriesLeft <= 0) {
            return false;
        }
        retriesLeft--;
        currentTimeoutMs += (int) (currentTimeoutMs * backoffMultiplier);
        return true;
    }
}
