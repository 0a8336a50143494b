/*
 * Makes the HTTP client's request use HTTPS by overriding open. Each connection gets a socket
 * factory from a TLS context built on the spot from the key store's current trust store and client
 * certificate.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IHttpsClient;
import com.pax.gl.commhelper.ISslKeyStore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTPS client: the HTTP client whose connections use the key store's TLS context.
 */
class HttpsClient extends HttpClient implements IHttpsClient {
    private final ISslKeyStore keyStore;

    HttpsClient(Context context, ISslKeyStore keyStore) {
        super(context);
        this.keyStore = keyStore;
    }

    @Override
    HttpURLConnection open(URL url) throws IOException, GeneralSecurityException {
        // A non-https URL fails this cast, and request reports that as CommException(1).
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setSSLSocketFactory(((SslKeyStore) keyStore).getSslContext().getSocketFactory());
        return conn;
    }
}
