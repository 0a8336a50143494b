/*
 * Runs the TCP server with a limit of one client and talks to it through TCP clients on loopback.
 * The server's listener hands accepted and dropped connections to the test through blocking
 * queues. The test checks that data goes both ways and that a second client is turned away while
 * the place is taken. It also checks that the place is freed once the first connection is closed.
 */
package com.pax.gl.commhelper.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommTcpClient;
import com.pax.gl.commhelper.ITcpServer;
import com.pax.gl.commhelper.exception.CommException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TcpServerTest {
    @Test
    public void serverExchangesWithClientsUpToMax() throws Exception {
        int port;
        // Binding to port 0 and closing at once finds a port that is free, which the server then
        // listens on.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The listener callbacks can run on threads other than the test's, so the queues pass the
        // IComm objects over and poll waits up to 5 s for them.
        final BlockingQueue<IComm> connected = new LinkedBlockingQueue<>();
        final BlockingQueue<IComm> gone = new LinkedBlockingQueue<>();
        PaxGLComm comm = PaxGLComm.getInstance(RuntimeEnvironment.getApplication());
        // The 1 limits the server to one client at a time, which is what makes the second connect
        // below get dropped.
        ITcpServer server = comm.createTcpServer(port, 1, new ITcpServer.IListener() {
            @Override
            public void onConnected(IComm client) {
                connected.add(client);
            }

            @Override
            public void onDisconnected(IComm client) {
                gone.add(client);
            }
        });
        server.start();
        try {
            ICommTcpClient first = comm.createTcpClient("127.0.0.1", port);
            first.connect();
            IComm accepted = connected.poll(5, TimeUnit.SECONDS);
            first.send("ping".getBytes());
            assertArrayEquals("ping".getBytes(), accepted.recv(4));
            accepted.send("pong".getBytes());
            assertArrayEquals("pong".getBytes(), first.recv(4));

            ICommTcpClient second = comm.createTcpClient("127.0.0.1", port);
            second.connect();
            // While the first client holds the only place, the server closes the second
            // connection, so its recv fails with the recv code 3.
            try {
                second.recv(1);
                fail("client past maxClients kept");
            } catch (CommException e) {
                assertEquals(3, e.getErrCode());
            }

            accepted.disconnect();
            // onDisconnected must report the same IComm object that onConnected gave.
            assertSame(accepted, gone.poll(5, TimeUnit.SECONDS));
            comm.createTcpClient("127.0.0.1", port).connect();
            assertNotNull("place not freed", connected.poll(5, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally ends the server's listening even when an assertion fails.
            server.stop();
        }
    }
}
