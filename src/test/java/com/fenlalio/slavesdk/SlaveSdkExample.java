/*
 * Runs one Bluetooth purchase from start to end under Robolectric and prints what the SDK reports.
 * POSHandler is set up and given info, data and cleared listeners. A TerminalBluetoothLink then
 * joins a TerminalStandIn, which forwards to a HostStandIn, to the RFCOMM socket the SDK will
 * open. A ConnectBluetoothThread opens the connection. The test waits until the data listener has
 * fired twice and no transaction is in progress, starts the purchase, and waits for the cleared
 * listener. The two fields are written by listener callbacks and read by the waitFor loop.
 */
package com.fenlalio.slavesdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Looper;

import com.fenlalio.slavesdk.stubs.HostStandIn;
import com.fenlalio.slavesdk.stubs.TerminalBluetoothLink;
import com.fenlalio.slavesdk.stubs.TerminalStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Sets up POSHandler, connects to the terminal stand-in over Bluetooth, pays 12.50 EUR and prints
 * what the SDK reports. Run: mvn -B -q test -Dtest=SlaveSdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SlaveSdkExample {

    /**
     * Set only by the cleared listener; the second waitFor ends on it.
     */
    private volatile boolean mCleared;
    /**
     * Counts data-listener calls; the first waitFor needs exactly 2, one for each status report of
     * a first connection.
     */
    private volatile int mStatusReports;

    @Test
    public void payOverBluetooth() throws Exception {
        // POSHandler is reached through getInstance, so the setup and listeners below act on the
        // one handler the purchase later uses.
        POSHandler pos = POSHandler.getInstance();
        pos.setup(RuntimeEnvironment.getApplication(), ConnectionType.BLUETOOTH, Language.ENGLISH, Currency.EUR);
        pos.setPOSInfoListener(new POSInfoListener() {
            @Override
            public void onTransactionComplete(TransactionData t) {
                System.out.println("transaction: approval " + t.getApproval() + ", auth code " + t.getAuthCode()
                        + ", RRN " + t.getRRN() + ", " + t.getAmount() + " (" + t.getCurrencyIsoCode() + "), card "
                        + t.getPANMasked() + ", terminal " + t.getTerminalID() + ", STAN " + t.getStan()
                        + ", " + t.getTransactionDateLocal());
            }

            @Override
            public void onPOSInfoReceived(int command, int status, String description, Bundle extras) {
                System.out.println("info: command " + command + ", status " + status + ": " + description);
            }
        });
        pos.setPOSDataListener(() -> {
            mStatusReports++;
            System.out.println("terminal " + TerminalData.getTID() + " of " + TerminalData.getBillingDescriptor());
        });
        // The status argument is ignored: only the fact that the listener was called matters.
        pos.setTransactionClearedListener(status -> mCleared = true);

        // The HostStandIn is closed when the block exits, after the link is closed on normal
        // completion.
        try (HostStandIn host = new HostStandIn()) {
            // The terminal stand-in answers on the RFCOMM socket Robolectric gives the SDK.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Bluetooth is switched on through the Robolectric shadow, since the test has no
            // radio.
            shadowOf(adapter).setEnabled(true);
            BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
            // Only the socket object matters here, so a random UUID is enough: the link and the
            // SDK share the same socket, and the TerminalStandIn answers what the SDK writes.
            TerminalBluetoothLink link = new TerminalBluetoothLink(new TerminalStandIn(host),
                    device.createRfcommSocketToServiceRecord(UUID.randomUUID()));

            // The connection runs on its own thread; both callbacks only print the device address.
            new ConnectBluetoothThread(device, new ConnectBluetoothThread.OnDeviceConnectedListener() {
                @Override
                public void onDeviceConnected(BluetoothDevice connected) {
                    System.out.println("connected to " + connected.getAddress());
                }

                @Override
                public void onConnectFailed(BluetoothDevice failed) {
                    System.out.println("could not connect to " + failed.getAddress());
                }
            }).start();
            // The first connection also downloads the terminal's certificates, then asks for its status again.
            waitFor(() -> mStatusReports == 2 && !Utils.mTransactionInProgress);
            // The amount is given as the text "12.5"; receiptConfiguration is 0.
            pos.purchase(PaymentParams.builder().productAmount("12.5").receiptConfiguration(0).build());
            waitFor(() -> mCleared);
            // The link is closed only after the purchase is cleared, so the SDK's last exchange
            // with the terminal has finished.
            link.close();
        }
    }

    /** Robolectric runs the main looper only when asked: keep it running while the SDK works. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // There is no time limit: the loop runs until the condition holds.
        while (!done.getAsBoolean()) {
            // Runs the work posted to the main looper so far; without this, callbacks posted there
            // would never run and the condition could not become true.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets the SDK's worker threads move on between rounds.
            Thread.sleep(5);
        }
    }
}
