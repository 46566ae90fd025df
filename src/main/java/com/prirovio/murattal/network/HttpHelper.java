/*
 * Fetches a URL with a plain HTTP GET and returns the body as UTF-8 text, or null on any failure.
 * It opens the connection, sets 18 s connect and read limits, rejects any status other than 200,
 * reads the body in 4 KB chunks into memory, and disconnects in the finally block on every path.
 */
package com.prirovio.murattal.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpHelper {
    private static final int TIMEOUT = 18000; // ms

    /**
     * Returns the body of a GET on url, or null when the request fails or the answer is not 200.
     */
    public static String get(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // A non-200 answer returns before any body is read; the finally block still
            // disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
            }
            // Decoding the whole byte buffer once keeps multi-byte characters that straddle a 4 KB
            // chunk boundary intact.
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad URLs, timeouts and read errors all end up here, so callers cannot tell a failure
            // from a non-200 answer.
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
