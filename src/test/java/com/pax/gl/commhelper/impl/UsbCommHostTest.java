/*
 * Tests the USB host link against PaxUsbTerminal, a shadow of UsbDeviceConnection that plays a PAX
 * terminal. Payloads the host sends reach the payload listener and are collected in received, and
 * handOut queues data for the host to read. FaultyTerminal extends that shadow to corrupt reply
 * headers or pad replies, which covers the retry and length rules. The remaining tests cover the
 * USB permission request: a timed-out request leaves no broadcast receiver registered, and a
 * refusal ends connect at once.
 */
package com.pax.gl.commhelper.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.stubs.PaxUsbTerminal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaxUsbTerminal.class)
public class UsbCommHostTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /**
     * The terminal on a line that can spoil the header of the next replies, or pad short data
     * replies to 20 bytes.
     */
    @Implements(UsbDeviceConnection.class)
    public static class FaultyTerminal extends PaxUsbTerminal {
        /**
         * The fields are static because Robolectric creates the shadow instance, so tests
         * configure it through statics and setUp clears them. spoiled counts how many more replies
         * to corrupt, and mask0 and mask1 are XORed into the first two reply bytes.
         */
        static int spoiled;
        static int mask0;
        static int mask1;
        static boolean padded;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            int n = super.bulkTransfer(endpoint, buffer, offset, length, timeout);
            // Only an inbound transfer that starts at offset 0 and holds at least 4 bytes, the
            // start of a reply, is corrupted, and each one spends one from spoiled.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && offset == 0 && n >= 4 && spoiled > 0) {
                spoiled--;
                buffer[0] ^= (byte) mask0;
                buffer[1] ^= (byte) mask1;
            }
            return n;
        }

        @Override
        protected byte[] answer(int sequence, int id, byte[] payload) {
            byte[] reply = super.answer(sequence, id, payload);
            // Arrays.copyOf fills the extra bytes with zeros, so a 7-byte reply becomes 20 bytes
            // and longer replies pass unchanged.
            return padded && reply.length < 20 ? Arrays.copyOf(reply, 20) : reply;
        }
    }

    @Before
    public void setUp() {
        // The masks are not reset because they are only read while spoiled is above zero.
        FaultyTerminal.spoiled = 0;
        FaultyTerminal.padded = false;
    }

    private static byte[] bytes(int n) {
        byte[] data = new byte[n];
        for (int i = 0; i < n; i++)
            data[i] = (byte) (i * 7 + 3);
        return data;
    }

    private UsbCommHost connected() throws CommException {
        UsbDevice device = PaxUsbTerminal.attach(context);
        // Every payload the terminal takes in is appended to received, so received holds the
        // host's sent bytes in order.
        PaxUsbTerminal.setPayloadListener(payload -> received.write(payload, 0, payload.length));
        UsbCommHost host = new UsbCommHost(context);
        host.setUsbDevice(device, null, 0);
        host.connect();
        return host;
    }

    @Test
    public void exchangesPayloadWithAPaxTerminal() throws Exception {
        UsbDevice device = PaxUsbTerminal.attach(context);
        PaxUsbTerminal.setPayloadListener(payload -> received.write(payload, 0, payload.length));
        ICommUsbHost host = PaxGLComm.getInstance(context).createUsbHost();
        ICommUsbHost.IUsbDeviceInfo pax = null;
        // Keeps the listed device that reports isPaxDevice and then checks it is the one just
        // attached.
        for (ICommUsbHost.IUsbDeviceInfo info : host.getPeerDevice()) {
            if (info.isPaxDevice())
                pax = info;
        }
        assertEquals(device, pax.getDevice());
        host.setPaxSpecialDevice(true);
        host.setUsbDevice(pax.getDevice(), null, 0);
        host.connect();
        assertEquals(IComm.EConnectStatus.CONNECTED, host.getConnectStatus());

        byte[] request = bytes(1000); // two frames, 508 + 492 bytes
        host.send(request);
        assertArrayEquals(request, received.toByteArray());
        byte[] response = bytes(600);
        PaxUsbTerminal.handOut(response);
        // A single recv(600) must gather the whole handed-out response.
        assertArrayEquals(response, host.recv(600));
        PaxUsbTerminal.handOut("ok".getBytes());
        assertArrayEquals("ok".getBytes(), host.recvNonBlocking());

        host.disconnect();
        assertEquals(IComm.EConnectStatus.DISCONNECTED, host.getConnectStatus());
        // After disconnect, send fails with the send code 2.
        assertEquals(2, assertThrows(CommException.class, () -> host.send(request)).getErrCode());
    }

    @Test
    @Config(shadows = FaultyTerminal.class)
    public void spoiledRepliesAreRetriedUpToThreeTimes() throws Exception {
        UsbCommHost host = connected();
        // With two replies spoiled, the third try gets a good reply, so send still succeeds.
        FaultyTerminal.mask0 = 0x10; // a checksum bit
        FaultyTerminal.mask1 = 0;
        FaultyTerminal.spoiled = 2;
        host.send("abc".getBytes());
        assertArrayEquals("abc".getBytes(), received.toByteArray());

        FaultyTerminal.mask0 = 0x01; // a sequence bit, checksum kept right
        FaultyTerminal.mask1 = 0x10;
        FaultyTerminal.spoiled = 2;
        PaxUsbTerminal.handOut("xyz".getBytes());
        assertArrayEquals("xyz".getBytes(), host.recv(3));

        // With three spoiled replies every try fails, and send gives up with code 2.
        FaultyTerminal.spoiled = 3;
        assertEquals(2, assertThrows(CommException.class, () -> host.send("abc".getBytes())).getErrCode());
    }

    @Test
    @Config(shadows = FaultyTerminal.class)
    public void aDataReplyPaddedTo20BytesGivesOnlyWhatWasAsked() throws Exception {
        UsbCommHost host = connected();
        FaultyTerminal.padded = true;
        PaxUsbTerminal.handOut("abcde".getBytes());
        // The 5 data bytes arrive padded to 20; recv(3) returns "abc", the remaining "de" is kept
        // for recvNonBlocking, and the zero padding is never returned.
        assertArrayEquals("abc".getBytes(), host.recv(3));
        assertArrayEquals("de".getBytes(), host.recvNonBlocking());
    }

    @Test
    @Config(shadows = FaultyTerminal.class)
    public void aPaddedReplyShorterThanAskedGivesOnlyTheDeclaredBytes() throws Exception {
        UsbCommHost host = connected();
        FaultyTerminal.padded = true;
        // Only 2 of the 3 asked bytes exist, so recv waits the 300 ms timeout and returns the
        // declared "ab" without padding.
        host.setRecvTimeout(300);
        PaxUsbTerminal.handOut("ab".getBytes());
        assertArrayEquals("ab".getBytes(), host.recv(3));
    }

    @Test
    public void usbHostCommLeavesNoPermissionReceiverBehind() {
        UsbHostComm host = new UsbHostComm(context);
        host.setUsbDevice(PaxUsbTerminal.attach(context, false), null, 0);
        host.setConnectTimeout(100); // nobody answers the request
        // connect fails with code 1 once the permission request times out.
        assertEquals(1, assertThrows(CommException.class, host::connect).getErrCode());
        Intent answer = new Intent("com.android.usbcontroller.USB_PERMISSION");
        // Once the failed connect returns, no receiver may be left waiting for the permission
        // broadcast.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(answer));
    }

    @Test
    public void recvEndsAtTheTimeoutOrOnCancelWithWhatArrived() throws Exception {
        UsbCommHost host = connected();
        PaxUsbTerminal.handOut("ab".getBytes());
        TcpClientTest.assertRecvEndsAtTheTimeoutOrOnCancel(host);
    }

    @Test
    public void aRefusedPermissionFailsConnectAtOnce() throws Exception {
        UsbDevice device = PaxUsbTerminal.attach(context, false);
        UsbCommHost host = new UsbCommHost(context);
        host.setUsbDevice(device, null, 0);
        AtomicReference<Object> result = new AtomicReference<>();
        // connect blocks while it waits for the permission answer, so it runs on its own thread
        // while the test delivers the refusal.
        Thread connecting = new Thread(() -> {
            try {
                host.connect();
                result.set("connected");
            } catch (CommException e) {
                result.set(e);
            }
        });
        long start = System.currentTimeMillis();
        connecting.start();
        Intent refusal = new Intent("com.android.usbcontroller.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        // The refusal is broadcast again on every pass because connect may register its receiver
        // after an earlier broadcast. Idling the main looper makes Robolectric deliver the
        // broadcast.
        while (connecting.isAlive()) {
            context.sendBroadcast(refusal);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, ((CommException) result.get()).getErrCode());
        // Ending well under 5 s shows the refusal itself ended connect.
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}
