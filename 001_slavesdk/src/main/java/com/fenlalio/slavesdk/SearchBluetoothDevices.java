package com.fenlalio.slavesdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Bluetooth discovery for BluetoothDevicesDialog. Placeholder: the search itself is not written
 * yet.
 */
class SearchBluetoothDevices {
    private final Context mContext;
    private final OnDeviceDiscoverListener mListener;

    SearchBluetoothDevices(Context context, OnDeviceDiscoverListener listener) {
        mContext = context;
        mListener = listener;
    }

    void startSearch() {
    }

    void stopSearch() {
    }

    interface OnDeviceDiscoverListener {
        void onDeviceDiscovered(BluetoothDevice device);

        void onDiscoveryFinished();
    }
}
