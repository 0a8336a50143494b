package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

/**
 * A TCP server that accepts clients.
 */
public interface ITcpServer {
    /**
     * Told of the server's working status, on the server's own thread.
     */
    interface IListener {
        /**
         * A client connected; client is its connected link.
         */
        void onConnected(IComm client);

        /**
         * A client's link was disconnected, by its disconnect or by the server's stop.
         */
        void onDisconnected(IComm client);
    }

    /**
     * Listens on the port; CommException(1) when that fails. Clients past the maximum are closed
     * at once.
     */
    void start() throws CommException;

    /**
     * Stops listening and disconnects every client.
     */
    void stop();
}
