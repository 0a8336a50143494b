package com.fenlalio.slavesdk.serial;

/**
 * Reads a serial port on its own thread and hands each chunk to the listener. Placeholder: it
 * reads nothing yet.
 */
public class SerialInputOutputManager implements Runnable {
    private final UsbSerialPort mPort;
    private final Listener mListener;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    @Override
    public void run() {
    }

    public void stop() {
    }

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }
}
