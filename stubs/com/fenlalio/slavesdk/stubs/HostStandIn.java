// Stand-in for the payment host (the acquirer's server): a TLS server on loopback that authorises
// the terminal's DATA. Its key and self-signed certificate are made with the JDK's keytool; the
// terminal stand-in serves that certificate to the SDK, which pins the host with it.
package com.fenlalio.slavesdk.stubs;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HostStandIn implements AutoCloseable {

    private static final char[] PASSWORD = "standin".toCharArray();

    private final ServerSocket mServer;
    private final byte[] mCertificate;
    private final List<String> mRequests = new ArrayList<>();
    private volatile boolean mDeclining;
    private volatile boolean mSilentAfterLength;
    private int mRrn = 100000;

    public HostStandIn() throws Exception {
        File store = new File("target/host-standin.p12");
        if (!store.exists()) {
            store.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "host", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=127.0.0.1", "-validity", "36500", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "standin").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD);
        }
        mCertificate = keyStore.getCertificate("host").getEncoded();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        mServer = tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::serve, "host-standin");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    /** DER bytes of the host certificate. */
    public byte[] getCertificate() {
        return mCertificate.clone();
    }

    /** The host refuses every authorisation (response code 05) while set. */
    public void setDeclining(boolean declining) {
        mDeclining = declining;
    }

    /** While set, the host answers with a reply length and then sends nothing more. */
    public void setSilentAfterLength(boolean silent) {
        mSilentAfterLength = silent;
    }

    /** The authorisation requests received so far, as text. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(mRequests);
    }

    private void serve() {
        while (!mServer.isClosed()) {
            try (Socket socket = mServer.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // The terminal frames its message with a length that counts the 2 length bytes.
                byte[] request = new byte[in.readUnsignedShort() - 2];
                in.readFully(request);
                if (mSilentAfterLength) {
                    socket.getOutputStream().write(TerminalStandIn.length(10));
                    while (mSilentAfterLength && !mServer.isClosed()) Thread.sleep(10);
                    continue;
                }
                byte[] reply = authorise(new String(request, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII);
                // The SDK reads the host's reply length as the count of bytes after the 2 length bytes.
                OutputStream out = socket.getOutputStream();
                out.write(TerminalStandIn.concat(TerminalStandIn.length(reply.length), reply));
                out.flush();
            } catch (Exception e) {
                if (!mServer.isClosed()) e.printStackTrace();
            }
        }
    }

    /** Request and reply are ';'-separated KEY=VALUE pairs. */
    private synchronized String authorise(String request) throws Exception {
        mRequests.add(request);
        Map<String, String> fields = parse(request);
        if (mDeclining || fields.get("TYPE") == null || fields.get("TID") == null) return "RC=05";
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(request.getBytes(StandardCharsets.US_ASCII));
        int code = ((digest[0] & 0x7f) << 16 | (digest[1] & 0xff) << 8 | (digest[2] & 0xff)) % 1000000;
        return "RC=00;AUTH=" + String.format("%06d", code) + ";RRN=" + String.format("%012d", ++mRrn);
    }

    static Map<String, String> parse(String text) {
        Map<String, String> fields = new TreeMap<>();
        for (String pair : text.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return fields;
    }

    @Override
    public void close() throws Exception {
        mServer.close();
    }
}
