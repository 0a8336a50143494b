package com.fenlalio.slavesdk;

import android.bluetooth.BluetoothDevice;

/**
 * Told when a USB handler has opened its link. The USB handlers pass null, as there is no
 * Bluetooth device.
 */
public interface ConnectionListener {
    void onConnected(BluetoothDevice device);
}
