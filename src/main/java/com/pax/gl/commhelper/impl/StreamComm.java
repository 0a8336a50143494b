package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.exception.CommException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the links used through streams (the SSL socket, the serial device, the RFCOMM socket): send writes the
 * link's output stream; recv and recvNonBlocking go through the link's read.
 */
abstract class StreamComm extends BaseComm {
    private static final String TAG = StreamComm.class.getSimpleName();
    private static final int POLL_MS = 10;

    StreamComm() {
    }

    StreamComm(Context context) {
        super(context);
    }

    /**
     * The connected link's output; null when not connected.
     */
    abstract OutputStream getOutput() throws IOException;

    /**
     * Reads up to max bytes until the wait passes or recv is cancelled; with no wait, only what
     * is pending (a cancel does not apply then). CommException(3) when not connected or on an
     * I/O error.
     */
    abstract byte[] read(int max, int waitMs) throws CommException;

    /**
     * Writes all of data; CommException(2) when not connected or on an I/O error.
     */
    @Override
    public synchronized void send(byte[] data) throws CommException {
        try {
            OutputStream out = getOutput();
            if (out == null)
                throw new CommException(2, "not connected");
            out.write(data);
            out.flush();
        } catch (IOException e) {
            GLCommDebug.error(TAG, "send error: " + e);
            throw new CommException(2, e.getMessage());
        }
    }

    @Override
    public synchronized byte[] recv(int len) throws CommException {
        recvCancelled = false;
        return read(len, recvTimeout);
    }

    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
        return read(Integer.MAX_VALUE, 0);
    }

    /**
     * read for a link whose input tells what it holds: takes only what is available, polling
     * every 10 ms until max bytes arrived, the wait passed or recv was cancelled.
     */
    byte[] readAvailable(InputStream in, int max, int waitMs) throws CommException {
        if (in == null)
            throw new CommException(3, "not connected");
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        long end = System.currentTimeMillis() + waitMs;
        try {
            while (received.size() < max && !(recvCancelled && waitMs > 0)) {
                int n = Math.min(in.available(), Math.min(buffer.length, max - received.size()));
                if (n > 0) {
                    received.write(buffer, 0, in.read(buffer, 0, n));
                    continue;
                }
                if (System.currentTimeMillis() >= end)
                    break;
                Thread.sleep(POLL_MS);
            }
        } catch (IOException | InterruptedException e) {
            GLCommDebug.error(TAG, "recv error: " + e);
            throw new CommException(3, e.getMessage());
        }
        return received.toByteArray();
    }

    /**
     * Closes a stream or socket of the link; an error is only logged.
     */
    static void close(Closeable stream) {
        try {
            if (stream != null)
                stream.close();
        } catch (IOException e) {
            GLCommDebug.warn(TAG, "close: " + e);
        }
    }
}
