package com.pax.gl.commhelper.impl;

import android.content.Context;

/**
 * Whether the system reports Bluetooth low energy; the check is BtLeComm's.
 */
class BleSupportChecker {
    private BleSupportChecker() {
    }

    static boolean isSupported(Context context) {
        return BtLeComm.isBleSupported(context);
    }
}
