/*
 * Tests the terminal jobs started through POSHandler and the rules those jobs depend on. Each test
 * gets a fresh TerminalRig, connected in connect() until its status has arrived twice, with the
 * connection-time info discarded. The test starts one job and waits for a (command, status) info
 * or a cleared transaction. It then checks what the TerminalStandIn received through rig.requests,
 * the last request the HostStandIn got, and what the listeners collected. The helpers purchased
 * and giftcardActivated run a first job to completion and empty the collected lists, so the job
 * under test stands alone. The later tests set terminal flags before a job to drive its other
 * paths, and close() tears the rig down after every test.
 */
package com.fenlalio.slavesdk;

import static com.fenlalio.slavesdk.TerminalRig.await;
import static com.fenlalio.slavesdk.stubs.TerminalStandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.fenlalio.slavesdk.stubs.TerminalStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The terminal's other jobs, each started through POSHandler and run against the terminal and host
 * stand-ins; then the rules they rest on: validation before sending, an update after a ping, a
 * deactivation after a status query, completions with status 22 and 14, the resend after a lost request.
 */
@RunWith(RobolectricTestRunner.class)
public class TerminalJobsTest {

    private TerminalRig rig;
    /**
     * The same singleton the rig configured in its constructor, so the rig's listeners collect
     * what these jobs report.
     */
    private final POSHandler pos = POSHandler.getInstance();

    @Before
    public void connect() throws Exception {
        rig = new TerminalRig().connect();
        // Emptied so that hasInfo sees only the infos of the job under test.
        rig.infos.clear();
    }

    @After
    public void close() throws Exception {
        rig.close();
    }

    /** Waits for the info (command, status), then for the terminal to be free again. */
    private void awaitInfo(int command, int status) throws Exception {
        // The in-progress flag must also be false, so the assertions never run while the job is
        // still marked active.
        await(() -> rig.hasInfo(command, status) && !Utils.mTransactionInProgress);
    }

    /** The request the SDK sent to start the job (later ones of the method carry the host's reply). */
    private Map<String, byte[]> sent(String method) {
        // get(0) throws if no request with that method was sent, so a bare call to sent is itself
        // the check that the request went out.
        return rig.requests(method).get(0);
    }

    private String lastHostRequest() {
        List<String> requests = rig.host.getRequests();
        // The HostStandIn's most recent request; this throws if the host got none.
        return requests.get(requests.size() - 1);
    }

    /** A purchase approved and cleared: what a reversal and a reprint act on. Returns its SID. */
    private String purchased() throws Exception {
        pos.purchase(TerminalRig.purchase("20"));
        // Waits for the cleared listener, not for an info, because clearing is the purchase's last
        // step.
        await(() -> !rig.cleared.isEmpty());
        rig.infos.clear();
        // The cleared list is not emptied, only the infos and transactions.
        rig.transactions.clear();
        // The SID the SDK put in the purchase request is what the reversal must name as
        // SID_ORIGINAL.
        return text(rig.requests("PURCHASE").get(0), "SID");
    }

    private void giftcardActivated() throws Exception {
        // The second argument becomes PRINT_RECEIPT, as giftcardActivationPrintsAsAsked shows with
        // 1 becoming "1".
        pos.giftcardActivation("25.00", 1, false);
        await(() -> !rig.cleared.isEmpty());
        rig.transactions.clear();
    }

    @Test
    public void reversalOfTheLastPurchase() throws Exception {
        String purchase = purchased();
        pos.reversal(ReversalParams.builder().reason("wrong amount").build());
        awaitInfo(16, 61);

        // The SID reaches the terminal as SID_ORIGINAL and also ends the host request, followed by
        // the reason.
        assertEquals(purchase, text(sent("REVERSAL"), "SID_ORIGINAL"));
        assertTrue(lastHostRequest().endsWith(";SID_ORIGINAL=" + purchase + ";REASON=wrong amount"));
        // Exactly one transaction is reported, the reversal, because purchased() emptied the list.
        assertEquals(1, rig.transactions.size());
    }

    @Test
    public void paymentRequestWithoutExpiryDays() throws Exception {
        pos.paymentRequest(PaymentRequestParams.builder().productAmount("15").eMail("buyer@example.com").reason("Invoice 7").build());
        awaitInfo(17, 0);

        Map<String, byte[]> sent = sent("PAYMENT_REQUEST");
        assertEquals("15.00", text(sent, "AMOUNT"));
        assertEquals("buyer@example.com", text(sent, "RECIPIENT_EMAIL"));
        // No expiryDays was set, so no EXP_DAYS key is sent at all; the amount "15" is sent as
        // "15.00".
        assertFalse(sent.containsKey("EXP_DAYS"));
        assertTrue(lastHostRequest().contains(";REQUEST_REASON=Invoice 7"));
    }

    @Test
    public void paymentRequestReminder() throws Exception {
        pos.paymentRequestReminder(PaymentRequestReminderParams.builder().requestCode("RQ-17").GSM("+359888123456").build());
        awaitInfo(18, 0);

        assertEquals("RQ-17", text(sent("PAYMENT_REQUEST_REMINDER"), "REQUEST_CODE"));
        // The phone number given through GSM reaches the host as RECIPIENT_GSM.
        assertTrue(lastHostRequest().contains(";RECIPIENT_GSM=+359888123456"));
    }

    @Test
    public void giftcardActivationPrintsAsAsked() throws Exception {
        pos.giftcardActivation("25.00", 1, false);
        await(() -> !rig.cleared.isEmpty());

        assertEquals("1", text(sent("GIFTCARD_ACTIVATION"), "PRINT_RECEIPT"));
        // The balance reported equals the activated amount.
        assertEquals("25.00", rig.transactions.get(0).getBalance());
        assertTrue(rig.hasInfo(13, 55));
        assertEquals(Integer.valueOf(0), rig.cleared.get(0));
        // With PRINT_RECEIPT 1, the terminal printed two receipts.
        assertEquals(2, rig.terminal.getPrintedReceipts());
    }

    @Test
    public void giftcardDeactivation() throws Exception {
        giftcardActivated();
        pos.giftcardDeactivation();
        awaitInfo(14, 56);

        assertTrue(lastHostRequest().startsWith("TYPE=GIFTCARD_DEACTIVATION;"));
        // Only the deactivation is counted, since giftcardActivated emptied the transactions.
        assertEquals(1, rig.transactions.size());
    }

    @Test
    public void giftcardBalanceCheck() throws Exception {
        giftcardActivated();
        pos.giftcardBalanceCheck();
        awaitInfo(15, 57);

        // The balance check reports the amount the activation loaded.
        assertEquals("25.00", rig.transactions.get(0).getBalance());
        // The check is cleared on the terminal with no one told.
        await(() -> rig.requests("COMPLETE_TX").size() == 2 && rig.terminal.getUnclearedTransaction() == null && !Utils.mTransactionInProgress);
    }

    @Test
    public void ping() throws Exception {
        pos.ping();
        awaitInfo(12, 72);

        assertTrue(lastHostRequest().startsWith("TYPE=PING;"));
    }

    @Test
    public void update() throws Exception {
        pos.update();
        awaitInfo(6, 33);

        // An update reports (6, 9) on the way and ends with (6, 33).
        assertTrue(rig.hasInfo(6, 9));
        assertTrue(lastHostRequest().startsWith("TYPE=UPDATE;"));
    }

    @Test
    public void sendLog() throws Exception {
        pos.sendLog();
        awaitInfo(19, 0);

        assertTrue(lastHostRequest().startsWith("TYPE=SEND_LOG;"));
    }

    @Test
    public void reboot() throws Exception {
        pos.reboot();
        awaitInfo(0, 0);

        // sent throws if no REBOOT request reached the terminal; that is the whole check.
        sent("REBOOT");
    }

    @Test
    public void openSettings() throws Exception {
        pos.openSettings();
        awaitInfo(21, 0);

        sent("OPEN_SETTINGS");
    }

    @Test
    public void clearBatch() throws Exception {
        pos.clearBatch();
        awaitInfo(22, 0);

        sent("CLEAR_BATCH");
    }

    @Test
    public void checkForPassword() throws Exception {
        pos.checkForPassword(TransactionData.TransactionType.REFUND);
        awaitInfo(20, 78);

        // TransactionType.REFUND is sent as TRAN_TYPE "2".
        assertEquals("2", text(sent("CHECK_FOR_PASSWORD"), "TRAN_TYPE"));
    }

    @Test
    public void reprintOfTheLastReceipt() throws Exception {
        purchased();
        pos.reprintReceipt();
        awaitInfo(7, 37);

        // purchased() does not reset the terminal's receipt count, so 3 covers the purchase's
        // receipts as well as the reprint.
        assertEquals(3, rig.terminal.getPrintedReceipts());
    }

    @Test
    public void printOfTheAppsReceipt() throws Exception {
        ReceiptData receipt = new ReceiptData();
        receipt.addLogo(1);
        receipt.addRow("Thank you", ReceiptData.Align.CENTER, ReceiptData.FontSize.DOUBLE);
        receipt.addEmptyRow();
        receipt.addRow("Order 17");
        pos.print(receipt);
        awaitInfo(8, 42);

        // Each row arrives in order: the logo as "[logo 1]", the empty row as an empty string, and
        // alignment and font size do not appear in the text.
        assertEquals(List.of("[logo 1]", "Thank you", "", "Order 17"), rig.terminal.getPrintedRows());
    }

    @Test
    public void italianReceiptIsSentInAWesternCodePage() throws Exception {
        // Setup is called again on the connected handler to switch to Italian; the printed text
        // must then decode from windows-1252 with the accented letter intact.
        pos.setup(RuntimeEnvironment.getApplication(), ConnectionType.BLUETOOTH, Language.ITALIAN, Currency.EUR);
        ReceiptData receipt = new ReceiptData();
        receipt.addRow("Caffè");
        pos.print(receipt);
        awaitInfo(8, 42);

        assertTrue(new String(rig.requests("PRINT_EXT").get(0).get("PRINT_DATA"), "windows-1252").contains("Caffè"));
    }

    @Test
    public void activation() throws Exception {
        rig.terminal.setActivated(false);
        // The terminal starts unactivated, so it can go through (4, 17) before it ends at (4, 31).
        pos.activate();
        awaitInfo(4, 31);

        assertTrue(rig.hasInfo(4, 17));
        assertTrue(rig.terminal.isActivated());
        assertTrue(lastHostRequest().startsWith("TYPE=ACTIVATE;"));
    }

    // ---- The rules the jobs rest on ----

    @Test
    public void invalidRequestsReachTheInfoListenerAndNothingIsSent() throws Exception {
        List<String> refused = new ArrayList<>();
        // This replaces the rig's info listener, so these refusals are collected here with their
        // descriptions and not in rig.infos.
        pos.setPOSInfoListener(new POSInfoListener() {
            @Override
            public void onTransactionComplete(TransactionData transactionData) {
            }

            @Override
            public void onPOSInfoReceived(int command, int status, String description, Bundle extra) {
                refused.add(command + " " + status + " " + description);
            }
        });
        // The terminal's request count before the invalid calls; it must not change.
        int requests = rig.terminal.getRequests().size();

        // Each call is invalid in one way. A negative amount gives status 23, a three-digit
        // password gives 59, "12a456" gives 43, a missing recipient or "buyer@" gives 67, 181
        // expiry days gives 68, and a missing request code gives 69.
        pos.refund(RefundParams.builder().refundAmount("-3").build());
        pos.refund(RefundParams.builder().refundAmount("3").password("123").build());
        pos.reversal(ReversalParams.builder().password("123456789").build());
        pos.preAuthCompletion(PreauthorizationCompletionParams.builder().productAmount("5").preauthorizationCode("12a456").build());
        pos.preAuthCancellation(PreauthorizationCancellationParams.builder().preauthorizationCode("12345").build());
        pos.paymentRequest(PaymentRequestParams.builder().productAmount("5").build());
        pos.paymentRequest(PaymentRequestParams.builder().productAmount("5").eMail("buyer@").build());
        pos.paymentRequest(PaymentRequestParams.builder().productAmount("5").GSM("+359888123456").expiryDays(181).build());
        pos.paymentRequestReminder(PaymentRequestReminderParams.builder().eMail("buyer@example.com").build());

        // The assertion runs without any wait, so each refusal is reported during its own call, in
        // call order.
        assertEquals(List.of("2 23 Invalid or missing amount", "2 59 Invalid password length",
                "16 59 Invalid password length", "10 43 Invalid pre-authorization code format",
                "11 43 Missing pre-authorization code", "17 67 Missing payment request recipient",
                "17 67 Invalid payment request email", "17 68 Invalid payment request expiry days",
                "18 69 Missing payment request code"), refused);
        assertEquals(requests, rig.terminal.getRequests().size());
        // A refused request never marks a transaction as in progress.
        assertFalse(Utils.mTransactionInProgress);
    }

    @Test
    public void emptyLengthPrefixedValueEndsAtItsPrefix() {
        // Parsing starts at offset 2, past the two leading bytes. The DATA value must come out two
        // bytes long, and the STATUS and STAGE lines after it must still parse as "0" and "5".
        byte[] frame = "--DATA=\0\2\r\nSTATUS=0\r\nSTAGE=5\r\n".getBytes();
        MPOSResponse response = MPOSResponse.Parse(frame, 2, frame.length);

        assertEquals(2, response.getResponse("DATA").length);
        assertEquals("0", new String(response.getResponse("STATUS")));
        assertEquals("5", new String(response.getResponse("STAGE")));
    }

    @Test
    public void reversalWhoseStatusQueryFailsIsReported() throws Exception {
        // An unactivated terminal makes the status query that a reversal runs first fail. This is
        // reported as (16, 10), and no REVERSAL request is sent.
        rig.terminal.setActivated(false);
        pos.reversal(ReversalParams.builder().build());
        await(() -> rig.hasInfo(16, 10));

        assertTrue(rig.requests("REVERSAL").isEmpty());
    }

    @Test
    public void pingThatFindsAnUpdateInstallsIt() throws Exception {
        // With an update on offer, the ping reports (12, 73), and the update then runs as the
        // host's second request.
        rig.terminal.setUpdateAvailable(true);
        pos.ping();
        awaitInfo(6, 33);

        assertTrue(rig.hasInfo(12, 73));
        assertTrue(rig.host.getRequests().get(1).startsWith("TYPE=UPDATE;"));
    }

    @Test
    public void statusWithAnUnfinishedDeactivationDeactivates() throws Exception {
        rig.terminal.setDeactivationPending(true);
        // The status query is sent directly, without any POSHandler job; a pending deactivation
        // makes DEACTIVATE the host's first request.
        new CommandGetStatus().sendCommand();
        await(() -> !rig.terminal.isActivated() && !Utils.mTransactionInProgress);

        assertTrue(rig.host.getRequests().get(0).startsWith("TYPE=DEACTIVATE;"));
    }

    @Test
    public void declineWithoutApprovalIsNotReportedAndApprovalWithoutPaperCompletes() throws Exception {
        // No gift card on the reader: the terminal declines (14) by itself, with no approval to report.
        pos.giftcardBalanceCheck();
        // (15, 3) is awaited, and the declined check produces no transaction.
        awaitInfo(15, 3);
        assertTrue(rig.transactions.isEmpty());

        // Approved, but the receipt could not be printed (22): reported and cleared all the same.
        rig.terminal.setPaperOut(true);
        pos.giftcardActivation("10.00", 0, false);
        await(() -> !rig.cleared.isEmpty());
        assertEquals("00", rig.transactions.get(0).getApproval());
        assertEquals(Integer.valueOf(0), rig.cleared.get(0));
        // With the paper out, no receipt is printed, yet the approval "00" is still reported and
        // cleared with status 0.
        assertEquals(0, rig.terminal.getPrintedReceipts());
    }

    @Test
    public void lostRequestIsSentAgainAfterTheTerminalsTimeout() throws Exception {
        // The terminal holds an uncleared approval: it refuses with 20 and a 1 s timeout, the SDK
        // clears the approval and sends again; that request is lost, and the timeout resends it.
        rig.terminal.setUnclearedTransaction("sid-of-last-purchase");
        rig.terminal.setTimeoutSeconds(1);
        // The second CLEAR_BATCH, the one sent after the approval is cleared, is dropped.
        rig.terminal.loseRequest("CLEAR_BATCH", 2);
        pos.clearBatch();
        awaitInfo(22, 0);

        // Three requests: the refused one, the lost one, and the resend after the 1 s timeout; the
        // COMPLETE_TX between them names the uncleared SID.
        assertEquals(3, rig.requests("CLEAR_BATCH").size());
        assertEquals("sid-of-last-purchase", text(rig.requests("COMPLETE_TX").get(0), "SID_ORIGINAL"));
    }
}
