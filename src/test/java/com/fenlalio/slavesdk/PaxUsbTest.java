package com.fenlalio.slavesdk;

import static com.fenlalio.slavesdk.UsbLinkSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.pax.gl.commhelper.stubs.PaxUsbTerminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The PAX terminal over USB (commhelper's USB host): connect and purchase, its framing, an unplugged terminal. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaxUsbTest.ShortReads.class)
public class PaxUsbTest {

    private TerminalRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new TerminalRig();
        UsbLinkSupport.setUpUsb();
    }

    @After
    public void tearDown() throws Exception {
        UsbLinkSupport.closeLinks();
        rig.close();
    }

    /** The PAX terminal stand-in, its reads handing out at most readSize bytes; it can refuse data frames and counts closes. */
    @Implements(UsbDeviceConnection.class)
    public static class ShortReads extends PaxUsbTerminal {
        static volatile int readSize;
        static volatile int refusedDataFrames;
        static volatile int closed;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && offset == 0 && (buffer[1] & 0x0f) == 0 && refusedDataFrames > 0) {
                refusedDataFrames--;
                return -1;
            }
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }

        @Implementation
        protected void close() {
            closed++;
        }

        @Override
        protected byte[] answer(int sequence, int id, byte[] payload) {
            if (id == 1 && payload.length == 2) {
                int wanted = Math.min(readSize, (payload[0] & 0xff) | (payload[1] & 0xff) << 8);
                payload = new byte[]{(byte) wanted, (byte) (wanted >> 8)};
            }
            return super.answer(sequence, id, payload);
        }
    }

    /** Puts the PAX terminal on the bus, carrying the terminal stand-in's bytes as they are. */
    private void plugIn(int readSize) {
        ShortReads.readSize = readSize;
        PaxUsbTerminal.attach(RuntimeEnvironment.getApplication());
        PaxUsbTerminal.setPayloadListener(payload -> {
            for (byte[] answer : rig.terminal.receive(payload)) PaxUsbTerminal.handOut(answer);
        });
    }

    @Test
    public void connectThenPurchase() throws Exception {
        plugIn(508);
        UsbLinkSupport.connect(rig);
        assertTrue(POSHandler.getInstance().isConnected() && rig.dataReceived > 0);

        POSHandler.getInstance().purchase(TerminalRig.purchase("12.30"));
        await(() -> !rig.cleared.isEmpty());
        assertEquals("00", rig.transactions.get(0).getApproval());
        assertTrue(rig.hasInfo(1, 34));
    }

    @Test
    public void answersSplitAcrossReadsAndJoinedInOneRead() throws Exception {
        // Each read holds at most 200 bytes: answers arrive in pieces, and one piece holds the end of
        // one answer and the start of the next.
        plugIn(200);
        UsbLinkSupport.connect(rig);
        POSHandler.getInstance().purchase(TerminalRig.purchase("5.00"));
        await(() -> !rig.cleared.isEmpty());
        assertEquals("5.00", rig.transactions.get(0).getAmount());
    }

    @Test
    public void failedWriteClosesTheLinkAndOpensAnother() throws Exception {
        plugIn(508);
        UsbLinkSupport.connect(rig);
        // The host library tries a data frame three times before the send fails.
        ShortReads.refusedDataFrames = 3;
        ShortReads.closed = 0;
        int statusReports = rig.dataReceived;
        POSHandler.getInstance().reprintReceipt();
        // The new link is up once the terminal's status has come in over it.
        await(() -> ShortReads.closed == 1 && rig.dataReceived > statusReports);
    }

    @Test
    public void unpluggedTerminalMakesThePurchaseReportTheLostConnection() throws Exception {
        POSHandler.getInstance().purchase(TerminalRig.purchase("7.00"));
        // The send finds no link; the reconnect loop finds no terminal three times and gives up.
        await(() -> rig.hasInfo(1, 79));
        assertFalse(POSHandler.getInstance().isConnected());
        assertFalse(Utils.mTransactionInProgress);
    }
}
