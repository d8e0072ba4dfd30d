// Stand-in for Volley's com.android.volley.toolbox.HttpHeaderParser: the body's charset and the
// caching facts (ETag, Date, Cache-Control max-age, Expires) of an answer.
package com.android.volley.toolbox;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class HttpHeaderParser {

    /** The charset named in Content-Type, else UTF-8 (the encoding of the JSON the app reads). */
    public static String parseCharset(Map<String, String> headers) {
        String contentType = headers != null ? headers.get("Content-Type") : null;
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String[] pair = param.trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                    return pair[1].trim().replace("\"", "");
                }
            }
        }
        // Volley's parseCharset falls back to ISO-8859-1 here, not UTF-8.
        return "UTF-8";
    }

    public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
        long now = System.currentTimeMillis();
        Map<String, String> headers = response.headers;
        long serverDate = parseDate(headers.get("Date"));
        long expires = parseDate(headers.get("Expires"));
        long maxAgeMs = -1;
        boolean noCache = false;
        String cacheControl = headers.get("Cache-Control");
        if (cacheControl != null) {
            for (String token : cacheControl.split(",")) {
                token = token.trim();
                if (token.equals("no-cache") || token.equals("no-store")) {
                    noCache = true;
                } else if (token.startsWith("max-age=")) {
                    try {
                        maxAgeMs = Long.parseLong(token.substring(8)) * 1000;
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        Cache.Entry entry = new Cache.Entry();
        entry.etag = headers.get("ETag");
        entry.serverDate = serverDate;
        entry.responseHeaders = headers;
        // On no-cache or no-store Volley returns null rather than an entry, while this stub
        // returns an entry that is already expired.
        if (noCache) {
            entry.ttl = entry.softTtl = now;
        } else if (maxAgeMs >= 0) {
            entry.ttl = entry.softTtl = now + maxAgeMs;
        } else if (serverDate > 0 && expires >= serverDate) {
            entry.ttl = entry.softTtl = now + (expires - serverDate);
        }
        return entry;
    }

    private static long parseDate(String value) {
        if (value == null) {
            return 0;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = format.parse(value);
            return date != null ? date.getTime() : 0;
        } catch (java.text.ParseException e) {
            return 0;
        }
    }
}
