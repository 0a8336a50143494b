/*
 * Runs one request and reply through a PaxGLComm TCP client against an in-process loopback server
 * thread that reads one chunk and writes it back in capitals. The client connects, sends, receives
 * exactly the request length and disconnects, and the results are printed rather than asserted.
 */
package com.pax.gl.commhelper.impl;

import com.pax.gl.commhelper.ICommTcpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A TCP client exchange through PaxGLComm with a loopback server that answers in capitals.
 */
@RunWith(RobolectricTestRunner.class)
public class CommHelperExample {
    @Test
    public void tcpClientExchange() throws Exception {
        // Port 0 lets the system pick a free port, which the client reads back through
        // getLocalPort; the backlog of 1 is enough for the single client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread answering = new Thread(() -> {
                try (Socket peer = server.accept()) {
                    InputStream in = peer.getInputStream();
                    OutputStream out = peer.getOutputStream();
                    byte[] buffer = new byte[64];
                    // A single read takes whatever has arrived, up to 64 bytes, and the 14-byte
                    // request fits in one buffer.
                    int n = in.read(buffer);
                    // Locale.ROOT keeps the upper-casing independent of the default locale, and
                    // ASCII upper-casing keeps the length, so the reply is 14 bytes.
                    out.write(new String(buffer, 0, n, StandardCharsets.US_ASCII)
                            .toUpperCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            answering.start();

            ICommTcpClient client = PaxGLComm.getInstance(RuntimeEnvironment.getApplication())
                    .createTcpClient("127.0.0.1", server.getLocalPort());
            client.setRecvTimeout(5000);
            client.connect();
            System.out.println("connected: " + client.getConnectStatus());
            byte[] request = "hello terminal".getBytes(StandardCharsets.US_ASCII);
            client.send(request);
            // The reply is asked for by the request length because the server's answer has the
            // same length.
            byte[] reply = client.recv(request.length);
            System.out.println("sent:      hello terminal");
            System.out.println("came back: " + new String(reply, StandardCharsets.US_ASCII));
            client.disconnect();
            // Joining makes sure the server thread has finished before try-with-resources closes
            // the server socket.
            answering.join();
        }
    }
}
