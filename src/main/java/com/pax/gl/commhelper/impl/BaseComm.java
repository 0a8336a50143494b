package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Base of the links: the three timeouts (ms, 20 s each by default) and, for socket links, the I/O
 * over the connected channel that the subclass hands in with setConnectedSocketChannel. The
 * channel may be non-blocking, so reads and writes poll every 10 ms until done, the timeout
 * passes or, for recv, cancelRecv is called.
 */
abstract class BaseComm implements IComm {
    private static final String TAG = BaseComm.class.getSimpleName();
    private static final int POLL_MS = 10;

    protected int connectTimeout = 20000;
    protected int sendTimeout = 20000;
    protected int recvTimeout = 20000;

    private SocketChannel socketChannel;
    protected volatile boolean recvCancelled;

    BaseComm() {
    }

    /**
     * Subclasses keep the context they use themselves.
     */
    BaseComm(Context context) {
    }

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    public void setConnectTimeout(int timeoutMs) {
        connectTimeout = timeoutMs;
    }

    @Override
    public int getSendTimeout() {
        return sendTimeout;
    }

    @Override
    public void setSendTimeout(int timeoutMs) {
        sendTimeout = timeoutMs;
    }

    @Override
    public int getRecvTimeout() {
        return recvTimeout;
    }

    @Override
    public void setRecvTimeout(int timeoutMs) {
        recvTimeout = timeoutMs;
    }

    /**
     * Hands in the connected channel that send/recv use from now on.
     */
    protected void setConnectedSocketChannel(SocketChannel channel) {
        socketChannel = channel;
    }

    @Override
    public EConnectStatus getConnectStatus() {
        SocketChannel channel = socketChannel;
        if (channel != null && channel.isConnected())
            return EConnectStatus.CONNECTED;
        return EConnectStatus.DISCONNECTED;
    }

    /**
     * Writes all of data; CommException(2) when not connected, on an I/O error or when the send
     * timeout passes first.
     */
    @Override
    public synchronized void send(byte[] data) throws CommException {
        SocketChannel channel = socketChannel;
        if (channel == null)
            throw new CommException(2, "not connected");
        ByteBuffer buffer = ByteBuffer.wrap(data);
        long end = System.currentTimeMillis() + sendTimeout;
        try {
            while (buffer.hasRemaining()) {
                if (channel.write(buffer) > 0)
                    continue;
                if (System.currentTimeMillis() >= end)
                    throw new CommException(2, "send timeout");
                pause();
            }
        } catch (IOException e) {
            GLCommDebug.error(TAG, "send error: " + e);
            throw new CommException(2, e.getMessage());
        }
    }

    /**
     * Reads until len bytes arrived, the receive timeout passed or cancelRecv was called, and
     * returns what arrived. A cancel made before the call does not stop it. CommException(3) when
     * not connected, on an I/O error, or when the peer closed before anything arrived.
     */
    @Override
    public synchronized byte[] recv(int len) throws CommException {
        SocketChannel channel = socketChannel;
        if (channel == null)
            throw new CommException(3, "not connected");
        recvCancelled = false;
        ByteBuffer buffer = ByteBuffer.allocate(Math.max(len, 0));
        long end = System.currentTimeMillis() + recvTimeout;
        try {
            while (buffer.hasRemaining() && !recvCancelled) {
                int n = channel.read(buffer);
                if (n < 0) {
                    if (buffer.position() == 0)
                        throw new CommException(3, "closed by peer");
                    break;
                }
                if (n == 0) {
                    if (System.currentTimeMillis() >= end)
                        break;
                    pause();
                }
            }
        } catch (IOException e) {
            GLCommDebug.error(TAG, "recv error: " + e);
            throw new CommException(3, e.getMessage());
        }
        byte[] out = new byte[buffer.position()];
        buffer.flip();
        buffer.get(out);
        return out;
    }

    /**
     * Returns the bytes pending now, possibly none.
     */
    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
        SocketChannel channel = socketChannel;
        if (channel == null)
            throw new CommException(3, "not connected");
        try {
            return readPending(channel);
        } catch (IOException e) {
            GLCommDebug.error(TAG, "recvNonBlocking error: " + e);
            throw new CommException(3, e.getMessage());
        }
    }

    /**
     * Reads what a non-blocking channel holds now; IOException when the peer closed with nothing
     * pending.
     */
    private byte[] readPending(SocketChannel channel) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        int n;
        while ((n = channel.read(buffer)) > 0) {
            out.write(buffer.array(), 0, n);
            buffer.clear();
        }
        if (n < 0 && out.size() == 0)
            throw new IOException("closed by peer");
        return out.toByteArray();
    }

    /**
     * Ends a running recv and discards pending input, through the link's own recvNonBlocking.
     */
    @Override
    public void reset() {
        cancelRecv();
        synchronized (this) {
            if (getConnectStatus() != EConnectStatus.CONNECTED)
                return;
            try {
                recvNonBlocking();
            } catch (CommException e) {
                GLCommDebug.warn(TAG, "reset: " + e.getMessage());
            }
        }
    }

    /**
     * Waits one poll interval in real time (SystemClock.sleep would not wait under a paused test
     * clock); an interrupt ends the wait early and is kept.
     */
    private static void pause() {
        try {
            Thread.sleep(POLL_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void cancelRecv() {
        recvCancelled = true;
    }

    /**
     * Ends a running recv and closes the channel.
     */
    @Override
    public void disconnect() throws CommException {
        cancelRecv();
        SocketChannel channel = socketChannel;
        socketChannel = null;
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                GLCommDebug.warn(TAG, "disconnect: " + e);
            }
        }
    }
}
