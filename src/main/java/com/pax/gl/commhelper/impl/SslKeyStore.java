package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.ISslKeyStore;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Key store for SSL links: holds the trust store and the client certificate, and makes the
 * SSLContext that the SSL and HTTPS clients connect with.
 */
class SslKeyStore implements ISslKeyStore {
    private KeyStore trustStore;
    private KeyStore clientKeyStore;
    private char[] clientKeyPassword;

    SslKeyStore(Context context) {
    }

    @Override
    public void setTrustStore(InputStream trustStore, String password) throws IOException, GeneralSecurityException {
        this.trustStore = load(trustStore, password);
    }

    @Override
    public void setClientCertificate(InputStream keyStore, String password) throws IOException, GeneralSecurityException {
        clientKeyStore = load(keyStore, password);
        clientKeyPassword = password == null ? null : password.toCharArray();
    }

    private static KeyStore load(InputStream in, String password) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(in, password == null ? null : password.toCharArray());
        return keyStore;
    }

    /**
     * A TLS context that trusts the trust store (the platform's CAs if none is set) and shows the
     * client certificate, if one is set.
     */
    SSLContext getSslContext() throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(clientKeyStore, clientKeyPassword);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }
}
