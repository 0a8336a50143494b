package com.pax.gl.commhelper;

/**
 * A Bluetooth server that accepts clients.
 */
public interface IBtServer {
    /**
     * Told of the server's working status.
     */
    interface IListener {
    }
}
