/*
 * Exchanges one message with the payment host over TLS on an AsyncTask background thread. Trust
 * comes from certificates stored under the given fingerprints, which are loaded into an in-memory
 * key store for a new connection; a caller-supplied socket skips that step and is reused.
 * doInBackground writes the data, then reads a two-byte length header and the rest of the reply,
 * unless this is an update exchange that does not wait for the host. Non-update exchanges close
 * the socket afterwards, while update exchanges leave it open for the caller to collect with
 * getSocket.
 */
package com.fenlalio.slavesdk;

import android.os.AsyncTask;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

class IPAYHostCommunication extends AsyncTask<Void, Void, byte[]> {

    /**
     * Seconds, used both as the socket read timeout and as the limit of the read loop.
     */
    private static final int DEFAULT_TIMEOUT = 30;

    private int mTimeout = DEFAULT_TIMEOUT;

    private String mHostAddress;

    private int mHostPort;

    private byte[] mData;

    /**
     * Fingerprints used to look up stored certificates; position i fills mCertificate[i].
     */
    private ArrayList<byte[]> mCertificateFingerPrint;

    /**
     * One slot per fingerprint. A slot stays null when no certificate is stored for that
     * fingerprint.
     */
    private X509Certificate[] mCertificate;

    /**
     * When true, the socket stays open after the exchange and no reply is read unless mWaitHost is
     * also true.
     */
    private boolean mIsUpdate = false;

    private boolean mWaitHost = false;

    private Socket mSocket;

    public IPAYHostCommunication(String hostAddress, int hostPort, byte[] data, ArrayList<byte[]> certificateFingerprint) {
        this.mHostAddress = hostAddress;
        this.mHostPort = hostPort;
        this.mCertificateFingerPrint = certificateFingerprint;
        this.mData = data;
        this.mCertificate = new X509Certificate[certificateFingerprint.size()];
    }

    @Override
    protected byte[] doInBackground(Void... params) {
        byte[] dataBuf = null;
        try {
            // Validation and certificate loading happen only for a new connection; a reused socket
            // goes straight to writing.
            if (mSocket == null) {
                if (mHostAddress == null || mHostAddress.equalsIgnoreCase("")) {
                    return null;
                }
                if (mData == null || mData.length == 0) {
                    return null;
                }
                if (mHostPort < 0) {
                    return null;
                }

                for (int i = 0; i < mCertificateFingerPrint.size(); i++) {
                    byte[] certificate = CertificateHelper.getCertificate(mCertificateFingerPrint.get(i));
                    // Fingerprints with no stored certificate are skipped, leaving their slots
                    // null.
                    if (certificate != null) {
                        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                        InputStream in = new ByteArrayInputStream(certificate);
                        mCertificate[i] = (X509Certificate) certFactory.generateCertificate(in);
                        in.close();
                    }
                }
            }
            if(mSocket == null) {
                mSocket = getConnection(mHostAddress, mHostPort);
            }
            // Each read gives up after the timeout, so a silent host cannot hold the exchange.
            mSocket.setSoTimeout(mTimeout * 1000);

            int bytesSent = write(mSocket, mData, 0, mData.length);
            // write returns 0 on any failure, so a failed send yields null.
            if (bytesSent != mData.length) {
                return null;
            }
            byte[] headerBuffer = new byte[2];
            int totalBytesRec = 0;
            // Reads only for non-update exchanges or for update exchanges told to wait. Otherwise
            // dataBuf stays null.
            if (!mIsUpdate || mWaitHost) {
                InputStream inStream = mSocket.getInputStream();
                totalBytesRec = inStream.read(headerBuffer, 0, 2);

                if (totalBytesRec == 2) {
                    // The header is the big-endian length of the body, not counting itself: bytes
                    // 0x01 0x2C give "012C", that is 300, and a 302-byte buffer.
                    String strLength = ByteArray.bytesToHex(headerBuffer);
                    int length = Integer.parseInt(strLength, 16) + 2;
                    dataBuf = new byte[length];

                    System.arraycopy(headerBuffer, 0, dataBuf, 0, 2);

                    // The header is copied first, so the body is read in from offset 2.
                    int receivedBytes = read(inStream, dataBuf, totalBytesRec, length - totalBytesRec);

                    totalBytesRec += receivedBytes;
                    // A short body gives an empty array, which differs from null, meaning no reply
                    // was read. A header read returning fewer than 2 bytes leaves dataBuf null.
                    if (totalBytesRec != length) {
                        dataBuf = new byte[0];
                    }
                }
            }
            if (!mIsUpdate) {
                closeSocket(mSocket);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On an exception, whatever dataBuf holds at that point is returned: null, or an
            // allocated buffer that may be only partly filled.
            if (!mIsUpdate && mSocket != null) {
                closeSocket(mSocket);
            }
            return dataBuf;
        }

        return dataBuf;
    }

    /**
     * Closes both streams and then the socket, logging rather than throwing any exception.
     * Assigning null to the parameter does not change the caller's variable, so callers clear
     * their own field.
     */
    public static void closeSocket(Socket socket) {
        try {
            socket.getOutputStream().close();
            socket.getInputStream().close();
            socket.close();
            socket = null;
        } catch (Exception e) {
            Logger.log("Error", " Error closing socket");
        }
    }

    public SSLSocket getConnection(String ip, int port) throws IOException {
        KeyStore keyStore;
        TrustManagerFactory tmf = null;
        SSLSocket socket = null;

        try {
            // Empty key store of the platform default type holding only the stored certificates,
            // so the handshake trusts just those.
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);

            String alias;
            for (int i = 0; i < mCertificate.length; i++) {
                if (mCertificate[i] == null) {
                    continue;
                }
                // The alias is the subject name, so two certificates with the same subject share
                // one entry, the later replacing the earlier.
                alias = mCertificate[i].getSubjectX500Principal().getName();
                keyStore.setCertificateEntry(alias, mCertificate[i]);
            }

            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException e) {
            Logger.log("Error creating socket", e.getMessage());
        }

        try {
            // Creation errors are logged, and the method then returns null.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            socket = (SSLSocket) sslContext.getSocketFactory().createSocket(ip, port);

        } catch (Exception e) {
            Logger.log("Error creating socket", e.getMessage());
        }

        return socket;
    }


    /**
     * Loops until size bytes have arrived, a read returns zero or less, or mTimeout seconds have
     * passed. An exception, such as the socket read timeout, ends the loop with the count so far.
     */
    public int read(InputStream in, byte[] buffer, int offset, int size) {
        long lastTick = SystemClock.uptimeMillis();
        int received = 0;
        int totalReceived = 0;
        try {
            while (SystemClock.uptimeMillis() <= lastTick + mTimeout * 1000) {

                received = in.read(buffer, offset + totalReceived, size - totalReceived);
                totalReceived += received;
                if((received <= 0) || (totalReceived >= size)) {
                    break;
                }
            }
            printResponse("HOST RESPONSE", buffer, size);
            return totalReceived;
        } catch (Exception e) {
           e.printStackTrace();
        }
        return totalReceived;
    }

    /**
     * Returns size after a full write and flush, and 0 if anything throws.
     */
    public int write(Socket socket, byte[] buffer, int offset, int size) {
        long lastTick = SystemClock.uptimeMillis();

        try {
            OutputStream outStream = socket.getOutputStream();
            if(SystemClock.uptimeMillis() > lastTick + mTimeout * 1000) {
                return 0;
            }
            outStream.write(buffer,offset,size);
            outStream.flush();

            printResponse("HOST REQUEST", buffer, size);
            return size;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Decodes the first bytesCount bytes as UTF-8 and replaces every character outside digits,
     * letters, space and the listed punctuation with '*' before logging, so control bytes show as
     * '*'.
     */
    private static void printResponse(String title, byte[] response, int bytesCount) {
        byte[] meaningBytes = new byte[bytesCount];
        System.arraycopy(response, 0, meaningBytes, 0, bytesCount);
        String mposResponse = "";
        try {
            mposResponse = new String(meaningBytes, "UTF-8");
            mposResponse = mposResponse.replaceAll("[^\\dA-Za-z=><.,:;%#$&*\\-+!@^()\"{} ]", "*");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Logger.log(title, mposResponse);
    }

    /**
     * In seconds. It takes effect only if set before execute.
     */
    public void setTimeout(int timeout) {
        this.mTimeout = timeout;
    }

    public void setIsUpdate(boolean isUpdate) {
        this.mIsUpdate = isUpdate;
    }

    public void setWaitHost(boolean waitHost) {
        this.mWaitHost = waitHost;
    }

    public void setSocket(Socket socket) {
        this.mSocket = socket;
    }

    public Socket getSocket() {
        return this.mSocket;
    }

}
