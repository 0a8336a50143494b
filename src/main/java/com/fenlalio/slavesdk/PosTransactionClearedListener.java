package com.fenlalio.slavesdk;

/**
 * Told when the terminal has cleared a finished transaction: 0 on success, otherwise the info
 * status of the failure.
 */
public interface PosTransactionClearedListener {
    void onComplete(int status);
}
