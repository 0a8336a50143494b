/*
 * Drives the terminal picker that POSHandler.connectDevice shows, under Robolectric. Each test
 * first calls terminal(), which builds a Bluetooth device bound to the rig's terminal through
 * TerminalBluetoothLink. It then sends ACTION_FOUND broadcasts to the dialog and checks what the
 * dialog lists, connects to and stores. Two tests seed the last-connected address and name in the
 * default shared preferences, so the picker starts connecting as soon as that device is found,
 * with no pick. Connecting finishes on other threads, so the tests poll with TerminalRig.await,
 * and disconnect closes the link before the rig.
 */
package com.fenlalio.slavesdk;

import static com.fenlalio.slavesdk.TerminalRig.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlalio.slavesdk.stubs.TerminalBluetoothLink;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** The terminal picker that POSHandler.connectDevice shows, with the terminal stand-in on Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDevicesDialogTest {

    /**
     * The one address that ties everything together: the remembered tests store it,
     * getRemoteDevice resolves it, and the pick test expects it back under
     * last_connected_device_address.
     */
    private static final String TERMINAL_ADDRESS = "00:11:22:AA:BB:CC";

    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Set only by terminal(). It stays null in bluetoothOffClosesThePicker, which is why
     * disconnect checks both fields for null.
     */
    private TerminalRig mRig;
    private TerminalBluetoothLink mLink;

    /** The stand-in terminal, switched on and in reach, under the given Bluetooth name. */
    private BluetoothDevice terminal(String name) throws Exception {
        mRig = new TerminalRig();
        // The flag is static on Utils, so it is reset here. Otherwise the waits for
        // Utils.mTerminalReady could pass on a connection left over from an earlier test.
        Utils.mTerminalReady = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an enabled adapter the picker closes with bt_turned_off, as
        // bluetoothOffClosesThePicker shows.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(TERMINAL_ADDRESS);
        shadowOf(device).setName(name);
        // Gives the rig's terminal an RFCOMM socket of this device; disconnect closes the link
        // after each test.
        mLink = new TerminalBluetoothLink(mRig.terminal, device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        return device;
    }

    /** What the adapter broadcasts when discovery finds a device. */
    private void found(BluetoothDevice device) {
        mActivity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Runs the queued main-thread work, so the dialog's handling of the broadcast is done
        // before the test reads its list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void disconnect() throws Exception {
        if (mLink != null) mLink.close();
        if (mRig != null) mRig.close();
    }

    @Test
    public void pickedTerminalIsConnectedAndRemembered() throws Exception {
        BluetoothDevice device = terminal("D210 0042001");
        // A second device, found before the terminal. The count of 1 below shows that the picker
        // leaves it out of the list.
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        POSHandler.getInstance().connectDevice(mActivity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        found(headset);
        found(device);

        ListView list = dialog.findViewById(R.id.devices_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("D210 0042001", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        shadowOf(list).performItemClick(0);
        // Waits for three things: the dialog is dismissed, the terminal is ready, and the rig has
        // received at least two data messages.
        await(() -> !dialog.isShowing() && Utils.mTerminalReady && mRig.dataReceived >= 2);

        assertTrue(POSHandler.getInstance().isConnected());
        assertEquals(mActivity.getString(R.string.bt_device_has_been_connected), ShadowToast.getTextOfLatestToast());
        assertEquals(TERMINAL_ADDRESS, PreferenceManager.getDefaultSharedPreferences(mActivity)
                .getString("last_connected_device_address", null));
    }

    @Test
    public void rememberedTerminalIsConnectedAtOnce() throws Exception {
        BluetoothDevice device = terminal("myPOS 42");
        // Storing both the address and the name makes the dialog show "connecting to myPOS 42..."
        // before any device is found.
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
                .putString("last_connected_device_address", TERMINAL_ADDRESS)
                .putString("last_connected_device_name", "myPOS 42").commit();
        POSHandler.getInstance().connectDevice(mActivity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(mActivity.getString(R.string.connecting_to) + " myPOS 42...",
                ((TextView) dialog.findViewById(R.id.connecting_text)).getText().toString());
        found(device);
        await(() -> !dialog.isShowing() && Utils.mTerminalReady && mRig.dataReceived >= 2);

        assertTrue(POSHandler.getInstance().isConnected());
    }

    @Test
    public void failedConnectionBringsTheListBack() throws Exception {
        BluetoothDevice device = terminal("myPOS 42");
        // The terminal is out of reach: its socket fails to connect.
        device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
                .putString("last_connected_device_address", TERMINAL_ADDRESS)
                .putString("last_connected_device_name", "myPOS 42").commit();
        POSHandler.getInstance().connectDevice(mActivity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        found(device);
        // After the failed socket, the picker returns to its list: the list becomes visible again,
        // the progress layout is gone and an unable_to_connect_to toast names the device.
        await(() -> dialog.findViewById(R.id.devices_listview).getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, dialog.findViewById(R.id.progress_layout).getVisibility());
        assertEquals(mActivity.getString(R.string.unable_to_connect_to) + " myPOS 42", ShadowToast.getTextOfLatestToast());
        assertFalse(POSHandler.getInstance().isConnected());
    }

    @Test
    public void bluetoothOffClosesThePicker() {
        // terminal() is never called here, so the adapter is never enabled, and mLink and mRig
        // stay null for disconnect.
        POSHandler.getInstance().connectDevice(mActivity);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(mActivity.getString(R.string.bt_turned_off), ShadowToast.getTextOfLatestToast());
    }
}
