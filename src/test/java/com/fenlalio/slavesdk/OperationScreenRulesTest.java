/*
 * Checks what OperationActivity refuses and how its dialogs shape the terminal request. The screen
 * is driven with OperationScreenTest's start, press, chooseReceipt and result helpers, against a
 * TerminalRig opened in try-with-resources. The e-receipt test answers the credentials dialog
 * through sendCredentials, which waits for the dialog and finds its text field with findEditText.
 * decimalsAreRefusedWhenTheCurrencyHasNone switches POSHandler's currency to ISK and puts EUR back
 * in its finally block, so tests that run later still see EUR.
 */
package com.fenlalio.slavesdk;

import static com.fenlalio.slavesdk.OperationScreenTest.chooseReceipt;
import static com.fenlalio.slavesdk.OperationScreenTest.press;
import static com.fenlalio.slavesdk.OperationScreenTest.result;
import static com.fenlalio.slavesdk.OperationScreenTest.start;
import static com.fenlalio.slavesdk.TerminalRig.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlalio.slavesdk.stubs.TerminalStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the payment screen rests on: what it refuses, and how its dialogs shape the request. */
@RunWith(RobolectricTestRunner.class)
public class OperationScreenRulesTest {

    @Test
    public void invalidAmountOrPreauthCodeIsRefusedAndNothingIsSent() throws Exception {
        try (TerminalRig rig = new TerminalRig().connect()) {
            OperationActivity screen = start(1);
            // Types 1000000.01 and presses charge. The screen answers with the enter_valid_amount
            // toast, shows no receipt dialog and stays open.
            press(screen, R.id.key_1, R.id.key_0, R.id.key_0, R.id.key_0, R.id.key_0, R.id.key_0, R.id.key_0,
                    R.id.key_decimal, R.id.key_0, R.id.key_1, R.id.charge_btn);
            assertEquals(screen.getString(R.string.enter_valid_amount), ShadowToast.getTextOfLatestToast());
            assertNull(ShadowDialog.getLatestDialog());
            assertFalse(screen.isFinishing());

            // A five-digit code, 12345, is refused as soon as the screen starts, and the screen
            // finishes. The six-digit codes 123456 and 654321 are accepted elsewhere.
            OperationActivity cancellation = start(new Intent().putExtra("command", 11).putExtra("preauth_code", "12345"));
            assertEquals(screen.getString(R.string.enter_valid_preauth_code), ShadowToast.getTextOfLatestToast());
            assertTrue(cancellation.isFinishing());
            // Neither refusal sent a request to the terminal.
            assertTrue(rig.requests("PURCHASE").isEmpty() && rig.requests("CANCEL_PREAUTH").isEmpty());
        }
    }

    @Test
    public void receiptChoiceReachesTheRequest() throws Exception {
        try (TerminalRig rig = new TerminalRig().connect()) {
            OperationActivity screen = start(1);
            press(screen, R.id.key_9, R.id.charge_btn);
            // Choosing the merchant copy only is sent as PRINT_RECEIPT "2", and the terminal then
            // counts exactly one printed receipt.
            chooseReceipt(R.id.receipt_only_merchant_copy_radio);

            result(screen);
            assertEquals("2", TerminalStandIn.text(rig.requests("PURCHASE").get(0), "PRINT_RECEIPT"));
            assertEquals(1, rig.terminal.getPrintedReceipts());
        }
    }

    @Test
    public void eReceiptCredentialsDialogRefusesAnInvalidEmail() throws Exception {
        try (TerminalRig rig = new TerminalRig()) {
            // The printer is switched off before connect(), so the terminal lacks it from the
            // first exchange on.
            rig.terminal.setHasPrinter(false);
            rig.connect();
            OperationActivity screen = start(1);
            press(screen, R.id.key_8, R.id.charge_btn);
            chooseReceipt(R.id.receipt_e_receipt);

            // An address with no dot after the @ gets the enter_valid_credentials toast. The
            // second call then waits for a credentials dialog showing again and sends a valid
            // address, which the terminal keeps as the cleared credential.
            sendCredentials("buyer@example");
            assertEquals(screen.getString(R.string.enter_valid_credentials), ShadowToast.getTextOfLatestToast());
            sendCredentials("buyer@example.com");

            result(screen);
            // The e-receipt choice is sent as PRINT_RECEIPT "3".
            assertEquals("3", TerminalStandIn.text(rig.requests("PURCHASE").get(0), "PRINT_RECEIPT"));
            assertEquals("buyer@example.com", rig.terminal.getClearedCredential());
        }
    }

    @Test
    public void declinedOperationsFromTheExtrasReturnTheTerminalStatus() throws Exception {
        try (TerminalRig rig = new TerminalRig().connect()) {
            // With the host declining, both operations end RESULT_CANCELED.
            rig.host.setDeclining(true);
            // A pre-authorisation with its amount, and a cancellation started from its code alone.
            for (Intent extras : new Intent[]{new Intent().putExtra("command", 9).putExtra("amount", "40"),
                    new Intent().putExtra("command", 11).putExtra("preauth_code", "654321")}) {
                OperationActivity screen = start(extras);
                // 0 presses OK with no receipt option clicked.
                chooseReceipt(0);
                await(screen::isFinishing);

                assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
                // The default of -1 makes a missing pos_status extra fail this check, not pass it
                // by chance.
                assertEquals(3, shadowOf(screen).getResultIntent().getIntExtra("pos_status", -1));
            }
        }
    }

    @Test
    public void decimalsAreRefusedWhenTheCurrencyHasNone() {
        // This changes global handler state, so the finally block below must restore EUR.
        POSHandler.getInstance().setup(RuntimeEnvironment.getApplication(), ConnectionType.BLUETOOTH, Language.ENGLISH, Currency.ISK);
        try {
            OperationActivity screen = start(1);
            // The decimal key is hidden but can still be clicked. Clicking it has no effect, so
            // typing 1, decimal, 5 shows "15".
            assertEquals(View.INVISIBLE, screen.findViewById(R.id.key_decimal).getVisibility());
            press(screen, R.id.key_1, R.id.key_decimal, R.id.key_5);
            assertEquals("15", ((TextView) screen.findViewById(R.id.sum_text)).getText().toString());

            // An amount with decimals given in the extras is refused with the same toast, and the
            // screen finishes.
            OperationActivity fromExtras = start(new Intent().putExtra("command", 1).putExtra("amount", "12.5"));
            assertEquals(screen.getString(R.string.enter_valid_amount), ShadowToast.getTextOfLatestToast());
            assertTrue(fromExtras.isFinishing());
        } finally {
            POSHandler.getInstance().setup(RuntimeEnvironment.getApplication(), ConnectionType.BLUETOOTH, Language.ENGLISH, Currency.EUR);
        }
    }

    @Test
    public void enteredAmountSurvivesRecreation() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OperationActivity.class).putExtra("command", 1);
        ActivityController<OperationActivity> controller = Robolectric.buildActivity(OperationActivity.class, intent).setup();
        press(controller.get(), R.id.key_3, R.id.key_decimal, R.id.key_2);
        // Recreating the activity keeps what was typed. 3.2 then 5 reads "3.25" on the new
        // instance.
        controller.recreate();
        press(controller.get(), R.id.key_5);

        assertEquals("3.25", ((TextView) controller.get().findViewById(R.id.sum_text)).getText().toString());
    }

    /** Waits for the screen's credentials dialog, types the answer into it and sends it. */
    private static void sendCredentials(String credential) throws InterruptedException {
        // A one-slot array lets the lambda record the dialog it saw, since a lambda cannot assign
        // a local variable.
        Dialog[] shown = new Dialog[1];
        // The receipt dialog is an android.app.AlertDialog, as chooseReceipt's cast shows, so the
        // instanceof test against the support AlertDialog skips it. The wait stops only once the
        // credentials dialog is the latest one and is showing.
        await(() -> (shown[0] = ShadowDialog.getLatestDialog()) instanceof AlertDialog && shown[0].isShowing());
        AlertDialog dialog = (AlertDialog) shown[0];
        // The text field is found by walking the dialog's view tree, not by an id.
        findEditText(dialog.getWindow().getDecorView()).setText(credential);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's main-thread work, so any refusal toast exists before the caller asserts
        // on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null if the tree holds
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
