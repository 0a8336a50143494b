/*
 * Tests the SSL, HTTP and HTTPS clients against loopback servers. Keys are made once per class
 * with keytool and kept in memory. serverContext builds the servers' TLS context, and keyStore
 * builds the client's trust store and client certificate. The SSL test expects a trusted server to
 * echo data, a closed peer to give error 3, and an untrusted server to fail connect with error 1.
 * The HTTP test expects GET and POST bodies echoed, a 404 to give error 3, and an HTTPS POST to
 * the trusted server to succeed.
 */
package com.pax.gl.commhelper.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pax.gl.commhelper.ICommSslClient;
import com.pax.gl.commhelper.IHttpClient;
import com.pax.gl.commhelper.IHttpsClient;
import com.pax.gl.commhelper.ISslKeyStore;
import com.pax.gl.commhelper.exception.CommException;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * The SSL, HTTP and HTTPS clients against loopback servers. Keys are made by the JDK's keytool:
 * "trusted" (whose certificate alone is in the client's trust store, and which is also the
 * client certificate the SSL server asks for) and "untrusted".
 */
@RunWith(RobolectricTestRunner.class)
public class SslHttpClientTest {
    /**
     * One password protects every keystore and key here, both the generated ones and the trust
     * store built below.
     */
    private static final String PASSWORD = "secret";
    private static KeyStore trusted;
    private static KeyStore untrusted;
    /**
     * Serialized PKCS12 store holding only the trusted certificate, which the client is given as
     * its trust store.
     */
    private static byte[] trustStore;
    /**
     * Raw bytes of the trusted key file, which the client loads as its client certificate.
     */
    private static byte[] trustedFile;

    /**
     * Runs once per class. Everything needed is loaded into memory before the temporary directory
     * is deleted, so later tests do not depend on the files.
     */
    @BeforeClass
    public static void makeKeys() throws Exception {
        File dir = Files.createTempDirectory("ssl").toFile();
        trusted = keytool(new File(dir, "trusted.p12"));
        untrusted = keytool(new File(dir, "untrusted.p12"));
        trustedFile = Files.readAllBytes(new File(dir, "trusted.p12").toPath());
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading from a null stream initialises an empty store that entries can be added to.
        store.load(null, null);
        // The alias "key" matches the -alias given to keytool.
        store.setCertificateEntry("ca", trusted.getCertificate("key"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, PASSWORD.toCharArray());
        trustStore = out.toByteArray();
        for (File f : dir.listFiles())
            f.delete();
        dir.delete();
    }

    private static KeyStore keytool(File file) throws Exception {
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "key", "-keyalg", "EC",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASSWORD)
                .inheritIO().start();
        // A nonzero keytool exit fails setup here instead of at the load below.
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    /**
     * A server context showing key and trusting the client's trusted key.
     */
    private static SSLContext serverContext(KeyStore key) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(key, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Both servers trust only the trusted certificate, so a client presenting the trusted key
        // passes client authentication whichever server key is shown.
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    /**
     * A fresh ByteArrayInputStream is made on every call because each store read consumes its
     * stream.
     */
    private static ISslKeyStore keyStore(PaxGLComm comm) throws Exception {
        ISslKeyStore keyStore = comm.createSslKeyStore();
        keyStore.setTrustStore(new ByteArrayInputStream(trustStore), PASSWORD);
        keyStore.setClientCertificate(new ByteArrayInputStream(trustedFile), PASSWORD);
        return keyStore;
    }

    /**
     * Accepts one client that must show its certificate, echoes 4 bytes and closes.
     */
    private static SSLServerSocket echoServer(KeyStore key) throws Exception {
        final SSLServerSocket server = (SSLServerSocket) serverContext(key).getServerSocketFactory().createServerSocket(0);
        // Requiring client authentication makes the handshake fail unless the client presents a
        // certificate the server trusts.
        server.setNeedClientAuth(true);
        new Thread(() -> {
            try (SSLSocket s = (SSLSocket) server.accept()) {
                // Starting the handshake explicitly makes a failed handshake end in the catch
                // before any data is read.
                s.startHandshake();
                byte[] data = new byte[4];
                // readFully blocks until all 4 bytes arrive. After the echo, try-with-resources
                // closes the socket, which the client sees on its next recv.
                new DataInputStream(s.getInputStream()).readFully(data);
                s.getOutputStream().write(data);
            } catch (Exception e) {
                // an untrusted handshake ends here
            }
        }).start();
        return server;
    }

    @Test
    public void sslClientTalksOnlyToTrustedServer() throws Exception {
        PaxGLComm comm = PaxGLComm.getInstance(RuntimeEnvironment.getApplication());
        try (SSLServerSocket server = echoServer(trusted)) {
            ICommSslClient client = comm.createSslClient("127.0.0.1", server.getLocalPort(), keyStore(comm));
            client.connect();
            client.send("ping".getBytes());
            assertArrayEquals("ping".getBytes(), client.recv(4));
            try {
                client.recv(1);
                fail("server closed");
            } catch (CommException e) {
                // The echo server closes the connection after 4 bytes, and reading past that is
                // expected to fail with error code 3.
                assertEquals(3, e.getErrCode());
            }
            client.disconnect();
        }
        try (SSLServerSocket server = echoServer(untrusted)) {
            ICommSslClient client = comm.createSslClient("127.0.0.1", server.getLocalPort(), keyStore(comm));
            client.connect();
            fail("connected to an untrusted server");
        } catch (CommException e) {
            // The untrusted server's certificate is not in the client's trust store, so connect is
            // expected to fail with error code 1.
            assertEquals(1, e.getErrCode());
        }
    }

    @Test
    public void httpAndHttpsClientsGetResponses() throws Exception {
        // A GET has no body, so the handler answers with the literal "GET". Any other method
        // echoes its request body, and sending the exact length gives a fixed-length response.
        HttpHandler echo = exchange -> {
            byte[] body = exchange.getRequestMethod().equals("GET")
                    ? "GET".getBytes() : exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        };
        // A backlog of 0 leaves the queue length to the system default, and port 0 picks a free
        // port.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext(trusted)));
        http.createContext("/echo", echo);
        https.createContext("/echo", echo);
        http.start();
        https.start();
        try {
            PaxGLComm comm = PaxGLComm.getInstance(RuntimeEnvironment.getApplication());
            IHttpClient client = comm.createHttpClient();
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            // A null body is expected to send a GET, which the handler answers with "GET". A byte
            // body is expected to be posted and echoed back.
            assertArrayEquals("GET".getBytes(), client.request(base + "/echo", null));
            assertArrayEquals("post".getBytes(), client.request(base + "/echo", "post".getBytes()));
            try {
                // Only "/echo" has a handler, so the server answers 404, which the client is
                // expected to report as error code 3.
                client.request(base + "/missing", null);
                fail("404 taken as a response");
            } catch (CommException e) {
                assertEquals(3, e.getErrCode());
            }
            IHttpsClient secure = comm.createHttpsClient(keyStore(comm));
            String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/echo";
            assertArrayEquals("post".getBytes(), secure.request(url, "post".getBytes()));
        } finally {
            // Stopping with no delay in finally shuts both servers down even when an assertion
            // fails.
            http.stop(0);
            https.stop(0);
        }
    }
}
