/*
 * Exercises the TCP client against a real server socket on loopback. The client connects,
 * exchanges bytes, takes leftovers without blocking, drops stale input on reset and disconnects.
 * Each failing step gives its own error code: 1 for connect, 2 for send, 3 for recv. The static
 * helper assertRecvEndsAtTheTimeoutOrOnCancel is package-visible so UsbCommHostTest can run the
 * same timeout and cancel checks on any IComm that has "ab" waiting.
 */
package com.pax.gl.commhelper.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommTcpClient;
import com.pax.gl.commhelper.exception.CommException;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class TcpClientTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static ServerSocket loopbackServer() throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server off
        // other interfaces; a backlog of 1 is enough because each test accepts one peer at a time.
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    private static int errorCode(ThrowingRunnable call) {
        // assertThrows fails the test if the call returns normally or throws something else, so a
        // returned code always comes from a CommException.
        return assertThrows(CommException.class, call).getErrCode();
    }

    /**
     * With "ab" pending: recv(10) gives it when the timeout passes, and a cancel from another
     * thread ends a recv early.
     */
    static void assertRecvEndsAtTheTimeoutOrOnCancel(IComm comm) throws Exception {
        comm.setRecvTimeout(300);
        long start = System.currentTimeMillis();
        // Only 2 of the 10 requested bytes exist, so recv must wait out the whole 300 ms timeout
        // and then return the partial "ab" rather than fail.
        assertArrayEquals("ab".getBytes(), comm.recv(10));
        long took = System.currentTimeMillis() - start;
        assertTrue(took >= 300 && took < 3000);

        // A 20 s timeout means only the cancel, sent about 200 ms later, can end this recv inside
        // the 3 s limit checked below.
        comm.setRecvTimeout(20000);
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            comm.cancelRecv();
        }).start();
        start = System.currentTimeMillis();
        // The earlier recv already took "ab", so a cancelled recv returns an empty array instead
        // of throwing.
        assertEquals(0, comm.recv(10).length);
        assertTrue(System.currentTimeMillis() - start < 3000);
    }

    @Test
    public void exchangesBytesWithALoopbackServer() throws Exception {
        try (ServerSocket server = loopbackServer()) {
            ICommTcpClient client = PaxGLComm.getInstance(context)
                    .createTcpClient(" 127.000.000.001 ", server.getLocalPort());
            client.connect();
            assertEquals(IComm.EConnectStatus.CONNECTED, client.getConnectStatus());
            // Accepting after connect works because the server's backlog holds the pending
            // connection.
            try (Socket peer = server.accept()) {
                OutputStream toClient = peer.getOutputStream();
                client.send("ping".getBytes());
                byte[] got = new byte[4];
                new DataInputStream(peer.getInputStream()).readFully(got);
                assertArrayEquals("ping".getBytes(), got);

                toClient.write("pong!".getBytes());
                // The peer sent five bytes; recv(4) stops at "pong" and leaves "!" for the
                // non-blocking read.
                assertArrayEquals("pong".getBytes(), client.recv(4));
                assertArrayEquals("!".getBytes(), client.recvNonBlocking());

                toClient.write("stale".getBytes());
                // The pause lets "stale" reach the client before reset, so recv(3) can only pass
                // if reset discarded it.
                Thread.sleep(200);
                client.reset();
                toClient.write("new".getBytes());
                assertArrayEquals("new".getBytes(), client.recv(3));

                client.disconnect();
                assertEquals(IComm.EConnectStatus.DISCONNECTED, client.getConnectStatus());
                // read() returning -1 means end of stream, which shows that disconnect closed the
                // socket on the client side.
                assertEquals(-1, peer.getInputStream().read());
            }
        }
    }

    @Test
    public void failuresGiveTheCodeOfTheirStep() throws Exception {
        int port;
        try (ServerSocket server = loopbackServer()) {
            // The server closes at the end of this block, so nothing listens on the port and
            // connect is refused.
            port = server.getLocalPort();
        }
        ICommTcpClient refused = new TcpClient(context, "127.0.0.1", port);
        assertEquals(1, errorCode(refused::connect));
        assertEquals(2, errorCode(() -> refused.send(new byte[1])));
        assertEquals(3, errorCode(() -> refused.recv(1)));

        try (ServerSocket server = loopbackServer()) {
            ICommTcpClient client = new TcpClient(context, "127.0.0.1", server.getLocalPort());
            client.connect();
            // The server-side socket is closed as soon as it is accepted, so the client's recv
            // sees the peer close and must fail with code 3 rather than return empty.
            server.accept().close();
            assertEquals(3, errorCode(() -> client.recv(1)));
            client.disconnect();
        }
    }

    @Test
    public void recvEndsAtTheTimeoutOrOnCancelWithWhatArrived() throws Exception {
        try (ServerSocket server = loopbackServer()) {
            ICommTcpClient client = new TcpClient(context, "127.0.0.1", server.getLocalPort());
            client.connect();
            try (Socket peer = server.accept()) {
                peer.getOutputStream().write("ab".getBytes());
                assertRecvEndsAtTheTimeoutOrOnCancel(client);
            }
            client.disconnect();
        }
    }
}
