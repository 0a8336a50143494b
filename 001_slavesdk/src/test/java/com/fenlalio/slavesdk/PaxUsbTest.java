package com.fenlalio.slavesdk;

import static com.fenlalio.slavesdk.UsbLinkSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.pax.gl.commhelper.stubs.PaxUsbTerminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** The PAX terminal over USB (commhelper's USB host): connect and purchase, its framing, an unplugged terminal. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaxUsbTerminal.class)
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

    /**
     * Puts the PAX terminal on the bus, carrying the terminal stand-in's bytes as they are; with a
     * pause, each answer's first bytes go out alone and the rest with the next answer's first bytes.
     */
    private void plugIn(int pauseMillis) {
        PaxUsbTerminal.attach(RuntimeEnvironment.getApplication());
        PaxUsbTerminal.setPayloadListener(payload -> {
            List<byte[]> answers = rig.terminal.receive(payload);
            new Thread(() -> {
                for (byte[] answer : answers) {
                    PaxUsbTerminal.handOut(Arrays.copyOf(answer, 5));
                    SystemClock.sleep(pauseMillis);
                    PaxUsbTerminal.handOut(Arrays.copyOfRange(answer, 5, answer.length));
                }
            }).start();
        });
    }

    @Test
    public void connectThenPurchase() throws Exception {
        plugIn(0);
        UsbLinkSupport.connect(rig);
        assertTrue(POSHandler.getInstance().isConnected() && rig.dataReceived > 0);

        POSHandler.getInstance().purchase(TerminalRig.purchase("12.30"));
        await(() -> !rig.cleared.isEmpty());
        assertEquals("00", rig.transactions.get(0).getApproval());
        assertTrue(rig.hasInfo(1, 34));
    }

    @Test
    public void answersSplitAcrossReadsAndJoinedInOneRead() throws Exception {
        plugIn(400);
        UsbLinkSupport.connect(rig);
        POSHandler.getInstance().purchase(TerminalRig.purchase("5.00"));
        await(() -> !rig.cleared.isEmpty());
        assertEquals("5.00", rig.transactions.get(0).getAmount());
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
