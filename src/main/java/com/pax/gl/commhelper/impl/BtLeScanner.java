/*
 * Runs one BLE scan at a time through the process-wide instance: start checks Bluetooth support
 * and state, then a thread calls scan(true), which schedules stopScanTask on mHandler for the
 * timeout and starts the LE scan. Each scan result must pass the callback's filters (named, not
 * yet seen, LE or dual-mode) before it is stored in scannedDevices and reported to the listener
 * through mHandler. Either the timeout task or stop ends the scan, reports onFinished and runs
 * clear, whose nulling of scanThread is what allows the next start. setContext must be called
 * before start, which uses the context for the support check and the Bluetooth service.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.pax.gl.commhelper.IBtLeScanner;

@SuppressLint("NewApi")
class BtLeScanner implements IBtLeScanner {
    private static BtLeScanner instance;
    private BluetoothAdapter bluetoothAdapter;
    private long scanTimeoutSec;
    /**
     * Devices reported during the current scan, used to drop repeat results.
     */
    private java.util.List<IBtDevice> scannedDevices;
    private IBtScannerListener scanListener;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * A Handler built without a Looper binds to the thread that constructs the singleton, which
     * must have a Looper; discovery reports and the timeout task with its onFinished call run on
     * that thread.
     */
    private Handler mHandler = new Handler();
    private Context appContext;
    /**
     * Non-null while a scan is running; start refuses a new scan and stop acts only while it is
     * set.
     */
    private Thread scanThread;
    /**
     * Kept so stop can remove the pending timeout task.
     */
    private Runnable stopScanTask;

    private BtLeScanner() {
    }

    public void setContext(Context context) {
        this.appContext = context;
    }

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls get the same
     * object.
     */
    public synchronized static BtLeScanner getInstance() {
        if (instance == null) {
            instance = new BtLeScanner();
        }
        return instance;
    }

    /**
     * Starts a BLE scan. If a scan is already running, the call is ignored.
     *
     * @param btScanListener : notified of discovered devices and of the end of the scan
     * @param timeout        : scan duration in seconds
     */
    @Override
    public synchronized void start(final IBtScannerListener btScanListener, int timeout) {
        if (scanThread != null) {
            GLCommDebug.warn("BluetoothLeScan", "Scanning is already in progress, ignore current operation!");
            return;
        }
        GLCommDebug.debug("BluetoothLeScan", "start Ble scanning...");

        // Copy-on-write, since the scan callback walks it while the timeout task or stop clears it.
        scannedDevices = new java.util.concurrent.CopyOnWriteArrayList<IBtDevice>();
        scanTimeoutSec = timeout;
        scanListener = btScanListener;

        leScanCallback = new BluetoothAdapter.LeScanCallback() {

            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Nameless results are dropped without being recorded, so the same device can
                // still be reported once a later result carries its name.
                if (device.getName() == null || device.getName().isEmpty()) {
                    GLCommDebug.warn("BluetoothLeScan", "scanned device " + device.getAddress() + " with empty name (" + device.getName() + "), ignore it, may report later!");
                    return;
                }

                // Repeats are matched by address against devices already reported in this scan.
                for (IBtDevice dev : scannedDevices) {
                    if (dev.getIdentifier().equals(device.getAddress())) {
                        GLCommDebug.warn("BluetoothLeScan", device.getName() + "  " + device.getAddress() + " already scanned! ignore it");
                        return;
                    }
                }

                // Only LE and dual-mode devices are kept; classic and any other type are dropped.
                int deviceType = device.getType();
                if (deviceType == BluetoothDevice.DEVICE_TYPE_DUAL) {
                    GLCommDebug.debug("BluetoothLeScan", "Is Dual, name: " + device.getName() + " mac: " + device.getAddress());
                    // continue
                } else if (deviceType == BluetoothDevice.DEVICE_TYPE_LE) {
                    GLCommDebug.debug("BluetoothLeScan", "Is Le, name: " + device.getName() + " mac: " + device.getAddress());
                    // continue
                } else if (deviceType == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    GLCommDebug.warn("BluetoothLeScan", "Is Classic, name: " + device.getName() + " mac: " + device.getAddress());
                    // skip
                    return;
                } else {
                    GLCommDebug.warn("BluetoothLeScan", "Unknow type");
                    return;
                }
                final BleScanDevice btDevice = new BleScanDevice(device.getName(), device.getAddress());
                scannedDevices.add(btDevice);

                if (btScanListener != null) {
                    // Posted so onDiscovered runs on the handler's thread rather than the scan
                    // callback's thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            btScanListener.onDiscovered(btDevice);
                        }
                    });

                }
            }
        };

        // Each early exit reports onFinished without setting scanThread, so start can be called
        // again.
        if (!BleSupportChecker.isSupported(appContext)) {
            GLCommDebug.error("BluetoothLeScan", "the system not support ble");
            btScanListener.onFinished();
            return;
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            btScanListener.onFinished();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            GLCommDebug.error("BluetoothLeScan", "please enable bt firstly!");
            btScanListener.onFinished();
            return;
        }

        // scan(true) returns once the timeout is scheduled and the scan started, so this thread
        // ends quickly; scanThread stays set as the in-progress marker until clear.
        scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                scan(true);
            }
        });
        scanThread.start();

    }

    @Override
    public synchronized void stop() {
        // Without a running scan (none started, or it already ended) there is nothing to stop.
        if (bluetoothAdapter != null && scanThread != null) {
            // scan(false) removes the pending timeout task, so onFinished is not reported a second
            // time.
            scan(false);
            // Also cancels any classic discovery running on the adapter.
            bluetoothAdapter.cancelDiscovery();
            clear();
        }

    }

    /**
     * With enable true, schedules the stop after scanTimeoutSec seconds (10 gives a 10000 ms
     * delay) and then starts the scan; with false, stops at once, unschedules the timeout, reports
     * onFinished and clears state.
     */
    private void scan(boolean enable) {
        if (enable) {
            stopScanTask = new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    scanListener.onFinished();
                    clear();
                }
            };
            // Stops scanning after the timeout.
            mHandler.postDelayed(stopScanTask, scanTimeoutSec * 1000);
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
            mHandler.removeCallbacks(stopScanTask);
            scanListener.onFinished();
            clear();
        }
    }

    /**
     * Empties the per-scan device list and nulls scanThread, which marks the scanner idle.
     */
    private void clear() {
        if (scannedDevices != null) {
            scannedDevices.clear();
        }
        if (scanThread != null) {
            scanThread = null;
        }
    }

    /**
     * Name and address pair reported for each discovered device; the address serves as the
     * identifier compared in repeat checks.
     */
    static class BleScanDevice implements IBtDevice {
        private String name;
        private String identifier;

        public BleScanDevice(String name, String identifier) {
            this.name = name;
            this.identifier = identifier;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getIdentifier() {
            return identifier;
        }

    }

}
