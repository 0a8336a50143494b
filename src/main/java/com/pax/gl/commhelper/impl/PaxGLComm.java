package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IBtLeScanner;
import com.pax.gl.commhelper.IBtScanner;
import com.pax.gl.commhelper.IBtServer;
import com.pax.gl.commhelper.ICommBt;
import com.pax.gl.commhelper.ICommSerialPort;
import com.pax.gl.commhelper.ICommSslClient;
import com.pax.gl.commhelper.ICommTcpClient;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.IHttpClient;
import com.pax.gl.commhelper.IHttpsClient;
import com.pax.gl.commhelper.ISslKeyStore;
import com.pax.gl.commhelper.ITcpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;

/**
 * PAX communication helper that provides APIs to create both generic {@link com.pax.gl.commhelper.IComm} and specific communication objects like
 * {@link ICommSerialPort}, {@link ICommSslClient}, {@link ICommTcpClient}, {@link ICommBt}, {@link IBtScanner}, {@link IBtServer}, {@link ITcpServer} and so on.
 */
public class PaxGLComm {
    private Context context;

    /**
     * Get an instance of PaxGLComm.
     *
     * @param context Context.
     * @return An instance of PaxGLComm.
     */
    public static synchronized PaxGLComm getInstance(Context context) {
        // Synchronized so that concurrent first calls create only one instance. The context from
        // the first call is kept in the static instance; contexts passed to later calls are
        // ignored.
        if (instance == null) {
            instance = new PaxGLComm(context);
        }
        return instance;
    }

    private static PaxGLComm instance;

    private PaxGLComm(Context context) {
        this.context = context;
    }

    /**
     * Get an instance to scan Bluetooth devices.
     *
     * @return An instance to scan Bluetooth devices.
     */
    public IBtScanner getBtScanner() {
        // The scanner is a shared instance, and each call sets its context to this object's
        // context.
        BtScanner scanner = BtScanner.getInstance();
        scanner.setContext(context);
        return scanner;
    }

    /**
     * Get an instance to scan low power Bluetooth devices.
     *
     * @return An instance to scan low power bluetooth devices.
     */
    public IBtLeScanner getBtLeScanner() {
        BtLeScanner scanner = BtLeScanner.getInstance();
        scanner.setContext(context);
        return scanner;
    }

    /**
     * Create a classical Bluetooth client object to communicate with the specified Bluetooth device.
     *
     * @param btId Bluetooth device identifier MAC address.
     * @return A classical Bluetooth client object.
     * @see ICommBt#disconnect()
     */
    public ICommBt createBt(String btId) {
        return new BtComm(context, btId);
    }

    /**
     * Create a Bluetooth client object to communicate with the specified Bluetooth device with the input support-BLE parameter.
     * If the parameter bleSupport is set to true and BLE is supported in the system,
     * the returned object will be a BLE Bluetooth client object,
     * otherwise, the returned object will be a classical Bluetooth client object.
     *
     * @param btId         Bluetooth device identifier MAC address.
     * @param bleSupported Flag to indicate whether to create a BLE Bluetooth client object.
     * @return A Bluetooth client object. Classical Bluetooth if BLE is not supported in the system, BLE Bluetooth otherwise.
     * @see ICommBt#disconnect()
     */
    public ICommBt createBt(String btId, boolean bleSupported) {
        // BLE is used only when the caller asks for it and the system reports the BLE feature.
        // Otherwise this falls back to classic Bluetooth and does not tell the caller.
        if (bleSupported && BtLeComm.isBleSupported(context))
            return new BluetoothLeComm(context, btId);
        return new BtComm(context, btId);
    }

    /**
     * Create a keystore object for ssl connection.
     *
     * @return A keystore object for ssl connection.
     */
    public ISslKeyStore createSslKeyStore() {
        return new SslKeyStore(context);
    }

    /**
     * Create a SSL client object to communicate with the specified SSL server.
     *
     * @param host     SSL server IP address.
     * @param port     SSL server TCP port.
     * @param keyStore KeyStore object with truststore and client certificate set.
     * @return A SSL client object.
     * @see ICommSslClient#disconnect()
     */
    public ICommSslClient createSslClient(String host, int port, ISslKeyStore keyStore) {
        return new SslClient(context, host, port, keyStore);
    }

    /**
     * Create a TCP client object to communicate with the specified TCP server.
     *
     * @param host TCP server IP address.
     * @param port TCP server port.
     * @return A TCP client object.
     * @see ICommTcpClient#disconnect()
     */
    public ICommTcpClient createTcpClient(String host, int port) {
        return new TcpClient(context, host, port);
    }

    /**
     * Create a http client object to communicate with http server.
     *
     * @return A http client object.
     */
    public IHttpClient createHttpClient() {
        return new HttpClient(context);
    }

    /**
     * Create a https client object to communicate with https server.
     *
     * @param keyStore KeyStore object with truststore and client certificate set.
     * @return A https client object.
     */
    public IHttpsClient createHttpsClient(ISslKeyStore keyStore) {
        return new HttpsClient(context, keyStore);
    }

    /**
     * Create a TCP server object to communicate with TCP clients and listen for TCP client connections.
     *
     * @param port       TCP server port.
     * @param maxClients Maximum number of TCP clients this TCP server can connect.
     * @param listener   TCP server's working status listener.
     * @return A TCP server object.
     */
    public ITcpServer createTcpServer(int port, int maxClients, ITcpServer.IListener listener) {
        return new TcpServer(context, port, maxClients, listener);
    }

    /**
     * Create a Bluetooth server object to communicate with Bluetooth clients and listen for Bluetooth client connections.
     *
     * @param maxClients Maximum number of Bluetooth clients this Bluetooth server can connect.
     * @param listener   Bluetooth server's working status listener.
     * @return A Bluetooth server object.
     */
    public IBtServer createBtServer(int maxClients, IBtServer.IListener listener) {
        return new BtServer(context, maxClients, listener);
    }

    /**
     * Resolves a host into a socket address; IPv4 literals are converted directly without a name lookup.
     */
    static SocketAddress toSocketAddress(String host, int port) throws UnknownHostException {
        InetAddress target = null;
        // An IPv4 literal is turned into bytes and passed to getByAddress, which builds the
        // address without a DNS lookup and keeps the host string as its name. Any other host goes
        // through getByName, which may resolve over the network and throws UnknownHostException
        // when resolution fails.
        if (IpUtils.getInstance().isIpv4(host)) {
            byte[] octets = ipv4ToBytes(host);
            target = InetAddress.getByAddress(host, octets);
        } else target = InetAddress.getByName(host);

        return new InetSocketAddress(target, port);
    }

    private static byte[] ipv4ToBytes(String ipAddr) {
        // Returns null for anything that is not IPv4. toSocketAddress calls this only after the
        // same check, so it always gets an array there.
        if (!IpUtils.getInstance().isIpv4(ipAddr))
            return null;

        byte[] ret = new byte[4];

        String[] octets = ipAddr.split("\\.");
        for (int i = 0; i < octets.length; i++)
            ret[i] = (byte) Integer.parseInt(octets[i]);

        return ret;
    }

    /**
     * Create a USB host object to communicate with a USB device.
     *
     * @return A USB host object.
     */
    public ICommUsbHost createUsbHost() {
        return new UsbCommHost(context);
    }

    /**
     * Create a serial port object to communicate with serial ports.
     *
     * @param port   Serial port.
     * @param params Serial port attributes.
     * @return A serial port object.
     */
    public ICommSerialPort createSerialPort(String port, String params) {
        return new CommSerialPort(port, params);
    }
}
