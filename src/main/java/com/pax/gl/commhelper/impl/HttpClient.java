/*
 * Performs one HTTP exchange per request call. open supplies the connection (HttpsClient overrides
 * it to add TLS), request sets the 20 s connect and read timeouts, writes the body if there is
 * one, and returns the whole response body. Each failure maps to a CommException code by stage: 1
 * while opening or connecting, 2 while writing the body, and 3 for a non-2xx status or a read
 * error.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IHttpClient;
import com.pax.gl.commhelper.exception.CommException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;

/**
 * HTTP client over the platform's HttpURLConnection; connect and read wait 20 s at most.
 */
class HttpClient implements IHttpClient {
    private static final String TAG = HttpClient.class.getSimpleName();
    private static final int TIMEOUT_MS = 20000;

    HttpClient(Context context) {
    }

    /**
     * Opens the connection to url; HttpsClient sets its TLS context here.
     */
    HttpURLConnection open(URL url) throws IOException, GeneralSecurityException {
        return (HttpURLConnection) url.openConnection();
    }

    @Override
    public byte[] request(String url, byte[] data) throws CommException {
        HttpURLConnection conn;
        try {
            conn = open(new URL(url));
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // With data present the connection sends a body, which HttpURLConnection turns into a
            // POST; with null data nothing is written.
            conn.setDoOutput(data != null);
            conn.connect();
        } catch (Exception e) {
            GLCommDebug.error(TAG, "connect error: " + e);
            throw new CommException(1, e.getMessage());
        }
        try {
            if (data != null) {
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(data);
                }
            }
        } catch (IOException e) {
            conn.disconnect();
            GLCommDebug.error(TAG, "send error: " + e);
            throw new CommException(2, e.getMessage());
        }
        try {
            int code = conn.getResponseCode();
            // Integer division keeps only the status class: 200 and 204 give 2 and pass, while 301
            // and 404 give 3 and 4 and fail. This CommException is not an IOException, so it skips
            // the catch below, but the finally still disconnects.
            if (code / 100 != 2)
                throw new CommException(3, "HTTP status " + code);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0)
                    body.write(buffer, 0, n);
                return body.toByteArray();
            }
        } catch (IOException e) {
            GLCommDebug.error(TAG, "recv error: " + e);
            throw new CommException(3, e.getMessage());
        } finally {
            conn.disconnect();
        }
    }
}
