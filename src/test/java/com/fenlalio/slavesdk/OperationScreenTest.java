/*
 * Drives OperationActivity through its keypad and dialogs against a connected TerminalRig. It
 * covers purchase, refund, pre-authorisation, completion and cancellation, and checks the
 * TransactionData handed back and the fields the terminal received. The static helpers start,
 * press, chooseReceipt and result are shared with OperationScreenRulesTest. A test starts the
 * screen with a "command" extra, presses keys, answers the receipt dialog, then calls result,
 * which waits for the screen to finish. Commands 1, 2, 9, 10 and 11 lead here to PURCHASE, REFUND,
 * PURCHASE with PREAUTH_TX, COMPLETE_PREAUTH and CANCEL_PREAUTH requests.
 */
package com.fenlalio.slavesdk;

import static com.fenlalio.slavesdk.TerminalRig.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenlalio.slavesdk.stubs.TerminalStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

/** The payment screen's jobs, driven through its keypad and dialogs against the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OperationScreenTest {

    /**
     * The extras are copied onto an explicit intent for OperationActivity. setup() runs the
     * activity through to resumed, so its views can be clicked at once.
     */
    static OperationActivity start(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OperationActivity.class).putExtras(extras);
        return Robolectric.buildActivity(OperationActivity.class, intent).setup().get();
    }

    static OperationActivity start(int command) {
        return start(new Intent().putExtra("command", command));
    }

    static void press(Activity screen, int... keys) {
        for (int key : keys) screen.findViewById(key).performClick();
    }

    /** Picks a receipt option (or none) in the dialog the screen shows, and presses OK. */
    static void chooseReceipt(int option) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Passing 0 means no option is clicked: only OK is pressed.
        if (option != 0) dialog.findViewById(option).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the screen to finish and returns the transaction it hands back with RESULT_OK. */
    static TransactionData result(Activity screen) throws InterruptedException {
        // The screen finishes on its own once the terminal answers, so this polls for that before
        // reading the result.
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return (TransactionData) shadowOf(screen).getResultIntent().getSerializableExtra("transaction_data");
    }

    @Test
    public void purchaseEnteredOnTheKeypadIsPaid() throws Exception {
        try (TerminalRig rig = new TerminalRig().connect()) {
            OperationActivity screen = start(1);
            // 12, decimal, 5 is sent and handed back formatted to two places as "12.50".
            press(screen, R.id.key_1, R.id.key_2, R.id.key_decimal, R.id.key_5, R.id.charge_btn);
            chooseReceipt(0);

            TransactionData data = result(screen);
            assertEquals("12.50", data.getAmount());
            assertEquals("00", data.getApproval());
            assertEquals("12.50", TerminalStandIn.text(rig.requests("PURCHASE").get(0), "AMOUNT"));
        }
    }

    @Test
    public void refundFromTheExtrasStartsAtOnceAndCarriesTheReference() throws Exception {
        try (TerminalRig rig = new TerminalRig().connect()) {
            OperationActivity screen = start(new Intent().putExtra("command", 2).putExtra("amount", "7").putExtra("tran_ref", "INV-7"));
            // With the amount in the extras the keypad is hidden and the receipt dialog appears at
            // once.
            assertEquals(View.GONE, screen.findViewById(R.id.keyboard_container).getVisibility());
            chooseReceipt(0);

            assertEquals("7.00", result(screen).getAmount());
            Map<String, byte[]> sent = rig.requests("REFUND").get(0);
            assertEquals("INV-7", TerminalStandIn.text(sent, "REFERENCE"));
            // The host request begins with TYPE=REFUND;, which shows the operation type reached
            // the host.
            assertTrue(rig.host.getRequests().get(0).startsWith("TYPE=REFUND;"));
            assertEquals(screen.getString(R.string.refund_completed_successfully),
                    ((TextView) screen.findViewById(R.id.status_text)).getText().toString());
        }
    }

    @Test
    public void preauthorisationReturnsItsCode() throws Exception {
        try (TerminalRig rig = new TerminalRig().connect()) {
            OperationActivity screen = start(9);
            press(screen, R.id.key_4, R.id.key_0, R.id.charge_btn);
            chooseReceipt(0);

            TransactionData data = result(screen);
            // The pre-authorisation code handed back is "P" followed by the auth code.
            assertEquals("P" + data.getAuthCode(), data.getPreAuthCode());
            assertEquals("1", TerminalStandIn.text(rig.requests("PURCHASE").get(0), "PREAUTH_TX"));
        }
    }

    @Test
    public void completionTakesTheCodeThenTheAmount() throws Exception {
        try (TerminalRig rig = new TerminalRig().connect()) {
            OperationActivity screen = start(10);
            // The code 123456 is typed first. After the slide the amount layout is showing.
            press(screen, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5, R.id.key_6, R.id.charge_btn);
            slide();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.currency_layout).getVisibility());
            // Back from the amount step returns to the code step rather than closing the screen.
            // The code typed earlier is kept, because charge is pressed again without retyping and
            // PREAUTH_CODE still reads 123456.
            screen.onBackPressed();
            slide();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.preauth_layout).getVisibility());
            press(screen, R.id.charge_btn);
            slide();
            // 20 typed at the amount step is sent as COMPLETION_AMOUNT "20.00".
            press(screen, R.id.key_2, R.id.key_0, R.id.charge_btn);
            chooseReceipt(0);

            result(screen);
            Map<String, byte[]> sent = rig.requests("COMPLETE_PREAUTH").get(0);
            assertEquals("123456", TerminalStandIn.text(sent, "PREAUTH_CODE"));
            assertEquals("20.00", TerminalStandIn.text(sent, "COMPLETION_AMOUNT"));
        }
    }

    @Test
    public void cancellationFromTheExtrasIsConfirmed() throws Exception {
        try (TerminalRig rig = new TerminalRig().connect()) {
            OperationActivity screen = start(new Intent().putExtra("command", 11).putExtra("preauth_code", "654321"));
            chooseReceipt(0);

            result(screen);
            assertEquals("654321", TerminalStandIn.text(rig.requests("CANCEL_PREAUTH").get(0), "PREAUTH_CODE"));
            assertTrue(rig.host.getRequests().get(0).startsWith("TYPE=CANCEL_PREAUTH;"));
        }
    }

    /** Lets the slide animations between the code and the amount run. */
    private static void slide() {
        // Advances the main looper clock in four 300 ms steps, 1.2 s in all, so the posted
        // animation frames and end callbacks run.
        for (int i = 0; i < 4; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
