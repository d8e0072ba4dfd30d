package com.meldavo.utils;

/**
 * An HTTP PATCH request for the app's HttpClient tasks: the httpclient library's HttpPatch under
 * the name the tasks import.
 */
public class HttpPatch extends org.apache.http.client.methods.HttpPatch {

    public HttpPatch(String uri) {
        super(uri);
    }
}
