package com.fenlalio.slavesdk;

import static com.fenlalio.slavesdk.TerminalRig.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.fenlalio.slavesdk.stubs.TerminalStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The payment screen's jobs, driven through its keypad and dialogs against the terminal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OperationScreenTest {

    static Intent operation(int command) {
        return new Intent(RuntimeEnvironment.getApplication(), OperationActivity.class).putExtra("command", command);
    }

    static void press(Activity screen, int... keys) {
        for (int key : keys) screen.findViewById(key).performClick();
    }

    @Test
    public void purchaseEnteredOnTheKeypadIsPaid() throws Exception {
        try (TerminalRig rig = new TerminalRig().connect()) {
            OperationActivity screen = Robolectric.buildActivity(OperationActivity.class, operation(1)).setup().get();
            press(screen, R.id.key_1, R.id.key_2, R.id.key_decimal, R.id.key_5, R.id.charge_btn);
            AlertDialog receipts = (AlertDialog) ShadowDialog.getLatestDialog();
            receipts.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await(screen::isFinishing);

            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            TransactionData data = (TransactionData) shadowOf(screen).getResultIntent().getSerializableExtra("transaction_data");
            assertEquals("12.50", data.getAmount());
            assertEquals("00", data.getApproval());
            assertEquals("0", TerminalStandIn.text(rig.requests("PURCHASE").get(0), "PRINT_RECEIPT"));
        }
    }
}
