/*
 * Wraps Android Bluetooth discovery in a start/stop pair that reports through a listener.
 * startSearch registers one broadcast receiver for the found-device and discovery-finished
 * actions, then asks the default adapter to discover; stopSearch cancels discovery and unregisters
 * the receiver. The mRegistered flag ties the two together: repeated startSearch calls do not
 * register the receiver twice, and stopSearch does not unregister one that was never registered.
 */
package com.fenlalio.slavesdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Bluetooth discovery for BluetoothDevicesDialog: each device the adapter finds goes to
 * onDeviceDiscovered, and onDiscoveryFinished follows when the adapter ends the search.
 */
class SearchBluetoothDevices {
    private final Context mContext;
    private final OnDeviceDiscoverListener mListener;
    /**
     * True from registerReceiver until unregisterReceiver; Android throws when unregistering a
     * receiver that is not registered, so stopSearch checks this first.
     */
    private boolean mRegistered;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A found broadcast without a device extra is dropped rather than passed on as
                // null.
                if (device != null) {
                    mListener.onDeviceDiscovered(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                mListener.onDiscoveryFinished();
            }
        }
    };

    SearchBluetoothDevices(Context context, OnDeviceDiscoverListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Starts a new search; without an adapter that can search, it reports the end at once.
     */
    void startSearch() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The receiver is registered even when there is no adapter, so a later stopSearch still
        // finds the flag set and unregisters it.
        if (!mRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            mContext.registerReceiver(mReceiver, filter);
            mRegistered = true;
        }
        if (adapter == null) {
            mListener.onDiscoveryFinished();
            return;
        }
        // startDiscovery returns false when discovery cannot begin, for example with Bluetooth
        // off; the end is reported here so the listener does not wait for a finished broadcast.
        if (!adapter.startDiscovery()) {
            mListener.onDiscoveryFinished();
        }
    }

    void stopSearch() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        if (mRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }

    interface OnDeviceDiscoverListener {
        void onDeviceDiscovered(BluetoothDevice device);

        void onDiscoveryFinished();
    }
}
