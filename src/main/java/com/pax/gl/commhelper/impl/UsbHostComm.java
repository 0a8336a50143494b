/*
 * Runs a USB host link to one attached device through Android's UsbManager. getPeerDevice lists
 * devices, and getPaxDeviceType sorts them by vendor and product ID. setUsbDevice picks the
 * target, and connect() then waits for permission, selects an interface, opens and claims it,
 * finds the endpoints and watches for detach. Data goes either as plain bulk transfers or, when
 * paxProtocol is set, through a framed command/response protocol: each request carries a 4-byte
 * header (sequence nibble, command id, 16-bit length, checksum nibbles) and is retried up to three
 * times. The shared sequence counter, peerSendBufferSize from the last status query, the receiving
 * flag used for cancelling, and lastTransferResult tie these paths together. setUsbDevice must be
 * called before connect, and again after any disconnect, because disconnect clears the device.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Timeouts used here (connectTimeout, getSendTimeout, getRecvTimeout) are not declared in this
 * class and come from the inherited side; the public operations read and write the shared fields
 * below, and connect, send, recv, reset and recvNonBlocking are synchronized on this instance.
 */
class UsbHostComm extends BaseComm implements ICommUsbHost {

    /**
     * Result of getPaxDeviceType. Only the two TRADITIONAL values switch paxProtocol on; the two
     * PAYDROID values still make connect pick a CDC data interface and bulk endpoints, but data
     * then moves as plain bulk transfers.
     */
    private enum PaxDeviceType {
        USB_OTHER_VENDOR, // other vendor
        USB_PAX_TRADITIONAL_UNREG, // old monitor and prolin Device
        USB_PAX_PAYDROID_UNREG, // old android device
        USB_PAX_TRADITIONAL_REG, // new monitor and prolin device~
        USB_PAX_PAYDROID_REG; // new android device
    }

    /**
     * Holds the application context, so the receivers registered in connect and
     * requestUsbPermission are bound to the application rather than to the caller's component.
     */
    private Context context;
    private UsbManager usbManager = null;
    private UsbDevice usbDevice = null;
    /**
     * Interface actually claimed on deviceConnection; it is released before a reopen and in
     * disconnect, and findEndpoints reads its endpoints.
     */
    private UsbInterface claimedInterface = null;
    /**
     * Interface to claim: set by setUsbDevice, and replaced in connect for any recognised device
     * type.
     */
    private UsbInterface usbInterface = null;

    /**
     * Transfer type that findEndpoints matches; connect forces it to bulk for recognised devices.
     */
    private int endpointType;
    /**
     * When true, recvPaxChunk skips the status query before each read and asks for data directly.
     */
    private boolean paxSpecialDevice = true;

    private PermissionWaiter permissionWaiter;
    private UsbEndpoint endpointOut = null;
    private UsbEndpoint endpointIn = null;
    private UsbDeviceConnection deviceConnection = null;
    /**
     * Selects the framed protocol in send, recv, reset and recvNonBlocking; it stays true until
     * setUsbDevice reclassifies the device.
     */
    private boolean paxProtocol = true;
    /**
     * Loop guard for recv and the raw reset drain; cancelRecv, disconnect and reset clear it to
     * end a wait between chunks.
     */
    private boolean receiving = false;
    private boolean connected = false;

    /**
     * Class/subclass/protocol triple that connect searches for on TRADITIONAL devices.
     */
    private final int TRADITIONAL_INTF_CLASS = UsbConstants.USB_CLASS_VENDOR_SPEC;
    private final int TRADITIONAL_INTF_SUBCLASS = 0;
    private final int TRADITIONAL_INTF_PROTOCOL = 0;

    /**
     * Triple searched for on PAYDROID devices.
     */
    private final int PAYDROID_INTF_CLASS = UsbConstants.USB_CLASS_CDC_DATA;
    private final int PAYDROID_INTF_SUBCLASS = 0;
    private final int PAYDROID_INTF_PROTOCOL = 0;

    private final int BULK_TRANSFER_TYPE = UsbConstants.USB_ENDPOINT_XFER_BULK;
    /**
     * A device counts as USB_PAX_TRADITIONAL_UNREG only when both this product ID and
     * TRADITIONAL_VENDOR_ID match.
     */
    private final int TRADITIONAL_PRODUCT_ID = 0x0101;

    private final int TRADITIONAL_VENDOR_ID = 0x1234;// old pax usb
    /**
     * Any product under this vendor ID is classed as USB_PAX_PAYDROID_UNREG.
     */
    private final int PAYDROID_VENDOR_ID = 0x0327;
    /**
     * Under this vendor ID the top nibble of the product ID decides the type: 0x2xxx is
     * PAYDROID_REG, and anything else is TRADITIONAL_REG.
     */
    private final int PAX_REG_VENDOR_ID = 0x2FB8;
    // new VID

    BroadcastReceiver detachReceiver = null;

    /**
     * Byte count the peer reports as pending for the host, parsed by getPaxStatus from offset 12
     * (little-endian); recvPaxChunk and recvPaxAvailable rely on it.
     */
    private int peerSendBufferSize;
    /**
     * Parsed by getPaxStatus from offset 16 and only logged.
     */
    private int peerRecvBufferSize;
    /**
     * 4-bit counter shared by every framed command. It is bumped once per command, kept across
     * that command's retries, and must be echoed by the peer.
     */
    private byte sequence;

    /**
     * Only resolves the UsbManager; no device is chosen yet, so connect fails until setUsbDevice
     * supplies one.
     */
    public UsbHostComm(Context context) {
        this.context = context.getApplicationContext();

        usbManager = (UsbManager) this.context
                .getSystemService(Context.USB_SERVICE);

        paxProtocol = true;
    }

    /**
     * Plain holder returned by getPeerDevice; its setters are called once while the list is built.
     */
    private class UsbPeerDeviceInfo implements IUsbDeviceInfo {
        private UsbDevice device;

        private ArrayList<UsbInterface> deviceInterfaces;

        private boolean paxDevice;

        /**
         * @return UsbDevice:
         * @see IUsbDeviceInfo#getDevice()
         */
        @Override
        public UsbDevice getDevice() {
            return device;
        }

        /**
         * param device
         */
        public void setDevice(UsbDevice device) {
            this.device = device;
        }

        /**
         * @return ArrayList<UsbInterface>:
         * @see IUsbDeviceInfo#getDeviceInterfaces()
         */
        @Override
        public ArrayList<UsbInterface> getDeviceInterfaces() {
            return deviceInterfaces;
        }

        /**
         * param deviceInterfaces
         */
        public void setDeviceInterfaces(
                ArrayList<UsbInterface> deviceInterfaces) {
            this.deviceInterfaces = deviceInterfaces;
        }

        public void setIsPaxDevice(boolean paxDevice) {
            this.paxDevice = paxDevice;
        }

        @Override
        public boolean isPaxDevice() {
            return paxDevice;
        }
    }

    /**
     * Returns an empty list when the platform lacks FEATURE_USB_HOST. Otherwise it returns one
     * entry per device in UsbManager's list, each flagged by whether getPaxDeviceType recognises
     * it and carrying all of its interfaces. It reads only the device list and asks for no
     * permission.
     */
    @Override
    public ArrayList<IUsbDeviceInfo> getPeerDevice() {
        GLCommDebug.debug("CommUsbHost", ">>>GetPeerDevice");
        ArrayList<IUsbDeviceInfo> usbDevArry = new ArrayList<>();

        // test if support usb host feature
        if (context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_USB_HOST)) {
            GLCommDebug.debug("CommUsbHost", "SUPPORT USB HOST!");
        } else {
            GLCommDebug.error("CommUsbHost", "NOT SUPPORT USB HOST!");
            return usbDevArry;
        }


        // Keyed by device name; iteration order is whatever the map yields, so the order of the
        // returned list is not fixed.
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        GLCommDebug.debug("CommUsbHost", "device count: " + deviceList.size());

        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        while (deviceIterator.hasNext()) {

            UsbDevice usbDev = deviceIterator.next();

            GLCommDebug.debug("CommUsbHost", "name: " + usbDev.getDeviceName());
            GLCommDebug.debug("CommUsbHost", "vid: " + usbDev.getVendorId());
            GLCommDebug.debug("CommUsbHost", "pid: " + usbDev.getProductId());

            UsbPeerDeviceInfo usbDeviceInfo = new UsbPeerDeviceInfo();

            usbDeviceInfo.setDevice(usbDev);

            // Any of the four PAX types counts, including the PAYDROID ones that do not use the
            // framed protocol.
            if (getPaxDeviceType(usbDev) != PaxDeviceType.USB_OTHER_VENDOR) {
                usbDeviceInfo.setIsPaxDevice(true);
            } else {
                usbDeviceInfo.setIsPaxDevice(false);
            }

            ArrayList<UsbInterface> deviceInferfaces = listUsbInterfaces(usbDev);
            usbDeviceInfo.setDeviceInterfaces(deviceInferfaces);

            usbDevArry.add(usbDeviceInfo);
        }

        return usbDevArry;
    }

    /**
     * @param device device
     * @param usbInterface usbInterface
     * @param endpointType endpoint transfer type
     */
    @Override
    public void setUsbDevice(UsbDevice device, UsbInterface usbInterface,
                             int endpointType) {
        // A null device is ignored, so the earlier selection, if any, stays in place.
        if (device == null) {
            return;
        }

        // The interface and endpoint type stored below are used as given only for USB_OTHER_VENDOR
        // devices; connect replaces both for the recognised types.
        PaxDeviceType type = getPaxDeviceType(device);

        if (type == PaxDeviceType.USB_PAX_TRADITIONAL_UNREG
                || type == PaxDeviceType.USB_PAX_TRADITIONAL_REG) {
            paxProtocol = true;
        } else {
            paxProtocol = false;
        }

        usbDevice = device;
        this.usbInterface = usbInterface;
        this.endpointType = endpointType;
    }

    @Override
    public void setPaxSpecialDevice(boolean paxSpecial) {
        this.paxSpecialDevice = paxSpecial;
    }

    /**
     * The checks run in order. The old vendor ID needs the product ID to match as well, and
     * otherwise falls through to USB_OTHER_VENDOR. For the registered vendor, product 0x2105 gives
     * 0x2105 & 0xF000 = 0x2000 and so PAYDROID_REG, while 0x1001 gives 0x1000 and so
     * TRADITIONAL_REG.
     */
    private PaxDeviceType getPaxDeviceType(UsbDevice device) {
        if (device.getVendorId() == TRADITIONAL_VENDOR_ID
                && device.getProductId() == TRADITIONAL_PRODUCT_ID) {
            GLCommDebug
                    .debug("CommUsbHost",
                            "getPaxUsbDeviceType = USB_PAX_TRADITIONAL_UNREG (old monitor,prolin or allwinner android device)");
            return PaxDeviceType.USB_PAX_TRADITIONAL_UNREG;
        } else if (device.getVendorId() == PAYDROID_VENDOR_ID) {
            GLCommDebug
                    .debug("CommUsbHost",
                            "getPaxUsbDeviceType = USB_PAX_PAYDROID_UNREG (old Qualcomm android device)");
            return PaxDeviceType.USB_PAX_PAYDROID_UNREG;
        } else if (device.getVendorId() == PAX_REG_VENDOR_ID) {
            if ((device.getProductId() & 0xF000) == 0x2000) {
                GLCommDebug
                        .debug("CommUsbHost",
                                "getPaxUsbDeviceType = USB_PAX_PAYDROID_REG (new Qualcomm android device)");
                return PaxDeviceType.USB_PAX_PAYDROID_REG;
            } else {
                GLCommDebug
                        .debug("CommUsbHost",
                                "getPaxUsbDeviceType = USB_PAX_TRADITIONAL_REG (new monitor, prolin device)");
                return PaxDeviceType.USB_PAX_TRADITIONAL_REG;
            }
        } else {
            GLCommDebug
                    .debug("CommUsbHost",
                            "getPaxUsbDeviceType = USB_OTHER_VENDOR (not pax usb device)");
            return PaxDeviceType.USB_OTHER_VENDOR;
        }
    }

    /**
     * Steps run in this order: permission, interface choice, open and claim, endpoints, detach
     * receiver, then the connected flag. Every failure throws CommException(1) and leaves
     * connected unchanged.
     */
    @Override
    public synchronized void connect() throws CommException {
        GLCommDebug.debug("CommUsbHost", ">>>connect");

        if (usbDevice == null) {
            GLCommDebug.error("CommUsbHost", "not set device to be connected");
            throw new CommException(1);
        }

        // Blocks up to connectTimeout ms for the user's answer; a negative result means a denial
        // or no answer before the deadline.
        int result = requestUsbPermission(usbDevice, connectTimeout);

        if (result < 0) {
            GLCommDebug.error("CommUsbHost", "requestPermission error");
            throw new CommException(1);
        }

        PaxDeviceType type = getPaxDeviceType(usbDevice);

        // Recognised devices ignore the caller's interface and endpoint type and use the matching
        // vendor-specific or CDC data interface with bulk endpoints.
        if (type == PaxDeviceType.USB_PAX_TRADITIONAL_UNREG
                || type == PaxDeviceType.USB_PAX_TRADITIONAL_REG) {
            usbInterface = findSpecialInterface(usbDevice,
                    TRADITIONAL_INTF_CLASS, TRADITIONAL_INTF_SUBCLASS,
                    TRADITIONAL_INTF_PROTOCOL);
            endpointType = BULK_TRANSFER_TYPE;
        } else if (type == PaxDeviceType.USB_PAX_PAYDROID_UNREG
                || type == PaxDeviceType.USB_PAX_PAYDROID_REG) {
            usbInterface = findSpecialInterface(usbDevice,
                    PAYDROID_INTF_CLASS, PAYDROID_INTF_SUBCLASS,
                    PAYDROID_INTF_PROTOCOL);
            endpointType = BULK_TRANSFER_TYPE;
        }

        // Null here means either nothing was given to setUsbDevice or findSpecialInterface found
        // no matching interface.
        if (usbInterface == null) {
            GLCommDebug.error("CommUsbHost", "not set device to be connected");
            throw new CommException(1);
        }

        // Closes any connection left from a previous connect before opening a new one.
        if (!openAndClaimInterface()) {
            GLCommDebug.error("CommUsbHost", "claimInterface error");
            throw new CommException(1);
        }

        // Fails only when neither direction was found; a device with just one direction still
        // connects.
        if (!findEndpoints()) {
            GLCommDebug.error("CommUsbHost", "findEndpoints error");
            throw new CommException(1);
        }

        // Attach is registered but only logged; only a detach of the current device acts.
        IntentFilter detachFilter = new IntentFilter();
        detachFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        detachFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // Registered only while no receiver is held; disconnect unregisters it and nulls the
        // field, so the next connect registers a fresh one.
        if (detachReceiver == null) {
            detachReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    UsbDevice device = intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        GLCommDebug.debug("CommUsbHost", "vid=" + device.getVendorId());
                        GLCommDebug.debug("CommUsbHost", "pid=" + device.getProductId());
                        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                            GLCommDebug.debug("CommUsbHost", "ACTION_USB_DEVICE_ATTACHED");

                        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED
                                .equals(action)) {
                            GLCommDebug.warn("CommUsbHost", ">>>ACTION_USB_DEVICE_DETACHED");
                            // The detached device must match the current one on ID, name, vendor
                            // and product. disconnect is not synchronized, so this call does not
                            // wait for a running send or recv; it clears receiving, which ends a
                            // recv loop.
                            if ((usbDevice != null) && (device.getDeviceId() == usbDevice
                                    .getDeviceId()) && device.getDeviceName()
                                    .equals(usbDevice.getDeviceName())
                                    && device.getVendorId() == usbDevice
                                    .getVendorId()
                                    && device.getProductId() == usbDevice
                                    .getProductId()) {

                                GLCommDebug.warn("CommUsbHost", ">>>call disconnect");
                                disconnect();
                            }
                        }
                    }
                }
            };
            context.registerReceiver(detachReceiver, detachFilter);
        }
        connected = true;
        GLCommDebug.debug("CommUsbHost", ">>>connect success");
    }

    /**
     * Clears receiving, forgets usbDevice, releases the claimed interface, closes the connection
     * and unregisters the detach receiver. send and recv check connected, so after this they throw
     * until connect succeeds again.
     */
    @Override
    public void disconnect() {
        GLCommDebug.debug("CommUsbHost", ">>>disconnect");
        receiving = false;

        usbDevice = null;
        if (deviceConnection != null) {
            if (claimedInterface != null) {
                deviceConnection.releaseInterface(claimedInterface);
                claimedInterface = null;
                GLCommDebug.debug("CommUsbHost", "release inteface");
            }
            deviceConnection.close();
            GLCommDebug.debug("CommUsbHost", "device connection close\n");
        }

        if (detachReceiver != null) {
            context.unregisterReceiver(detachReceiver);
            detachReceiver = null;
        }
        connected = false;
    }

    /**
     * Throws CommException(2) when not connected, when there is no OUT endpoint, or when the path
     * returns a negative count. Raw mode sends the whole array in one bulkTransfer; framed mode
     * goes through sendPaxData. Only a negative count is treated as an error.
     */
    @Override
    public synchronized void send(byte[] sendData) throws CommException {
        GLCommDebug.debug("CommUsbHost", ">>>send");
        if (deviceConnection == null || !connected) {
            GLCommDebug.error("CommUsbHost", "send error - mDeviceConnection==null");
            throw new CommException(2);
        }

        if (endpointOut == null) {
            GLCommDebug.error("CommUsbHost", "send error -mEndpointOut==null");
            throw new CommException(2);
        }

        int result = 0;
        if (paxProtocol) {
            GLCommDebug.debug("CommUsbHost", ">>>pax usb send");
            result = sendPaxData(sendData);
        } else {
            result = deviceConnection.bulkTransfer(endpointOut, sendData,
                    sendData.length, getSendTimeout());
        }
        if (result < 0) {
            GLCommDebug.error("CommUsbHost", "send error " + result);
            throw new CommException(2);
        } else {
            GLCommDebug.debug("CommUsbHost", "send success");
        }
    }

    /**
     * Reads until expLen bytes arrive, the getRecvTimeout deadline passes, or cancelRecv clears
     * receiving. For example, with expLen 10 and reads of 6 then 4, the full buffer is returned;
     * if only 6 arrive before the deadline, a 6-byte copy is returned; if nothing arrives, an
     * empty array is returned and no exception is thrown.
     */
    @SuppressLint("NewApi")
    @Override
    public synchronized byte[] recv(int expLen) throws CommException {
        GLCommDebug.debug("CommUsbHost", ">>>recv");
        if (deviceConnection == null || !connected) {
            GLCommDebug.error("CommUsbHost", "recv error - mDeviceConnection==null");
            throw new CommException(3);
        }

        if (endpointIn == null) {
            GLCommDebug.error("CommUsbHost", "recv error -mEndpointIn==null");
            throw new CommException(3);
        }

        // With expLen 0 the loop never runs and the result is an empty array.
        byte[] recvBuf = new byte[expLen];

        receiving = true;

        long end = System.currentTimeMillis() + getRecvTimeout();

        int received = 0; // received data

        // Each pass waits at most 200 ms (framed) or 100 ms (raw), so cancellation and the
        // deadline are checked at that interval.
        while (receiving && received < expLen && System.currentTimeMillis() < end) {
            if (paxProtocol) {
                lastTransferResult = recvPaxChunk(recvBuf, received, expLen
                        - received, 200);
            } else {
                lastTransferResult = deviceConnection.bulkTransfer(endpointIn,
                        recvBuf, received, expLen - received, 100);
            }

            // Zero and negative results are not errors here; the loop just tries again until the
            // deadline.
            if (lastTransferResult > 0) {
                received += lastTransferResult;
            }
        }

        receiving = false;

        if (received > 0) {
            if (received < expLen) {
                GLCommDebug.warn("CommUsbHost", "recv not enough data");

                byte[] notEnoughData = new byte[received];
                System.arraycopy(recvBuf, 0, notEnoughData, 0,
                        received);

                GLCommDebug.debug("CommUsbHost", "--------recved data:-------");
                GLCommDebug.debug("CommUsbHost", Convert.getInstance().bcdToStr(notEnoughData));
                GLCommDebug.debug("CommUsbHost", "---------------------------");

                return notEnoughData;
            } else {
                GLCommDebug.debug("CommUsbHost", "recv success");
                GLCommDebug.debug("CommUsbHost", "--------recved data:-------");
                GLCommDebug.debug("CommUsbHost", Convert.getInstance().bcdToStr(recvBuf));
                GLCommDebug.debug("CommUsbHost", "---------------------------");
                return recvBuf;
            }
        } else {
            GLCommDebug.error("CommUsbHost", "recv nothing ");
            return new byte[0];
        }
    }

    @Override
    public IComm.EConnectStatus getConnectStatus() {
        if (connected) {
            return IComm.EConnectStatus.CONNECTED;
        } else {
            return IComm.EConnectStatus.DISCONNECTED;
        }
    }

    /**
     * Not synchronized, so it can run while recv holds the lock; it only clears the flag, which
     * the loop checks before its next chunk.
     */
    @Override
    public void cancelRecv() {
        receiving = false;
    }

    /**
     * Throws away pending input. In raw mode it reads single bytes with a 100 ms timeout until a
     * read returns 0 or less or the flag is cleared. In framed mode it fetches what the peer
     * reports as pending and discards it. When not connected it only clears receiving.
     */
    @SuppressLint("NewApi")
    @Override
    public synchronized void reset() {
        GLCommDebug.debug("CommUsbHost", ">>>reset");
        receiving = false;
        if (deviceConnection == null || !connected) {
            GLCommDebug.error("CommUsbHost", "reset - mDeviceConnection==null");
            return;
        }

        if (endpointIn == null) {
            GLCommDebug.error("CommUsbHost", "reset -mEndpointIn==null");
            return;
        }

        if (!paxProtocol) {
            byte[] recvBuf = new byte[1];
            receiving = true;
            do {
                // Lets cancelRecv stop a drain against a peer that keeps sending.
                if (!receiving) {
                    return;
                }
                lastTransferResult = deviceConnection.bulkTransfer(endpointIn, recvBuf, 0, 1, 100);
            } while (lastTransferResult > 0);
            receiving = false;
            GLCommDebug.debug("CommUsbHost", "clear cache buffer success");
        } else {
            recvPaxAvailable();
        }
    }

    /**
     * Returns whatever is pending now, never throws for a missing connection or endpoint, and
     * gives an empty array in those cases.
     */
    @SuppressLint("NewApi")
    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
        GLCommDebug.debug("CommUsbHost", ">>>recvNonBlocking");
        if (deviceConnection == null || !connected) {
            GLCommDebug.error("CommUsbHost", "reset - mDeviceConnection==null");
            return new byte[0];
        }

        if (endpointIn == null) {
            GLCommDebug.error("CommUsbHost", "reset -mEndpointIn==null");
            return new byte[0];
        }

        if (paxProtocol) {
            return recvPaxAvailable();
        } else {
            return drainRecvBuffer();
        }
    }

    /**
     * Reads one byte per 50 ms bulkTransfer until a transfer does not return exactly 1. With three
     * bytes pending, for instance, it makes four transfers and the last one times out. The catch
     * is there because ByteArrayOutputStream.write(byte[]) inherits a checked IOException from
     * OutputStream.
     */
    @SuppressLint("NewApi")
    private byte[] drainRecvBuffer() {
        ByteArrayOutputStream drainedStream = new ByteArrayOutputStream();

        byte[] byteReceived = new byte[1];

        try {
            while (true) {
                lastTransferResult = deviceConnection.bulkTransfer(endpointIn,
                        byteReceived, 0, 1, 50);
                if (lastTransferResult != 1) {
                    break;
                }
                drainedStream.write(byteReceived);
            }
        } catch (IOException e) {
            return new byte[0];
        }

        return drainedStream.toByteArray();
    }

    /**
     * Splits the data into chunks of at most 508 bytes and sends each as one acknowledged command.
     * For example, 1200 bytes go as 508, 508 and 184. It returns the bytes acknowledged. If a
     * chunk fails, it returns the count so far, or the error if nothing was sent. Empty input
     * returns 0 with no transfer.
     */
    private int sendPaxData(byte[] bigData) {
        final int MAX_CHUNK_SIZE = 512; // 508 real data + 4 header
        byte[] tempBuffer = new byte[MAX_CHUNK_SIZE];
        int chunkSize = 0;

        int total = 0;
        int got = 0;
        int dataLen = bigData.length;

        while (total < dataLen) {
            if (dataLen - total > MAX_CHUNK_SIZE - 4) {
                chunkSize = MAX_CHUNK_SIZE - 4;
            } else {
                chunkSize = dataLen - total;
            }

            // The payload goes at offset 4 so sendPaxCommand can write the header in front of it;
            // tempBuffer is reused for every chunk.
            System.arraycopy(bigData, total, tempBuffer, 4, chunkSize);

            // On success sendPaxCommand returns chunkSize, so total advances by exactly the chunk.
            got = sendPaxCommand(tempBuffer, chunkSize, 200);

            if (got <= 0) {
                tempBuffer = null;
                GLCommDebug.error("CommUsbHost", "cmdBulkOut ret:" + got + "\n");
                if (total != 0) {
                    return total;
                }
                return got;
            }

            total += got;
        }

        tempBuffer = null;
        return total;
    }

    /**
     * When paxSpecialDevice is false, it asks for status first. A status error is passed back, and
     * an empty peer buffer leads to a 50 ms sleep and a 0 result, so recv loops without treating
     * it as failure. The read still asks for the full expLen, not the reported count.
     */
    private int recvPaxChunk(byte[] buffer, int offset, int expLen, int timeoutMs) {
        if (!paxSpecialDevice) {
            int status = getPaxStatus(timeoutMs);

            if (status < 0) {
                return status;
            } else if (peerSendBufferSize == 0) {
                GLCommDebug
                        .warn("CommUsbHost", "No data, waiting...");
                SystemClock.sleep(50);
                return 0;
            }
        }

        // Staging buffer, because recvPaxBlock writes from index 0 while the caller's data must
        // land at offset.
        byte[] buf = new byte[expLen];
        int got = recvPaxBlock(buf, expLen, timeoutMs);
        if (got > 0) {
            System.arraycopy(buf, 0, buffer, offset, got);
        }

        buf = null;
        return got;
    }

    /**
     * Queries status, then reads exactly the reported pending count in blocks of at most 508
     * bytes. A pending count of 600, for example, is read as 508 then 92. It stops early on an
     * error or a short block, and returns an empty array on a status error or when nothing is
     * pending.
     */
    private byte[] recvPaxAvailable() {
        final int MAX_CHUNK_SIZE = 512; // 508 real data + 4 header
        int status = getPaxStatus(200);
        // Read before the status check, but a failed status returns early, so an old value is
        // never used for reading.
        int available = this.peerSendBufferSize;
        if (status < 0) {
            return new byte[0];
        } else if (available <= 0) {
            GLCommDebug.warn("CommUsbHost", "No data");
            return new byte[0];
        }

        ByteArrayOutputStream recvStream = new ByteArrayOutputStream();
        byte[] chunk = new byte[MAX_CHUNK_SIZE - 4];
        int total = 0;

        while (total < available) {
            int want = Math.min(available - total, chunk.length);
            int got = recvPaxBlock(chunk, want, 200);
            if (got <= 0) {
                break;
            }
            recvStream.write(chunk, 0, got);
            total += got;
            // A short block means the peer had less than asked, so no further block is requested.
            if (got != want) {
                break;
            }
        }

        return recvStream.toByteArray();
    }

    /**
     * Fills bigData with up to len payload bytes, one receivePaxCommand per chunk of at most 508
     * bytes. For len 1000: a 508-byte reply, then a request for 492 answered with 300, ends the
     * loop and returns 808. If nothing was read, the error or 0 is passed back.
     */
    private int recvPaxBlock(byte[] bigData, int len, int timeoutMs) {
        final int MAX_CHUNK_SIZE = 512; // 508 real data + 4 header
        byte[] tempBuffer = new byte[MAX_CHUNK_SIZE];

        int total = 0;
        int got = 0;
        int chunkSize = 0;

        while (total < len) {
            if (len - total > MAX_CHUNK_SIZE - 4) {
                chunkSize = MAX_CHUNK_SIZE - 4;
            } else {
                chunkSize = len - total;
            }

            // The reply overwrites tempBuffer, with its 4-byte header at the front and the payload
            // from offset 4; the positive result is the length taken from that header.
            got = receivePaxCommand(tempBuffer, chunkSize, timeoutMs);

            if (got <= 0) {
                tempBuffer = null;
                if (total != 0) {
                    return total;
                }
                return got;
            }

            // Caps the header's length at what was asked for, so the copy below never reads past
            // the 512-byte staging buffer or writes past bigData.
            if (got > chunkSize) {
                got = chunkSize;
            }

            System.arraycopy(tempBuffer, 4, bigData, total, got);
            total += got;

            if (got != chunkSize) {
                break;
            }
        }

        tempBuffer = null;
        return total;
    }

    /**
     * Sends one chunk whose payload is already at offset 4, then expects a reply with id 0x02 that
     * echoes the sequence. It returns len on success, 0 for an empty chunk, and -1 after three
     * failed attempts.
     */
    private int sendPaxCommand(byte[] buffer, int len, int timeoutMs) {
        final int MAX_RETRIES = 3;
        int result = 0;
        int numRetries = 0;
        int cmdError = 0;
        byte[] response = new byte[20];

        if (len == 0) {
            return 0;
        }

        // Wraps within 0..15, so after 15 the next command uses 0.
        sequence = (byte) ((sequence + 1) & 0x0f);

        for (numRetries = 0; numRetries < MAX_RETRIES; numRetries++) {
            // The header is rewritten each attempt because encodePaxHeader ORs the checksum nibble
            // into byte 1, and the previous attempt's bits would otherwise corrupt the retry.
            buffer[0] = sequence;
            buffer[1] = 0;
            buffer[2] = (byte) (len & 0xff);
            buffer[3] = (byte) ((len >> 8) & 0xff);
            encodePaxHeader(buffer);

            result = deviceConnection.bulkTransfer(endpointOut, buffer,
                    len + 4, timeoutMs);

            if (result != len + 4) {
                GLCommDebug.error(
                        "CommUsbHost",
                        "cmdBulkOut0 err:" + result + " seq:" + sequence + "\n");
                if (cmdError == 0) {
                    cmdError = -1;
                }
                onPaxTransferError();
                continue;
            }

            // The reply goes into a separate 20-byte array, so the payload in buffer stays intact
            // for a retry.
            result = deviceConnection.bulkTransfer(endpointIn, response, 20,
                    timeoutMs);
            // If error occurred, log and retry recv command
            if (result < 0) {
                GLCommDebug.error(
                        "CommUsbHost",
                        "cmdBulkOut1 err:" + result + " seq:" + sequence + "\n");
                if (cmdError == 0) {
                    cmdError = -2;
                }
                onPaxTransferError();
                continue;
            }

            // On success verifyPaxHeader strips the checksum nibbles, so the id and sequence
            // checks below see plain values.
            result = verifyPaxHeader(response);
            if (result < 0) {
                GLCommDebug.error("CommUsbHost", "cmdBulkOut verify err! seq:"
                        + sequence + "\n");
                if (cmdError == 0) {
                    cmdError = -3;
                }
                continue;
            }

            // Only id 0x02 counts as an acknowledgement.
            if (response[1] != 0x02) {
                GLCommDebug.error("CommUsbHost", "cmdBulkOut id err:" + response[1]
                        + " seq:" + sequence + "\n");
                if (cmdError == 0) {
                    cmdError = -4;
                }
                continue;
            }

            if (response[0] == sequence) {
                response = null;
                return len;
            } else {
                GLCommDebug.error("CommUsbHost", "cmdBulkOut id err:" + response[1]
                        + "\n");
                if (cmdError == 0) {
                    cmdError = -5;
                }
                onPaxTransferError();
            }
        }

        response = null;
        return -1;
    }

    /**
     * Sends a 4-byte status request (id 0x02, length 0) and expects exactly 20 bytes back. It
     * returns 0 after storing the two peer buffer sizes; after three failed attempts it returns
     * the first failure kind: -1 request, -2 reply size, -3 checksum, -4 sequence, -5 id.
     */
    private int getPaxStatus(int timeoutMs) {
        final int MAX_RETRIES = 3;
        // The reply is a 4-byte header plus 16 bytes of body; the sizes are read from offsets 12
        // and 16 of the whole reply.
        final int EXPECTED_STATUS_SIZE = 4 + 16;
        byte[] bulkout = new byte[65];

        int result = 0;
        int i = 0;
        int statusError = 0;

        sequence = (byte) ((sequence + 1) & 0x0f);

        for (i = 0; i < MAX_RETRIES; i++) {
            /*
             * get status
             */
            bulkout[0] = sequence;
            // The request header is rebuilt each pass because the previous reply was read into the
            // same array.
            bulkout[1] = 0x02;
            bulkout[2] = 0x00;
            bulkout[3] = 0x00;
            encodePaxHeader(bulkout);

            result = deviceConnection.bulkTransfer(endpointOut, bulkout, 4,
                    timeoutMs);

            if (result != 4) {
                GLCommDebug.error(
                        "CommUsbHost",
                        "get status0 err:" + result + " seq:" + sequence + "\n");
                if (statusError == 0) {
                    statusError = -1;
                }
                onPaxTransferError();

                continue;
            }

            result = deviceConnection.bulkTransfer(endpointIn, bulkout,
                    EXPECTED_STATUS_SIZE, timeoutMs);

            if (result != EXPECTED_STATUS_SIZE) {
                GLCommDebug.error(
                        "CommUsbHost",
                        "get status1 err:" + result + " seq:" + sequence + "\n");
                if (statusError == 0) {
                    statusError = -2;
                }
                onPaxTransferError();
                continue;
            }

            result = verifyPaxHeader(bulkout);
            if (result != 0) {
                GLCommDebug.error("CommUsbHost", "status verfiy err seq:" + sequence
                        + "\n");
                if (statusError == 0) {
                    statusError = -3;
                }
                continue;
            }

            // Works only because verifyPaxHeader has already cleared the checksum nibble from byte
            // 0.
            if (bulkout[0] != sequence) {
                GLCommDebug.error("CommUsbHost", "status seq err:" + sequence + " "
                        + bulkout[0] + "\n");
                if (statusError == 0) {
                    statusError = -4;
                }
                continue;
            }

            if (bulkout[1] == 0x02) {
                this.peerSendBufferSize = 0;
                this.peerRecvBufferSize = 0;

                this.peerSendBufferSize = Convert.getInstance()
                        .intFromByteArray(bulkout, 12, Convert.EEndian.LITTLE_ENDIAN);
                this.peerRecvBufferSize = Convert.getInstance()
                        .intFromByteArray(bulkout, 16, Convert.EEndian.LITTLE_ENDIAN);

                GLCommDebug.debug("CommUsbHost",
                        "peer device send buffer size:" + this.peerSendBufferSize);
                GLCommDebug.debug("CommUsbHost",
                        "peer device recv buffer size:" + this.peerRecvBufferSize);

                bulkout = null;

                return 0;
            } else {
                GLCommDebug.error("CommUsbHost", "status id err:" + bulkout[1]
                        + "\n");
                if (statusError == 0) {
                    statusError = -5;
                }
                continue;
            }
        }
        return statusError;
    }

    /**
     * Layout: low nibble of byte 0 is the sequence, low nibble of byte 1 is the command id, and
     * bytes 2..3 hold a little-endian length. The checksum is the XOR of bytes 2 through length+3
     * and both low nibbles; its high nibble goes into byte 0 and its low nibble into byte 1. The
     * array must hold length+4 bytes, since this loop has no bound check.
     */
    private void encodePaxHeader(byte[] header) {
        int dataNum = 0;
        dataNum |= (header[3] << 8) & 0xff00;
        dataNum |= header[2] & 0xff;

        dataNum += 4;

        int checksum = 0;

        // Covers the length field and the payload. For a status request with sequence 3, id 2 and
        // length 0, the XOR is 0 ^ 3 ^ 2 = 1, so byte 0 stays 0x03 and byte 1 becomes 0x12.
        for (int i = 2; i < dataNum; i++) {
            checksum ^= header[i];
        }

        checksum ^= header[0] & 0x0f;
        checksum ^= header[1] & 0x0f;

        header[0] = (byte) (header[0] & 0x0f | checksum & 0xf0);
        header[1] |= (checksum << 4) & 0xf0;
    }

    /**
     * Called after transport-level failures in the command routines; it takes no action, and its
     * return value is ignored.
     */
    private int onPaxTransferError() {
        return 0;
    }

    /**
     * Recomputes the checksum like encodePaxHeader and compares it with the nibbles in bytes 0 and
     * 1, returning -1 on a mismatch. On a match it clears those nibbles in place so callers can
     * compare raw sequence and id. The loop is bounded by the array length, so a corrupt length
     * field cannot overrun it.
     */
    private int verifyPaxHeader(byte[] header) {
        int dataNum = 0;
        dataNum |= (header[3] << 8) & 0xff00;
        dataNum |= header[2] & 0xff;
        dataNum += 4;

        int checksum = 0;
        int i = 0;
        for (i = 2; i < dataNum && i < header.length; i++) {
            checksum ^= header[i];
        }

        checksum ^= header[0] & 0x0f;
        checksum ^= header[1] & 0x0f;

        // For the 0x03/0x12 example, sum is 1 from byte 1's high nibble plus 0 from byte 0's high
        // nibble, which matches the checksum of 1.
        byte sum = (byte) ((header[1] >> 4) & 0x0f);
        sum |= header[0] & 0xf0;

        if (checksum != sum) {
            return -1;
        }

        header[0] = (byte) (header[0] & 0x0f);
        header[1] = (byte) (header[1] & 0x0f);

        return 0;
    }

    // return: < 0 -> error
    // = 0 -> success
    // > 0 -> block size
    private int receivePaxCommand(byte[] bulkin, int len, int timeoutMs) {
        // Sends a 6-byte read request (id 0x01, length field 2, then the wanted length) and reads
        // the reply into the same buffer, which must hold len+4 bytes. A reply with id 1 returns
        // the length in its header, and id 0x02 returns 0. Failures are -1 request, -2 reply, -3
        // checksum, -4 sequence and -5 other id.
        final int MAX_RETRIES = 3;
        int result = 0;
        int numRetries = 0;
        int fi = 0;
        int cmdError = 0;

        sequence = (byte) ((sequence + 1) & 0x0f);

        for (numRetries = 0; numRetries < MAX_RETRIES; numRetries++) {
            fi = 0;
            bulkin[fi++] = sequence;
            bulkin[fi++] = 0x01;
            bulkin[fi++] = 0x02;
            bulkin[fi++] = 0x00;
            bulkin[fi++] = (byte) (len & 0xff);
            bulkin[fi++] = (byte) ((len >> 8) & 0xff);
            // Because byte 2 is 0x02, the checksum covers bytes 2..5: the length field and the
            // requested length. That is why exactly 6 bytes are sent.
            encodePaxHeader(bulkin);
            result = deviceConnection.bulkTransfer(endpointOut, bulkin, 6,
                    timeoutMs);

            if (result != 6) {
                GLCommDebug.error(
                        "CommUsbHost",
                        "cmdBulkIn0 err:" + result + " seq:" + sequence + "\n");
                if (cmdError == 0) {
                    cmdError = -1;
                }
                onPaxTransferError();
                continue;
            }

            result = deviceConnection.bulkTransfer(endpointIn, bulkin, len + 4,
                    timeoutMs);

            if (result < 0) {
                GLCommDebug.error("CommUsbHost",
                        ">>>cmdBulkIn1 err:" + result + " seq:" + sequence + "\n");
                if (cmdError == 0) {
                    cmdError = -2;
                }
                onPaxTransferError();

                continue;
            }

            fi = 0;
            result = verifyPaxHeader(bulkin);
            if (result < 0) {
                GLCommDebug.error("CommUsbHost", "cmdBulkIn verify err! seq:"
                        + sequence + "\n");
                if (cmdError == 0) {
                    cmdError = -3;
                }
                continue;
            }

            // Compares against the plain sequence because verifyPaxHeader cleared its upper
            // nibble.
            if (bulkin[fi++] != sequence) {
                GLCommDebug.error(
                        "CommUsbHost",
                        "cmdBulkIn id err:" + bulkin[0] + " seq:" + sequence
                                + "\n");
                if (cmdError == 0) {
                    cmdError = -4;
                }
                onPaxTransferError();
                continue;
            } else if (bulkin[fi] != 0x02) {
                // Reply bytes 2..3 are the little-endian payload length: 0xF0 and 0x01 give 0x01F0
                // = 496 bytes, found at offset 4.
                if (bulkin[fi] == 1) {
                    result = 0;
                    result |= bulkin[fi + 1] & 0xff;
                    result |= (bulkin[fi + 2] << 8) & 0xff00;
                    return result;
                } else {
                    GLCommDebug.error("CommUsbHost",
                            "cmdBulkIn seq err:" + bulkin[1] + "\n");
                    if (cmdError == 0) {
                        cmdError = -5;
                    }
                    onPaxTransferError();
                }
                continue;
            }
            return 0;
        }
        return cmdError;
    }

    /**
     * Holds the last raw bulkTransfer result in recv, reset and drainRecvBuffer, and is also
     * reused by requestUsbPermission to carry the permission outcome (0 granted, -1 not).
     */
    int lastTransferResult = -1;

    // request permission
    private int requestUsbPermission(UsbDevice device, int waitTimeOut) {

        // When permission is missing, registers a receiver for this action, asks UsbManager for
        // permission, and waits up to waitTimeOut ms. It unregisters the receiver in every case
        // and returns 0 if the device is allowed and -1 otherwise.
        final String ACTION_USB_PERMISSION = "com.android.usbcontroller.USB_PERMISSION";

        GLCommDebug.debug("CommUsbHost", ">>>try request permission");
        // Starting at -1 means a denial, a missing device extra or no answer before the deadline
        // all produce -1.
        lastTransferResult = -1;
        permissionWaiter = new PermissionWaiter();

        // With permission already held, no broadcast or wait takes place and 0 is returned at
        // once.
        if (!usbManager.hasPermission(device)) {
            GLCommDebug.warn("CommUsbHost", "No permission, request permission");

            // create receiver
            IntentFilter usbPerFilter = new IntentFilter(
                    ACTION_USB_PERMISSION);
            BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {
                @SuppressLint("InlinedApi")
                public void onReceive(Context context, Intent intent) {
                    GLCommDebug.debug("CommUsbHost", "mUsbPermissionActionReceiver\n");
                    String action = intent.getAction();
                    if (ACTION_USB_PERMISSION.equals(action)) {
                        synchronized (this) {
                            UsbDevice device = intent
                                    .getParcelableExtra(UsbManager.EXTRA_DEVICE);

                            if (intent.getBooleanExtra(
                                    UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                if (device != null) {
                                    GLCommDebug.debug("CommUsbHost", "USB EXTRA_PERMISSION_GRANTED");
                                    lastTransferResult = 0;
                                }
                            } else {
                                GLCommDebug.debug("CommUsbHost",
                                        "USB EXTRA_PERMISSION_GRANTED NULL");
                                lastTransferResult = -1;
                            }
                        }
                        // Wakes the waiting connect thread whether the answer was a grant or a
                        // denial.
                        permissionWaiter.setResultKnown();
                    }
                }
            };

            context.registerReceiver(mUsbPermissionActionReceiver,
                    usbPerFilter);

            PendingIntent mPermissionIntent = PendingIntent
                    .getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION),
                            0);
            usbManager.requestPermission(device, mPermissionIntent);

            GLCommDebug.debug("CommUsbHost", "wait permation start....");

            // Waiting is checked once a second, so the actual wait can run up to about a second
            // past waitTimeOut.
            permissionWaiter.setResultUnKnown();
            try {
                permissionWaiter.waitForResult(waitTimeOut);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            context.unregisterReceiver(mUsbPermissionActionReceiver);

            GLCommDebug.debug("CommUsbHost", "request permission end");
        } else {
            lastTransferResult = 0;
            GLCommDebug.debug("CommUsbHost", "Has permission");
        }

        return lastTransferResult;
    }

    /**
     * One-shot gate between the permission receiver and the thread in requestUsbPermission; its
     * methods synchronize on the waiter itself, so notifyAll reaches the thread blocked in
     * waitForResult.
     */
    class PermissionWaiter {
        private boolean resultKnown = false;

        public synchronized void setResultUnKnown() {
            resultKnown = false;
        }

        public synchronized void setResultKnown() {
            resultKnown = true;
            notifyAll();
        }

        /**
         * Returns when setResultKnown is called or once the deadline has passed; the deadline is
         * checked only after each wait. A waitTimeOut of 3000 ends after about three one-second
         * waits, and even 0 still waits once, up to a second, and marks the result known.
         */
        public synchronized void waitForResult(int waitTimeOut)
                throws InterruptedException {
            long endTime;
            long startTime = System.currentTimeMillis();
            endTime = startTime + waitTimeOut;
            while (!resultKnown) {
                wait(1000);
                if (endTime <= System.currentTimeMillis()) {
                    resultKnown = true;
                    break;
                }
            }
        }
    }

    // scan interface
    private ArrayList<UsbInterface> listUsbInterfaces(UsbDevice device) {
        // Collects every interface in index order for getPeerDevice, with no filtering.
        ArrayList<UsbInterface> deviceInferfaces = new ArrayList<>();

        deviceInferfaces.clear();

        int interfaceCount = device.getInterfaceCount();
        GLCommDebug.debug("CommUsbHost", "findInterface-count : " + interfaceCount);

        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface = device.getInterface(i);

            deviceInferfaces.add(usbInterface);

            GLCommDebug.debug("CommUsbHost", "------------" + i + "------------");
            GLCommDebug.debug("CommUsbHost", "usbInterface-getId : " + usbInterface.getId());
            GLCommDebug.debug("CommUsbHost", "usbInterface-getInterfaceClass : "
                        + usbInterface.getInterfaceClass());
            GLCommDebug.debug("CommUsbHost", "usbInterface-getInterfaceSubclass : "
                        + usbInterface.getInterfaceSubclass());
            GLCommDebug.debug("CommUsbHost", "usbInterface-getInterfaceProtocol : "
                        + usbInterface.getInterfaceProtocol());
        }

        return deviceInferfaces;
    }

    /**
     * Returns the first interface whose class, subclass and protocol all match, or null; connect
     * treats null as a failure.
     */
    private UsbInterface findSpecialInterface(UsbDevice usbDevice, int interfaceClass, int interfaceSubclass, int interfaceProtocol) {
        GLCommDebug.debug("CommUsbHost", "try find specilInterface");
        int interfaceCount = usbDevice.getInterfaceCount();

        GLCommDebug.debug("CommUsbHost", "findInterface-count : " + interfaceCount);

        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);

            if (usbInterface.getInterfaceClass() == interfaceClass
                    && usbInterface.getInterfaceSubclass() == interfaceSubclass
                    && usbInterface.getInterfaceProtocol() == interfaceProtocol) {
                GLCommDebug.debug("CommUsbHost", "found sepcial interface <interfaceClass="
                        + interfaceClass + " interfaceSubclass="
                        + interfaceSubclass + " interfaceProtocol="
                        + interfaceProtocol);
                return usbInterface;
            }
        }

        GLCommDebug.error("CommUsbHost", "Not found sepcial interface <interfaceClass="
                + interfaceClass + " interfaceSubclass=" + interfaceSubclass
                + " interfaceProtocol=" + interfaceProtocol);
        return null;
    }

    /**
     * Closes any earlier connection, opens usbDevice, and claims usbInterface first without force
     * and then with force, which under Android's UsbDeviceConnection lets a kernel driver be
     * detached. Only a successful claim stores the connection and claimed interface. On failure
     * the new connection is closed, and deviceConnection stays null from the reset above.
     */
    private boolean openAndClaimInterface() {
        if (deviceConnection != null) {
            if (claimedInterface != null) {
                deviceConnection.releaseInterface(claimedInterface);
                claimedInterface = null;
                GLCommDebug.debug("CommUsbHost", "release intf\n");
            }
            deviceConnection.close();
            deviceConnection = null;
            GLCommDebug.debug("CommUsbHost", "close device");
        }

        UsbDeviceConnection deviceConn = usbManager.openDevice(usbDevice);
        if (deviceConn == null) {
            GLCommDebug.error("CommUsbHost", "open usb device failed");
            return false;
        }

        boolean forceClaim = false;
        if (deviceConn.claimInterface(usbInterface, forceClaim)) {
            GLCommDebug.debug("CommUsbHost", "claim interface-false succeeded");
            deviceConnection = deviceConn;
            claimedInterface = usbInterface;
            return true;
        } else {
            GLCommDebug.error("CommUsbHost", "claim interface-false failed, try claim interface-true");
            forceClaim = true;
            if (deviceConn.claimInterface(usbInterface, forceClaim)) {
                GLCommDebug.debug("CommUsbHost", "claim interface-true succeeded");
                deviceConnection = deviceConn;
                claimedInterface = usbInterface;
                return true;
            } else {
                GLCommDebug.error("CommUsbHost", "claim interface-true failed");
                deviceConn.close();
                return false;
            }
        }
    }

    /**
     * Takes endpoints of endpointType from the claimed interface and assigns them by direction, so
     * a later match replaces an earlier one in the same direction. It succeeds if at least one
     * direction is found; the other may stay null, and send and recv each check their own
     * endpoint.
     */
    private boolean findEndpoints() {
        GLCommDebug.debug("CommUsbHost", "findEndpoints");
        UsbEndpoint ep = null;
        UsbEndpoint epOut = null;
        UsbEndpoint epIn = null;

        GLCommDebug.debug("CommUsbHost", "endpoint count = " + claimedInterface.getEndpointCount());
        for (int i = 0; i < claimedInterface.getEndpointCount(); i++) {
            ep = claimedInterface.getEndpoint(i);
            // Stops only from index 2 onward once both are set. With endpoints IN, OUT, IN, the
            // third is never examined, so the first IN is kept.
            if (epOut != null && epIn != null && i >= 2) {
                break;
            }

            GLCommDebug.debug("CommUsbHost", "############" + i + "###########");
            GLCommDebug.debug("CommUsbHost", "ep type = " + ep.getType());
            GLCommDebug.debug("CommUsbHost", "ep direction = " + ep.getDirection());
            GLCommDebug.debug("CommUsbHost", "ep endpoint number = " + ep.getEndpointNumber());
            GLCommDebug.debug("CommUsbHost", "ep endpoint addr = " + ep.getAddress());

            if (ep.getType() == endpointType) {
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    GLCommDebug.debug("CommUsbHost", "find epOut endpoints success : " + ep.getAddress());
                    epOut = ep;
                } else {
                    GLCommDebug.debug("CommUsbHost", "find epIn endpoints success : " + ep.getAddress());
                    epIn = ep;
                }
            }
        }

        if (epOut == null && epIn == null) {
            GLCommDebug.error("CommUsbHost", "epOut & epIn Not found");
            return false;
        }

        endpointOut = epOut;
        endpointIn = epIn;

        return true;
    }
}
