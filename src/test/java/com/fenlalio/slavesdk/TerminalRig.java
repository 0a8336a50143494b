package com.fenlalio.slavesdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Looper;

import com.fenlalio.slavesdk.stubs.HostStandIn;
import com.fenlalio.slavesdk.stubs.TerminalBluetoothLink;
import com.fenlalio.slavesdk.stubs.TerminalStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Test helper: POSHandler joined over Bluetooth to the terminal and host stand-ins, with what its listeners report. */
class TerminalRig implements AutoCloseable {

    final HostStandIn host = new HostStandIn();
    final TerminalStandIn terminal = new TerminalStandIn(host);
    final List<int[]> infos = new CopyOnWriteArrayList<>();
    final List<TransactionData> transactions = new CopyOnWriteArrayList<>();
    final List<Integer> cleared = new CopyOnWriteArrayList<>();
    volatile int dataReceived;
    volatile String credential;
    volatile int credentialRequests;
    private BluetoothSocket mSocket;
    private TerminalBluetoothLink mLink;

    TerminalRig() throws Exception {
        POSHandler handler = POSHandler.getInstance();
        handler.setup(RuntimeEnvironment.getApplication(), ConnectionType.BLUETOOTH, Language.ENGLISH, Currency.EUR);
        handler.setPOSInfoListener(new POSInfoListener() {
            @Override
            public void onTransactionComplete(TransactionData transaction) {
                transactions.add(transaction);
            }

            @Override
            public void onPOSInfoReceived(int command, int status, String description, Bundle extras) {
                infos.add(new int[]{command, status});
            }
        });
        handler.setPOSDataListener(() -> dataReceived++);
        handler.setTransactionClearedListener(status -> cleared.add(status));
        handler.setPOSCredentialsListener(listener -> {
            credentialRequests++;
            listener.onCredentialsSet(credential);
        });
    }

    /** Connects on a first run: the terminal's status arrives, its certificates, its status again. */
    TerminalRig connect() throws Exception {
        return connect(2);
    }

    /**
     * Connects over Bluetooth the way the device dialog does, and waits until the terminal is ready
     * and its status has reached the data listener the given number of times.
     */
    TerminalRig connect(int statusReports) throws Exception {
        Utils.mTerminalReady = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        // Robolectric hands every RFCOMM socket of a test out as one object: this is the SDK's.
        mSocket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        mLink = new TerminalBluetoothLink(terminal, mSocket);
        new ConnectBluetoothThread(device, new ConnectBluetoothThread.OnDeviceConnectedListener() {
            @Override
            public void onDeviceConnected(BluetoothDevice connected) {
            }

            @Override
            public void onConnectFailed(BluetoothDevice failed) {
            }
        }).start();
        await(() -> Utils.mTerminalReady && !Utils.mTransactionInProgress && dataReceived >= statusReports);
        return this;
    }

    boolean hasInfo(int command, int status) {
        for (int[] info : infos) if (info[0] == command && info[1] == status) return true;
        return false;
    }

    /** The requests the terminal got for one method. */
    List<Map<String, byte[]>> requests(String method) {
        List<Map<String, byte[]>> found = new CopyOnWriteArrayList<>();
        for (Map<String, byte[]> request : terminal.getRequests()) {
            if (TerminalStandIn.text(request, "METHOD").equals(method)) found.add(request);
        }
        return found;
    }

    /** Runs the main looper until the condition holds (worker threads post there and wait). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    static PaymentParams purchase(String amount) {
        return PaymentParams.builder().productAmount(amount).receiptConfiguration(0).build();
    }

    /**
     * Disconnects through the SDK and waits until its reader has stopped, so nothing of this test
     * acts on the next one; then clears the flags that a new app process starts without.
     */
    @Override
    public void close() throws Exception {
        List<Thread> readers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("$ListenMPOSData")) readers.add(thread);
        }
        ListenMPOSConnection.getInstance().resetData();
        if (mLink != null) mLink.close();
        for (Thread reader : readers) {
            reader.join(30000);
            if (reader.isAlive()) fail("the SDK's reader did not stop");
        }
        ShadowBluetoothDevice.reset();
        host.close();
        Utils.mTransactionInProgress = false;
        Utils.mTerminalReady = false;
    }
}
