package com.pax.gl.commhelper;

/**
 * Scans for Bluetooth devices.
 */
public interface IBtScanner {
    /**
     * A device found by a scan.
     */
    interface IBtDevice {
        String getName();

        /**
         * The device's MAC address.
         */
        String getIdentifier();
    }

    /**
     * Told of each device found and of the end of the scan.
     */
    interface IBtScannerListener {
        void onDiscovered(IBtDevice device);

        void onFinished();
    }

    /**
     * Scans for timeout seconds.
     */
    void start(IBtScannerListener listener, int timeout);

    void stop();
}
