/*
 * Opens a TCP connection to host and port with a non-blocking SocketChannel, using a Selector to
 * limit how long the connect may take. On success, any data already pending is read and thrown
 * away, and the channel is handed to the base class through setConnectedSocketChannel.
 * closeChannels releases the selector and channel after every failure and on disconnect, and every
 * connect failure is reported as CommException code 1.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.ICommTcpClient;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

class TcpClient extends BaseComm implements ICommTcpClient {
    private static final String TAG = TcpClient.class.getSimpleName();
    private String host;
    private int port;
    private SocketChannel channel;
    private Context context;
    /**
     * 1024-byte scratch buffer used only to drain data pending right after the connection opens.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(1024);

    public TcpClient(Context context, String host, int port) {
        super(context);
        this.context = context;
        // The host is normalized with formatIpAddress before it is resolved in connect.
        this.host = IpUtils.getInstance().formatIpAddress(host);
        this.port = port;
    }

    /**
     * Lives from connect until closeChannels sets it back to null.
     */
    Selector selector = null;

    @Override
    public synchronized void connect() throws CommException {
        try {

            // IPv4 literals are converted without a lookup; a host name that cannot be resolved
            // throws, which ends as code 1.
            SocketAddress svrAddr = PaxGLComm.toSocketAddress(host, port);

            channel = SocketChannel.open();
            channel.configureBlocking(false);

            selector = Selector.open();
            SelectionKey sk = channel.register(selector, SelectionKey.OP_CONNECT);

            channel.connect(svrAddr);
            GLCommDebug.debug(TAG, "connectTimeout=" + this.connectTimeout);

            // Waits up to connectTimeout milliseconds; by the Selector contract, 0 means waiting
            // with no limit.
            int readyCount = selector.select(this.connectTimeout);
            if (readyCount == 0) {
                GLCommDebug.warn(TAG, "no channel ready!");
                closeChannels();

                throw new IOException("No channel ready!");
            }

            if (sk.isConnectable()) {
                // finishConnect throws if the connection was refused, and the catch below turns
                // that into code 1.
                if (!channel.finishConnect()) {
                    GLCommDebug.warn(TAG, "not connected!");
                    closeChannels();

                    throw new IOException("Not connected!");
                }
                // Not needed anymore
                sk.cancel();

                // On a non-blocking channel read returns 0 when nothing is pending and -1 at end
                // of stream, and either ends the loop.
                while (channel.read(readBuffer) > 0) {
                    // Discard any data already pending on the channel
                    readBuffer.clear();
                }

                setConnectedSocketChannel(channel);

                GLCommDebug.debug(TAG, "tcp connected!");

            } else {
                GLCommDebug.error(TAG, "not connectable!");

                closeChannels();

                throw new IOException("Not connectable!");
            }
        } catch (Exception e) {
            // Exceptions thrown above reach this block too, so closeChannels may run twice; the
            // second run finds both fields null and does nothing. The original message is not
            // passed on.
            e.printStackTrace();

            closeChannels();
            throw new CommException(1);
        }
    }

    @Override
    public void disconnect() throws CommException {
        super.disconnect();

        closeChannels();
    }

    /**
     * Each resource is set to null in finally even if close throws, so later calls never close it
     * again.
     */
    private void closeChannels() {
        if (selector != null) {
            try {
                selector.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                selector = null;
            }
        }

        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                channel = null;
            }
        }
    }
}
