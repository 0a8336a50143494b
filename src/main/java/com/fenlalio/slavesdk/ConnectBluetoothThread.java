/*
 * Connects to a Bluetooth terminal off the caller's thread. run cancels discovery, opens an RFCOMM
 * socket on the serial port profile, connects it and hands it to ListenMPOSConnection, then
 * reports the result to the optional listener. An IOException at any of these steps closes the
 * socket if one was created and reports onConnectFailed instead.
 */
package com.fenlalio.slavesdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens an RFCOMM socket to the terminal and hands it to ListenMPOSConnection. The listener is
 * told of success or of the failed attempt.
 */
class ConnectBluetoothThread extends Thread {
    /**
     * The serial port profile.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice mDevice;
    private final OnDeviceConnectedListener mListener;

    ConnectBluetoothThread(BluetoothDevice device, OnDeviceConnectedListener listener) {
        mDevice = device;
        mListener = listener;
    }

    @Override
    public void run() {
        // Declared before the try so the catch can close a socket that was created but failed
        // later.
        BluetoothSocket socket = null;
        try {
            // A running discovery slows the connection down.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                adapter.cancelDiscovery();
            }
            socket = mDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            // Blocks this thread until the link is up or the attempt fails with an IOException.
            socket.connect();
            // ListenMPOSConnection.connect can also throw once it holds the socket, for instance
            // while getting its streams; the catch then closes the socket here as well.
            ListenMPOSConnection.getInstance().connect(socket);
        } catch (IOException e) {
            Logger.log("BT CONNECT", "FAIL TO CONNECT: " + e.getMessage());
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            if (mListener != null) {
                mListener.onConnectFailed(mDevice);
            }
            return;
        }
        // Reached only when every step in the try succeeded.
        if (mListener != null) {
            mListener.onDeviceConnected(mDevice);
        }
    }

    /**
     * On each run at most one of these is called, and only when a listener was given; it runs on
     * this thread, not the caller's.
     */
    interface OnDeviceConnectedListener {
        void onDeviceConnected(BluetoothDevice device);

        void onConnectFailed(BluetoothDevice device);
    }
}
