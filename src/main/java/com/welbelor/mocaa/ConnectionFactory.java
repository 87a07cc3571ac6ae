/*
 * Builds unsent HttpURLConnection objects configured for a JSON POST. createConnectionForMAPIApi
 * adds the bearer header on top of createConnectionNonAuthApi, so both share the same method,
 * timeouts and headers.
 */
package com.welbelor.mocaa;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens POST connections to the platform's API. Nothing is sent until HttpRequester runs.
 */
class ConnectionFactory {
    /**
     * Connect and read limits in milliseconds. A server that stalls fails after 30 seconds with an
     * IOException, which HttpRequester passes to its callback.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;

    private ConnectionFactory() { }

    /** A JSON POST carrying the client token as "Authorization: Bearer <token>". */
    static HttpURLConnection createConnectionForMAPIApi(String url, String accessToken) throws IOException {
        HttpURLConnection conn = createConnectionNonAuthApi(url);
        conn.setRequestProperty("Authorization", "Bearer " + accessToken);
        return conn;
    }

    /** A JSON POST without authorization; the caller may add its own header. */
    static HttpURLConnection createConnectionNonAuthApi(String url) throws IOException {
        // openConnection does no network I/O yet, so the caller can still add headers before
        // HttpRequester writes the body.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("Accept", "application/json");
        return conn;
    }
}
