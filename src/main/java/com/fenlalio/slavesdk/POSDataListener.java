package com.fenlalio.slavesdk;

/**
 * This only signals that data arrived. The data itself is not passed.
 */
public interface POSDataListener {

    /**
     * Called when POS data is received.
     */
    void onPOSDataReceived();
}
