package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.ICommSslClient;
import com.pax.gl.commhelper.ISslKeyStore;
import com.pax.gl.commhelper.exception.CommException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLSocket;

/**
 * SSL client link over an SSLSocket made from the key store's context. Reads wait in short
 * slices so that the receive timeout and cancelRecv end them.
 */
class SslClient extends StreamComm implements ICommSslClient {
    private static final String TAG = SslClient.class.getSimpleName();
    private static final int SLICE_MS = 10;

    private final String host;
    private final int port;
    private final ISslKeyStore keyStore;
    private volatile SSLSocket socket;

    SslClient(Context context, String host, int port, ISslKeyStore keyStore) {
        super(context);
        this.host = IpUtils.getInstance().formatIpAddress(host);
        this.port = port;
        this.keyStore = keyStore;
    }

    /**
     * Connects and completes the handshake within the connect timeout; CommException(1) on any
     * failure, including a server certificate that the key store does not trust.
     */
    @Override
    public synchronized void connect() throws CommException {
        SSLSocket s = null;
        try {
            s = (SSLSocket) ((SslKeyStore) keyStore).getSslContext().getSocketFactory().createSocket();
            s.connect(PaxGLComm.toSocketAddress(host, port), connectTimeout);
            // The connect timeout also bounds the handshake; read later replaces it with the 10 ms
            // slice.
            s.setSoTimeout(connectTimeout);
            s.startHandshake();
            // Set only after the handshake, so a failed attempt never shows as connected.
            socket = s;
        } catch (Exception e) {
            GLCommDebug.error(TAG, "connect error: " + e);
            close(s);
            throw new CommException(1, e.getMessage());
        }
    }

    @Override
    public EConnectStatus getConnectStatus() {
        SSLSocket s = socket;
        return s != null && !s.isClosed() ? EConnectStatus.CONNECTED : EConnectStatus.DISCONNECTED;
    }

    @Override
    OutputStream getOutput() throws IOException {
        SSLSocket s = socket;
        return s == null ? null : s.getOutputStream();
    }

    /**
     * Also CommException(3) when the peer closed before anything arrived.
     */
    @Override
    byte[] read(int max, int waitMs) throws CommException {
        SSLSocket s = socket;
        if (s == null)
            throw new CommException(3, "not connected");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        long end = System.currentTimeMillis() + waitMs;
        try {
            s.setSoTimeout(SLICE_MS);
            // A cancel is ignored when waitMs is 0, as in recvNonBlocking. The deadline is checked
            // only when a slice times out, so a peer that sends without pause keeps the loop going
            // until max bytes arrive.
            while (out.size() < max && !(recvCancelled && waitMs > 0)) {
                int n;
                try {
                    n = s.getInputStream().read(buffer, 0, Math.min(buffer.length, max - out.size()));
                } catch (SocketTimeoutException e) {
                    if (System.currentTimeMillis() >= end)
                        break;
                    continue;
                }
                if (n < 0) {
                    // End of stream after some data returns that data instead of failing.
                    if (out.size() == 0)
                        throw new CommException(3, "closed by peer");
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            GLCommDebug.error(TAG, "recv error: " + e);
            throw new CommException(3, e.getMessage());
        }
        return out.toByteArray();
    }

    @Override
    public void disconnect() {
        // disconnect takes no lock, so it can run while recv holds one. cancelRecv stops that loop
        // at its next check, and closing the socket ends a pending read.
        cancelRecv();
        close(socket);
        socket = null;
    }
}
