package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.exception.CommException;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base of the links used through streams (the SSL socket, the serial device): send writes the
 * link's output stream; recv and recvNonBlocking go through the link's read.
 */
abstract class StreamComm extends BaseComm {
    private static final String TAG = StreamComm.class.getSimpleName();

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
