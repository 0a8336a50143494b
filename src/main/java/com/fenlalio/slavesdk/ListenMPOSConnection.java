package com.fenlalio.slavesdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Bluetooth link to the terminal. It owns the socket's streams, reads the terminal's frames
 * on its own thread and hands each one to mIPPSlaveCommunication, as the USB handlers do.
 */
class ListenMPOSConnection {
    private static ListenMPOSConnection instance;

    IPPSlaveCommunication mIPPSlaveCommunication = new IPPSlaveCommunication();
    OutputStream mOutStream;
    boolean mHasPrinter = true;
    /** Counts the connections made, so work begun on one link can tell it is gone. */
    volatile int mConnections;

    private BluetoothSocket mSocket;
    private ListenMPOSData mListenThread;

    static synchronized ListenMPOSConnection getInstance() {
        if (instance == null) {
            instance = new ListenMPOSConnection();
        }
        return instance;
    }

    private ListenMPOSConnection() {
    }

    /**
     * Takes over a connected socket, starts reading it and asks the terminal for its status.
     */
    synchronized void connect(BluetoothSocket socket) throws IOException {
        resetData();
        mConnections++;
        mSocket = socket;
        mOutStream = socket.getOutputStream();
        mListenThread = new ListenMPOSData(socket.getInputStream());
        mListenThread.start();

        try {
            Thread.sleep(350);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The terminal is marked not ready before asking for its status.
        Utils.mTerminalReady = false;
        CommandGetStatus commandGetStatus = new CommandGetStatus();
        commandGetStatus.sendCommand();
    }

    synchronized boolean isConnected() {
        return mSocket != null && mSocket.isConnected();
    }

    synchronized BluetoothDevice getDevice() {
        return mSocket == null ? null : mSocket.getRemoteDevice();
    }

    /**
     * Closes the socket and forgets its streams.
     */
    synchronized void resetData() {
        if (mListenThread != null) {
            mListenThread.stopListening = true;
            mListenThread = null;
        }
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mSocket = null;
        mOutStream = null;
    }

    private class ListenMPOSData extends Thread {
        volatile boolean stopListening = false;
        private final DataInputStream mInStream;

        ListenMPOSData(InputStream inStream) {
            mInStream = new DataInputStream(inStream);
        }

        public void run() {
            Logger.log("COMM LOG", "START LISTENING THREAD");
            while (!stopListening) {
                byte[] buffer;
                try {
                    // The first two bytes hold the message length, big-endian, counting
                    // themselves.
                    int high = mInStream.readUnsignedByte();
                    int low = mInStream.readUnsignedByte();
                    int waitingBytes = (high << 8) | low;
                    if (waitingBytes < 2) {
                        Logger.log("COMM LOG", "INVALID MESSAGE LENGTH " + waitingBytes);
                        continue;
                    }
                    buffer = new byte[waitingBytes];
                    buffer[0] = (byte) high;
                    buffer[1] = (byte) low;
                    mInStream.readFully(buffer, 2, waitingBytes - 2);
                } catch (IOException e) {
                    Logger.log("COMM LOG", "STOP LISTENING: " + e.getMessage());
                    if (!stopListening) {
                        resetData();
                    }
                    return;
                }
                if (stopListening) {
                    // Read after the link was dropped: it is not for the commands of the next one.
                    return;
                }
                try {
                    mIPPSlaveCommunication.processData(MPOSResponse.Parse(buffer, 2, buffer.length));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
