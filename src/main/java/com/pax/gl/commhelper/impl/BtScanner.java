package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.pax.gl.commhelper.IBtScanner;

import java.util.ArrayList;

/**
 * Process-wide classic Bluetooth scanner; setContext must be called before start. Discovery runs
 * through the adapter, and its ACTION_FOUND broadcasts report each device once per scan (LE-only
 * devices are skipped). The scan ends when discovery finishes or after the timeout, whichever
 * comes first, with one onFinished.
 */
class BtScanner implements IBtScanner {
    private static BtScanner instance;
    private BluetoothAdapter bluetoothAdapter;
    private ArrayList<String> scannedAddresses;
    private IBtScannerListener scanListener;
    /**
     * Created with the scanner, so the timeout runs on the looper of the thread that first called
     * getInstance.
     */
    private Handler mHandler = new Handler();
    private Context appContext;
    private BroadcastReceiver receiver;
    private Runnable stopScanTask;

    private BtScanner() {
    }

    static synchronized BtScanner getInstance() {
        if (instance == null)
            instance = new BtScanner();
        return instance;
    }

    void setContext(Context context) {
        this.appContext = context;
    }

    /**
     * Starts discovery for timeout seconds. If a scan is already running, the call is ignored.
     */
    @Override
    public synchronized void start(final IBtScannerListener btScanListener, int timeout) {
        if (receiver != null) {
            GLCommDebug.warn("BluetoothScan", "Scanning is already in progress, ignore current operation!");
            return;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            GLCommDebug.error("BluetoothScan", "please enable bt firstly!");
            btScanListener.onFinished();
            return;
        }
        scannedAddresses = new ArrayList<String>();
        scanListener = btScanListener;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    stop();
                    return;
                }
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null || device.getType() == BluetoothDevice.DEVICE_TYPE_LE
                        || scannedAddresses.contains(device.getAddress()))
                    return;
                scannedAddresses.add(device.getAddress());
                GLCommDebug.debug("BluetoothScan", "found " + device.getName() + " " + device.getAddress());
                btScanListener.onDiscovered(new BtLeScanner.BleScanDevice(device.getName(), device.getAddress()));
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        appContext.registerReceiver(receiver, filter);
        stopScanTask = new Runnable() {
            @Override
            public void run() {
                stop();
            }
        };
        mHandler.postDelayed(stopScanTask, timeout * 1000L);
        bluetoothAdapter.cancelDiscovery();
        bluetoothAdapter.startDiscovery();
    }

    /**
     * Ends a running scan with onFinished; without one it does nothing.
     */
    @Override
    public synchronized void stop() {
        if (receiver == null)
            return;
        mHandler.removeCallbacks(stopScanTask);
        appContext.unregisterReceiver(receiver);
        receiver = null;
        bluetoothAdapter.cancelDiscovery();
        scanListener.onFinished();
    }
}
