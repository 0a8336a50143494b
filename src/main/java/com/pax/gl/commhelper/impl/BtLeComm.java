/*
 * Links to one Bluetooth Low Energy peripheral over GATT and carries raw bytes both ways. connect
 * opens GATT and waits until service discovery has picked a receive characteristic (notify or
 * indicate) and a send characteristic (writable). It then asks for a larger MTU and turns on
 * notifications. send splits data into mtu-sized chunks and waits for each write's callback.
 * onCharacteristicChanged appends incoming bytes to recvBuffer, which recv and recvNonBlocking
 * drain. The callbacks run on a separate thread and share gatt, the characteristic fields, mtu and
 * operationLatch with the synchronized methods.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommBt;
import com.pax.gl.commhelper.exception.CommException;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Lint's API-level check is turned off for the class; requestMtu is instead guarded at run time by
 * an SDK version check.
 */
@SuppressLint("NewApi")
class BtLeComm extends BtComm {
    private static final String TAG = "BluetoothLeClass";

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothManager bluetoothManager;
    /**
     * Set by discoverCharacteristics and cleared by connect and disconnect; send writes every
     * chunk to this one.
     */
    private BluetoothGattCharacteristic sendCharacteristic;
    /**
     * Notifications or indications from this characteristic feed recvBuffer; any other
     * characteristic's changes are ignored.
     */
    private BluetoothGattCharacteristic recvCharacteristic;

    private String identifier;
    /**
     * Filled by the GATT callback thread and drained by recv and recvNonBlocking; when write
     * stores fewer bytes than arrived, only a warning is logged.
     */
    private RingBuffer recvBuffer;
    private Context context;
    /**
     * Payload bytes per GATT write: 20, the default ATT MTU of 23 minus the 3-byte header, until
     * onMtuChanged sets it to the negotiated MTU minus 3.
     */
    private int mtu = 20;
    /**
     * One latch is shared by connect, requestMtu, the descriptor writes and send. Callbacks count
     * it down only when it is non-null, and each waiter clears it afterwards, so callbacks that
     * come with no wait in progress have no effect.
     */
    private CountDownLatch operationLatch;
    /**
     * Starts as no-response; connect applies it to the send characteristic, and setBleWriteType
     * can change it before or after connecting.
     */
    private int writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    /**
     * Volatile because cancelRecv is not synchronized and sets it from another thread while recv
     * holds the lock and polls it.
     */
    private volatile boolean recvCancelled;
    /**
     * Properties of the send characteristic, saved at connect for getBleWriteTypeSupported; it
     * stays 0 until a connect finds a send characteristic.
     */
    private int characteristicProperties;
    /**
     * Requested size; the peer may grant less, and onMtuChanged stores whatever is granted.
     */
    private final int MAX_MTU = 512;

    /**
     * Leaves bluetoothAdapter null when the service or adapter is missing; connect, send and recv
     * then throw with codes 1, 2 and 3.
     */
    private void initBluetooth() {
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            GLCommDebug.error(TAG, "Unable to initialize BluetoothManager.");
            return;
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            GLCommDebug.error(TAG, "Unable to obtain a BluetoothAdapter.");
        }
    }

    public BtLeComm(Context context, String identifier) {
        super(context, identifier);

        this.context = context;
        this.identifier = identifier;

        // 10 * 1024 = 10240 bytes of buffered receive data.
        recvBuffer = new RingBuffer(10 * 1024);

        initBluetooth();
    }

    /**
     * Checks only the system feature flag, not whether the adapter is present or turned on.
     */
    static boolean isBleSupported(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            GLCommDebug.warn(TAG, "the system unsupport bluetooth_le");
            return false;
        }

        return true;
    }

    @Override
    public synchronized void connect() throws CommException {
        if (bluetoothAdapter == null || identifier == null) {
            GLCommDebug.warn(TAG, "BluetoothAdapter not initialized or unspecified bluetoothIdentifier.");
            throw new CommException(1, "BluetoothAdapter not initialized or unspecified bluetoothIdentifier");
        }

        GLCommDebug.debug(TAG, "bt id to be connected is: " + identifier);

        // An existing link keeps its characteristics and negotiated mtu.
        if (device != null && bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
            GLCommDebug.debug(TAG, "has connected");
            return;
        }

        // The fields are cleared first because discoverCharacteristics fills only null fields, so
        // stale values from an earlier device would otherwise be kept.
        device = null;
        gatt = null;
        recvCharacteristic = null;
        sendCharacteristic = null;
        device = bluetoothAdapter.getRemoteDevice(identifier);
        if (device == null) {
            GLCommDebug.debug(TAG, "Device not found.  Unable to connect.");
            throw new CommException(1, "Device not found.  Unable to connect");
        }

        // Only DEVICE_TYPE_LE passes, so dual-mode and unknown-type devices are rejected as well.
        if (device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
            GLCommDebug.debug(TAG, "Device is not ble");
            throw new CommException(1, "Device type is not ble, Unable to connect");
        }

        // The latch exists before connectGatt so that a fast callback cannot count down a null
        // latch and be lost.
        operationLatch = new CountDownLatch(1);
        GLCommDebug.debug(TAG, "Trying to create a new connection");
        // We want to directly connect to the device, so we are setting the auto_connect parameter to false
        gatt = device.connectGatt(context, false, gattCallback);

        boolean waitResult = false;
        try {
            // Only onServicesDiscovered releases this wait, so the connect timeout covers both the
            // connection and service discovery.
            waitResult = operationLatch.await(getConnectTimeout(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            disconnect();
            operationLatch = null;

            GLCommDebug.warn(TAG, "connect await interrupted!");
            throw new CommException(1, "connect await interrupted");
        } finally {
            // The latch is cleared on every path, so callbacks that arrive late count down
            // nothing.
            operationLatch = null;
        }

        // A timeout releases the half-open GATT client before throwing.
        if (!waitResult) {
            GLCommDebug.error(TAG, "connection timeout!");
            disconnect();
            throw new CommException(1, "connection timeout");
        }

        //star mtu...
        requestMtu();
        //end mtu...

        if (sendCharacteristic != null) {

            // Read here, not in discovery, so that it reflects the characteristic actually used
            // for sending.
            characteristicProperties = sendCharacteristic.getProperties();

            sendCharacteristic.setWriteType(writeType);

            SystemClock.sleep(200);
        } else {
            GLCommDebug.error(TAG, "send uuid not found");

            disconnect();
            throw new CommException(1, "send uuid not found");
        }

        // A null field here means discovery found no notify or indicate characteristic, or
        // discovery failed, because onServicesDiscovered releases the latch even on error.
        if (recvCharacteristic != null) {

            // setCharacteristicNotification only enables delivery on this side. Writing
            // ENABLE_NOTIFICATION_VALUE (ENABLE_INDICATION_VALUE to a characteristic that only
            // indicates) to the descriptors asks the peripheral to start sending. GATT runs one
            // operation at a time, so each write's callback is awaited, up to 1 s, before the next
            // write or a send.
            gatt.setCharacteristicNotification(recvCharacteristic, true);
            // Every descriptor of the characteristic gets the same value, not only the client
            // configuration descriptor; a write that returns false is not awaited.
            List<BluetoothGattDescriptor> descList = recvCharacteristic.getDescriptors();
            for (BluetoothGattDescriptor desc : descList) {
                // For example, properties with the NOTIFY bit set get the notification value, and
                // a characteristic with only INDICATE gets the indication value.
                desc.setValue((recvCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                        ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                operationLatch = new CountDownLatch(1);
                if (gatt.writeDescriptor(desc)) {
                    try {
                        // The await result is ignored, so a missing callback only costs 1 s before
                        // the loop moves on.
                        operationLatch.await(1000L, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag instead of failing the connect.
                        Thread.currentThread().interrupt();
                    }
                }
                operationLatch = null;
            }
        } else {
            GLCommDebug.error(TAG, "recv uuid not found");

            disconnect();
            throw new CommException(1, "recv uuid not found");
        }

        // The link can drop during the setup steps above, so the state is checked once more before
        // connect reports success.
        int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
        if (connectionState != BluetoothProfile.STATE_CONNECTED) {
            disconnect();
            throw new CommException(1, "not connected");
        }

    }

    /**
     * Uses a fresh latch that onMtuChanged releases whether or not the request succeeds; a timeout
     * is ignored. On failure mtu keeps its previous value, and since disconnect does not reset it,
     * that can be a size negotiated on an earlier link.
     */
    private void requestMtu() {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        GLCommDebug.debug(TAG, ("currentapiVersion=" + currentapiVersion));
        // Request more larger MTU if possible
        if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) { //support MTU in Android 5.0 and above
            operationLatch = new CountDownLatch(1);
            GLCommDebug.debug(TAG, "requestMtu....");
            // When the request cannot be started, no callback will come, so the wait is skipped.
            if (gatt.requestMtu(MAX_MTU)) {
                GLCommDebug.debug(TAG, "requestMtu success");
                try {
                    operationLatch.await(1000L, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                }
                operationLatch = null;
            } else {
                GLCommDebug.warn(TAG, "requestMtu fail");
            }
        } else {
            // Below Android 5.0 the payload stays at the default 20 bytes.
            mtu = 20;
        }
        GLCommDebug.debug(TAG, "final mMtu=" + mtu);
    }

    @Override
    public IComm.EConnectStatus getConnectStatus() {
        if (isConnected()) {
            return IComm.EConnectStatus.CONNECTED;
        } else {
            return IComm.EConnectStatus.DISCONNECTED;
        }
    }

    /**
     * Synchronized, so it waits while another synchronized call, such as a polling recv, holds the
     * lock.
     */
    private synchronized boolean isConnected() {
        if (device != null && bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
            GLCommDebug.debug(TAG, "isConnected ? - connected");
            return true;

        } else {
            GLCommDebug.debug(TAG, "isConnected ? - disconnected");
            return false;
        }
    }

    @Override
    public synchronized void disconnect() {
        if (bluetoothManager == null || bluetoothAdapter == null || device == null || gatt == null) {
            GLCommDebug.warn(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // close after disconnect releases the client; a later connect creates a new one.
        gatt.disconnect();
        gatt.close();
        gatt = null;
        sendCharacteristic = null;
        recvCharacteristic = null;
        device = null;
    }

    @Override
    public synchronized void send(byte[] data)
            throws CommException {
        if (bluetoothAdapter == null || identifier == null) {
            GLCommDebug.error(TAG, "BluetoothAdapter not initialized or unspecified bluetoothIdentifier.");
            throw new CommException(2, "BluetoothAdapter not initialized or unspecified bluetoothIdentifier");
        }
        if (!isConnected()) {
            GLCommDebug.error(TAG, "not connected");
            throw new CommException(2, "not connected");
        }

        int offset = 0;
        int sendLen = 0;
        int readLen = 0;

        for (; ; ) {
            if (offset >= data.length) {
                return;
            }
            readLen = mtu;
            // When offset + mtu equals the length, the else branch gives the same size, so the
            // last chunk is exactly mtu bytes.
            if ((offset + readLen) < data.length) {
                sendLen = readLen;
            } else {
                sendLen = data.length - offset;
            }
            byte[] send_bytes = new byte[sendLen];

            System.arraycopy(data, offset, send_bytes, 0, sendLen);

            sendCharacteristic.setValue(send_bytes);
            boolean waitResult = false;
            // Created before the write is started so that the write callback cannot arrive before
            // the latch exists.
            operationLatch = new CountDownLatch(1);
            // False means the stack did not start the write, for example while another GATT
            // operation is pending; earlier chunks have already gone out.
            if (!gatt.writeCharacteristic(sendCharacteristic)) {
                GLCommDebug.error(TAG, "writeCharacteristic return false");
                operationLatch = null;
                throw new CommException(2, "send error");
            }
            offset += sendLen;
            GLCommDebug.debug(TAG, "offset = " + offset);
            try {
                // Released by onCharacteristicWrite on success for the send characteristic, or by
                // onReliableWriteCompleted.
                waitResult = operationLatch.await(getSendTimeout(), TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                e.printStackTrace();
                GLCommDebug.warn(TAG, "send await interrupted!");
                operationLatch = null;
                throw new CommException(2, "send await interrupted!");
            } finally {
                operationLatch = null;
            }

            // A failed write status never releases the latch, so it shows up here as a timeout;
            // the link is left open.
            if (!waitResult) {
                GLCommDebug.error(TAG, "send timeout");
                throw new CommException(2, "send timeout");
            }

        }//end of while(true)
    }

    /**
     * Runs off the caller's thread and reaches the outer class's fields directly; each waiter in
     * the outer class watches operationLatch for these events.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            if (newState == BluetoothProfile.STATE_CONNECTED) {

                // Discovery's result arrives in onServicesDiscovered, which is what releases the
                // connect wait.
                gatt.discoverServices();
                GLCommDebug.debug(TAG, "<<<Connected to GATT server.");
                GLCommDebug.debug(TAG, "Attempting to start service discovery.");

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                GLCommDebug.debug(TAG, "<<<Disconnected from GATT server.");
                // Releases the client and clears the characteristic fields, so isConnected and the
                // later steps of connect see the link as gone.
                disconnect();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {

                GLCommDebug.debug(TAG, "<<<Disconnecting from GATT server.");
                disconnect();

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The latch is released on failure too, so connect goes on at once and fails on the
            // null characteristics instead of waiting out its timeout.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                GLCommDebug.debug(TAG, "<<<onServicesDiscovered");
                discoverCharacteristics(gatt);
            } else {
                GLCommDebug.warn(TAG, "onServicesDiscovered received: " + status);
            }
            if (operationLatch != null) {
                operationLatch.countDown();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                GLCommDebug.debug(TAG, ("onMtuChanged mtu = " + mtu));
                // Subtracts the 3-byte ATT header; for example, a granted 247 gives 244-byte
                // chunks. A failed status keeps the old value.
                BtLeComm.this.mtu = (mtu - 3);
            }
            if (operationLatch != null) {
                operationLatch.countDown();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic.equals(recvCharacteristic)) {

                byte[] bytesRecved = characteristic.getValue();

                int bytesrecvedLen = bytesRecved.length;
                GLCommDebug.debug(TAG, (" bytesrecvedLen= " + bytesrecvedLen));
                GLCommDebug.debug(TAG, (" bytesRecved= " + Convert.getInstance().bcdToStr(characteristic.getValue())));
                // Copies the value into the ring buffer right away, because the characteristic's
                // value is replaced by the next notification.
                int ret = recvBuffer.write(bytesRecved, bytesrecvedLen);
                if (ret != bytesrecvedLen) {
                    GLCommDebug.warn(TAG, "recv buffer don't have enough space");
                }
                bytesRecved = null;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {


            // Only a successful write to the send characteristic releases send; other statuses end
            // in send's timeout.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (characteristic == sendCharacteristic) {
                    GLCommDebug.debug(TAG, "onCharacteristicWrite len=" + characteristic.getValue().length);
                    GLCommDebug.debug(TAG, "onCharacteristicWrite data=" + Convert.getInstance().bcdToStr(characteristic.getValue()));
                    if (operationLatch != null)
                        operationLatch.countDown();
                }
            }

        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            GLCommDebug.debug(TAG, "<<<onReliableWriteCompleted");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Counts down the same shared latch as a plain write, on success only.
                if (operationLatch != null)
                    operationLatch.countDown();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor
                descriptor, int status) {
            // Releases the wait whatever the status, so a failed descriptor write does not stop
            // connect.
            super.onDescriptorWrite(gatt, descriptor, status);
            if (operationLatch != null)
                operationLatch.countDown();
        }

    };

    @Override
    public synchronized byte[] recv(int length)
            throws CommException {
        int len = 0;
        if (bluetoothAdapter == null || identifier == null) {
            GLCommDebug.error(TAG, "BluetoothAdapter not initialized or unspecified bluetoothIdentifier.");
            throw new CommException(3, "BluetoothAdapter not initialized or unspecified bluetoothIdentifier");
        }

        if (!isConnected()) {
            GLCommDebug.error(TAG, "not connected");
            throw new CommException(3, "not connected");
        }

        // A zero or negative length returns an empty array without reading the buffer.
        if (length <= 0) {
            return new byte[0];
        }

        byte[] buf = new byte[length];
        try {
            int totalLen = 0;
            int cLen = 0;
            // With recvTimeout 0 or less, end is not after the current time, so the loop never
            // runs and an empty array is returned.
            long countDown = recvTimeout;

            long end = System.currentTimeMillis() + countDown;
            // Cleared at the start, so a cancelRecv issued before this call begins has no effect
            // on it.
            recvCancelled = false;
            while (totalLen < length &&
                    System.currentTimeMillis() < end) {
                if (recvCancelled) {
                    GLCommDebug.warn(TAG, "recv cancelled! currently recved " + totalLen);
                    break;
                }
                cLen = recvBuffer.read(buf, totalLen, length - totalLen);
                totalLen += cLen;

                Thread.yield();

            }
            if (totalLen == 0) {
                GLCommDebug.warn(TAG, "recv nothing");
            }

            len = totalLen;

            // Trims to the amount received; for example, length 100 with 30 bytes received returns
            // a 30-byte array.
            byte[] ret = new byte[len];
            System.arraycopy(buf, 0, ret, 0, len);

            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(3, e.getMessage());
        }
    }

    @Override
    public synchronized void reset() {
        if (recvBuffer != null)
            recvBuffer.reset();
    }

    @Override
    public void cancelRecv() {
        recvCancelled = true;
    }

    @Override
    public synchronized void setBleWriteType(ICommBt.WriteType wType) {
        switch (wType) {
            case WRITE_TYPE_NO_RESPONSE:
                writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                if (sendCharacteristic != null)
                    sendCharacteristic.setWriteType(writeType);
                break;
            case WRITE_TYPE_DEFAULT:
                writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                if (sendCharacteristic != null)
                    sendCharacteristic.setWriteType(writeType);
                break;
        }
    }

    /**
     * Walks services in order. The first characteristic with NOTIFY or INDICATE becomes
     * recvCharacteristic, and the first later writable one becomes sendCharacteristic. Because of
     * the else-if, a characteristic that both notifies and is writable is taken for receiving
     * while recvCharacteristic is still empty. The scan stops after the first service in which
     * both have been found.
     */
    private void discoverCharacteristics(BluetoothGatt gatt) {
        List<BluetoothGattService> services = gatt.getServices();

        for (BluetoothGattService gattService : services) {
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                int gattCharacteristicProperties = gattCharacteristic.getProperties();
                GLCommDebug.debug(TAG, "gattCharacteristic properties = 0X" + Integer.toHexString(gattCharacteristicProperties));
                // Once recvCharacteristic is set, a later characteristic that notifies and is
                // writable can still be picked as sendCharacteristic.
                if ((recvCharacteristic == null) && ((gattCharacteristicProperties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 || (gattCharacteristicProperties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)) {
                    recvCharacteristic = gattCharacteristic;
                    GLCommDebug.debug(TAG, "mCharacteristicRecv uuid: " + recvCharacteristic.getUuid().toString());
                    GLCommDebug.debug(TAG, "mCharacteristicRecv properties = 0X" + Integer.toHexString(gattCharacteristicProperties));
                    GLCommDebug.debug(TAG, "found character uuid recv");
                } else if ((sendCharacteristic == null) && ((gattCharacteristicProperties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0 || (gattCharacteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 || (gattCharacteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)) {
                    sendCharacteristic = gattCharacteristic;
                    GLCommDebug.debug(TAG, "mCharacteristicSend uuid: " + sendCharacteristic.getUuid().toString());
                    GLCommDebug.debug(TAG, "mCharacteristicSend properties = 0X" + Integer.toHexString(gattCharacteristicProperties));
                    GLCommDebug.debug(TAG, "found character uuid send");
                }
            }
            if (sendCharacteristic != null && recvCharacteristic != null) {
                break;
            }
        }
    }

    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
        if (bluetoothAdapter == null || identifier == null) {
            GLCommDebug.error(TAG, "BluetoothAdapter not initialized or unspecified bluetoothIdentifier.");
            throw new CommException(3, "BluetoothAdapter not initialized or unspecified bluetoothIdentifier");
        }

        if (!isConnected()) {
            GLCommDebug.error(TAG, "not connected");
            throw new CommException(3, "not connected");
        }

        return recvBuffer != null ? recvBuffer.read() : new byte[0];
    }

    @Override
    public int getBleWriteTypeSupported() {
        int types = 0;
        if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
            types |= 1;
        }
        if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            types |= 2;
        }

        return types;
    }
}
