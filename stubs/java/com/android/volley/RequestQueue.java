// Stand-in for the modified Volley's com.android.volley.RequestQueue: a small working HTTP request
// queue. Requests run over HttpURLConnection on the queue's own worker threads (parsing included,
// as the app's requests store data while parsing); results and errors are delivered on the main
// looper unless the request was cancelled first. A 304 Not Modified answer (to the app's own
// If-None-Match header) is delivered as an error carrying that response, since no cache holds a
// copy to serve.
package com.android.volley;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestQueue {

    public interface RequestFilter {
        boolean apply(Request<?> request);
    }

    private final String name;
    private final int threadPoolSize;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Request<?>> currentRequests = new HashSet<>();
    private final List<Request<?>> waiting = new ArrayList<>();
    private ExecutorService executor;

    public RequestQueue(String name, int threadPoolSize) {
        this.name = name;
        this.threadPoolSize = Math.max(1, threadPoolSize);
    }

    /** Starts the worker threads; requests added before are sent now. Starting twice does nothing. */
    public synchronized void start() {
        if (executor != null) {
            return;
        }
        final AtomicInteger count = new AtomicInteger();
        executor = Executors.newFixedThreadPool(threadPoolSize, r -> {
            Thread t = new Thread(r, "Volley-" + name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        for (Request<?> request : waiting) {
            submit(request);
        }
        waiting.clear();
    }

    /** Stops the worker threads; requests added later wait for the next start. */
    public synchronized void stop() {
        if (executor != null) {
            // shutdownNow drops the tasks already handed to the pool, so those requests are never
            // sent or delivered and stay in currentRequests, whereas Volley's stop keeps its
            // queued requests for the dispatchers of the next start.
            executor.shutdownNow();
            executor = null;
        }
    }

    public <T> Request<T> add(Request<T> request) {
        synchronized (this) {
            currentRequests.add(request);
            if (executor == null) {
                waiting.add(request);
            } else {
                submit(request);
            }
        }
        return request;
    }

    /** Cancels every queued or running request whose tag is this object. */
    public void cancelAll(final Object tag) {
        if (tag == null) {
            throw new IllegalArgumentException("Cannot cancelAll with a null tag");
        }
        cancelAll(request -> request.getTag() == tag);
    }

    public synchronized void cancelAll(RequestFilter filter) {
        for (Request<?> request : currentRequests) {
            if (filter.apply(request)) {
                request.cancel();
            }
        }
    }

    private synchronized void finish(Request<?> request) {
        currentRequests.remove(request);
    }

    private <T> void submit(final Request<T> request) {
        executor.execute(() -> process(request));
    }

    private <T> void process(final Request<T> request) {
        if (request.isCanceled()) {
            finish(request);
            return;
        }
        Response<T> response;
        try {
            NetworkResponse networkResponse = performRequest(request);
            if (networkResponse.statusCode < 200 || networkResponse.statusCode > 299) {
                // Volley reports a status outside 200 to 299 as ClientError, ServerError or
                // AuthFailureError, while this stub gives a plain VolleyError that holds the
                // response.
                response = Response.error(new VolleyError(networkResponse));
            } else {
                response = request.parseNetworkResponse(networkResponse);
                if (response == null) {
                    response = Response.error(new VolleyError("Request parsed to no response"));
                }
            }
        } catch (VolleyError e) {
            response = Response.error(e);
        } catch (RuntimeException e) {
            response = Response.error(new VolleyError(e));
        }
        final Response<T> delivered = response;
        mainHandler.post(() -> {
            finish(request);
            if (request.isCanceled()) {
                return;
            }
            if (delivered.isSuccess()) {
                request.deliverResponse(delivered);
            } else {
                request.deliverError(delivered.error);
            }
        });
    }

    private static NetworkResponse performRequest(Request<?> request) throws VolleyError {
        while (true) {
            long start = SystemClock.elapsedRealtime();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                int timeout = request.getRetryPolicy().getCurrentTimeout();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestMethod(request.getMethod() == Request.Method.POST ? "POST" : "GET");
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    if (header.getKey() != null && header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                byte[] body = request.getBody();
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", request.getBodyContentType());
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                }
                int status = connection.getResponseCode();
                if (status == -1) {
                    throw new IOException("Invalid HTTP response");
                }
                Map<String, String> headers = new HashMap<>();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null && !header.getValue().isEmpty()) {
                        headers.put(header.getKey(), header.getValue().get(0));
                    }
                }
                byte[] data = readBody(connection, status);
                long time = Math.max(1, SystemClock.elapsedRealtime() - start);
                return new NetworkResponse(status, data, headers,
                        status == HttpURLConnection.HTTP_NOT_MODIFIED, time);
            } catch (SocketTimeoutException e) {
                // Only a socket timeout is retried here, and a spent policy gives a plain
                // VolleyError; Volley gives TimeoutError and also retries on 401 and 403 answers.
                if (!request.getRetryPolicy().retry()) {
                    throw new VolleyError(e);
                }
            } catch (IOException e) {
                // Other I/O failures are never retried and come out as a plain VolleyError, not as
                // Volley's NoConnectionError or NetworkError.
                throw new VolleyError(e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    private static byte[] readBody(HttpURLConnection connection, int status) throws IOException {
        InputStream in;
        try {
            in = connection.getInputStream();
        } catch (IOException e) {
            in = connection.getErrorStream();
        }
        if (in == null || status == HttpURLConnection.HTTP_NOT_MODIFIED || status == 204) {
            return new byte[0];
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
