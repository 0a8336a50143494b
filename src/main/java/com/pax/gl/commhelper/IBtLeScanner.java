package com.pax.gl.commhelper;

/**
 * Scans for Bluetooth low energy devices.
 */
public interface IBtLeScanner extends IBtScanner {
}
