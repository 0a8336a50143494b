package com.fenlalio.slavesdk.serial;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads a serial port on its own thread and hands each chunk to the listener, until stop() or
 * a read error, which goes to onRunError.
 */
public class SerialInputOutputManager implements Runnable {
    private static final int READ_TIMEOUT_MILLIS = 200;

    private final UsbSerialPort mPort;
    private final Listener mListener;
    private volatile boolean mRunning = true;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (mRunning) {
                int count = mPort.read(buffer, READ_TIMEOUT_MILLIS);
                if (count > 0 && mRunning) {
                    mListener.onNewData(Arrays.copyOf(buffer, count));
                }
            }
        } catch (IOException e) {
            if (mRunning) {
                mListener.onRunError(e);
            }
        }
    }

    public void stop() {
        mRunning = false;
    }

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }
}
