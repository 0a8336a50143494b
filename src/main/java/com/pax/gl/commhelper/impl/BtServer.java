/*
 * Runs a BLE peripheral and gives each connected central its own BleServerConnection, kept in a
 * map keyed by device address. start opens the GATT server with the callback, adds the service and
 * begins advertising; from then on the Bluetooth stack drives everything through the callback,
 * whose handlers find the client by address and pass it writes and MTU changes. The clients map
 * and gattServer are guarded by this object's lock, while listener calls are made outside it. stop
 * undoes start, and connection events that arrive after it are ignored.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;

import com.pax.gl.commhelper.IBtServer;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Bluetooth server: a GATT server, advertised under the device name, with one service holding a
 * characteristic the clients write to and one that notifies them (the two kinds the BLE clients
 * look for). Each client, up to maxClients, gets a BleServerConnection that receives its writes
 * and MTU changes; the listener hears when a client comes and goes. Clients beyond maxClients are
 * turned away.
 */
@SuppressLint("NewApi")
class BtServer implements IBtServer {
    private static final String TAG = BtServer.class.getSimpleName();
    static final UUID SERVICE_UUID = UUID.fromString("6e6f7600-5e4b-4c43-9f1a-3b7d1c0a5e01");
    static final UUID INPUT_UUID = UUID.fromString("6e6f7601-5e4b-4c43-9f1a-3b7d1c0a5e01");
    static final UUID OUTPUT_UUID = UUID.fromString("6e6f7602-5e4b-4c43-9f1a-3b7d1c0a5e01");
    /**
     * The client characteristic configuration descriptor, where a client turns notifications on.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final int maxClients;
    private final IListener listener;
    /**
     * Holds at most maxClients entries and only changes under the lock. A device is added on
     * connect and removed on disconnect or stop.
     */
    private final Map<String, BleServerConnection> clients = new HashMap<String, BleServerConnection>();
    /**
     * A null value means not running: start and stop use it as their flag, and clientConnected
     * ignores devices while it is null.
     */
    private BluetoothGattServer gattServer;
    private BluetoothGattCharacteristic outputCharacteristic;
    private BluetoothLeAdvertiser advertiser;

    BtServer(Context context, int maxClients, IListener listener) {
        this.context = context;
        this.maxClients = maxClients;
        this.listener = listener;
    }

    /**
     * A failure is only logged: start has already returned normally by then, so the GATT server
     * keeps running without advertising.
     */
    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            GLCommDebug.error(TAG, "advertising failed: " + errorCode);
        }
    };

    private final BluetoothGattServerCallback callback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            // Intermediate states such as connecting or disconnecting are ignored; only the two
            // final states change the client map.
            if (newState == BluetoothProfile.STATE_CONNECTED)
                clientConnected(device);
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                clientDisconnected(device);
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            // A device with no connection here, such as one that was refused, still gets a
            // response below, so its write request is answered even though the data is dropped.
            BleServerConnection client = client(device);
            if (client != null) {
                try {
                    client.append(value);
                } catch (IOException e) {
                    GLCommDebug.error(TAG, "append: " + e);
                }
            }
            // Writes without response arrive with responseNeeded false and are not answered. A
            // success is returned even when append failed.
            if (responseNeeded)
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            // Descriptor writes, including a client enabling notifications on the CCCD, are
            // accepted without being stored, and the value is echoed back.
            if (responseNeeded)
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            // An MTU of 185 gives the connection 182 bytes per notification, and the default of 23
            // gives 20.
            BleServerConnection client = client(device);
            // Each notification carries the MTU less the 3-byte ATT header.
            if (client != null)
                client.onUpdateMTU(mtu - 3);
        }
    };

    @Override
    public synchronized void start() throws CommException {
        // A second start while running does nothing, so it cannot open a second GATT server.
        if (gattServer != null)
            return;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled())
            throw new CommException(1, "Bluetooth is off");
        gattServer = manager.openGattServer(context, callback);
        if (gattServer == null)
            throw new CommException(1, "cannot open the GATT server");
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(INPUT_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        // No permissions are given because clients only subscribe to it through its descriptor.
        // Every BleServerConnection is handed this same instance.
        outputCharacteristic = new BluetoothGattCharacteristic(OUTPUT_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        outputCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(outputCharacteristic);
        gattServer.addService(service);
        // Without an advertiser no advertising is started, yet start still succeeds with the GATT
        // server open.
        advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser != null)
            advertiser.startAdvertising(new AdvertiseSettings.Builder().setConnectable(true).build(),
                    new AdvertiseData.Builder().setIncludeDeviceName(true).build(), advertiseCallback);
    }

    @Override
    public synchronized void stop() {
        if (gattServer == null)
            return;
        if (advertiser != null)
            advertiser.stopAdvertising(advertiseCallback);
        // Connections are closed here without listener.onDisconnected, unlike clientDisconnected.
        // The map is cleared afterwards, so later disconnect events find nothing and report
        // nothing.
        for (BleServerConnection client : clients.values())
            disconnect(client);
        clients.clear();
        gattServer.close();
        gattServer = null;
    }

    /**
     * Runs on the callback's thread, so the lookup takes the lock to see the map as start, stop
     * and the connect handlers leave it.
     */
    private synchronized BleServerConnection client(BluetoothDevice device) {
        return clients.get(device.getAddress());
    }

    private void clientConnected(BluetoothDevice device) {
        BleServerConnection client;
        synchronized (this) {
            // A repeated connected event for the same address is ignored, which keeps one
            // connection per device.
            if (gattServer == null || clients.containsKey(device.getAddress()))
                return;
            if (clients.size() >= maxClients) {
                GLCommDebug.warn(TAG, "too many clients, refuse " + device.getAddress());
                // The refused device gets no connection object, so the listener hears nothing
                // about it.
                gattServer.cancelConnection(device);
                return;
            }
            client = new BleServerConnection(context, gattServer, device, outputCharacteristic);
            clients.put(device.getAddress(), client);
        }
        // Called after the lock is released, so a listener that blocks or calls back into the
        // server does not hold it.
        listener.onConnected(client);
    }

    private void clientDisconnected(BluetoothDevice device) {
        BleServerConnection client;
        synchronized (this) {
            client = clients.remove(device.getAddress());
        }
        // A null here means the device was refused or already removed by stop, so onDisconnected
        // is reported once at most.
        if (client == null)
            return;
        disconnect(client);
        listener.onDisconnected(client);
    }

    /**
     * Failures are only logged, so in stop one client's error does not leave the others open.
     */
    private static void disconnect(BleServerConnection client) {
        try {
            client.disconnect();
        } catch (CommException e) {
            GLCommDebug.warn(TAG, "disconnect: " + e.getMessage());
        }
    }
}
