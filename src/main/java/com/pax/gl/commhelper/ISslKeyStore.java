package com.pax.gl.commhelper;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

/**
 * Trust store and client certificate for SSL links (the SSL and HTTPS clients). Both are key
 * store files of the platform's default type (BKS on Android, PKCS12 on a JDK).
 */
public interface ISslKeyStore {
    /**
     * Loads the certificates that are trusted; without one the platform's trusted CAs are used.
     */
    void setTrustStore(InputStream trustStore, String password) throws IOException, GeneralSecurityException;

    /**
     * Loads the client's private key and certificate, shown to servers that ask for one.
     */
    void setClientCertificate(InputStream keyStore, String password) throws IOException, GeneralSecurityException;
}
