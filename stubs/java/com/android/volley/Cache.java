// Stand-in for Volley's com.android.volley.Cache: only its Entry, the caching facts of one answer
// that HttpHeaderParser.parseCacheHeaders reads and Response.success carries. The queue stores none.
package com.android.volley;

import java.util.Map;

public interface Cache {

    class Entry {
        public String etag;
        public long serverDate;
        /** Time (ms since the epoch) after which the entry is expired. */
        public long ttl;
        /** Time (ms since the epoch) after which the entry should be refreshed. */
        public long softTtl;
        public Map<String, String> responseHeaders;
    }
}
