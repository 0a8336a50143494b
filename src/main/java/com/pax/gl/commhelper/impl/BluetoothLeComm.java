/*
 * Connects to a Bluetooth Low Energy peripheral by address and exchanges bytes with it through two
 * GATT characteristics: one that is written to send and one whose notifications carry received
 * data. connect() opens the GATT link and waits until service discovery has picked both
 * characteristics. It then negotiates the MTU and enables notifications. send() splits data into
 * MTU-sized writes and waits for each write callback. The notification callback pushes payloads
 * into a ring buffer that recv() and recvNonBlocking() drain. The GATT waits share one latch that
 * the callbacks count down, and connect, send, recv and disconnect are synchronized on the
 * instance.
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

@SuppressLint("NewApi")
class BluetoothLeComm extends BtComm {

    /**
     * Requested from the peripheral in requestMtu. The value actually used for chunking is
     * whatever onMtuChanged reports, minus 3.
     */
    private final int MAX_MTU = 512;//请求的最大传输单元，即一次能传多少数据

    private Context context;
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGatt bluetoothGatt;
    private BluetoothDevice bluetoothDevice;//当前蓝牙设备
    private boolean autoConnect = false;
    /**
     * Chunk size that send() uses. It is reset to 20 before each MTU request and only raised by a
     * successful onMtuChanged, so a failed or timed-out negotiation leaves chunks of 20 bytes.
     */
    private int mtu = 20;//应用层一次能传输的最大字节数，默认为20
    /**
     * Filled by onCharacteristicChanged on the Bluetooth callback thread and drained by recv,
     * recvNonBlocking and reset on the caller's thread.
     */
    private RingBuffer recvBuffer;

    /**
     * Kept so that setupCharacteristics can apply it to each newly found send characteristic, even
     * when it was chosen before connecting.
     */
    private int writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    private BluetoothGattCharacteristic sendCharacteristic;
    private BluetoothGattCharacteristic recvCharacteristic;
    /**
     * Stays 0 until setupCharacteristics runs, so getBleWriteTypeSupported reports 0 before the
     * first connection.
     */
    private int characteristicProperties; // sendCharacteristic.getProperties

    private String bluetoothId;

    /**
     * Volatile because cancelRecv is not synchronized and sets this from another thread while recv
     * holds the monitor and polls it.
     */
    private volatile boolean recvCancelled;

    /**
     * One latch is shared by the connect, MTU, descriptor, write and reliable-write waits, so only
     * one of these waits may be pending at a time. Each waiter creates the latch just before
     * starting its GATT operation and sets it back to null afterwards.
     */
    private CountDownLatch operationLatch;

    /**
     * If either lookup fails, the adapter stays null, and connect, send and recv then reject every
     * call with a CommException.
     */
    private void initBluetooth() {
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            GLCommDebug.error("BluetoothLeClass", "Unable to initialize BluetoothManager.");
            return;
        }
        
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            GLCommDebug.error("BluetoothLeClass", "Unable to obtain a BluetoothAdapter.");
        }
    }

    /**
     * Every callback runs on a Bluetooth thread, not the caller's. The callbacks release the
     * waiting caller through operationLatch or feed recvBuffer.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery starts as soon as the link is up. connect() waits for
            // onServicesDiscovered, not for this event, so a link whose discovery never reports
            // back still times out.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
                GLCommDebug.debug("BluetoothLeClass", "<<<Connected to GATT server.");
                GLCommDebug.debug("BluetoothLeClass", "Attempting to start service discovery.");
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                GLCommDebug.debug("BluetoothLeClass", "<<<Disconnected from GATT server.");
                // With autoConnect set, a drop opens a fresh GATT connection with the same
                // transport choice as connect(), and the setup is then finished from
                // onServicesDiscovered. Without it, disconnect() closes and clears the connection.
                // That call is synchronized, so it waits for any running connect, send or recv to
                // leave the monitor.
                if (autoConnect) {// 自动重连
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                    }
                    else {
                        bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
                    }
                }
                else {
                    disconnect();
                }
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                GLCommDebug.debug("BluetoothLeClass", "<<<Disconnecting from GATT server.");
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // The latch is counted down even on failure, so requestMtu stops waiting at once and
            // keeps the default of 20.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                GLCommDebug.debug("BluetoothLeClass", "onMtuChanged mtu = " + mtu);
                // Example: a negotiated MTU of 512 gives 509 data bytes per write, and a peer that
                // only accepts 23 gives 20.
                BluetoothLeComm.this.mtu = mtu - 3;//除去蓝牙协议占用的三个字节，才是应用层最大数据
            }
            if (operationLatch != null) {
                operationLatch.countDown();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery still releases connect(). The characteristics then stay null,
            // setupCharacteristics returns false and connect fails with "connect error".
            if (status == BluetoothGatt.GATT_SUCCESS) {
                GLCommDebug.debug("BluetoothLeClass", "<<<onServicesDiscovered");
                findCharacteristics(gatt);
            }
            else {
                GLCommDebug.warn("BluetoothLeClass", "onServicesDiscovered received: " + status);
            }
            // The MTU request and the descriptor writes each block on operationLatch until a later
            // callback. They run on a new thread so that this callback can return first. If setup
            // fails, the thread only clears the device and gatt fields and does not close the
            // connection.
            if (autoConnect) {// 自动连接时另开线程完成连接设置
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        GLCommDebug.debug("BluetoothLeClass", "auto connect...");
                        // 请求最大传输单元
                        requestMtu();
                        // 设置发送特征值写入方式（写入无需应答/写入需应答）和设置接收订阅
                        if (!setupCharacteristics()) {
                            bluetoothDevice = null;
                            bluetoothGatt = null;
                        }
                        if (!isConnected()) {
                            bluetoothDevice = null;
                            bluetoothGatt = null;
                        }
                        GLCommDebug.debug("BluetoothLeClass", "auto-connect success");
                    }
                });
                thread.start();
            }
            else {
                if (operationLatch != null) {
                    operationLatch.countDown();
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only a successful write of the send characteristic releases send(). A failed status
            // leaves the latch closed, so send() throws "send timeout" after getSendTimeout().
            if (status == BluetoothGatt.GATT_SUCCESS && characteristic == sendCharacteristic) {
                GLCommDebug.debug("BluetoothLeClass", "onCharacteristicWrite len=" + characteristic.getValue().length);
                GLCommDebug.debug("BluetoothLeClass", "onCharacteristicWrite data=" + Convert.getInstance().bcdToStr(characteristic.getValue()));
                if (operationLatch != null) {
                    operationLatch.countDown();
                }
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            GLCommDebug.debug("BluetoothLeClass", "<<<onReliableWriteCompleted");
            // A failed reliable write leaves the latch closed, so the waiter runs into its own
            // timeout.
            if (status == BluetoothGatt.GATT_SUCCESS && operationLatch != null) {
                operationLatch.countDown();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications from any other characteristic are ignored. Payloads are appended in
            // arrival order.
            if (characteristic.equals(recvCharacteristic)) {
                byte[] bytesRecved = characteristic.getValue();
                int bytesrecvedLen = bytesRecved.length;
                GLCommDebug.debug("BluetoothLeClass", " bytesrecvedLen= " + bytesrecvedLen);
                GLCommDebug.debug("BluetoothLeClass", " bytesRecved= " + Convert.getInstance().bcdToStr(characteristic.getValue()));
                int ret = recvBuffer.write(bytesRecved, bytesrecvedLen);
                // A short write count is only logged. The call does not retry, and recv sees
                // whatever the buffer accepted.
                if (ret != bytesrecvedLen) {
                    GLCommDebug.warn("BluetoothLeClass", "recv buffer don't have enough space");
                }
                bytesRecved = null;
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Counted down for any status, so a failed descriptor write does not stall
            // setupCharacteristics. Only the missing notifications would show it.
            if (operationLatch != null) {
                operationLatch.countDown();
            }
        }

    };

    /**
     * Must run after discovery on a live bluetoothGatt, because it dereferences that field. It
     * waits at most 5000 ms. A late onMtuChanged still updates mtu after the wait has ended.
     */
    private void requestMtu() {
        int currentapiVersion = Build.VERSION.SDK_INT;
        GLCommDebug.debug("BluetoothLeClass", "currentapiVersion=" + currentapiVersion);

        mtu = 20;
        if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {// android 5.x+版本
            operationLatch = new CountDownLatch(1);
            GLCommDebug.debug("BluetoothLeClass", "requestMtu....");

            // A false return means the request was never queued. No callback will come, so the
            // code skips the wait.
            if (bluetoothGatt.requestMtu(MAX_MTU)) {//onMtuChanged()中会调用operationLatch.countDown()
                GLCommDebug.debug("BluetoothLeClass", "requestMtu success");
                try {
                    operationLatch.await(5000, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    // The interrupt flag is restored so the caller can still see it, and setup
                    // then goes on with the current mtu.
                    Thread.currentThread().interrupt();
                }
                operationLatch = null;
            }
            else {
                GLCommDebug.warn("BluetoothLeClass", "requestMtu fail");
            }
        }
        else {//android 4.x版本默认是20 byte
            this.mtu = 20;
        }
        GLCommDebug.debug("BluetoothLeClass", "final mMtu=" + this.mtu);
    }

    /**
     * Returns false when discovery found no send or no receive characteristic. On success the send
     * characteristic carries the chosen write type and notifications are enabled. Each descriptor
     * of the receive characteristic is written, not only the notification descriptor.
     */
    private boolean setupCharacteristics() {
        if (sendCharacteristic != null) {
            // Recorded here so that getBleWriteTypeSupported answers from the characteristic
            // actually in use.
            characteristicProperties = sendCharacteristic.getProperties();
            sendCharacteristic.setWriteType(writeType);
            SystemClock.sleep(200);
            if (recvCharacteristic != null) {
                // setCharacteristicNotification only enables delivery on this side. Writing
                // ENABLE_NOTIFICATION_VALUE to the descriptors asks the peripheral to start
                // sending notifications. GATT runs one operation at a time, so each write's
                // callback is awaited, up to 5000 ms, before the next write or a send.
                bluetoothGatt.setCharacteristicNotification(recvCharacteristic, true);
                List<BluetoothGattDescriptor> descriptorList = recvCharacteristic.getDescriptors();
                for (BluetoothGattDescriptor descr : descriptorList) {
                    descr.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    operationLatch = new CountDownLatch(1);
                    try {
                        // If writeDescriptor returns false, the loop moves to the next descriptor
                        // without waiting and without reporting a failure.
                        if (bluetoothGatt.writeDescriptor(descr)) {
                            operationLatch.await(5000, TimeUnit.MILLISECONDS);
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    operationLatch = null;
                }
            }
            else {
                GLCommDebug.error("BluetoothLeClass", "recv uuid not found");
                return false;
            }
        }
        else {
            GLCommDebug.error("BluetoothLeClass", "send uuid not found");
            return false;
        }
        return true;
    }

    /**
     * The ring buffer holds 1024 * 100 = 102400 bytes of received data that has not been read yet.
     * The adapter is looked up once here, and connect fails if that lookup failed.
     */
    public BluetoothLeComm(Context context, String bluetoothIdentifier) {
        super(context, bluetoothIdentifier);

        // The application context is used for every connectGatt call and for the adapter lookup.
        this.context = context.getApplicationContext();
        this.bluetoothId = bluetoothIdentifier;
        this.recvBuffer = new RingBuffer(1024 * 100);
        initBluetooth();
    }

    /**
     * Checks only the system feature flag. It says nothing about whether Bluetooth is switched on
     * or whether a given device is reachable.
     */
    static boolean isBleSupported(Context context) {//android专属
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            GLCommDebug.warn("BluetoothLeClass", "the system unsupport bluetooth_le");
            return false;
        }
        return true;
    }

    @Override
    public synchronized void connect() throws CommException {
        GLCommDebug.debug("BluetoothLeClass", ">>>connect");

        // Both values are fixed at construction, so this failure repeats on every call until a new
        // instance is made.
        if (bluetoothAdapter == null || bluetoothId == null) {
            GLCommDebug.warn("BluetoothLeClass", "BluetoothAdapter not initialized or unspecified bluetoothIdentifier.");
            throw new CommException(1, "BluetoothAdapter not initialized or unspecified bluetoothIdentifier");
        }

        GLCommDebug.debug("BluetoothLeClass", "bt id to be connected is: " + bluetoothId);

        // Already connected: returns without touching the MTU or the subscriptions from the
        // earlier setup.
        if (bluetoothDevice != null
                && bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
            GLCommDebug.debug("BluetoothLeClass", "has connected");
            return;
        }

        // The characteristic fields must be cleared, because findCharacteristics fills only null
        // fields and would otherwise keep characteristics from the previous connection. The old
        // gatt is dropped here without being closed.
        bluetoothDevice = null;
        bluetoothGatt = null;
        recvCharacteristic = null;
        sendCharacteristic = null;
        // 连接
        // 连接物理设备
        bluetoothDevice = bluetoothAdapter.getRemoteDevice(bluetoothId);
        if (bluetoothDevice == null) {
            GLCommDebug.debug("BluetoothLeClass", "Device not found.  Unable to connect.");
            throw new CommException(1, "Device not found.  Unable to connect");
        }
        else {
            // Classic-only and unknown device types are refused before any GATT attempt.
            if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE || bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {// 一些蓝牙设备既支持经典蓝牙也支持低功耗蓝牙,用type来判断
                // 建立gatt连接
                GLCommDebug.debug("BluetoothLeClass", "Trying to create a new connection");
                GLCommDebug.debug("BluetoothLeClass", "currentapiVersion=" + Build.VERSION.SDK_INT);
                operationLatch = new CountDownLatch(1);// before connectGatt, so a fast discovery is not missed
                // On API 23 and later the LE transport is requested explicitly, so a dual-mode
                // device is not reached over BR/EDR. Older releases have no transport argument.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                }
                else {
                    bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
                }
            }
            else {
                GLCommDebug.debug("BluetoothLeClass", "Device type is not ble or dual");
                throw new CommException(1, "Device type is not ble or dual, Unable to connect");
            }
        }

        // In auto mode the latch created above is left set, and onServicesDiscovered does the MTU
        // and characteristic setup on its own thread.
        if (autoConnect) {// 自动连接时由回调完成后续设置
            GLCommDebug.debug("BluetoothLeClass", "auto connect,just return");
            return;
        }

        // 连接过程
        boolean waitResult = false;
        try {
            // Released by onServicesDiscovered, so the timeout covers the link setup and the
            // service discovery together.
            waitResult = operationLatch.await(getConnectTimeout(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            disconnect();
            operationLatch = null;
            GLCommDebug.warn("BluetoothLeClass", "connect await interrupted!");
            throw new CommException(1, "connect await interrupted");
        }
        operationLatch = null;

        // A timeout closes the half-open GATT before throwing, so the next connect starts again
        // from a clean state.
        if (!waitResult) {
            GLCommDebug.error("BluetoothLeClass", "connection timeout!");
            disconnect();
            throw new CommException(1, "connection timeout");
        }

        // 请求最大传输单元
        requestMtu();
        // 设置发送特征值写入方式（写入无需应答/写入需应答）和设置接收订阅
        if (!setupCharacteristics()) {
            disconnect();
            throw new CommException(1, "connect error");
        }
        // Checked last because the link may have dropped during the MTU and descriptor waits,
        // which can take several seconds.
        if (!isConnected()) {
            disconnect();
            throw new CommException(1, "not connected");
        }
        GLCommDebug.debug("BluetoothLeClass", "connect success");
    }

    @Override
    public IComm.EConnectStatus getConnectStatus() {
        GLCommDebug.debug("BluetoothLeClass", ">>>getConnectStatus");
        // Reflects the system's GATT connection state for the current device. After disconnect()
        // the device field is null, so the result is DISCONNECTED.
        if (isConnected()) {
            return IComm.EConnectStatus.CONNECTED;
        }
        else
            return IComm.EConnectStatus.DISCONNECTED;
    }

    private synchronized boolean isConnected() {
        if (bluetoothDevice != null && bluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
            GLCommDebug.debug("BluetoothLeClass", "isConnected ? - connected");
            return true;
        }
        else {
            GLCommDebug.debug("BluetoothLeClass", "isConnected ? - disconnected");
            return false;
        }
    }

    /**
     * Disconnects and closes the GATT connection so that its resources are released.
     */
    @Override
    public synchronized void disconnect() {
        GLCommDebug.debug("BluetoothLeClass", ">>>disconnect");
        // Returns without doing anything when any of these is null, for example on a second call
        // after a successful disconnect.
        if (bluetoothManager == null || bluetoothAdapter == null || bluetoothDevice == null || bluetoothGatt == null) {
            GLCommDebug.warn("BluetoothLeClass", "BluetoothAdapter not initialized");
            return;
        }
        else {
            // close() follows disconnect() so the client's resources are released. Clearing the
            // fields makes isConnected false and forces connect to rediscover the characteristics.
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
            sendCharacteristic = null;
            recvCharacteristic = null;
            bluetoothDevice = null;
        }
    }

    @Override
    public synchronized void send(byte[] data) throws CommException {
        GLCommDebug.debug("BluetoothLeClass", ">>>send");

        if (bluetoothAdapter == null || bluetoothId == null) {
            GLCommDebug.error("BluetoothLeClass", "BluetoothAdapter not initialized or unspecified bluetoothIdentifier.");
            throw new CommException(2, "BluetoothAdapter not initialized or unspecified bluetoothIdentifier");
        }

        // 发送大数据时需要分包
        if (data == null || data.length == 0) {
            return;
        }

        if (!isConnected()) {
            GLCommDebug.error("BluetoothLeClass", "not connected");
            throw new CommException(2, "not connected");
        }

        boolean waitResult;
        // Worked example with mtu 20: for 45 bytes the chunks are 20, 20 and 5. For exactly 40
        // bytes, the second pass has offset 20, and 40 < 40 is false, so the last chunk is the
        // remaining 20. Each chunk waits for its onCharacteristicWrite before the next one is set.
        for (int offset = 0, sendLen = 0; offset < data.length; ) {
            if (offset + mtu < data.length) {
                sendLen = mtu;
            }
            else {
                sendLen = data.length - offset;
            }
            byte[] send_bytes = new byte[sendLen];
            System.arraycopy(data, offset, send_bytes, 0, sendLen);                 //1.把当前可发送数据拷贝到send_bytes
            sendCharacteristic.setValue(send_bytes);                                 //2.设置需要发送的数据
            waitResult = false;
            // A fresh latch is created before each write, so a callback from the previous chunk
            // cannot release this wait.
            operationLatch = new CountDownLatch(1);
            if (bluetoothGatt.writeCharacteristic(sendCharacteristic)) {//3.发送数据，需要在onCharacteristicWrite()中使用CountDownLatch
                // The offset advances before the wait. Any wait failure throws, though, so bytes
                // counted here are never reported to the caller as sent.
                offset += sendLen;
                GLCommDebug.debug("BluetoothLeClass", "offset = " + offset);
                try {
                    waitResult = operationLatch.await(getSendTimeout(), TimeUnit.MILLISECONDS);//4.检测是否超时
                } catch (Exception e) {
                    e.printStackTrace();
                    GLCommDebug.warn("BluetoothLeClass", "send await interrupted!");
                    operationLatch = null;
                    throw new CommException(2, "send await interrupted!");
                }
                operationLatch = null;
                if (!waitResult) {
                    GLCommDebug.error("BluetoothLeClass", "send timeout");
                    throw new CommException(2, "send timeout");
                }
            }
            else {
                GLCommDebug.error("BluetoothLeClass", "writeCharacteristic return false");
                operationLatch = null;
                throw new CommException(2, "send error");
            }
        }
    }

    @Override
    public synchronized byte[] recv(int expLen) throws CommException {
        GLCommDebug.debug("BluetoothLeClass", ">>>recv");

        if (bluetoothAdapter == null
                || bluetoothId == null) {
            GLCommDebug.error("BluetoothLeClass", "BluetoothAdapter not initialized or unspecified bluetoothIdentifier.");
            throw new CommException(3, "BluetoothAdapter not initialized or unspecified bluetoothIdentifier");
        }

        if (!isConnected()) {
            GLCommDebug.error("BluetoothLeClass", "not connected");
            throw new CommException(3, "not connected");
        }

        if (expLen <= 0) {
            return new byte[0];
        }

        // Returns at most expLen bytes, and fewer on timeout or cancel. For example, with expLen
        // 100 and only 30 bytes arriving before recvTimeout, a 30-byte array comes back without an
        // exception.
        byte[] buf = new byte[expLen];
        int len = 0;
        try {
            int totalLen = 0;
            long countDown = recvTimeout;
            long end = System.currentTimeMillis() + countDown;
            // The flag is cleared at the start of each call, so a cancelRecv issued before recv
            // begins has no effect on it.
            recvCancelled = false;
            while (totalLen < expLen && System.currentTimeMillis() < end) {
                if (recvCancelled) {
                    GLCommDebug.warn("BluetoothLeClass", "recv cancelled! currently recved " + totalLen);
                    break;
                }
                // Polls the ring buffer and yields between reads instead of blocking. The loop
                // therefore spins on the CPU until the data, the deadline or a cancel arrives.
                int cLen = recvBuffer.read(buf, totalLen, expLen - totalLen);
                totalLen += cLen;
                Thread.yield();
            }
            if (0 == totalLen) {
                GLCommDebug.warn("BluetoothLeClass", "recv nothing");
            }
            len = totalLen;
            byte[] ret = new byte[len];
            System.arraycopy(buf, 0, ret, 0, len);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(3, e.getMessage());
        }
    }

    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
        GLCommDebug.debug("BluetoothLeClass", ">>>recvNonBlocking");
        if (bluetoothAdapter == null || bluetoothId == null) {
            GLCommDebug.error("BluetoothLeClass", "BluetoothAdapter not initialized or unspecified bluetoothIdentifier.");
            throw new CommException(3, "BluetoothAdapter not initialized or unspecified bluetoothIdentifier");
        }

        if (!isConnected()) {
            GLCommDebug.error("BluetoothLeClass", "not connected");
            throw new CommException(3, "not connected");
        }
        if (recvBuffer != null) {
            // Returns whatever the ring buffer's read() yields, without waiting for more data.
            return recvBuffer.read();
        }
        else {
            return new byte[0];
        }
    }

    @Override
    public synchronized void reset() {
        GLCommDebug.debug("BluetoothLeClass", ">>>reset");
        if (recvBuffer != null) {
            // Discards received bytes that have not been read. It does not touch the GATT
            // connection.
            recvBuffer.reset();
        }
    }

    @Override
    public void cancelRecv() {
        GLCommDebug.debug("BluetoothLeClass", ">>>cancelRecv");
        recvCancelled = true;
    }

    @Override
    public synchronized void setBleWriteType(ICommBt.WriteType wType) {
        // The choice is stored for later connections and, when a send characteristic already
        // exists, applied to it at once. Any other enum value is ignored.
        switch (wType) {
            case WRITE_TYPE_NO_RESPONSE:
                writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                if (sendCharacteristic != null) {
                    sendCharacteristic.setWriteType(writeType);
                }
                break;
            case WRITE_TYPE_DEFAULT:
                writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                if (sendCharacteristic != null) {
                    sendCharacteristic.setWriteType(writeType);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getBleWriteTypeSupported() {
        // Bit 1 means write with response and bit 2 means write without response. For example,
        // properties 0x0C sets both bits and gives 3.
        int support = 0;
        if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
            support |= 1;
        }
        if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            support |= 2;
        }
        return support;
    }

    private void findCharacteristics(BluetoothGatt gatt) {
        // Services and characteristics are scanned in discovery order. The first match of each
        // kind wins, and the scan stops after a service in which both have been found.
        for (BluetoothGattService gattService : gatt.getServices()) {
            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
            	int characterProperties = gattCharacteristic.getProperties();
            	GLCommDebug.debug("BluetoothLeClass", "gattCharacteristic properties = 0X" + Integer.toHexString(characterProperties));
                // The properties are compared for exact equality, not tested bit by bit. A
                // characteristic that carries any extra flag beyond these listed combinations is
                // not chosen.
                if (recvCharacteristic == null && (gattCharacteristic.getProperties() == 16 || gattCharacteristic.getProperties() == 0x30 ||
                		gattCharacteristic.getProperties() == 0x12 || gattCharacteristic.getProperties() == 0x31)) {// NOTIFY/INDICATE
                    recvCharacteristic = gattCharacteristic;
                    GLCommDebug.debug("BluetoothLeClass", "mCharacteristicRecv uuid: " + recvCharacteristic.getUuid().toString());
                    GLCommDebug.debug("BluetoothLeClass", "mCharacteristicRecv properties = 0X" + Integer.toHexString(characterProperties));
                    GLCommDebug.debug("BluetoothLeClass", "found character uuid recv");
                }
                else if (sendCharacteristic == null && (gattCharacteristic.getProperties() == 8 ||
                		gattCharacteristic.getProperties() == 4 || gattCharacteristic.getProperties() == 0xc)) {// WRITE/WRITE_NO_RESPONSE
                    sendCharacteristic = gattCharacteristic;
                    GLCommDebug.debug("BluetoothLeClass", "mCharacteristicSend uuid: " + sendCharacteristic.getUuid().toString());
                    GLCommDebug.debug("BluetoothLeClass", "mCharacteristicSend properties = 0X" + Integer.toHexString(characterProperties));
                    GLCommDebug.debug("BluetoothLeClass", "found character uuid send");
                }
            }
            if (null != sendCharacteristic && null != recvCharacteristic) {
                break;
            }
        }
    }
}
