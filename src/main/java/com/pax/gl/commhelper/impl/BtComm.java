package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.pax.gl.commhelper.ICommBt;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Classic Bluetooth client: an RFCOMM link to the device's serial port profile, and the base of
 * the BLE clients, which take its timeouts and override the rest. recv polls the socket's input
 * every 10 ms until the bytes arrived, the receive timeout passed or cancelRecv was called. The
 * BLE write types mean nothing here: setBleWriteType does nothing and none is supported (0).
 */
class BtComm extends StreamComm implements ICommBt {
    private static final String TAG = BtComm.class.getSimpleName();
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final String identifier;
    private BluetoothSocket socket;

    BtComm(Context context, String identifier) {
        super(context);
        this.context = context;
        this.identifier = identifier;
    }

    /**
     * Opens the RFCOMM link; CommException(1) when Bluetooth is off, the address is invalid, or the
     * device does not answer within the connect timeout.
     */
    @Override
    public synchronized void connect() throws CommException {
        if (getConnectStatus() == EConnectStatus.CONNECTED)
            return;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled() || identifier == null
                || !BluetoothAdapter.checkBluetoothAddress(identifier))
            throw new CommException(1, "Bluetooth off or invalid address " + identifier);
        // Discovery slows a connection down, so it is stopped first.
        adapter.cancelDiscovery();
        final BluetoothSocket s;
        try {
            s = adapter.getRemoteDevice(identifier).createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            throw new CommException(1, e.getMessage());
        }
        // BluetoothSocket.connect has no timeout of its own: closing the socket ends it. A timeout
        // of 0 waits without a limit.
        Thread watchdog = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(getConnectTimeout());
                    s.close();
                } catch (InterruptedException | IOException e) {
                    // connected in time, or already closed
                }
            }
        });
        if (getConnectTimeout() > 0)
            watchdog.start();
        try {
            s.connect();
        } catch (IOException e) {
            GLCommDebug.error(TAG, "connect error: " + e);
            close(s);
            throw new CommException(1, e.getMessage());
        } finally {
            watchdog.interrupt();
        }
        socket = s;
    }

    @Override
    public EConnectStatus getConnectStatus() {
        BluetoothSocket s = socket;
        return s != null && s.isConnected() ? EConnectStatus.CONNECTED : EConnectStatus.DISCONNECTED;
    }

    @Override
    OutputStream getOutput() throws IOException {
        BluetoothSocket s = socket;
        return s == null ? null : s.getOutputStream();
    }

    @Override
    byte[] read(int max, int waitMs) throws CommException {
        BluetoothSocket s = socket;
        try {
            return readAvailable(s == null ? null : s.getInputStream(), max, waitMs);
        } catch (IOException e) {
            throw new CommException(3, e.getMessage());
        }
    }

    /**
     * Ends a running recv and closes the link.
     */
    @Override
    public void disconnect() {
        cancelRecv();
        synchronized (this) {
            close(socket);
            socket = null;
        }
    }

    @Override
    public void setBleWriteType(WriteType writeType) {
    }

    @Override
    public int getBleWriteTypeSupported() {
        return 0;
    }
}
