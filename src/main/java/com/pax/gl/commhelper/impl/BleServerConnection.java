/*
 * Serves one BLE client over a GATT server link: outgoing bytes go out as characteristic
 * notifications split to the current payload size, and incoming bytes, pushed in through append,
 * build up in an in-memory buffer that recv and recvNonBlocking consume from readOffset onward.
 * The buffer and readOffset change only under the receiveBuffer lock, while most public I/O
 * methods also lock the instance. The volatile flags recvCancelled and clientDisconnected let
 * cancelRecv, reset and disconnect, called from another thread, end a recv that is polling for
 * data. The constructor also opens a GATT client connection back to the same device, which
 * disconnect closes.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.content.Context;
import android.os.Build;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

@TargetApi(18)
class BleServerConnection extends BaseComm {
    /**
     * Growth step, in bytes, of the read array when readFromBuffer reads without a size limit.
     */
    private final int CHUNK_SIZE = 1024;
    /**
     * Upper bound on bytes per notification; onUpdateMTU can only set mtuPayloadSize at or below
     * it.
     */
    private final int DEFAULT_MTU_PAYLOAD = 127;
    private final BluetoothDevice device;
    private final BluetoothGattServer gattServer;
    private final BluetoothGattCharacteristic outputCharacteristic;
    /**
     * Holds received bytes; everything before readOffset has already been handed to a caller.
     */
    private final ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();
    private final BluetoothGatt gatt;
    /**
     * Count of bytes at the front of receiveBuffer already consumed; it returns to 0 whenever the
     * buffer is emptied.
     */
    private long readOffset = 0;

    private int mtuPayloadSize = DEFAULT_MTU_PAYLOAD;

    /**
     * Set by cancelRecv, reset and disconnect; recv clears it on entry and throws code 7 if it
     * becomes set while polling.
     */
    private volatile boolean recvCancelled = false;
    /**
     * Set only by disconnect; once true, send, recv and readFromBuffer throw code 4 and
     * getConnectStatus reports DISCONNECTED.
     */
    private volatile boolean clientDisconnected;

    @TargetApi(18)
    public BleServerConnection(Context context, BluetoothGattServer gattServer, BluetoothDevice device, BluetoothGattCharacteristic output) {
        this.gattServer = gattServer;
        this.device = device;
        this.outputCharacteristic = output;
        // Opens a GATT client link to the same device; its callback ignores all events, so no
        // connection result is observed here.
        this.gatt = createGattClient(context);
        gatt.connect();
    }

    /**
     * Appends received bytes under the buffer lock. When every stored byte has been read the
     * buffer is emptied first, so it grows only while unread data remains: size 10 with readOffset
     * 10 resets to empty, while readOffset 6 keeps the 4 unread bytes and adds the new ones after
     * them.
     */
    public void append(byte[] data) throws IOException {
        synchronized (receiveBuffer) {
            if (readOffset == receiveBuffer.size()) {
                receiveBuffer.reset();
                readOffset = 0;
            }

            receiveBuffer.write(data);
            receiveBuffer.flush();

        }
    }

    /**
     * Reads buffered data that has not been consumed yet. Callers hold the receiveBuffer lock, as
     * append does, so the buffer and readOffset change together.
     *
     * @param expLen :
     *               >0 - read at most expLen bytes
     *               <=0 - read everything available
     * @return bytes read
     */
    private byte[] readFromBuffer(int expLen) throws CommException {
        if (clientDisconnected) {
            GLCommDebug.error("BleServer", "CommBleConnection client disconnect");
            throw new CommException(4, "client disconnect");
        }
        // With expLen > 0 a single read of at most expLen bytes is made; otherwise reading repeats
        // in CHUNK_SIZE steps until the data runs out.
        boolean isSizeFixed = expLen > 0;
        int len = isSizeFixed ? expLen : CHUNK_SIZE;
        int cnt;
        int total = 0;

        // Reads from a snapshot copy of the whole buffer, skipping the bytes already consumed.
        InputStream input = new ByteArrayInputStream(receiveBuffer.toByteArray());

        byte[] buffer = new byte[len];
        try {
            input.skip(readOffset);

            // Each pass fills from offset total; a full unbounded chunk grows the array by
            // CHUNK_SIZE and reads again. For 1500 unread bytes: 1024 are read, the array grows to
            // 2048, then 476 are read (fewer than 1024) and the loop stops with total 1500. With
            // nothing unread the first read returns -1 and an empty array results.
            while ((cnt = input.read(buffer, total, len)) != -1) {
                total += cnt;
                if (cnt < len || isSizeFixed) { // end of buffer or read desired size
                    break;
                }
                buffer = Arrays.copyOf(buffer, buffer.length + CHUNK_SIZE);
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            throw new CommException(3);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Marks the returned bytes as consumed so the next read starts after them.
        readOffset += total;

        return Arrays.copyOf(buffer, total);
    }

    /**
     * Sets the notification payload to the smaller of mtu and DEFAULT_MTU_PAYLOAD: an mtu of 23
     * gives 23, an mtu of 247 gives 127.
     */
    @TargetApi(18)
    public void onUpdateMTU(int mtu) {
        if (mtu < DEFAULT_MTU_PAYLOAD) {
            mtuPayloadSize = mtu;
        } else {
            mtuPayloadSize = DEFAULT_MTU_PAYLOAD;
        }
    }

    /**
     * Connects to the device as a GATT client over the LE transport without autoConnect. From API
     * 23 the public four-argument connectGatt is used; earlier, that method and the TRANSPORT_LE
     * constant are reached through reflection, and any failure there falls back to connectGatt
     * without a transport argument.
     */
    @TargetApi(18)
    private BluetoothGatt createGattClient(Context context) {
        BluetoothGattCallback callback = new BluetoothGattCallback() {
        };
        BluetoothGatt gattClient;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gattClient = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        } else {
            try {
                Method connect = device.getClass().getDeclaredMethod("connectGatt", new Class[]{Context.class, Boolean.TYPE, BluetoothGattCallback.class, Integer.TYPE});
                connect.setAccessible(true);
                int transport = device.getClass().getDeclaredField("TRANSPORT_LE").getInt(null);
                gattClient = (BluetoothGatt) connect.invoke(device, new Object[]{context, false, callback, transport});
            } catch (Exception e) {
                // fall back to the connectGatt variant without a transport argument
                gattClient = device.connectGatt(context, false, callback);
            }
        }
        return gattClient;

    }

    /**
     * Does nothing; the links this class uses are set up in the constructor.
     */
    @Override
    public synchronized void connect() throws CommException {

    }

    /**
     * Reports only the local flag set by disconnect, without querying the Bluetooth stack.
     */
    @Override
    public IComm.EConnectStatus getConnectStatus() {
        GLCommDebug.debug("BleServer", ">>>getConnectStatus");
        if (clientDisconnected) {
            return IComm.EConnectStatus.DISCONNECTED;
        }

        return IComm.EConnectStatus.CONNECTED;
    }

    @TargetApi(18)
    @Override
    public synchronized void send(byte[] data) throws CommException {
        GLCommDebug.debug("BleServer", ">>>send");

        if (clientDisconnected) {
            GLCommDebug.error("BleServer", "client disconnect");
            throw new CommException(4, "client disconnect");
        }

        int index = 0;
        int dataLen = data == null ? 0 : data.length;
        while (index < dataLen) {
            // Splits data into notifications of at most mtuPayloadSize bytes: 300 bytes at 127 go
            // out as 127, 127 and 46. Null or empty data sends nothing.
            int len = (index + mtuPayloadSize) > dataLen ? (dataLen - index) : mtuPayloadSize;
            outputCharacteristic.setValue(Arrays.copyOfRange(data, index, index + len));
            index += len;
            // false requests a notification rather than an indication; a false return throws code
            // 2 after any earlier chunks have already gone out.
            boolean ret = gattServer.notifyCharacteristicChanged(device, outputCharacteristic, false);
            if (!ret) {
                GLCommDebug.error("BleServer", "notifyCharacteristicChanged ERR_WRITE");
                throw new CommException(2);
            }
        }
    }

    @TargetApi(18)
    @Override
    public synchronized byte[] recv(int expLen) throws CommException {
        GLCommDebug.debug("BleServer", ">>>recv");
        // A negative expLen returns empty at once; zero skips the wait below and returns whatever
        // unread bytes exist.
        if (expLen < 0) {
            return new byte[0];
        }

        long startTime = System.currentTimeMillis();

        byte[] data = null;
        // Cleared on entry so a cancel issued before this call does not abort it.
        recvCancelled = false;
        // wait until enough data arrived, the client disconnects, the receive is cancelled or the timeout expires
        while (expLen > 0 && receiveBuffer.toByteArray().length < (expLen + readOffset)) {
            if (clientDisconnected) {
                GLCommDebug.error("BleServer", "client disconnect");
                throw new CommException(4, "client disconnect");
            }

            if (recvCancelled) {
                GLCommDebug.error("BleServer", "recv cancelled! currently recved");
                throw new CommException(7);
            }

            // On timeout the wait just ends and the bytes present are returned, possibly fewer
            // than expLen.
            if (System.currentTimeMillis() >= startTime + getRecvTimeout()) {
                break;
            }

        }
        // Holding the buffer lock keeps append from changing the buffer or readOffset mid-read.
        synchronized (receiveBuffer) {
            data = readFromBuffer(expLen);
        }

        if (data == null) {
            return new byte[0];
        }

        return data;
    }

    /**
     * Returns all unread bytes without waiting: the buffer size is never less than the unread
     * count, so it bounds the read, and an empty buffer (size 0) takes the unbounded path and
     * yields an empty array.
     */
    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
        GLCommDebug.debug("BleServer", ">>>recvNonBlocking");
        byte[] data;
        synchronized (receiveBuffer) {
            int totalLen = receiveBuffer.size();
            data = readFromBuffer(totalLen);
        }
        if (data == null) {
            return new byte[0];
        }
        return data;
    }

    @Override
    public void reset() {
        GLCommDebug.debug("BleServer", ">>>reset");
        // Set before taking the instance lock so a recv holding that lock stops polling and
        // releases it; otherwise reset would wait up to the full receive timeout.
        recvCancelled = true;

        synchronized (this) {
            synchronized (receiveBuffer) {
                receiveBuffer.reset();
                readOffset = 0;
            }
        }
    }

    @Override
    public void cancelRecv() {
        GLCommDebug.debug("BleServer", ">>>cancelRecv");
        recvCancelled = true;
    }

    @Override
    public void disconnect() throws CommException {
        GLCommDebug.debug("BleServer", ">>>disconnect");
        // Both flags are set before the instance lock for the same reason as in reset: a polling
        // recv throws and frees the lock.
        clientDisconnected = true;
        recvCancelled = true;

        synchronized (this) {
            if (device != null) {
                GLCommDebug.debug("BleServer", "disconnect client:" + device.getAddress());
            }

            if (gatt != null) {    // close gatt client
                gatt.disconnect();
                gatt.close();
            }
            if (gattServer != null) {    // close gatt server connection
                // Drops the client's link to this GATT server.
                gattServer.cancelConnection(device);
            }

            try {
                receiveBuffer.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw new CommException(4);
            }
        }
    }
}
