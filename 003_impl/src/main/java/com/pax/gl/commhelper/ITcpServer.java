package com.pax.gl.commhelper;

/**
 * A TCP server that accepts clients.
 */
public interface ITcpServer {
    /**
     * Told of the server's working status.
     */
    interface IListener {
    }
}
