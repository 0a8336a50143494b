/*
 * Drives a USB CDC ACM serial device as a single port through Android's USB host API. The driver
 * builds its one port at construction, and getPorts returns that same list every time. A port must
 * be opened with an already-open UsbDeviceConnection before setParameters, write or read: open
 * claims the interfaces and records the control interface number and the bulk IN and OUT
 * endpoints, and close releases them and closes the connection. Every transfer goes through
 * connection(), so use before open or after close fails with an IOException.
 */
package com.fenlalio.slavesdk.serial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Driver for a USB CDC ACM (communications device class, abstract control model) serial device.
 * It has one port: the control requests go to the communication interface, the data over the
 * bulk endpoints of the data interface.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {
    /**
     * 0x21 means host-to-device, class request, interface recipient, the form the CDC line-coding
     * request takes.
     */
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    /**
     * CDC class request that sets rate, stop bits, parity and data bits in one 7-byte payload.
     */
    private static final int SET_LINE_CODING = 0x20;
    private static final int CONTROL_TIMEOUT_MILLIS = 5000;

    private final UsbDevice mDevice;
    private final List<UsbSerialPort> mPorts;

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
        // A one-element immutable list; callers cannot add or remove ports.
        mPorts = Collections.<UsbSerialPort>singletonList(new CdcAcmSerialPort());
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return mPorts;
    }

    private class CdcAcmSerialPort implements UsbSerialPort {
        private UsbDeviceConnection mConnection;
        /**
         * Sent as the control request's index; stays 0 if the device has no communication-class
         * interface.
         */
        private int mControlInterface;
        private UsbEndpoint mReadEndpoint;
        private UsbEndpoint mWriteEndpoint;

        /**
         * Claims every interface of the device, takes the communication interface's number for
         * the control requests and the bulk endpoints for the data.
         */
        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                UsbInterface usbInterface = mDevice.getInterface(i);
                // Passing true detaches any kernel driver bound to the interface so this app can
                // claim it.
                if (!connection.claimInterface(usbInterface, true)) {
                    throw new IOException("could not claim interface " + usbInterface.getId());
                }
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    mControlInterface = usbInterface.getId();
                }
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    // Interrupt endpoints, such as the communication interface's notification
                    // endpoint, are skipped; only bulk endpoints carry data.
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        continue;
                    }
                    // With several bulk endpoints, the last IN and the last OUT found are the ones
                    // kept.
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        mReadEndpoint = endpoint;
                    } else {
                        mWriteEndpoint = endpoint;
                    }
                }
            }
            if (mReadEndpoint == null || mWriteEndpoint == null) {
                throw new IOException("no bulk endpoints");
            }
            // Assigned only after both endpoints are found, so a failed open leaves the port
            // reporting not open.
            mConnection = connection;
        }

        /**
         * SET_LINE_CODING: the rate as 4 little-endian bytes, the stop bits (0 = 1, 1 = 1.5,
         * 2 = 2), the parity (0 none, 1 odd, 2 even, 3 mark, 4 space) and the data bits.
         */
        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Only stopBits 2 maps to 2; every other value maps to 0 (one stop bit), so 1.5 cannot
            // be requested. The rate goes low byte first: 115200 = 0x0001C200 gives 00 C2 01 00.
            byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
            if (connection().controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0,
                    mControlInterface, lineCoding, lineCoding.length, CONTROL_TIMEOUT_MILLIS) < 0) {
                throw new IOException("SET_LINE_CODING failed");
            }
        }

        @Override
        public void write(byte[] data, int timeoutMillis) throws IOException {
            int offset = 0;
            while (offset < data.length) {
                // bulkTransfer may move fewer bytes than asked, so the loop resumes from the new
                // offset, e.g. 100 bytes as 64 then 36; a zero or negative count (timeout or
                // error) ends it with an IOException.
                int written = connection().bulkTransfer(mWriteEndpoint, data, offset, data.length - offset, timeoutMillis);
                if (written <= 0) {
                    throw new IOException("write failed after " + offset + " of " + data.length + " bytes");
                }
                offset += written;
            }
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            // bulkTransfer returns a negative value on timeout or error; clamping to 0 makes both
            // look like no data, as the interface's 0 for none expects.
            return Math.max(0, connection().bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis));
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection connection = connection();
            // Cleared before releasing, so the port counts as closed even if releasing or closing
            // throws partway.
            mConnection = null;
            for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                connection.releaseInterface(mDevice.getInterface(i));
            }
            connection.close();
        }

        private UsbDeviceConnection connection() throws IOException {
            // Reads the field once into a local, so the null check and the returned value are the
            // same reference.
            UsbDeviceConnection connection = mConnection;
            if (connection == null) {
                throw new IOException("port not open");
            }
            return connection;
        }
    }
}
