package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IBtScanner;

/**
 * Classic Bluetooth scanner, one per process. Placeholder: scanning is not written yet.
 */
class BtScanner implements IBtScanner {
    private static BtScanner instance;
    private Context context;

    private BtScanner() {
    }

    static synchronized BtScanner getInstance() {
        if (instance == null)
            instance = new BtScanner();
        return instance;
    }

    void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void start(IBtScannerListener listener, int timeout) {
        throw new UnsupportedOperationException("classic Bluetooth scan not written yet");
    }

    @Override
    public void stop() {
        throw new UnsupportedOperationException("classic Bluetooth scan not written yet");
    }
}
