package com.meldavo.service;

import android.content.Context;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The HttpClient of the networking tasks (Apache httpclient 4.5). Under Robolectric the
 * org.apache.http classes that android-all also holds (params.HttpConnectionParams/HttpParams,
 * conn.ssl.SSLSocketFactory and the hostname verifiers) load from android-all; DefaultHttpClient
 * works with them, the HttpClientBuilder of httpclient 4.3+ does not.
 */
public class HttpsNetworkManager {

    private static final int CONNECTION_TIMEOUT_MS = 20000;
    private static final int SOCKET_TIMEOUT_MS = 30000;

    /**
     * A new client: HTTP/1.1, UTF-8 content, 20 s to connect and 30 s to read. Callers may change
     * the timeouts through getParams().
     */
    public static HttpClient getDefaultHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);
        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // Android's SSLSocketFactory (android-all's under Robolectric) has only the older socket
        // factory interface, which this Scheme constructor adapts; httpclient's default https
        // scheme fails on it with IncompatibleClassChangeError.
        schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // A pool, as tasks send a second request before reading the first response.
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
    }

    /**
     * Downloads the URL into the file. Throws when the server does not answer with a 2xx status.
     */
    public static void copyUrlToFile(Context context, String url, File file) throws IOException {
        HttpClient client = getDefaultHttpClient();
        try {
            HttpResponse response = client.execute(new HttpGet(url));
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            if (status < 200 || status >= 300 || entity == null) {
                if (entity != null) {
                    EntityUtils.consume(entity);
                }
                throw new IOException("HTTP " + status + " for " + url);
            }
            try (InputStream in = entity.getContent(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
