package com.fenlalio.slavesdk;

/**
 * A USB link to the terminal. The PAX and the XGD handler implement it; UsbHandlers picks one.
 */
interface UsbConnectionHandler {
    void setConnectionListener(ConnectionListener connectionListener);

    void connect();

    /**
     * @param failRunnable run when the link cannot be opened
     */
    void connect(Runnable failRunnable);

    void send(byte[] data);

    boolean isConnected();

    IPPSlaveCommunication getIPPSlaveCommunication();

    boolean getHasPrinter();

    void setHasPrinter(boolean hasPrinter);
}
