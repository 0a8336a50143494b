/*
 * Checks the rules purchases rest on through POSHandler and a TerminalRig opened in
 * try-with-resources. Most tests set up the terminal or host through the rig, start a purchase,
 * wait with TerminalRig.await, then check info events, the requests sent and
 * Utils.mTransactionInProgress. The timeout test on the host drives IPAYHostCommunication directly
 * on its own thread. The last test seeds a kept credential in the PREFERENCES_TRAN_CREDENTIAL
 * preferences and checks that it is used and then removed during connect.
 */
package com.fenlalio.slavesdk;

import static com.fenlalio.slavesdk.TerminalRig.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlalio.slavesdk.stubs.TerminalStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The rules purchases rest on: validation, decline, e-receipt credentials, timeout, busy refusal, an uncleared transaction. */
@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {

    @Test
    public void invalidAmountIsRefusedAndNothingIsSent() throws Exception {
        try (TerminalRig rig = new TerminalRig().connect()) {
            // "12,3x" is refused before anything is sent. The test sees info (1, 23), and the
            // in-progress flag is cleared again.
            POSHandler.getInstance().purchase(TerminalRig.purchase("12,3x"));

            assertTrue(rig.hasInfo(1, 23));
            assertTrue(rig.requests("PURCHASE").isEmpty());
            assertFalse(Utils.mTransactionInProgress);
        }
    }

    @Test
    public void declinedPurchaseIsReportedAndNotCleared() throws Exception {
        try (TerminalRig rig = new TerminalRig().connect()) {
            rig.host.setDeclining(true);
            POSHandler.getInstance().purchase(TerminalRig.purchase("5"));
            // A declined purchase is never cleared, so the test waits for the reported transaction
            // and the flag instead of rig.cleared.
            await(() -> !rig.transactions.isEmpty() && !Utils.mTransactionInProgress);

            TransactionData data = rig.transactions.get(0);
            assertEquals("05", data.getApproval());
            assertFalse(data.getDeclinedReason1().isEmpty());
            assertTrue(rig.hasInfo(1, 3));
            assertFalse(rig.hasInfo(1, 34));
            assertTrue(rig.requests("COMPLETE_TX").isEmpty());
            assertTrue(rig.cleared.isEmpty());
        }
    }

    @Test
    public void eReceiptWithoutPrinterAsksForTheCredential() throws Exception {
        try (TerminalRig rig = new TerminalRig()) {
            rig.terminal.setHasPrinter(false);
            // The credential is set before connect(); the rig answers the handler's credential
            // request with it, exactly once.
            rig.credential = "buyer@example.com";
            rig.connect();
            // Receipt configuration 4, on a terminal without a printer, is sent as PRINT_RECEIPT
            // "3".
            POSHandler.getInstance().purchase(PaymentParams.builder().productAmount("8").receiptConfiguration(4).build());
            await(() -> !rig.cleared.isEmpty());

            assertEquals("3", TerminalStandIn.text(rig.requests("PURCHASE").get(0), "PRINT_RECEIPT"));
            assertEquals(1, rig.credentialRequests);
            assertEquals("buyer@example.com", rig.terminal.getClearedCredential());
            assertEquals(Integer.valueOf(0), rig.cleared.get(0));
        }
    }

    @Test
    public void silentTerminalEndsTheTransactionAfterItsTimeout() throws Exception {
        try (TerminalRig rig = new TerminalRig().connect()) {
            // The terminal stops answering after the transaction starts and is given a 1 s
            // timeout. The transaction then ends with info (1, 80) and nothing reaches the host.
            rig.terminal.setSilentAfterInit(true);
            rig.terminal.setTimeoutSeconds(1);
            POSHandler.getInstance().purchase(TerminalRig.purchase("5"));
            await(() -> rig.hasInfo(1, 1));
            // A ping during the transaction gets info (12, 4) and no PING request reaches the
            // terminal.
            POSHandler.getInstance().ping();
            assertTrue(rig.hasInfo(12, 4));
            await(() -> rig.hasInfo(1, 80));

            assertTrue(rig.hasInfo(1, 1));
            assertFalse(Utils.mTransactionInProgress);
            assertTrue(rig.host.getRequests().isEmpty());
            assertTrue(rig.requests("PING").isEmpty());
            assertTrue(rig.transactions.isEmpty());
        }
    }

    @Test
    public void silentHostIsGivenUpAfterTheTimeout() throws Exception {
        try (TerminalRig rig = new TerminalRig().connect()) {
            // The host goes silent partway through, so the exchange must end by its own 1 s
            // timeout.
            rig.host.setSilentAfterLength(true);
            ArrayList<byte[]> chain = new ArrayList<>();
            chain.add(CertificateHelper.readFingerprint(true, 0));
            IPAYHostCommunication exchange = new IPAYHostCommunication("127.0.0.1", rig.host.getPort(),
                    new byte[]{0, 11, 'T', 'Y', 'P', 'E', '=', 'P', 'I', 'N', 'G'}, chain);
            exchange.setTimeout(1);
            // doInBackground runs on its own thread. get waits at most 10 s, so a hang fails the
            // test instead of blocking it, and an empty array is the answer given up on.
            FutureTask<byte[]> run = new FutureTask<>(() -> exchange.doInBackground());
            new Thread(run).start();

            assertEquals(0, run.get(10, TimeUnit.SECONDS).length);
        }
    }

    @Test
    public void unclearedTransactionIsClearedOnConnectWithTheKeptCredential() throws Exception {
        SharedPreferences credentials = RuntimeEnvironment.getApplication()
                .getSharedPreferences(Utils.PREFERENCES_TRAN_CREDENTIAL, Context.MODE_PRIVATE);
        // The credential is kept under the terminal ID, which is the key the handler reads during
        // connect.
        credentials.edit().putString(TerminalStandIn.TERMINAL_ID, "+359888123456").commit();
        try (TerminalRig rig = new TerminalRig()) {
            rig.terminal.setUnclearedTransaction("sid-of-last-purchase");
            rig.connect(0);

            assertEquals("sid-of-last-purchase",
                    TerminalStandIn.text(rig.requests("COMPLETE_TX").get(0), "SID_ORIGINAL"));
            assertEquals("+359888123456", rig.terminal.getClearedCredential());
            assertEquals(null, rig.terminal.getUnclearedTransaction());
            // Once the old transaction is cleared, the kept credential is removed.
            assertFalse(credentials.contains(TerminalStandIn.TERMINAL_ID));
        }
    }
}
