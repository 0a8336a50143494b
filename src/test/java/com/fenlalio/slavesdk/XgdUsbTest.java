package com.fenlalio.slavesdk;

import static com.fenlalio.slavesdk.UsbLinkSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenlalio.slavesdk.stubs.XgdUsbTerminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The XGD terminal over USB (CDC ACM serial): connect and purchase, its framing, a failed write, a refused permission. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {XgdUsbTerminal.class, XgdUsbTerminal.Permission.class})
public class XgdUsbTest {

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

    @Test
    public void connectAskingPermissionThenPurchase() throws Exception {
        XgdUsbTerminal.Permission.userGrants(true);
        XgdUsbTerminal.plugIn(rig.terminal, false);
        UsbLinkSupport.connect(rig);
        assertTrue(POSHandler.getInstance().isConnected() && rig.dataReceived > 0);
        assertEquals(1, XgdUsbTerminal.Permission.requests());
        // 115200 baud, 1 stop bit, no parity, 8 data bits
        assertArrayEquals(new byte[]{0, (byte) 0xC2, 1, 0, 0, 0, 8}, XgdUsbTerminal.lineCoding());

        POSHandler.getInstance().purchase(TerminalRig.purchase("12.30"));
        await(() -> !rig.cleared.isEmpty());
        assertEquals("00", rig.transactions.get(0).getApproval());
        assertTrue(rig.hasInfo(1, 34));
        assertEquals(1, XgdUsbTerminal.opened());
    }

    @Test
    public void answersSplitAcrossReadsAndJoinedInOneRead() throws Exception {
        XgdUsbTerminal.plugIn(rig.terminal, true);
        // Each read holds at most 200 bytes: answers arrive in pieces, and one piece holds the end of
        // one answer and the start of the next.
        XgdUsbTerminal.setReadSize(200);
        UsbLinkSupport.connect(rig);
        POSHandler.getInstance().purchase(TerminalRig.purchase("5.00"));
        await(() -> !rig.cleared.isEmpty());
        assertEquals("5.00", rig.transactions.get(0).getAmount());
    }

    @Test
    public void failedWriteReopensTheLinkAndTheCommandIsResent() throws Exception {
        XgdUsbTerminal.plugIn(rig.terminal, true);
        UsbLinkSupport.connect(rig);
        XgdUsbTerminal.failWrites(1);
        POSHandler.getInstance().purchase(TerminalRig.purchase("7.00"));
        await(() -> !rig.cleared.isEmpty());
        assertEquals(2, XgdUsbTerminal.opened());
        // The write that failed never reached the terminal; the purchase came once, then its host stage.
        assertEquals(2, rig.requests("PURCHASE").size());
    }

    @Test
    public void refusedPermissionOpensNothingAndAPurchaseReportsTheLostConnection() throws Exception {
        XgdUsbTerminal.Permission.userGrants(false);
        XgdUsbTerminal.plugIn(rig.terminal, false);
        POSHandler.getInstance().connectDevice(RuntimeEnvironment.getApplication());
        await(() -> XgdUsbTerminal.Permission.requests() == 1);
        POSHandler.getInstance().purchase(TerminalRig.purchase("7.00"));
        // The send finds no link; the reconnect loop tries three times and gives up.
        await(() -> rig.hasInfo(1, 79));
        assertFalse(POSHandler.getInstance().isConnected());
        assertFalse(Utils.mTransactionInProgress);
        assertEquals(0, XgdUsbTerminal.opened());
        assertEquals(1, XgdUsbTerminal.Permission.requests());
        assertTrue(rig.terminal.getRequests().isEmpty());
    }
}
