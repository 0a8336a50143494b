/*
 * Runs connect, purchase and pre-authorisation through POSHandler against a TerminalRig. It checks
 * the fields the terminal was sent, the requests the host saw and the TransactionData the handler
 * reported. Each test opens the rig in try-with-resources, so it closes even when an assertion
 * fails. Purchases finish on other threads, so the tests wait until rig.cleared gets an entry
 * before asserting.
 */
package com.fenlalio.slavesdk;

import static com.fenlalio.slavesdk.TerminalRig.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenlalio.slavesdk.stubs.TerminalStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The jobs: connect over Bluetooth, purchase, pre-authorisation, each through POSHandler and the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    @Test
    public void connectFillsTerminalDataAndStoresCertificates() throws Exception {
        try (TerminalRig rig = new TerminalRig().connect()) {
            assertEquals(TerminalStandIn.TERMINAL_ID, TerminalData.getTID());
            assertEquals(TerminalStandIn.MERCHANT_ID, TerminalData.getMID());
            assertEquals(TerminalStandIn.CURRENCY, TerminalData.getCurrencyCode());
            assertTrue(TerminalData.isActivated());
            assertTrue(Utils.mTerminalReady && rig.dataReceived > 0);
            // The fingerprint the handler sent in its GET_CERTIFICATE request is the key under
            // which CertificateHelper stored the host's certificate.
            byte[] fingerprint = rig.requests("GET_CERTIFICATE").get(0).get("FINGERPRINT");
            assertArrayEquals(rig.host.getCertificate(), CertificateHelper.getCertificate(fingerprint));
        }
    }

    @Test
    public void purchaseIsApprovedByTheHostAndCleared() throws Exception {
        try (TerminalRig rig = new TerminalRig().connect()) {
            // "12.3" is sent to the terminal as "12.30".
            POSHandler.getInstance().purchase(TerminalRig.purchase("12.3"));
            await(() -> !rig.cleared.isEmpty());

            Map<String, byte[]> sent = rig.requests("PURCHASE").get(0);
            assertEquals("12.30", TerminalStandIn.text(sent, "AMOUNT"));
            assertEquals(TerminalStandIn.CURRENCY, TerminalStandIn.text(sent, "CURRENCY"));
            // One purchase makes exactly one host request.
            assertEquals(1, rig.host.getRequests().size());
            TransactionData data = rig.transactions.get(0);
            assertEquals("00", data.getApproval());
            assertEquals("12.30", data.getAmount());
            assertEquals(TerminalStandIn.TERMINAL_ID, data.getTerminalID());
            assertEquals(6, data.getAuthCode().length());
            assertTrue(rig.hasInfo(1, 34));
            // The clearing is reported with the value 0.
            assertEquals(Integer.valueOf(0), rig.cleared.get(0));
            Map<String, byte[]> clearing = rig.requests("COMPLETE_TX").get(0);
            // The clearing request points back at the purchase through its SID, and afterwards the
            // terminal holds no uncleared transaction.
            assertEquals(TerminalStandIn.text(sent, "SID"), TerminalStandIn.text(clearing, "SID_ORIGINAL"));
            assertEquals(null, rig.terminal.getUnclearedTransaction());
            // Without a receipt configuration, the terminal counts two printed receipts for this
            // purchase.
            assertEquals(2, rig.terminal.getPrintedReceipts());
        }
    }

    @Test
    public void preauthorisationIsSentAsSuch() throws Exception {
        try (TerminalRig rig = new TerminalRig().connect()) {
            PaymentParams params = PaymentParams.builder().productAmount("40").preauthTransaction(true).build();
            POSHandler.getInstance().purchase(params);
            await(() -> !rig.cleared.isEmpty());

            assertEquals("1", TerminalStandIn.text(rig.requests("PURCHASE").get(0), "PREAUTH_TX"));
            // The host sees this purchase as TYPE=PREAUTH, not as a plain purchase.
            assertTrue(rig.host.getRequests().get(0).startsWith("TYPE=PREAUTH;"));
            TransactionData data = rig.transactions.get(0);
            assertEquals("P" + data.getAuthCode(), data.getPreAuthCode());
            assertTrue(rig.hasInfo(1, 34));
        }
    }
}
