package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

/**
 * A communication link: connect, exchange bytes, disconnect. Timeouts are in milliseconds.
 */
public interface IComm {
    /**
     * State of the link.
     */
    enum EConnectStatus {
        DISCONNECTED,
        CONNECTED
    }

    void connect() throws CommException;

    void disconnect() throws CommException;

    void send(byte[] data) throws CommException;

    /**
     * Waits until len bytes arrived, the receive timeout passed or cancelRecv was called, and
     * returns what arrived (possibly fewer bytes).
     */
    byte[] recv(int len) throws CommException;

    /**
     * Returns what is pending now, possibly nothing, without waiting.
     */
    byte[] recvNonBlocking() throws CommException;

    /**
     * Discards pending input.
     */
    void reset();

    /**
     * Ends a recv running on another thread.
     */
    void cancelRecv();

    EConnectStatus getConnectStatus();

    int getConnectTimeout();

    void setConnectTimeout(int timeoutMs);

    int getSendTimeout();

    void setSendTimeout(int timeoutMs);

    int getRecvTimeout();

    void setRecvTimeout(int timeoutMs);
}
