// Stands in for a PAX payment terminal on USB: a Robolectric shadow of UsbDeviceConnection that
// plays the terminal's side of UsbCommHost's framed bulk protocol, so that the host's real framed
// I/O runs. It hands each data frame's payload to a listener and serves the payload handed to it.
// Use: @Config(shadows = PaxUsbTerminal.class), then attach(context) puts the terminal on the bus.
package com.pax.gl.commhelper.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The frames, as UsbCommHost writes them: byte 0 holds the 4-bit sequence, byte 1 the command id
 * (0 data, 1 read request, 2 status), bytes 2-3 the little-endian payload length, then the
 * payload. The checksum XORs bytes 2 to the end with both low nibbles; its high nibble sits in
 * the top of byte 0, its low nibble in the top of byte 1. The terminal answers every command with
 * one transfer: data and status with a 20-byte status frame (bytes pending for the host at 12,
 * free receive space at 16, both little-endian), a read request with a data frame of up to the
 * asked length, or the status frame when nothing is pending. A command that repeats the last
 * sequence is a retry and gets the last answer again; a corrupt one gets none.
 */
@Implements(UsbDeviceConnection.class)
public class PaxUsbTerminal extends ShadowUsbDeviceConnection {
    /** Vendor id of registered PAX devices; product ids 0x0xxx and 0x1xxx are traditional terminals. */
    private static final int VENDOR_ID = 0x2FB8;
    private static final int PRODUCT_ID = 0x1001;
    private static final int PACKET_SIZE = 64;
    private static final int RECV_SPACE = 4096;
    private static final String SERIAL = "0123456789";

    /**
     * Gets the payload of each data frame the host sends (at most 508 bytes), on the host's thread.
     */
    public interface PayloadListener {
        void onPayload(byte[] payload);
    }

    private static final Object LOCK = new Object();
    private static PayloadListener listener;
    private static byte[] pendingOut = new byte[0];

    // the state of one opened connection
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private int lastSequence = -1;
    private byte[] lastReply;
    private byte[] reply;
    private int replyPos;

    /**
     * Puts a fresh terminal on the bus (no listener, nothing pending) with permission granted,
     * and returns its device.
     */
    public static UsbDevice attach(Context context) {
        return attach(context, true);
    }

    public static UsbDevice attach(Context context, boolean permitted) {
        synchronized (LOCK) {
            listener = null;
            pendingOut = new byte[0];
        }
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0);
        UsbInterface intf = new UsbInterface(0, 0, "terminal", 0xff, 0, 0);
        intf.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration config = new UsbConfiguration(1, "terminal", 0, 50);
        config.setInterfaces(new Parcelable[] {intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID,
                0, 0, 0, "stand-in", "payment terminal", "1.0", new UsbConfiguration[] {config},
                SERIAL, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL;
                    }
                });
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    public static void setPayloadListener(PayloadListener payloadListener) {
        synchronized (LOCK) {
            listener = payloadListener;
        }
    }

    /**
     * Queues payload for the host to read.
     */
    public static void handOut(byte[] payload) {
        synchronized (LOCK) {
            byte[] joined = Arrays.copyOf(pendingOut, pendingOut.length + payload.length);
            System.arraycopy(payload, 0, joined, pendingOut.length, payload.length);
            pendingOut = joined;
        }
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            fromHost(buffer, offset, length);
            return length;
        }
        return toHost(buffer, offset, length);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    private void fromHost(byte[] buffer, int offset, int length) {
        command.write(buffer, offset, length);
        byte[] frame = command.toByteArray();
        int end = frame.length < 4 ? -1 : 4 + (frame[2] & 0xff) + ((frame[3] & 0xff) << 8);
        if (end < 0 || frame.length < end)
            return;
        command.reset();
        frame = Arrays.copyOf(frame, end);
        int sequence = frame[0] & 0x0f;
        if (checksum(frame) != ((frame[0] & 0xf0) | ((frame[1] >> 4) & 0x0f)))
            return;
        if (sequence != lastSequence) {
            lastSequence = sequence;
            lastReply = answer(sequence, frame[1] & 0x0f, Arrays.copyOfRange(frame, 4, frame.length));
        }
        reply = lastReply;
        replyPos = 0;
    }

    /**
     * Hands out the pending reply; a transfer of whole packets ends with a zero-length packet.
     * With nothing to hand out the read times out (-1).
     */
    private int toHost(byte[] buffer, int offset, int length) {
        if (reply == null)
            return -1;
        int n = Math.min(length, reply.length - replyPos);
        System.arraycopy(reply, replyPos, buffer, offset, n);
        replyPos += n;
        if (replyPos == reply.length && (n == 0 || reply.length % PACKET_SIZE != 0))
            reply = null;
        return n;
    }

    /**
     * The terminal's answer to one command, or null for none.
     */
    protected byte[] answer(int sequence, int id, byte[] payload) {
        if (id == 0) {
            PayloadListener payloadListener;
            synchronized (LOCK) {
                payloadListener = listener;
            }
            if (payloadListener != null)
                payloadListener.onPayload(payload);
            return status(sequence);
        }
        if (id == 1 && payload.length == 2) {
            int wanted = (payload[0] & 0xff) | ((payload[1] & 0xff) << 8);
            byte[] data;
            synchronized (LOCK) {
                data = Arrays.copyOf(pendingOut, Math.min(wanted, pendingOut.length));
                pendingOut = Arrays.copyOfRange(pendingOut, data.length, pendingOut.length);
            }
            return data.length == 0 ? status(sequence) : frame(sequence, 1, data);
        }
        return id == 2 ? status(sequence) : null;
    }

    private static byte[] status(int sequence) {
        byte[] sizes = new byte[16];
        int pending;
        synchronized (LOCK) {
            pending = pendingOut.length;
        }
        for (int i = 0; i < 4; i++) {
            sizes[8 + i] = (byte) (pending >> (8 * i));
            sizes[12 + i] = (byte) (RECV_SPACE >> (8 * i));
        }
        return frame(sequence, 2, sizes);
    }

    private static byte[] frame(int sequence, int id, byte[] payload) {
        byte[] frame = new byte[4 + payload.length];
        frame[0] = (byte) sequence;
        frame[1] = (byte) id;
        frame[2] = (byte) payload.length;
        frame[3] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 4, payload.length);
        int checksum = checksum(frame);
        frame[0] |= (byte) (checksum & 0xf0);
        frame[1] |= (byte) ((checksum << 4) & 0xf0);
        return frame;
    }

    private static int checksum(byte[] frame) {
        int checksum = (frame[0] ^ frame[1]) & 0x0f;
        for (int i = 2; i < frame.length; i++)
            checksum ^= frame[i];
        return checksum & 0xff;
    }
}
