/*
 * Runs a TCP listener on a background thread. start binds the port and spawns the accept loop.
 * Each accepted channel becomes a Client, which is added to clients and passed to
 * listener.onConnected. stop closes the listener and disconnects every registered client. The
 * clients list and serverChannel are guarded by the server's monitor, and listener callbacks run
 * outside it, with onConnected on the accept thread. A Client leaves the list through its own
 * disconnect, which also fires onDisconnected.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.ITcpServer;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.Channel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * TCP server: a thread accepts clients on the port and hands each to the listener as a BaseComm
 * over the accepted channel; a client past maxClients is closed at once. A client goes when its
 * link is disconnected.
 */
class TcpServer implements ITcpServer {
    private static final String TAG = TcpServer.class.getSimpleName();

    private final int port;
    private final int maxClients;
    private final IListener listener;
    private final List<Client> clients = new ArrayList<>();
    private ServerSocketChannel serverChannel;

    TcpServer(Context context, int port, int maxClients, IListener listener) {
        this.port = port;
        this.maxClients = maxClients;
        this.listener = listener;
    }

    @Override
    public synchronized void start() throws CommException {
        ServerSocketChannel opened = null;
        try {
            opened = ServerSocketChannel.open();
            opened.socket().bind(new InetSocketAddress(port));
        } catch (IOException e) {
            GLCommDebug.error(TAG, "bind error: " + e);
            // Closes the channel when open succeeded but bind failed, for example because the port
            // is in use; opened is null when open itself failed.
            close(opened);
            throw new CommException(1, e.getMessage());
        }
        // The thread keeps its own reference, so stop setting serverChannel to null does not
        // affect it; closing the channel is what ends the thread.
        final ServerSocketChannel channel = opened;
        serverChannel = channel;
        new Thread(new Runnable() {
            @Override
            public void run() {
                accept(channel);
            }
        }, TAG).start();
    }

    /**
     * Accepts until the server channel is closed.
     */
    private void accept(ServerSocketChannel channel) {
        try {
            while (true) {
                SocketChannel accepted = channel.accept();
                Client client = null;
                synchronized (this) {
                    // The size check and the add happen under one lock, so a concurrent
                    // Client.disconnect cannot come between them. With maxClients 0 every
                    // connection is refused.
                    if (clients.size() < maxClients) {
                        client = new Client(accepted);
                        clients.add(client);
                    }
                }
                if (client == null) {
                    GLCommDebug.warn(TAG, "refused: " + maxClients + " clients already");
                    close(accepted);
                } else {
                    listener.onConnected(client);
                }
            }
        } catch (IOException e) {
            // Closing the server channel makes the blocked accept throw, which is the normal way
            // this loop ends.
            GLCommDebug.debug(TAG, "accept ended: " + e);
        }
    }

    @Override
    public void stop() {
        List<Client> current;
        synchronized (this) {
            close(serverChannel);
            serverChannel = null;
            // The list is copied under the lock and the clients are disconnected outside it,
            // because each Client.disconnect takes this lock and removes itself from clients.
            current = new ArrayList<>(clients);
        }
        for (Client client : current)
            client.disconnect();
    }

    private static void close(Channel channel) {
        try {
            if (channel != null)
                channel.close();
        } catch (IOException e) {
            GLCommDebug.warn(TAG, "close: " + e);
        }
    }

    /**
     * An accepted client: BaseComm's I/O over its non-blocking channel.
     */
    private class Client extends BaseComm {
        Client(SocketChannel channel) throws IOException {
            channel.configureBlocking(false);
            setConnectedSocketChannel(channel);
        }

        /**
         * Already connected when accepted.
         */
        @Override
        public void connect() {
        }

        /**
         * Closes the channel, frees the client's place and tells the listener, once.
         */
        @Override
        public void disconnect() {
            try {
                super.disconnect();
            } catch (CommException e) {
                GLCommDebug.warn(TAG, "disconnect: " + e.getMessage());
            }
            boolean removed;
            synchronized (TcpServer.this) {
                // remove returns true only on the first call, so onDisconnected fires once even
                // when both stop and the user disconnect the same client.
                removed = clients.remove(this);
            }
            if (removed)
                listener.onDisconnected(this);
        }
    }
}
