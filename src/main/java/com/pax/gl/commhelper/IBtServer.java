package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

/**
 * A Bluetooth server that accepts clients.
 */
public interface IBtServer {
    /**
     * Told of the server's working status.
     */
    interface IListener {
        /**
         * A client connected; client is its link, ready for send and recv.
         */
        void onConnected(IComm client);

        /**
         * The client left; its link now fails with code 4.
         */
        void onDisconnected(IComm client);
    }

    /**
     * Starts listening; CommException(1) when Bluetooth is off or the server cannot be opened.
     */
    void start() throws CommException;

    /**
     * Stops listening and disconnects every client.
     */
    void stop();
}
