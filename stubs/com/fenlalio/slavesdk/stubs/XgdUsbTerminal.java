// Stand-in for an XGD payment terminal on USB: a CDC ACM device with XGD's vendor and product id
// (a communication interface and a data interface with two bulk endpoints). It is a shadow of
// UsbDeviceConnection: what the SDK writes to the OUT endpoint goes to a TerminalStandIn as it
// is, and the terminal's answers are handed out on the IN endpoint. Permission, the nested
// shadow of UsbManager, plays the system: no connection without permission, and a request is
// answered with the result broadcast the system sends.
package com.fenlalio.slavesdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@Implements(UsbDeviceConnection.class)
public class XgdUsbTerminal extends ShadowUsbDeviceConnection {

    public static final int VENDOR_ID = 10570;
    public static final int PRODUCT_ID = 12545;

    private static final Object LOCK = new Object();
    private static TerminalStandIn sTerminal;
    private static XgdUsbTerminal sOpen;
    private static final ByteArrayOutputStream sToHost = new ByteArrayOutputStream();
    private static int sReadSize;
    private static int sFailingWrites;
    private static int sOpened;
    private static byte[] sLineCoding;

    private boolean mClosed;

    /** Attaches the terminal, with or without the app's permission to open it. */
    public static UsbDevice plugIn(TerminalStandIn terminal, boolean permission) {
        UsbEndpoint notify = new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface comm = new UsbInterface(0, 0, "CDC ACM control", UsbConstants.USB_CLASS_COMM, 2, 1);
        comm.setEndpoints(new Parcelable[]{notify});
        UsbInterface data = new UsbInterface(1, 0, "CDC ACM data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{comm, data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/007", VENDOR_ID, PRODUCT_ID, 2, 0, 0,
                "XGD", "Terminal", "1.0", new UsbConfiguration[]{configuration}, "XGD0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "XGD0001";
                    }
                });
        synchronized (LOCK) {
            sTerminal = terminal;
            sOpen = null;
            sToHost.reset();
            sReadSize = Integer.MAX_VALUE;
            sFailingWrites = 0;
            sOpened = 0;
            sLineCoding = null;
            Permission.sRequests = 0;
        }
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** The most bytes one read of the IN endpoint hands out. */
    public static void setReadSize(int bytes) {
        synchronized (LOCK) {
            sReadSize = bytes;
        }
    }

    /** The next writes to the OUT endpoint fail, as on a stalled endpoint. */
    public static void failWrites(int count) {
        synchronized (LOCK) {
            sFailingWrites = count;
        }
    }

    /** How many times the device has been opened. */
    public static int opened() {
        synchronized (LOCK) {
            return sOpened;
        }
    }

    /** The last SET_LINE_CODING data: rate (little-endian), stop bits, parity, data bits. */
    public static byte[] lineCoding() {
        synchronized (LOCK) {
            return sLineCoding;
        }
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        synchronized (LOCK) {
            if (sOpen != this) {
                sOpen = this;
                sOpened++;
            }
        }
        return true;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        synchronized (LOCK) {
            if (requestType == 0x21 && request == 0x20 && index == 0) sLineCoding = Arrays.copyOf(buffer, length);
        }
        return length;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        synchronized (LOCK) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                if (mClosed || sOpen != this || sFailingWrites > 0) {
                    sFailingWrites = Math.max(0, sFailingWrites - 1);
                    return -1;
                }
                for (byte[] frame : sTerminal.receive(Arrays.copyOfRange(buffer, offset, offset + length))) {
                    sToHost.writeBytes(frame);
                }
                LOCK.notifyAll();
                return length;
            }
            long end = System.currentTimeMillis() + timeout;
            while (!mClosed && (sOpen != this || sToHost.size() == 0) && System.currentTimeMillis() < end) {
                try {
                    LOCK.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    return -1;
                }
            }
            if (mClosed || sOpen != this || sToHost.size() == 0) return -1;
            byte[] pending = sToHost.toByteArray();
            int count = Math.min(Math.min(length, sReadSize), pending.length);
            System.arraycopy(pending, 0, buffer, offset, count);
            sToHost.reset();
            sToHost.write(pending, count, pending.length - count);
            return count;
        }
    }

    @Implementation
    protected void close() {
        synchronized (LOCK) {
            mClosed = true;
            LOCK.notifyAll();
        }
    }

    /** The system's side of USB permission for the XGD stand-in. */
    @Implements(UsbManager.class)
    public static class Permission extends ShadowUsbManager {
        private static boolean sUserGrants;
        private static volatile int sRequests;

        /** What the user answers when the app asks for permission. */
        public static void userGrants(boolean grants) {
            sUserGrants = grants;
        }

        /** How many times the app has asked for permission. */
        public static int requests() {
            return sRequests;
        }

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return hasPermission(device) ? super.openDevice(device) : null;
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) {
            sRequests++;
            if (sUserGrants) grantPermission(device);
            Intent result = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, sUserGrants);
            try {
                intent.send(RuntimeEnvironment.getApplication(), 0, result);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
