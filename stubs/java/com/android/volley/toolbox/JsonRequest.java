// Stand-in for Volley's com.android.volley.toolbox.JsonRequest: a request with a JSON body whose
// result goes to a three-argument Response.Listener.
package com.android.volley.toolbox;

import com.android.volley.Request;
import com.android.volley.Response;

import java.nio.charset.StandardCharsets;

public abstract class JsonRequest<T> extends Request<T> {
    private final Response.Listener<T> listener;
    private final String requestBody;

    public JsonRequest(int method, String url, String requestBody,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.requestBody = requestBody;
    }

    /**
     * Unlike Volley's JsonRequest, which clears this listener in cancel(), this stub never clears
     * it.
     */
    @Override
    protected void deliverResponse(Response<T> response) {
        if (listener != null) {
            listener.onResponse(this, response.result, response);
        }
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
    }
}
